/*
 * Writes log calls to android.util.Log according to their priority, under one fixed tag in
 * STRINGS[1], with each message built as the caller's tag, the separator in STRINGS[0] and then
 * the text. A static initializer fills STRINGS once, when the class loads, by passing each entry
 * through decode, so log always reads ready values.
 */
package cn.zensaro.log;

import android.util.Log;

public final class AndroidLogger extends LogBase {

    private static final String[] STRINGS;

    static {
        String[] encoded = {"", ""};
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decode(encoded[i]);
        }
        STRINGS = decoded;
    }

    @Override
    protected final void log(int priority, boolean option, String tag, String message, Throwable throwable) {
        // ASSERT and any unlisted priority reach the default case and write nothing. INFO and
        // VERBOSE drop the throwable, while ERROR, WARN and DEBUG pass it through. The boolean
        // option is not read.
        switch(priority) {
        case Log.ERROR:
            Log.e(STRINGS[1], (new StringBuilder()).append(tag).append(STRINGS[0]).append(message).toString(), throwable);
            break;

        case Log.ASSERT:
        default:
            break;

        case Log.WARN:
            Log.w(STRINGS[1], (new StringBuilder()).append(tag).append(STRINGS[0]).append(message).toString(), throwable);
            break;

        case Log.INFO:
            Log.i(STRINGS[1], (new StringBuilder()).append(tag).append(STRINGS[0]).append(message).toString());
            break;

        case Log.DEBUG:
            Log.d(STRINGS[1], (new StringBuilder()).append(tag).append(STRINGS[0]).append(message).toString(), throwable);
            break;

        case Log.VERBOSE:
            Log.v(STRINGS[1], (new StringBuilder()).append(tag).append(STRINGS[0]).append(message).toString());
            break;
        }
    }

    /**
     * Each char is XORed with a key picked by its index modulo 5, so index 7 uses case 2 and key
     * 4. The result is interned, so equal outputs share one pooled instance.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 113;
                break;
            case 1:
                key = 112;
                break;
            case 2:
                key = 4;
                break;
            case 3:
                key = 78;
                break;
            default:
                key = 102;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
