/*
 * Static string helpers for a messaging layer: they build keys and paths from message and id data,
 * turn strings and bytes into encoded or hex digest text, split file paths into segments, and
 * parse JSON payloads into model objects. All text constants come from the strings table, which
 * the static block fills once at class load by passing each literal through decode. hexDigits and
 * hexPairs feed the two hex routines. resolveFilePath is the most involved path: it picks a
 * density suffix from AppContext.density, then hands the path parts to a class loaded by
 * reflection and built with AppContext.host and AppContext.port.
 */
package cn.zensaro.biz.callback;

import android.text.TextUtils;

import cn.zensaro.biz.AppContext;
import cn.zensaro.biz.UserSession;
import cn.zensaro.biz.conversation.ConversationMessage;
import cn.zensaro.biz.httptask.task.JsonModels;
import cn.zensaro.log.Logger;
import cn.zensaro.media.storage.JsonUtils;
import cn.zensaro.network.codec.ByteEncoder;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Random;
import java.util.regex.Pattern;

public final class CryptoUtil
{
  /**
   * Constants are looked up by index all over the class, so the order of the array in the static
   * block fixes what each index means; it holds 28 entries, indices 0 to 27.
   */
  private static final String[] strings;
  
  /**
   * Indexed by a nibble in appendHexByte, so it must hold at least 16 characters.
   */
  private static String hexDigits;
  /**
   * One entry per nibble value 0 to 15, indexed in digestBytesHex.
   */
  private static final String[] hexPairs;
  
  /**
   * The target-type part keeps keys apart across types: single targets add the target app key,
   * group and chatroom add the enum name, and any other type adds nothing.
   */
  public static String buildMessageKey(ConversationMessage paramConversationMessage)
  {
    String str1 = "";
    switch (paramConversationMessage.getTargetType()) {
    case single: 
      str1 = paramConversationMessage.getTargetAppKey();
      break;
    case group: 
    case chatroom: 
      str1 = paramConversationMessage.getTargetType().name();
      break;
    default: 
      str1 = "";
    }
    return paramConversationMessage.getTargetID() + "" + str1 + "" + paramConversationMessage.getId();
  }
  
  public static String encode(String paramString)
  {
    return String.valueOf(ByteEncoder.encode(paramString.getBytes()));
  }
  
  /**
   * Same encoding as encode, but applied to both arguments concatenated, with strings[5] put in
   * front.
   */
  public static String digestPair(String paramString1, String paramString2)
  {
    String str = paramString1 + "" + paramString2;
    return strings[5] + String.valueOf(ByteEncoder.encode(str.getBytes()));
  }
  
  /**
   * The second argument comes before the first, so ("a", "b", null) gives strings[27] + "b" +
   * strings[26] + "a"; the third is appended only when non-null.
   */
  public static String buildTaggedPath(String paramString1, String paramString2, String paramString3)
  {
    String str = strings[27] + paramString2 + strings[26] + paramString1;
    if (paramString3 != null) {
      str = str + "" + paramString3;
    }
    return str;
  }
  
  /**
   * A null or empty collection yields null rather than the bare prefix; otherwise ids follow the
   * prefix and strings[12] in iteration order.
   */
  public static String joinIds(String paramString, Collection<Long> paramCollection)
  {
    if ((paramCollection != null) && (paramCollection.size() > 0))
    {
      StringBuilder localStringBuilder = new StringBuilder();
      localStringBuilder.append(paramString).append(strings[12]);
      for (Iterator<Long> localIterator = paramCollection.iterator(); localIterator.hasNext();)
      {
        Long localLong = localIterator.next();
        localStringBuilder.append(localLong);
        localStringBuilder.append(localIterator.hasNext() ? "" : "");
      }
      return localStringBuilder.toString();
    }
    return null;
  }
  
  public static String resolveFilePath(String paramString, boolean paramBoolean)
  {
    if (TextUtils.isEmpty(paramString)) {
      return null;
    }
    // The path must split into at least five segments or the next two lines throw; segment 3
    // becomes the first call argument, and the text from the first occurrence of segment 4 onward
    // becomes the second.
    String[] arrayOfString = paramString.split(File.separator);
    String str1 = arrayOfString[3];
    String str2 = paramString.substring(paramString.indexOf(arrayOfString[4]));
    String str3 = "";
    // Picks the nearest of 1.5, 2.0 and 3.0; for density 2.6 the distances are 1.1, 0.6 and 0.4,
    // so the 3.0 suffix strings[14] wins. Ties favour 2.0 because f3 is checked first, so 1.75 and
    // 2.5 both get strings[15].
    if (paramBoolean)
    {
      float f1 = AppContext.density;
      float f2 = Math.abs(1.5F - f1);
      float f3 = Math.abs(2.0F - f1);
      float f4 = Math.abs(3.0F - f1);
      float f5 = Math.min(Math.min(f2, f3), f4);
      Logger.debug(strings[1], strings[17] + f1 + strings[16] + f5);
      if (f5 == f3) {
        str3 = strings[15];
      } else if (f5 == f4) {
        str3 = strings[14];
      } else {
        str3 = strings[20];
      }
    }
    // The suffix goes before the last match of the literal when present, otherwise at the end.
    String str4 = str2.contains("") ? str2.substring(0, str2.lastIndexOf("")) + str3 + str2.substring(str2.lastIndexOf("")) : new StringBuilder().append(str2).append(str3).toString();
    Logger.debug(strings[1], strings[21] + paramString + strings[19] + str1 + strings[13] + str4);
    String str5 = null;
    // Loads the class named by strings[22], builds it with (String, int) from host and port, and
    // calls the method named by strings[18] with {segment, adjusted name}; each caught reflective
    // failure is printed and leaves the result null.
    try
    {
      Class<?> localClass = Class.forName(strings[22]);
      Constructor<?> localConstructor = localClass.getConstructor(new Class[] { String.class, Integer.TYPE });
      Object localObject = localConstructor.newInstance(new Object[] { AppContext.host, AppContext.port });
      String[] arrayOfString1 = new String[2];
      arrayOfString1[0] = str1;
      arrayOfString1[1] = str4;
      str5 = (String)localClass.getDeclaredMethod(strings[18], new Class[] { String[].class }).invoke(localObject, new Object[] { arrayOfString1 });
    }
    catch (InstantiationException localInstantiationException)
    {
      localInstantiationException.printStackTrace();
    }
    catch (IllegalAccessException localIllegalAccessException)
    {
      localIllegalAccessException.printStackTrace();
    }
    catch (ClassNotFoundException localClassNotFoundException)
    {
      localClassNotFoundException.printStackTrace();
    }
    catch (NoSuchMethodException localNoSuchMethodException)
    {
      localNoSuchMethodException.printStackTrace();
    }
    catch (InvocationTargetException localInvocationTargetException)
    {
      localInvocationTargetException.printStackTrace();
    }
    return str5;
  }
  
  /**
   * The first vararg is joined to the prefix with a literal, and each later one with
   * File.separator; with no varargs only strings[6] plus the first argument is returned.
   */
  public static String joinPath(String paramString, String... paramVarArgs)
  {
    String str = strings[6];
    str = str + paramString;
    for (int i = 0; i <= paramVarArgs.length - 1; i++) {
      str = i == 0 ? str + "" + paramVarArgs[i] : new StringBuilder().append(str).append(File.separator).append(paramVarArgs[i]).toString();
    }
    return str;
  }
  
  public static String toHexString(byte[] paramArrayOfByte)
  {
    if (paramArrayOfByte == null) {
      return "";
    }
    // Each byte adds two digits and a space, so n bytes give 3n characters, with a space after the
    // last byte too; the 2n capacity just grows.
    StringBuffer localStringBuffer = new StringBuffer(paramArrayOfByte.length * 2);
    for (int i = 0; i < paramArrayOfByte.length; i++)
    {
      appendHexByte(localStringBuffer, paramArrayOfByte[i]);
      localStringBuffer.append(' ');
    }
    return localStringBuffer.toString();
  }
  
  /**
   * Every element but the last is followed by strings[25], strings[23] and a space, and the last
   * by strings[24]; no arguments give an empty string.
   */
  public static String joinWithDelimiter(String... paramVarArgs)
  {
    String str = strings[23];
    StringBuilder localStringBuilder = new StringBuilder();
    int i = paramVarArgs.length;
    for (int j = 0; j < i; j++) {
      if (j != i - 1) {
        localStringBuilder.append(paramVarArgs[j]).append(strings[25]).append(str).append(" ");
      } else {
        localStringBuilder.append(paramVarArgs[j]).append(strings[24]);
      }
    }
    return localStringBuilder.toString();
  }
  
  private static void appendHexByte(StringBuffer paramStringBuffer, byte paramByte)
  {
    // The masks matter because bytes are signed: for -1, the shift alone gives -1, and & 0xF turns
    // it into index 15.
    paramStringBuffer.append(hexDigits.charAt(paramByte >> 4 & 0xF)).append(hexDigits.charAt(paramByte & 0xF));
  }
  
  public static boolean isEmptySequence(CharSequence paramCharSequence)
  {
    return (paramCharSequence == null) || (paramCharSequence.length() == 0);
  }
  
  public static boolean isBlank(String paramString)
  {
    if (paramString == null) {
      return true;
    }
    if (paramString.length() == 0) {
      return true;
    }
    // trim drops characters up to U+0020, so a string of only spaces or control characters counts
    // as blank.
    return paramString.trim().length() == 0;
  }
  
  /**
   * Null, empty input or an unavailable algorithm gives null; otherwise the digest becomes hex
   * with no separators, two characters per byte.
   */
  public static String digestHex(String paramString)
  {
    if ((paramString == null) || ("".equals(paramString))) {
      return null;
    }
    try
    {
      int i = 0;
      MessageDigest localMessageDigest = MessageDigest.getInstance(strings[0]);
      localMessageDigest.update(paramString.getBytes());
      byte[] arrayOfByte = localMessageDigest.digest();
      if (arrayOfByte == null) {
        return "";
      }
      StringBuffer localStringBuffer = new StringBuffer(arrayOfByte.length * 2);
      for (i = 0; i < arrayOfByte.length; i++) {
        appendHexByte(localStringBuffer, arrayOfByte[i]);
      }
      return localStringBuffer.toString();
    }
    catch (NoSuchAlgorithmException localNoSuchAlgorithmException) {}
    return null;
  }
  
  /**
   * Unlike digestHex there is no input guard; any failure, such as null input, is printed and null
   * is returned.
   */
  public static String digestBytesHex(byte[] paramArrayOfByte)
  {
    String str = null;
    try
    {
      MessageDigest localMessageDigest = MessageDigest.getInstance(strings[0]);
      byte[] arrayOfByte = localMessageDigest.digest(paramArrayOfByte);
      StringBuffer localStringBuffer = new StringBuffer();
      for (int i = 0; i < arrayOfByte.length; i++)
      {
        int j = arrayOfByte[i];
        // Adding 256 maps a signed byte into 0 to 255 before splitting it: -2 becomes 254, giving
        // k = 15 and m = 14.
        if (j < 0) {
          j += 256;
        }
        int k = j / 16;
        int m = j % 16;
        localStringBuffer.append(hexPairs[k] + hexPairs[m]);
      }
      str = localStringBuffer.toString();
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    return str;
  }
  
  public static String generateUniqueId(String paramString)
  {
    // Mixes the user id, the current time and a random value from 0 to 999, digests it through
    // digestHex, and appends the suffix only when it has non-whitespace content.
    String str = digestHex(String.valueOf(UserSession.getUserId() + System.currentTimeMillis() + new Random().nextInt(1000)));
    if ((paramString != null) && (!TextUtils.isEmpty(paramString.trim()))) {
      str = str + "" + paramString;
    }
    return str;
  }
  
  public static String getFirstPathSegment(String paramString)
  {
    if (TextUtils.isEmpty(paramString)) {
      return null;
    }
    // A leading separator yields an empty first segment, so "/a/b" returns an empty string.
    return paramString.split(Pattern.quote(File.separator))[0];
  }
  
  public static String getSecondPathSegment(String paramString)
  {
    if (TextUtils.isEmpty(paramString)) {
      return null;
    }
    String[] arrayOfString = paramString.split(File.separator);
    // For "/a/b" this returns "a", because index 0 holds the empty text before the leading
    // separator.
    return arrayOfString.length > 1 ? arrayOfString[1] : null;
  }
  
  public static String getBaseName(String paramString)
  {
    // No null guard; returns the text after the last match of the literal, or null when it never
    // occurs.
    int i = paramString.lastIndexOf("");
    if (i == -1) {
      return null;
    }
    return paramString.substring(i + 1);
  }
  
  public static String getLastPathSegment(String paramString)
  {
    if (TextUtils.isEmpty(paramString)) {
      return null;
    }
    // split drops trailing empty segments, so "a/b/" gives "b", and a path made only of separators
    // gives an empty array and null.
    String[] arrayOfString = paramString.split(Pattern.quote(File.separator));
    return arrayOfString.length > 0 ? arrayOfString[(arrayOfString.length - 1)] : null;
  }
  
  /**
   * Returns 0 for empty input or a missing new_owner; parse errors are not caught here, unlike the
   * two parsers below.
   */
  public static long parseNewOwnerId(String paramString)
  {
    if (!TextUtils.isEmpty(paramString))
    {
      JsonModels.NewOwnerDescription localNewOwnerDescription = JsonUtils.fromJsonClass(paramString, JsonModels.NewOwnerDescription.class);
      Logger.debug(strings[1], strings[7] + paramString + strings[8] + localNewOwnerDescription.new_owner);
      return localNewOwnerDescription.new_owner == null ? 0L : localNewOwnerDescription.new_owner.longValue();
    }
    return 0L;
  }
  
  /**
   * Any parse failure is logged with strings[2] and turns into null.
   */
  public static JsonModels.UpdateEntity parseUpdateEntity(String paramString)
  {
    if (!TextUtils.isEmpty(paramString)) {
      try
      {
        JsonModels.UpdateEntity localUpdateEntity = JsonUtils.fromJsonClass(paramString, JsonModels.UpdateEntity.class);
        Logger.debug(strings[1], strings[3] + paramString + strings[4] + localUpdateEntity);
        return localUpdateEntity;
      }
      catch (Exception localException)
      {
        Logger.error(strings[1], strings[2] + localException.getMessage());
      }
    }
    return null;
  }
  
  /**
   * Same pattern as parseUpdateEntity: a failure is logged with strings[10] and null is returned.
   */
  public static String parseNickname(String paramString)
  {
    if (!TextUtils.isEmpty(paramString)) {
      try
      {
        JsonModels.NicknameDescription localNicknameDescription = JsonUtils.fromJsonClass(paramString, JsonModels.NicknameDescription.class);
        Logger.debug(strings[1], strings[11] + paramString + strings[9] + localNicknameDescription.nickname);
        return localNicknameDescription.nickname;
      }
      catch (Exception localException)
      {
        Logger.error(strings[1], strings[10] + localException.getMessage());
      }
    }
    return null;
  }
  
  // XOR-decodes an encoded literal with a repeating five-character key
  private static String decode(String paramString)
  {
    char[] arrayOfChar = paramString.toCharArray();
    for (int i = 0; i < arrayOfChar.length; i++)
    {
      int j;
      // The key is chosen by position modulo 5, and XOR undoes itself, so running the same routine
      // twice restores the input.
      switch (i % 5)
      {
      case 0: 
        j = 87;
        break;
      case 1: 
        j = 16;
        break;
      case 2: 
        j = 11;
        break;
      case 3: 
        j = 22;
        break;
      default: 
        j = 63;
      }
      arrayOfChar[i] = ((char)(arrayOfChar[i] ^ j));
    }
    // intern returns the canonical instance, so equal constants share one String object.
    return new String(arrayOfChar).intern();
  }
  
  static
  {
    // Runs once when the class loads, before any method can read the tables; entries are decoded
    // in place and then published to strings.
    String[] arrayOfString = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
    for (int i = 0; i < arrayOfString.length; i++) {
      arrayOfString[i] = decode(arrayOfString[i]);
    }
    strings = arrayOfString;
    hexDigits = decode("");
    // These entries are used as they stand, without passing through decode as hexDigits does.
    hexPairs = new String[] { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
  }
}
