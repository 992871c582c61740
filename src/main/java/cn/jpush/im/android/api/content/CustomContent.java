/*
 * Message content holding arbitrary string key-value pairs.
 */
package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.enums.ContentType;

import java.util.HashMap;
import java.util.Map;

public class CustomContent extends MessageContent {
    private Map<String, String> values = new HashMap<>();

    public CustomContent() {
        super(ContentType.custom);
    }

    public void setAllValues(Map<String, String> values) {
        // Merges into the map, so equal keys are overwritten and other keys are kept, and a null
        // map throws NullPointerException.
        this.values.putAll(values);
    }
}
