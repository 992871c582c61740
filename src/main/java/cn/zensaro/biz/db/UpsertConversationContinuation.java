/*
 * Last step of the asynchronous write in getOrCreateConversation: it receives the existence
 * Boolean and, when true, updates the row whose id matches the conversation in table entry 0 with
 * selection entry 1. Otherwise it inserts the prepared values and passes the insert result to
 * InsertResultContinuation together with this instance. Because it is attached with
 * continueWithTask, the task it gives is the one the chain waits on.
 */
package cn.zensaro.biz.db;

import android.content.ContentValues;

import cn.zensaro.biz.conversation.InternalConversation;
import bolts.Continuation;
import bolts.Task;

final class UpsertConversationContinuation implements Continuation {
   /**
    * Two entries: the table used by both writes (index 0) and the id selection for the update
    * (index 1).
    */
   private static final String[] strings;
   /**
    * Row values built by toContentValues before the task chain was started; they are the same
    * values for the update and the insert.
    */
   final ContentValues values;
   /**
    * Gives the id for the update selection when the continuation runs, and goes with this instance
    * to InsertResultContinuation on the insert path.
    */
   final InternalConversation conversation;

   // Decodes the string table.
   static {
      // Fills index 0 on the first pass and index 1 on the second, and only then publishes the
      // array.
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
                  chars[pos] = (char)(ch ^ (mod != 0 ? mod != 1 ? mod != 2 ? mod != 3 ? 85 : 61 : 118 : 90 : 23));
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

   UpsertConversationContinuation(ContentValues values, InternalConversation conversation) {
      this.values = values;
      this.conversation = conversation;
   }

   @Override
   public final Object then(Task result) throws Exception {
      // True means the count query found a row, so the existing row is overwritten in place;
      // false, including a failed SDK check or missing keys, leads to an insert.
      if((Boolean)result.getResult()) {
         return DbTransactions.updateAsync(strings[0], this.values, strings[1], new String[]{this.conversation.getId()});
      }

      return DbTransactions.insertAsync(strings[0], this.values).continueWith(new InsertResultContinuation(this));
   }
}
