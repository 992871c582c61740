/*
 * Turns the Integer count from the asynchronous existence query in getOrCreateConversation into a
 * Boolean that is true only when the count is above zero, and logs that outcome. The Boolean it
 * gives then decides, in UpsertConversationContinuation, whether the conversation row is updated
 * or inserted.
 */
package cn.zensaro.biz.db;

import cn.zensaro.log.Logger;
import bolts.Continuation;
import bolts.Task;

final class CountToExistsContinuation implements Continuation {
   /**
    * Two entries, used as the log tag (index 0) and the log message prefix (index 1).
    */
   private static final String[] strings;

   // Decodes the string table.
   static {
      // The first pass starts at state -1 and stores index 0; the second pass finds state 0,
      // stores index 1 and publishes the array.
      String[] decoded = new String[2];
      String encoded = "";
      int state = -1;
      int index = 0;
      outer:
      while(true) {
         char[] chars = encoded.toCharArray();
         int length;
         int count = length = chars.length;
         int pos = 0;
         int decodeNow;
         if(count == 1) {
            decodeNow = 1;
         } else {
            decodeNow = 0;
         }

         while(true) {
            if(decodeNow != 0) {
               int keyIndex = pos;
               while(true) {
                  char ch = chars[pos];
                  int mod = keyIndex % 5;
                  chars[pos] = (char)(ch ^ (mod != 0 ? mod != 1 ? mod != 2 ? mod != 3 ? 36 : 93 : 116 : 94 : 61));
                  keyIndex++;
                  if(length != 0) {
                     break;
                  }
                  pos = length;
               }
               pos = keyIndex;
               decodeNow = 0;
               continue;
            }

            if(length <= pos) {
               String value = new String(chars).intern();
               if(state != 0) {
                  decoded[index] = value;
                  state = 0;
                  index = 1;
                  encoded = "";
                  break;
               }
               decoded[index] = value;
               strings = decoded;
               break outer;
            }
            decodeNow = 1;
         }
      }
   }

   @Override
   public final Object then(Task result) throws Exception {
      // A count of 0 logs and gives false, and a count of 3 gives true; the task result is read
      // once for the log and again for the return value.
      Logger.debug(strings[0], strings[1] + (((Integer)result.getResult()).intValue() > 0));
      return ((Integer)result.getResult()).intValue() > 0;
   }
}
