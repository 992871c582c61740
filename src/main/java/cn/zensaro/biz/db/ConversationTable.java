/*
 * Keeps one database row per chat conversation and converts between InternalConversation objects
 * and those rows through ContentValues on the way in and Cursor rows on the way out. Rows are
 * found by conversation type and target id, plus the app key for every type except group and
 * chatroom; buildTypeSelection and buildSelectionArgs build that WHERE clause and its arguments
 * for the keyed updates, counts, queries and deletes. getOrCreateConversation looks in a cache
 * under a shared lock, creates single and group conversations together with their message tables,
 * resolves title and avatar, then updates or inserts the row either at once or through a Bolts
 * task chain ending in UpsertConversationContinuation. Most public methods first check SDK
 * initialisation and give back false, null or an already-completed false task when it fails.
 * Column names, SQL pieces and log texts come from a static string table built once when the class
 * loads.
 */
package cn.zensaro.biz.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.zensaro.biz.AppContext;
import cn.zensaro.biz.UserSession;
import cn.zensaro.biz.cache.ConversationCache;
import cn.zensaro.biz.cache.GroupInfoManager;
import cn.zensaro.biz.cache.UserInfoManager;
import cn.zensaro.biz.callback.CallbackDispatcher;
import cn.zensaro.biz.callback.CryptoUtil;
import cn.zensaro.biz.conversation.ChatRoomConversation;
import cn.zensaro.biz.conversation.ConversationMessage;
import cn.zensaro.biz.conversation.InternalConversation;
import cn.zensaro.biz.conversation.InternalGroupInfo;
import cn.zensaro.biz.sync.util.MessageSyncUtil;
import cn.zensaro.log.Logger;
import cn.zensaro.media.storage.FileUtils;
import bolts.Continuation;
import bolts.Task;
import cn.zensaro.core.config.AppConfig;
import cn.jpush.im.android.api.content.PromptContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class ConversationTable {
   /**
    * Indexed lookup table filled once by the static initializer; its entries are used as
    * ContentValues column keys, SQL text and log tags or messages, so changing an entry's position
    * changes every use of that index.
    */
   private static final String[] strings;
   /**
    * Held around the cache lookup and the creation and first write in getOrCreateConversation, so
    * two threads asking for the same new conversation cannot both build it and both create its
    * message tables.
    */
   private static final Object lock = new Object();

   // Decodes the string table.
   static {
      // Sixty-one entries are filled in index order; each pass of the outer loop finishes one
      // string, stores it at the current index and moves to the next one.
      String[] decoded = new String[61];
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
         // A one-character input goes straight to the decoding step; longer input first checks
         // whether the end has already been reached, so empty input is stored with no character
         // touched.
         if(count == 1) {
            decodeNow = 1;
         } else {
            decodeNow = 0;
         }

         while(true) {
            if(decodeNow != 0) {
               // Converts one character per pass, choosing its key by the position modulo 5, then
               // moves the position on and returns to the end-of-input check.
               int keyIndex = pos;
               while(true) {
                  char ch = chars[pos];
                  int mod = keyIndex % 5;
                  chars[pos] = (char)(ch ^ (mod != 0 ? mod != 1 ? mod != 2 ? mod != 3 ? 37 : 9 : 18 : 8 : 70));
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
               // The starting state of -1 falls into the default branch and stores index 0; after
               // that each case stores the current index, moves the state up by one and the index
               // up by one, until case 59 stores index 60 and publishes the whole array.
               switch(state) {
               case 0:
                  decoded[index] = value;
                  encoded = "";
                  state = 1;
                  index = 2;
                  continue outer;
               case 1:
                  decoded[index] = value;
                  encoded = "";
                  state = 2;
                  index = 3;
                  continue outer;
               case 2:
                  decoded[index] = value;
                  encoded = "";
                  state = 3;
                  index = 4;
                  continue outer;
               case 3:
                  decoded[index] = value;
                  encoded = "";
                  state = 4;
                  index = 5;
                  continue outer;
               case 4:
                  decoded[index] = value;
                  encoded = "";
                  state = 5;
                  index = 6;
                  continue outer;
               case 5:
                  decoded[index] = value;
                  encoded = "";
                  state = 6;
                  index = 7;
                  continue outer;
               case 6:
                  decoded[index] = value;
                  encoded = "";
                  state = 7;
                  index = 8;
                  continue outer;
               case 7:
                  decoded[index] = value;
                  encoded = "";
                  state = 8;
                  index = 9;
                  continue outer;
               case 8:
                  decoded[index] = value;
                  encoded = "";
                  state = 9;
                  index = 10;
                  continue outer;
               case 9:
                  decoded[index] = value;
                  encoded = "";
                  state = 10;
                  index = 11;
                  continue outer;
               case 10:
                  decoded[index] = value;
                  encoded = "";
                  state = 11;
                  index = 12;
                  continue outer;
               case 11:
                  decoded[index] = value;
                  encoded = "";
                  state = 12;
                  index = 13;
                  continue outer;
               case 12:
                  decoded[index] = value;
                  encoded = "";
                  state = 13;
                  index = 14;
                  continue outer;
               case 13:
                  decoded[index] = value;
                  encoded = "";
                  state = 14;
                  index = 15;
                  continue outer;
               case 14:
                  decoded[index] = value;
                  encoded = "";
                  state = 15;
                  index = 16;
                  continue outer;
               case 15:
                  decoded[index] = value;
                  encoded = "";
                  state = 16;
                  index = 17;
                  continue outer;
               case 16:
                  decoded[index] = value;
                  encoded = "";
                  state = 17;
                  index = 18;
                  continue outer;
               case 17:
                  decoded[index] = value;
                  encoded = "";
                  state = 18;
                  index = 19;
                  continue outer;
               case 18:
                  decoded[index] = value;
                  encoded = "";
                  state = 19;
                  index = 20;
                  continue outer;
               case 19:
                  decoded[index] = value;
                  index = 21;
                  encoded = "";
                  state = 20;
                  continue outer;
               case 20:
                  decoded[index] = value;
                  index = 22;
                  encoded = "";
                  state = 21;
                  continue outer;
               case 21:
                  decoded[index] = value;
                  index = 23;
                  encoded = "";
                  state = 22;
                  continue outer;
               case 22:
                  decoded[index] = value;
                  index = 24;
                  encoded = "";
                  state = 23;
                  continue outer;
               case 23:
                  decoded[index] = value;
                  index = 25;
                  encoded = "";
                  state = 24;
                  continue outer;
               case 24:
                  decoded[index] = value;
                  index = 26;
                  encoded = "";
                  state = 25;
                  continue outer;
               case 25:
                  decoded[index] = value;
                  index = 27;
                  encoded = "";
                  state = 26;
                  continue outer;
               case 26:
                  decoded[index] = value;
                  index = 28;
                  encoded = "";
                  state = 27;
                  continue outer;
               case 27:
                  decoded[index] = value;
                  index = 29;
                  encoded = "";
                  state = 28;
                  continue outer;
               case 28:
                  decoded[index] = value;
                  index = 30;
                  encoded = "";
                  state = 29;
                  continue outer;
               case 29:
                  decoded[index] = value;
                  index = 31;
                  encoded = "";
                  state = 30;
                  continue outer;
               case 30:
                  decoded[index] = value;
                  index = 32;
                  encoded = "";
                  state = 31;
                  continue outer;
               case 31:
                  decoded[index] = value;
                  index = 33;
                  encoded = "";
                  state = 32;
                  continue outer;
               case 32:
                  decoded[index] = value;
                  index = 34;
                  encoded = "";
                  state = 33;
                  continue outer;
               case 33:
                  decoded[index] = value;
                  index = 35;
                  encoded = "";
                  state = 34;
                  continue outer;
               case 34:
                  decoded[index] = value;
                  index = 36;
                  encoded = "";
                  state = 35;
                  continue outer;
               case 35:
                  decoded[index] = value;
                  encoded = "";
                  state = 36;
                  index = 37;
                  continue outer;
               case 36:
                  decoded[index] = value;
                  index = 38;
                  encoded = "";
                  state = 37;
                  continue outer;
               case 37:
                  decoded[index] = value;
                  index = 39;
                  encoded = "";
                  state = 38;
                  continue outer;
               case 38:
                  decoded[index] = value;
                  index = 40;
                  encoded = "";
                  state = 39;
                  continue outer;
               case 39:
                  decoded[index] = value;
                  index = 41;
                  encoded = "";
                  state = 40;
                  continue outer;
               case 40:
                  decoded[index] = value;
                  index = 42;
                  encoded = "";
                  state = 41;
                  continue outer;
               case 41:
                  decoded[index] = value;
                  index = 43;
                  encoded = "";
                  state = 42;
                  continue outer;
               case 42:
                  decoded[index] = value;
                  index = 44;
                  encoded = "";
                  state = 43;
                  continue outer;
               case 43:
                  decoded[index] = value;
                  index = 45;
                  encoded = "";
                  state = 44;
                  continue outer;
               case 44:
                  decoded[index] = value;
                  index = 46;
                  encoded = "";
                  state = 45;
                  continue outer;
               case 45:
                  decoded[index] = value;
                  index = 47;
                  encoded = "";
                  state = 46;
                  continue outer;
               case 46:
                  decoded[index] = value;
                  index = 48;
                  encoded = "";
                  state = 47;
                  continue outer;
               case 47:
                  decoded[index] = value;
                  index = 49;
                  encoded = "";
                  state = 48;
                  continue outer;
               case 48:
                  decoded[index] = value;
                  index = 50;
                  encoded = "";
                  state = 49;
                  continue outer;
               case 49:
                  decoded[index] = value;
                  index = 51;
                  encoded = "";
                  state = 50;
                  continue outer;
               case 50:
                  decoded[index] = value;
                  index = 52;
                  encoded = "";
                  state = 51;
                  continue outer;
               case 51:
                  decoded[index] = value;
                  index = 53;
                  encoded = "";
                  state = 52;
                  continue outer;
               case 52:
                  decoded[index] = value;
                  index = 54;
                  encoded = "";
                  state = 53;
                  continue outer;
               case 53:
                  decoded[index] = value;
                  index = 55;
                  encoded = "";
                  state = 54;
                  continue outer;
               case 54:
                  decoded[index] = value;
                  index = 56;
                  encoded = "";
                  state = 55;
                  continue outer;
               case 55:
                  decoded[index] = value;
                  index = 57;
                  encoded = "";
                  state = 56;
                  continue outer;
               case 56:
                  decoded[index] = value;
                  index = 58;
                  encoded = "";
                  state = 57;
                  continue outer;
               case 57:
                  decoded[index] = value;
                  index = 59;
                  encoded = "";
                  state = 58;
                  continue outer;
               case 58:
                  decoded[index] = value;
                  index = 60;
                  encoded = "";
                  state = 59;
                  continue outer;
               case 59:
                  decoded[index] = value;
                  // The field is assigned only here, after all 61 slots have been written, so no
                  // other code ever sees a partly filled table.
                  strings = decoded;
                  break outer;
               default:
                  decoded[index] = value;
                  encoded = "";
                  state = 0;
                  index = 1;
                  continue outer;
               }
            }
            decodeNow = 1;
         }
      }
   }

   /**
    * Starts from the statement in entry 16 and appends entry 15 and the selection only when a
    * selection is given, so a null or empty selection runs that statement with no filter.
    * readCountColumn turns the cursor into an int and gives 0 when there are no rows or no cursor.
    */
   public static int countByQuery(String selection, String[] selectionArgs) {
      String sql = strings[16];
      if(!TextUtils.isEmpty(selection)) {
         sql = sql + strings[15] + selection;
      }

      Cursor cursor = DbTransactions.rawQuery(sql, selectionArgs);
      return readCountColumn(cursor);
   }

   /**
    * Builds the complete row for a conversation, used both for the first insert and for the update
    * by id when the row already exists.
    */
   private static ContentValues toContentValues(InternalConversation conversation) {
      ContentValues values = new ContentValues();
      values.put(strings[21], conversation.getId());
      values.put(strings[27], conversation.getType().toString());
      values.put(strings[25], conversation.getTargetId());
      values.put(strings[8], Integer.valueOf(conversation.getUnReadMsgCnt()));
      values.put(strings[14], conversation.getTableName());
      values.put(strings[20], conversation.getTitle());
      values.put(strings[23], conversation.getTargetAppKey());
      values.put(strings[26], Long.valueOf(conversation.getModifyTime()));
      values.put(strings[22], conversation.getExtra());
      File avatarFile = conversation.getAvatarFile();
      // The avatar column is written only when the file exists on disk; otherwise the key is left
      // out, so an update keeps whatever path is already stored.
      if(avatarFile != null && avatarFile.exists()) {
         values.put(strings[24], avatarFile.getAbsolutePath());
      }

      // With a latest message, the text column holds its text only for text messages and an empty
      // string for every other content type, and the time comes from the message. Without one, the
      // type falls back to text, the text to empty and the time to the conversation's last message
      // date.
      ConversationMessage latestMessage = (ConversationMessage)conversation.getLatestMessage();
      if(latestMessage != null) {
         values.put(strings[1], latestMessage.getContentType().toString());
         if(latestMessage.getContentType().compareTo(ContentType.text) == 0) {
            TextContent content = (TextContent)latestMessage.getContent();
            values.put(strings[0], content.getText());
         } else {
            values.put(strings[0], "");
         }

         values.put(strings[2], Long.valueOf(latestMessage.getCreateTime()));
      } else {
         values.put(strings[1], ContentType.text.toString());
         values.put(strings[0], "");
         values.put(strings[2], Long.valueOf(conversation.getLastMsgDate()));
      }

      return values;
   }

   /**
    * Asynchronous keyed update shared by the single-column setters below. It gives a completed
    * false task when the SDK check fails or targetId is null, with the null case logged; otherwise
    * it updates the rows of table entry 3 that match type, target and, when the type needs it, app
    * key.
    */
   public static Task<Boolean> updateConversation(ConversationType type, String targetId, String appKey, ContentValues values) {
      if(!CallbackDispatcher.checkSdkInit(strings[13])) {
         return Task.forResult(Boolean.valueOf(false));
      } else if(targetId == null) {
         Logger.warn(strings[6], strings[12] + type + strings[7] + targetId);
         return Task.forResult(Boolean.valueOf(false));
      } else {
         return DbTransactions.updateAsync(strings[3], values, buildTypeSelection(type), buildSelectionArgs(type, targetId, appKey));
      }
   }

   /**
    * Unlike toContentValues, prompt messages also keep their text here (their prompt text). A null
    * message resets type and text but writes no time column, so the stored last message time stays
    * as it was.
    */
   public static Task<Boolean> updateLatestMessage(ConversationType type, String targetId, String appKey, Message message) {
      ContentValues values = new ContentValues();
      String text = "";
      if(message != null) {
         values.put(strings[1], message.getContentType().toString());
         if(ContentType.text == message.getContentType()) {
            text = ((TextContent)message.getContent()).getText();
         } else if(ContentType.prompt == message.getContentType()) {
            text = ((PromptContent)message.getContent()).getPromptText();
         }

         values.put(strings[0], text);
         values.put(strings[2], Long.valueOf(message.getCreateTime()));
      } else {
         values.put(strings[1], ContentType.text.toString());
         values.put(strings[0], "");
      }

      return updateConversation(type, targetId, appKey, values);
   }

   /**
    * Gets or creates with no explicit title, the current server time as the last message date and
    * the asynchronous write path.
    */
   public static InternalConversation createConversation(ConversationType type, String targetId, String appKey) {
      return getOrCreateConversation(type, targetId, appKey, null, CallbackDispatcher.getServerTime(), true);
   }

   /**
    * Gives null when the init and login check fails, when type is null or targetId is empty, or
    * when a group or chatroom target is not a number; otherwise gives the cached or newly built
    * conversation. With async true the row write is only scheduled, so the method can return
    * before the row exists.
    */
   public static InternalConversation getOrCreateConversation(ConversationType type, String targetId, String appKey, String title, long lastMsgDate, boolean async) {
      if(!CallbackDispatcher.checkInitAndLogin(strings[42], null)) {
         return null;
      }

      if(type != null && !TextUtils.isEmpty(targetId)) {
         // Group and chatroom ids must parse as a long, because fillDisplayName later runs
         // Long.parseLong on group target ids; rejecting them here keeps that call from throwing.
         if(type == ConversationType.group || type == ConversationType.chatroom) {
            try {
               Long.parseLong(targetId);
            } catch (NumberFormatException e) {
               Logger.logThrowable(strings[6], strings[36], e);
               return null;
            }
         }

         // A single conversation without an app key takes the app's own key, so the cache key, the
         // table-name hash and the row selection all use the same value.
         if(ConversationType.single == type && TextUtils.isEmpty(appKey)) {
            appKey = AppConfig.getAppKey();
         }

         synchronized(lock) {
            InternalConversation conversation = ConversationCache.getInstance().getConversation(type, targetId, appKey);
            // A cached conversation is handed back as it is, with no database work, so title,
            // avatar and row are only built and written on the creating path.
            if(conversation == null) {
               if(type != ConversationType.single && type != ConversationType.group) {
                  if(type == ConversationType.chatroom) {
                     conversation = new ChatRoomConversation();
                     conversation.setType(type);
                     conversation.setTargetId(targetId);
                     conversation.setLastMsgDate(lastMsgDate);
                  }
               } else {
                  // Only single and group conversations get message tables; a chatroom
                  // conversation gets neither table name nor app key here.
                  conversation = new InternalConversation();
                  conversation.setType(type);
                  conversation.setTargetId(targetId);
                  conversation.setLastMsgDate(lastMsgDate);
                  conversation.setTargetAppKey(appKey);
                  // Both keys come from the same targetId and appKey, so the main and secondary
                  // table names differ only in their prefixes (entries 43 and 32). A group with
                  // target "1001" and a null app key hashes the text "1001null".
                  String tableKey = hashKey(conversation.getTargetId(), conversation.getTargetAppKey());
                  String secondaryKey = hashKey(conversation.getTargetId(), conversation.getTargetAppKey());
                  conversation.setTableName(strings[43] + tableKey);
                  conversation.setSecondaryTableName(strings[32] + secondaryKey);
                  Logger.debug(strings[6], strings[39] + conversation.getSecondaryTableName());
                  // Creates the main message table from entry 37, the table name and entry 41,
                  // then runs the statements MessageSyncUtil builds for the secondary table.
                  DbTransactions.execSQL(strings[37] + conversation.getTableName() + strings[41]);
                  DbTransactions.execSqlList(MessageSyncUtil.buildStatements(conversation.getSecondaryTableName()));
               }

               // Title and avatar are set before toContentValues runs below, so both paths write
               // them into the row.
               fillDisplayName(conversation, title);
               if(async) {
                  ContentValues values = toContentValues(conversation);
                  ConversationType convType = conversation.getType();
                  String convTargetId = conversation.getTargetId();
                  String convAppKey = conversation.getTargetAppKey();
                  Task existsResult;
                  // If the SDK check fails or type or target is missing, the existence result is
                  // false, so the continuation inserts instead of updating.
                  if(!CallbackDispatcher.checkSdkInit(strings[40])) {
                     existsResult = Task.forResult(Boolean.valueOf(false));
                  } else if(convType != null && convTargetId != null) {
                     String selection = buildTypeSelection(convType);
                     String[] selectionArgs = buildSelectionArgs(convType, convTargetId, convAppKey);
                     String sql = strings[16];
                     // Builds the same count statement as countByQuery but runs it asynchronously;
                     // CountToExistsContinuation turns the count into true only when it is above
                     // zero, and that Boolean feeds the upsert step below.
                     existsResult = DbTransactions.rawQueryAsync(!TextUtils.isEmpty(selection) ? sql + strings[15] + selection : sql, selectionArgs)
                           .continueWith(new QueryCountContinuation())
                           .continueWith(new CountToExistsContinuation());
                  } else {
                     Logger.warn(strings[6], strings[45] + convType + strings[44] + convTargetId + strings[49] + convAppKey);
                     existsResult = Task.forResult(Boolean.valueOf(false));
                  }

                  // Updates the row if it exists, otherwise inserts it.
                  existsResult.continueWithTask(new UpsertConversationContinuation(values, conversation));
               } else {
                  // Synchronous path: the same existence check through countByQuery, then the
                  // write runs on this thread while the lock is still held.
                  ContentValues values = toContentValues(conversation);
                  ConversationType convType = conversation.getType();
                  String convTargetId = conversation.getTargetId();
                  String convAppKey = conversation.getTargetAppKey();
                  boolean exists;
                  if(CallbackDispatcher.checkSdkInit(strings[47])) {
                     if(convType != null && convTargetId != null) {
                        exists = countByQuery(buildTypeSelection(convType), buildSelectionArgs(convType, convTargetId, convAppKey)) > 0;
                     } else {
                        Logger.warn(strings[6], strings[38] + convType + strings[44] + convTargetId + strings[49] + convAppKey);
                        exists = false;
                     }
                  } else {
                     exists = false;
                  }

                  // An existing row is updated by the conversation id with selection entry 48; a
                  // new row is inserted with CONFLICT_IGNORE, so an insert that breaks a table
                  // constraint is skipped instead of raising an error.
                  if(exists) {
                     DbTransactions.update(strings[3], values, strings[48], new String[]{conversation.getId()});
                  } else {
                     DbTransactions.insert(strings[3], values, SQLiteDatabase.CONFLICT_IGNORE);
                  }
               }
            }

            return conversation;
         }
      }

      // Reached only when type is null or targetId is empty; the other failure cases have already
      // returned.
      Logger.error(strings[6], strings[46] + type + strings[44] + targetId);
      return null;
   }

   /**
    * Gives the WHERE clause over type (entry 27) and target (entry 25), adding app key (entry 23)
    * for every type other than group and chatroom. The column count must match buildSelectionArgs:
    * a group gives two columns with arguments {"group", "1001"}, a single conversation three
    * columns with type, target and app key.
    */
   private static String buildTypeSelection(ConversationType type) {
      String selection;
      if(ConversationType.group != type && ConversationType.chatroom != type) {
         String[] columns = new String[3];
         columns[0] = strings[27];
         columns[1] = strings[25];
         columns[2] = strings[23];
         selection = CryptoUtil.joinWithDelimiter(columns);
      } else {
         String[] columns = new String[2];
         columns[0] = strings[27];
         columns[1] = strings[25];
         selection = CryptoUtil.joinWithDelimiter(columns);
      }

      return selection;
   }

   /**
    * Gives the absolute value of the hash code of targetId followed by appKey as a decimal string;
    * a null appKey adds the text "null" to the hashed string. The hash is worked out once for each
    * log line and again for the return value.
    */
   public static String hashKey(String targetId, String appKey) {
      Logger.debug(strings[6], strings[9] + targetId + strings[11] + appKey);
      Logger.debug(strings[6], strings[10] + String.valueOf(Math.abs((targetId + appKey).hashCode())));
      return String.valueOf(Math.abs((targetId + appKey).hashCode()));
   }

   /**
    * Gives the table-name column (entry 14) of every row in table entry 3, or an empty list when
    * there are no rows or no cursor.
    */
   public static List<String> listTableNames() {
      Cursor cursor = DbTransactions.query(strings[3], new String[]{}, null, null, null, null);
      return readTableNames(cursor);
   }

   /**
    * Adds one conversation per row to the caller's list and returns that same list. The cursor is
    * closed on every path except a null cursor, and the raw List cast lets an InternalConversation
    * go into a list typed by T.
    */
   private static <T extends Conversation> List<T> fillConversations(Cursor cursor, List<T> list) {
      if(cursor == null || cursor.getCount() <= 0) {
         if(cursor == null) {
            return list;
         }
         cursor.close();
         return list;
      }

      try {
         while(cursor.moveToNext()) {
            ((List)list).add(readConversation(cursor));
         }
      } finally {
         cursor.close();
      }

      return list;
   }

   /**
    * Reads every conversation row, ordered by entry 19, into the given list.
    */
   public static <T extends Conversation> List<T> queryConversations(List<T> list) {
      Cursor cursor = DbTransactions.query(strings[3], null, null, null, strings[19], null);
      return fillConversations(cursor, list);
   }

   /**
    * Picks the title and avatar path. For a single chat with user info the order is explicit
    * title, then note name, then nickname, then targetId; without user info it is title, then
    * targetId. For a group it is title, then group name, then targetId when the group is unknown.
    * A chatroom takes title or targetId and never gets an avatar.
    */
   private static void fillDisplayName(InternalConversation conversation, String title) {
      ConversationType type = conversation.getType();
      String targetId = conversation.getTargetId();
      String appKey = conversation.getTargetAppKey();
      File avatarFile = null;
      if(ConversationType.single == type) {
         UserInfo info = UserInfoManager.getInstance().getUser(targetId, appKey);
         if(info != null) {
            avatarFile = info.getAvatarFile();
            if(!TextUtils.isEmpty(title)) {
               Logger.debug(strings[6], strings[54] + title);
               conversation.setTitle(title);
            } else if(!TextUtils.isEmpty(info.getNotename())) {
               Logger.debug(strings[6], strings[59] + info.getNotename());
               conversation.setTitle(info.getNotename());
            } else if(TextUtils.isEmpty(info.getNickname())) {
               Logger.debug(strings[6], strings[56]);
               conversation.setTitle(targetId);
            } else {
               Logger.debug(strings[6], strings[52] + info.getNickname());
               conversation.setTitle(info.getNickname());
            }
         } else if(!TextUtils.isEmpty(title)) {
            Logger.debug(strings[6], strings[54] + title);
            conversation.setTitle(title);
         } else {
            Logger.debug(strings[6], strings[60]);
            conversation.setTitle(targetId);
         }
      } else if(ConversationType.group != type) {
         if(ConversationType.chatroom == type) {
            if(TextUtils.isEmpty(title)) {
               conversation.setTitle(targetId);
            } else {
               Logger.debug(strings[6], strings[54] + title);
               conversation.setTitle(title);
            }
         }
      } else {
         // The group id is parsed as a long here, which depends on the target id being numeric.
         long groupId = Long.parseLong(conversation.getTargetId());
         InternalGroupInfo group = GroupInfoManager.getInstance().getGroup(groupId);
         if(group != null) {
            avatarFile = group.getAvatarFile();
         }

         if(!TextUtils.isEmpty(title)) {
            Logger.debug(strings[6], strings[54] + title);
            conversation.setTitle(title);
         } else if(group != null && !TextUtils.isEmpty(group.getGroupName())) {
            Logger.debug(strings[6], strings[58] + group.getGroupName());
            conversation.setTitle(String.valueOf(group.getGroupName()));
         } else if(group == null) {
            Logger.debug(strings[6], strings[55]);
            conversation.setTitle(targetId);
         } else {
            Logger.debug(strings[6], strings[53]);
            // Reached only when the group is known but its name is empty and no title was given,
            // so buildTitle always gets an empty or null title.
            conversation.setTitle(group.buildTitle(title));
         }
      }

      // The avatar path is set only when the file exists, so a missing file leaves any earlier
      // path on the object.
      if(avatarFile != null && avatarFile.exists()) {
         Logger.debug(strings[6], strings[57] + avatarFile.getAbsolutePath());
         conversation.setAvatarPath(avatarFile.getAbsolutePath());
      }
   }

   /**
    * Synchronous update of the extra column; gives whatever updateValues gives.
    */
   public static boolean updateExtra(ConversationType type, String targetId, String appKey, String extra) {
      ContentValues values = new ContentValues();
      values.put(strings[22], extra);
      return updateValues(type, targetId, appKey, values);
   }

   /**
    * Gives the unread column of the matching rows through readUnreadCount, or 0 when none match.
    */
   public static int countUnread(ConversationType type, String targetId, String appKey) {
      Cursor cursor = DbTransactions.query(strings[3], new String[]{}, buildTypeSelection(type), buildSelectionArgs(type, targetId, appKey), null, null);
      return readUnreadCount(cursor);
   }

   /**
    * Asynchronous update of only the avatar path column through updateConversation.
    */
   public static Task<Boolean> updateAvatar(ConversationType type, String targetId, String appKey, String avatarPath) {
      ContentValues values = new ContentValues();
      values.put(strings[24], avatarPath);
      return updateConversation(type, targetId, appKey, values);
   }

   /**
    * Builds a conversation from the cursor's current row without moving the cursor. Only chatroom
    * rows give their stored title to fillDisplayName; single and group rows pass null, so their
    * titles are worked out again from user or group info on every read.
    */
   private static InternalConversation readConversation(Cursor cursor) {
      InternalConversation conversation = null;
      if(cursor == null) {
         return null;
      }

      String targetId = cursor.getString(cursor.getColumnIndex(strings[25]));
      ConversationType type = ConversationType.valueOf(cursor.getString(cursor.getColumnIndex(strings[27])));
      String title;
      if(type != ConversationType.single && type != ConversationType.group) {
         if(type == ConversationType.chatroom) {
            conversation = new ChatRoomConversation();
            title = cursor.getString(cursor.getColumnIndex(strings[20]));
         } else {
            title = null;
         }
      } else {
         conversation = new InternalConversation();
         title = null;
      }

      conversation.setId(cursor.getString(cursor.getColumnIndex(strings[21])));
      conversation.setTargetId(targetId);
      conversation.setType(type);
      conversation.setLatestType(ContentType.valueOf(cursor.getString(cursor.getColumnIndex(strings[1]))));
      conversation.setLatestText(cursor.getString(cursor.getColumnIndex(strings[0])));
      conversation.setLastMsgDate(cursor.getLong(cursor.getColumnIndex(strings[2])));
      conversation.setUnReadMsgCnt(cursor.getInt(cursor.getColumnIndex(strings[8])));
      conversation.setTableName(cursor.getString(cursor.getColumnIndex(strings[14])));
      conversation.setExtra(cursor.getString(cursor.getColumnIndex(strings[22])));
      String appKey = cursor.getString(cursor.getColumnIndex(strings[23]));
      // A single-chat row with an empty app key gets the app's own key in memory, and a background
      // update writes that key to every row with the same type and target. The task is not
      // awaited, so this read does not wait for the fix.
      if(TextUtils.isEmpty(appKey) && type == ConversationType.single) {
         conversation.setTargetAppKey(AppConfig.getAppKey());
         if(CallbackDispatcher.checkSdkInit(strings[30])) {
            if(targetId != null) {
               ContentValues values = new ContentValues();
               values.put(strings[23], AppConfig.getAppKey());
               DbTransactions.updateAsync(strings[3], values, CryptoUtil.joinWithDelimiter(new String[]{strings[27], strings[25]}), new String[]{type.toString(), targetId});
            } else {
               // When the target is null the row is not fixed; the conversation still carries the
               // app key in memory.
               Logger.warn(strings[6], strings[28]);
               Task.forResult(Boolean.valueOf(false));
            }
         } else {
            Task.forResult(Boolean.valueOf(false));
         }
      } else {
         conversation.setTargetAppKey(appKey);
      }

      fillDisplayName(conversation, title);
      // The secondary table name is rebuilt from the hash instead of being read from the row,
      // while the main table name comes from column entry 14.
      String key = hashKey(conversation.getTargetId(), conversation.getTargetAppKey());
      conversation.setSecondaryTableName(strings[32] + key);
      conversation.setModifyTime(cursor.getLong(cursor.getColumnIndex(strings[26])));
      Logger.debug(strings[6], strings[29] + conversation.getSecondaryTableName());
      Logger.debug(strings[6], strings[31] + conversation);
      return conversation;
   }

   /**
    * Synchronous version of updateConversation: it gives false when the SDK check fails or
    * targetId is null, otherwise the result of the keyed DbTransactions.update.
    */
   public static boolean updateValues(ConversationType type, String targetId, String appKey, ContentValues values) {
      if(!CallbackDispatcher.checkSdkInit(strings[35])) {
         return false;
      } else if(targetId == null) {
         Logger.warn(strings[6], strings[34] + type + strings[7] + targetId);
         return false;
      } else {
         Logger.debug(strings[6], strings[33] + values);
         return DbTransactions.update(strings[3], values, buildTypeSelection(type), buildSelectionArgs(type, targetId, appKey));
      }
   }

   /**
    * Walks every row and keeps the last value, so two matching rows holding 3 and 5 give 5. It
    * gives 0 for a null or empty cursor and closes any non-null cursor.
    */
   private static int readUnreadCount(Cursor cursor) {
      int unread = 0;
      if(cursor == null || cursor.getCount() <= 0) {
         if(cursor == null) {
            return unread;
         }
         cursor.close();
         return unread;
      }

      try {
         while(cursor.moveToNext()) {
            unread = cursor.getInt(cursor.getColumnIndex(strings[8]));
         }
      } finally {
         cursor.close();
      }

      return unread;
   }

   /**
    * Asynchronously sets the unread counter to 0 for the matching rows.
    */
   public static Task<Boolean> clearUnreadCount(ConversationType type, String targetId, String appKey) {
      ContentValues values = new ContentValues();
      values.put(strings[8], Integer.valueOf(0));
      return updateConversation(type, targetId, appKey, values);
   }

   /**
    * Asynchronously writes only the title column; readConversation ignores this column for single
    * and group rows.
    */
   public static Task<Boolean> updateTitle(ConversationType type, String targetId, String appKey, String title) {
      ContentValues values = new ContentValues();
      values.put(strings[20], title);
      return updateConversation(type, targetId, appKey, values);
   }

   /**
    * Deletes the matching rows asynchronously. When the delete reports true and a table name is
    * given, it then removes that table's messages and the files located by the files directory,
    * the current user id, type, target and app key. The continuation returns true whatever the
    * delete result was, so the task's value does not say whether a row was removed. Missing type
    * or target gives a logged, completed false task.
    */
   public static Task<Boolean> deleteConversation(final ConversationType type, final String targetId, final String appKey, final String tableName) {
      if(type != null && targetId != null) {
         return DbTransactions.deleteAsync(strings[3], buildTypeSelection(type), buildSelectionArgs(type, targetId, appKey)).continueWith(new Continuation() {
            @Override
            public final Object then(Task result) throws Exception {
               if((Boolean)result.getResult()) {
                  if(tableName != null) {
                     MessageDao.deleteMessages(tableName);
                     FileUtils.deleteFileAt(AppContext.filesDir, String.valueOf(UserSession.getUserId()), type.toString(), targetId, appKey);
                  }
               }

               return true;
            }
         });
      }

      Logger.warn(strings[6], strings[5] + type + strings[7] + targetId + strings[4] + appKey);
      return Task.forResult(Boolean.valueOf(false));
   }

   /**
    * Reads only the first row, or gives null for a null or empty cursor; the cursor is closed on
    * every non-null path.
    */
   private static InternalConversation readFirst(Cursor cursor) {
      InternalConversation conversation = null;
      if(cursor == null || cursor.getCount() <= 0) {
         if(cursor == null) {
            return conversation;
         }
         cursor.close();
         return conversation;
      }

      try {
         if(cursor.moveToFirst()) {
            conversation = readConversation(cursor);
         }
      } finally {
         cursor.close();
      }

      return conversation;
   }

   /**
    * Gives the first matching row in entry 19 order, or null when type or target is missing
    * (logged) or the SDK check fails.
    */
   public static InternalConversation queryConversation(ConversationType type, String targetId, String appKey) {
      if(type != null && targetId != null) {
         String selection = buildTypeSelection(type);
         String[] selectionArgs = buildSelectionArgs(type, targetId, appKey);
         if(!CallbackDispatcher.checkSdkInit(strings[51])) {
            return null;
         }

         return readFirst(DbTransactions.query(strings[3], null, selection, selectionArgs, strings[19], null));
      }

      Logger.warn(strings[6], strings[50] + type + strings[44] + targetId + strings[49] + appKey);
      return null;
   }

   /**
    * Collects column entry 14 from every row, giving an empty list when there is nothing to read.
    */
   private static List<String> readTableNames(Cursor cursor) {
      List<String> list = new ArrayList<>();
      if(cursor == null || cursor.getCount() <= 0) {
         if(cursor == null) {
            return list;
         }
         cursor.close();
         return list;
      }

      try {
         while(cursor.moveToNext()) {
            list.add(cursor.getString(cursor.getColumnIndex(strings[14])));
         }
      } finally {
         cursor.close();
      }

      return list;
   }

   /**
    * Must follow buildTypeSelection's column order: type and target for group and chatroom, and
    * type, target and app key for everything else.
    */
   private static String[] buildSelectionArgs(ConversationType type, String targetId, String appKey) {
      return ConversationType.group != type && ConversationType.chatroom != type ? new String[]{type.toString(), targetId, appKey} : new String[]{type.toString(), targetId};
   }

   /**
    * Keeps the count column (entry 18) of the last row, so a single-row count result gives its
    * value and no rows give 0; the result is logged before it is returned.
    */
   static int readCountColumn(Cursor cursor) {
      int count = 0;
      if(cursor != null && cursor.getCount() > 0) {
         try {
            while(cursor.moveToNext()) {
               count = cursor.getInt(cursor.getColumnIndex(strings[18]));
            }
         } finally {
            cursor.close();
         }
      } else if(cursor != null) {
         cursor.close();
      }

      Logger.debug(strings[6], strings[17] + count);
      return count;
   }
}
