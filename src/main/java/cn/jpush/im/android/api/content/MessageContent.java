/*
 * Base for message contents that holds the content type and three typed extras maps, and converts
 * contents to and from JSON with one shared Gson. toJson serializes the runtime subclass with its
 * own fields, while fromJson picks the class from the given ContentType.
 */
package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.enums.ContentType;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

public abstract class MessageContent {
    /**
     * A Gson instance is thread-safe, so one static copy serves all calls.
     */
    private static final Gson GSON = new Gson();

    protected ContentType contentType;
    protected Map<String, String> stringExtras = new HashMap<>();
    protected Map<String, Number> numExtras = new HashMap<>();
    protected Map<String, Boolean> booleanExtras = new HashMap<>();

    protected MessageContent(ContentType contentType) {
        this.contentType = contentType;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public void setExtras(Map<String, String> extras) {
        // Replaces the string extras with a copy, so later edits to the caller's map do not show,
        // and a null map throws NullPointerException.
        stringExtras = new HashMap<>(extras);
    }

    public void setStringExtra(String key, String value) {
        stringExtras.put(key, value);
    }

    public void setNumberExtra(String key, Number value) {
        numExtras.put(key, value);
    }

    public void setBooleanExtra(String key, Boolean value) {
        booleanExtras.put(key, value);
    }

    public boolean needAutoDownloadWhenRecv() {
        return false;
    }

    public String toJson() {
        return GSON.toJson(this);
    }

    public static MessageContent fromJson(String json, ContentType type) {
        return json == null ? null : fromJson(JsonParser.parseString(json), type);
    }

    public static MessageContent fromJson(JsonElement json, ContentType type) {
        Class<? extends MessageContent> cls;
        switch (type) {
            case text: cls = TextContent.class; break;
            case image: cls = ImageContent.class; break;
            case voice: cls = VoiceContent.class; break;
            case location: cls = LocationContent.class; break;
            case video: cls = VideoContent.class; break;
            case file: cls = FileContent.class; break;
            case custom: cls = CustomContent.class; break;
            case eventNotification: cls = EventNotificationContent.class; break;
            case prompt: cls = PromptContent.class; break;
            // unknown maps to no class, so the result is null.
            default: return null;
        }
        // For classes without a no-argument constructor, such as the media contents, Gson skips
        // constructors, so MediaContent's file check does not run on parsed content.
        MessageContent content = GSON.fromJson(json, cls);
        if (content != null) {
            // The given type overrides any contentType value parsed from the JSON.
            content.contentType = type;
        }
        return content;
    }
}
