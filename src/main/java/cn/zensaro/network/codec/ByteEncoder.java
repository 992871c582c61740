/*
 * Turns bytes into standard Base64 text, returned as a character array.
 */
package cn.zensaro.network.codec;

import java.util.Base64;

public final class ByteEncoder {

    public static char[] encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data).toCharArray();
    }
}
