/*
 * Stores a location's latitude, longitude, scale and address exactly as given, without range
 * checks, and since none has a getter they leave only through toJson's Gson serialization.
 */
package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.enums.ContentType;

public class LocationContent extends MessageContent {
    private double latitude;
    private double longitude;
    private int scale;
    private String address;

    public LocationContent(double latitude, double longitude, int scale, String address) {
        super(ContentType.location);
        this.latitude = latitude;
        this.longitude = longitude;
        this.scale = scale;
        this.address = address;
    }
}
