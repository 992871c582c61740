/*
 * Holds two shared Gson instances built in the static block: gson maps every field, while
 * exposedGson maps only fields marked @Expose. toJson, the plain readers and parseMap use gson,
 * while toJsonTree, toExposedJson and the fromExposed readers use exposedGson. parseList builds
 * items from a JSON array through a converter that the caller supplies.
 */
package cn.zensaro.media.storage;

import cn.zensaro.log.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public final class JsonUtils {
    // String constants are stored XOR-masked and unmasked once when the class loads
    private static final char[] KEY = {68, 74, 16, 95, 91};
    private static final String[] STRINGS = {
            decode(""),
            decode("")
    };
    private static final String TAG = STRINGS[0];
    private static Gson exposedGson;
    private static Gson gson;

    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        int i = 0;
        if (chars.length > 0) do {
            chars[i] ^= KEY[i % 5];
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

    public interface JsonConverter<T> {
        T fromJson(String str);
    }

    /**
     * Each element is serialized again to its own JSON text for the converter. If Gson yields no
     * array, as for null or empty input, or any converter result is null, the whole call returns
     * null instead of a partial list. Any exception, malformed JSON included, is logged and also
     * gives null.
     */
    public static <T> Collection<T> parseList(String jsonString, JsonConverter<T> converter) {
        Collection<T> collection = null;
        try {
            JsonArray array = fromJsonClass(jsonString, JsonArray.class);
            if (array == null) {
                return null;
            }
            collection = new ArrayList<>();
            for (JsonElement element : array) {
                T item = converter.fromJson(element.toString());
                if (item == null) {
                    return null;
                }
                collection.add(item);
            }
            return collection;
        } catch (Exception e) {
            Logger.warn(TAG, new java.lang.StringBuilder(STRINGS[1]).append(e.getMessage()).toString());
            e.printStackTrace();
            return null;
        }
    }

    static {
        gson = new GsonBuilder().create();
        exposedGson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    }

    public static JsonElement toJsonTree(Object src) {
        // Honors @Expose, while fromJsonElementType and fromJsonElementClass read with the plain
        // instance, so a tree built here may lack fields those readers would accept.
        return exposedGson.toJsonTree(src);
    }

    public static <T> T fromJsonElementType(JsonElement json, TypeToken<T> type) {
        return gson.fromJson(json, type.getType());
    }

    public static <T> T fromJsonElementClass(JsonElement json, Class<T> clazz) {
        return gson.fromJson(json, clazz);
    }

    public static <T> T fromJsonType(String jsonString, TypeToken<T> type) {
        return gson.fromJson(jsonString, type.getType());
    }

    public static <T> T fromJsonClass(String jsonString, Class<T> clazz) {
        return gson.fromJson(jsonString, clazz);
    }

    /**
     * Subclassing TypeToken records Map<String, String> as a generic type at runtime, which Gson
     * needs because a plain Class carries no type arguments.
     */
    private static class StringToStringMapType extends TypeToken<Map<String, String>> {
        private StringToStringMapType() {
        }
    }

    /**
     * Malformed JSON reaches the caller as JsonSyntaxException instead of being caught here.
     */
    public static Map<String, String> parseMap(String json) throws JsonSyntaxException {
        return gson.fromJson(json, new StringToStringMapType().getType());
    }

    public static <T> T fromExposedJsonType(String jsonString, TypeToken<T> type) {
        return exposedGson.fromJson(jsonString, type.getType());
    }

    public static <T> T fromExposedJsonClass(String jsonString, Class<T> clazz) {
        return exposedGson.fromJson(jsonString, clazz);
    }

    public static String toExposedJson(Object object) {
        return exposedGson.toJson(object);
    }

    public static String toJson(Object object) {
        return gson.toJson(object);
    }
}
