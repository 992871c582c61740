package cn.zensaro.biz.callback;

import android.content.Context;

import cn.zensaro.log.Logger;

import java.lang.reflect.Method;

public final class ChannelDetector {
  private static final String[] strings = decodeStrings(
    "\u0005Y|R\u000f+", "v\u0000Ts\u0003p\u0004up@\u0015~yiT\u001fom\u000b@\u0017&}\u0012\fus\t", "\b~{T\u0010 ", "\b~{T\u0010 c\u0011", "g7w", "\b~{T\u0010 s\u0007", "\b~{T\u0010 -\u0011", "\b~{T\u0010 s\n", "\u0013h(t<1");

  // Reverses the XOR obfuscation of string literals using a rolling five-value key.
  private static String[] decodeStrings(String... encoded) {
    int[] key = {34, 125, 16, 125, 75};
    String[] decoded = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      char[] chars = encoded[i].toCharArray();
      for (int j = 0; j < chars.length; j++) {
        chars[j] = (char) (chars[j] ^ key[j % 5]);
      }
      decoded[i] = new String(chars).intern();
    }
    return decoded;
  }

  public static byte detectPlatform(Context context) {
    if (context == null) {
      Logger.error(strings[0], strings[4]);
      return 0;
    } else {
      byte platform = 0;
      if (hasFirstChannel(context)) {
        platform = 1;
      } else if (hasSecondChannel(context)) {
        platform = 2;
      } else if (hasThirdChannel(context)) {
        platform = 3;
      } else if (hasFourthChannel(context)) {
        platform = 4;
      }

      Logger.info(strings[0], strings[3] + platform);
      return platform;
    }
  }

  private static boolean invokeCheck(Class<?> channelClass, Context context) throws Throwable {
    Method test = channelClass.getDeclaredMethod(strings[8], new Class[] {Context.class});
    Object instance = channelClass.newInstance();
    Object result = test.invoke(instance, context);
    return ((Boolean) result).booleanValue();
  }

  public static boolean isSupported(Context context) {
    if (context == null) {
      Logger.error(strings[0], strings[4]);
      return false;
    } else {
      return hasSupportChannel(context);
    }
  }

  private static boolean hasSupportChannel(Context context) {
    Boolean result = false;

    try {
      Class channel = Class.forName(strings[2]);
      result = invokeCheck(channel, context);
    }catch (Throwable tr) {
      Logger.exception(strings[0], tr.getMessage());
    }

    return result.booleanValue();
  }

  private static boolean hasThirdChannel(Context context) {
    Boolean result = false;

    try {
      Class channel = Class.forName(strings[1]);
      result = invokeCheck(channel, context);
    }catch (Throwable tr) {
      Logger.exception(strings[0], tr.getMessage());
    }

    return result.booleanValue();
  }

  private static boolean hasFirstChannel(Context context) {
    Boolean result = false;

    try {
      Class channel = Class.forName(strings[5]);
      result = invokeCheck(channel, context);
    }catch (Throwable tr) {
      Logger.exception(strings[0], tr.getMessage());
    }

    return result.booleanValue();
  }

  private static boolean hasSecondChannel(Context context) {
    Boolean result = false;

    try {
      Class channel = Class.forName(strings[6]);
      result = invokeCheck(channel, context);
    }catch (Throwable tr) {
      Logger.exception(strings[0], tr.getMessage());
    }

    return result.booleanValue();
  }

  private static boolean hasFourthChannel(Context context) {
    Boolean result = false;

    try {
      Class channel = Class.forName(strings[7]);
      result = invokeCheck(channel, context);
    }catch (Throwable tr) {
      Logger.exception(strings[0], tr.getMessage());
    }

    return result.booleanValue();
  }
}
