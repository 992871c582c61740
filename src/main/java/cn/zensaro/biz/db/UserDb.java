/*
 * Stores user records in a local SQLite table and rebuilds UserInfoEntry objects from it, with
 * lookups by id or by name plus app key, single and batch writes, and reads of single columns.
 * Most public methods first call CallbackDispatcher.checkSdkInit and return 0, null or false when
 * that check fails. Writes go through DbTransactions, either synchronously or as Bolts tasks.
 * After a successful write, syncUserValues pushes the written ContentValues into ConversationCache
 * and clears UserLookup state. Every column name, query argument and log text comes from the
 * strings array, which the static block at the end fills when the class is initialized.
 */
package cn.zensaro.biz.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.zensaro.log.Logger;
import bolts.Continuation;
import bolts.Task;
import cn.zensaro.core.config.AppConfig;
import cn.zensaro.biz.AppContext;
import cn.zensaro.biz.cache.ConversationCache;
import cn.zensaro.biz.cache.UserInfoManager;
import cn.zensaro.biz.callback.CallbackDispatcher;
import cn.zensaro.biz.callback.CryptoUtil;
import cn.zensaro.biz.callback.UserLookup;
import cn.zensaro.biz.conversation.UserInfoEntry;
import cn.zensaro.core.executor.ExecutorCleaner;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.exceptions.JMessageException;
import cn.jpush.im.android.api.model.UserInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public final class UserDb
{
  /**
   * Holds 43 interned strings, indexed by every method here for column names, query arguments, SQL
   * prefixes and log text; only the static initializer assigns it.
   */
  static final String[] strings;

  // Reads an int column from the first row and closes the cursor.
  private static int queryInt(Cursor cursor, String columnName)
  {
    // Stays 0 when the cursor is null or empty, so callers cannot tell a missing row from a stored
    // 0.
    int value = 0;
    try{
      if (cursor != null && cursor.getCount() > 0) {
        // Only the first row is read, and the finally block closes the cursor on every path,
        // including an exception from getColumnIndex.
        if (cursor.moveToNext()) {
          value = cursor.getInt(cursor.getColumnIndex(columnName));
        }
      }
      return value;
    }finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Builds the selection by appending strings[3] to whereColumn, then reads one int column. For
   * example, getBlacklist(7) passes strings[2], {"7"} and strings[27]. queryInt closes the cursor.
   */
  private static int queryIntBy(String whereColumn, String[] whereArgs, String column)
  {
    String[] strArr = strings;
    return queryInt(DbTransactions.query(strArr[0], new String[] {}, new StringBuilder().append(whereColumn).append(strArr[3]).toString(), whereArgs, null, null), column);
  }

  /**
   * Queries the caller's database directly rather than going through DbTransactions, selecting
   * only the strings[2] column. It returns 0 when the SDK check fails or no row matches.
   */
  public static long queryUserId(SQLiteDatabase sqLiteDatabase, String userName)
  {
    String[] strArr = strings;
    if (!CallbackDispatcher.checkSdkInit(strArr[18]))
      return 0L;
    // userName is bound as a selection argument, so it is not concatenated into the SQL text.
    Cursor cursor = sqLiteDatabase.query(strArr[0], new String[] { strArr[2] }, CryptoUtil.joinWithDelimiter(new String[] { strArr[13] }), new String[] { userName }, null, null, null);
    long userId = 0L;
    try{
      if (cursor != null && cursor.getCount() > 0) {
        if (cursor.moveToNext()) {
          userId = cursor.getLong(cursor.getColumnIndex(strArr[2]));
        }
      }
      return userId;
    }finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Matches on both name and app key, so the same user name under another app key is a different
   * row. It returns 0 when nothing matches.
   */
  public static long getUserId(String userName, String appKey)
  {
    String[] strArr = strings;
    if (!CallbackDispatcher.checkSdkInit(strArr[39]))
      return 0L;
    return cursorToUserId(DbTransactions.query(strArr[0], new String[] {}, CryptoUtil.joinWithDelimiter(new String[] { strArr[13], strArr[16] }), new String[] { userName, appKey }, null, null));
  }

  /**
   * The thirteen base columns are always written. Each flag adds an optional group, so an update
   * with a flag off leaves those stored columns untouched. For example, withFriendInfo=false keeps
   * the existing strings[11], strings[25] and strings[12] values.
   */
  static ContentValues toContentValues(UserInfoEntry user, boolean withBlacklist, boolean withNoDisturb, boolean withFriendInfo)
  {
    ContentValues cv = new ContentValues();
    String[] strArr = strings;
    cv.put(strArr[2], user.getUserID());
    cv.put(strArr[13], user.getUserName());
    cv.put(strArr[21], user.getNickname());
    cv.put(strArr[36], user.getSignature());
    cv.put(strArr[29], user.getGenderText());
    cv.put(strArr[31], user.getBirthday());
    cv.put(strArr[34], user.getRegion());
    cv.put(strArr[33], user.getAvatar());
    cv.put(strArr[16], user.getAppKey());
    cv.put(strArr[30], Integer.valueOf(user.getStar()));
    cv.put(strArr[38], user.getAddress());
    cv.put(strArr[37], Integer.valueOf(user.getmTime()));
    cv.put(strArr[32], user.getExtras());
    if (withBlacklist) {
      cv.put(strArr[27], Integer.valueOf(user.getBlacklist()));
    }
    if (withNoDisturb) {
      cv.put(strArr[24], Integer.valueOf(user.getNoDisturb()));
    }
    if (withFriendInfo) {
      // The friend flag is stored as 1 or 0, and cursorToUser treats only 1 as a friend.
      cv.put(strArr[11], Integer.valueOf(user.isFriend()?1:0));
      cv.put(strArr[25], user.getNotename());
      cv.put(strArr[12], user.getNoteText());
    }
    return cv;
  }

  /**
   * Updates the row whose strings[2] column equals userId. On success it syncs the entry held by
   * UserInfoManager, and syncUserValues ignores a null entry. It yields false without any update
   * when the SDK check fails.
   */
  public static Task<Boolean> updateUser(final ContentValues values, final long userId)
  {
    String[] strArr = strings;
    return !CallbackDispatcher.checkSdkInit(strArr[1]) ? Task.forResult(Boolean.valueOf(false)) : DbTransactions.updateAsync(strArr[0], values, CryptoUtil.joinWithDelimiter(new String[] { strArr[2] }), new String[] { String.valueOf(userId) }).continueWith(new Continuation() {
      @Override
      public Object then(Task booleanResult) throws Exception {
        boolean updated=(Boolean) booleanResult.getResult();
        if(updated){
          UserInfoEntry userInfoEntry=UserInfoManager.getInstance().getUser(userId);
          UserDb.syncUserValues(userInfoEntry,values);
        }
        return updated;
      }
    });
  }

  /**
   * Runs an asynchronous upsert: a count query decides between updating with every optional group
   * and notify on, or inserting. A null user yields false without touching the database.
   */
  public static Task<Boolean> saveUser(final UserInfoEntry user) {
    if (user == null) {
      String[] strArr = strings;
      Logger.warning(strArr[6], strArr[15]);
      return Task.forResult(false);
    }
    // Sets the gender enum from the gender text before the row values are built.
    resolveGender(user);
    String name = user.getUserName();
    String appKey = user.getAppKey();
    String[] strArr2 = strings;
    // Checks whether the user row already exists, then updates or inserts it.
    Task existsResult = !CallbackDispatcher.checkSdkInit(strArr2[14])
      ? Task.forResult(false)
      : DbTransactions.rawQueryAsync(
      strArr2[17] + CryptoUtil.joinWithDelimiter(new String[] { strArr2[13], strArr2[16] }),
      new String[] { name, appKey }).continueWith(new UserDb.ExistsContinuation());
    // continueWithTask makes the returned task finish with the inner insert or update result. When
    // the SDK check failed, exists is false, so the user is inserted, and insertUserAsync runs no
    // SDK check of its own.
    return existsResult.continueWithTask(new Continuation() {
        @Override
        public Object then(Task booleanResult) throws Exception {
          Boolean exists = (Boolean) booleanResult.getResult();
          if (exists != null && exists) {
            return UserDb.updateUserAsync(user, true, true, true, true);
          }
          return UserDb.insertUserAsync(user);
        }
      });
  }

  /**
   * Issues one UPDATE whose selection joinIds builds from strings[2] and the ids, with no bound
   * arguments. A null or empty collection returns false without a query.
   */
  public static Task<Boolean> updateUsers(final Collection<Long> userIds, final ContentValues values)
  {
    String[] strArr = strings;
    if (!CallbackDispatcher.checkSdkInit(strArr[1]) || userIds == null || userIds.isEmpty())
      return Task.forResult(false);
    String selection = CryptoUtil.joinIds(strArr[2], userIds);
    return DbTransactions.updateAsync(strArr[0], values, selection, null)
      .continueWith(new Continuation() {
        @Override
        public Object then(Task booleanResult) throws Exception {
          if((Boolean) booleanResult.getResult()){
            // After a successful update, each id is looked up in UserInfoManager and synced with
            // the same values.
            for(Long userId:userIds){
              UserInfoEntry userInfoEntry=UserInfoManager.getInstance().getUser(userId);
              UserDb.syncUserValues(userInfoEntry,values);
            }
          }
          return (Boolean) booleanResult.getResult();

        }
      });
  }

  /**
   * Saves every entry with saveUserSync inside one DbTransactions transaction, passing the flags
   * unchanged. It logs before and after the loop, and the task result is null.
   */
  public static Task<Void> saveUsers(final List<UserInfoEntry> list, final boolean notify, final boolean withBlacklist, final boolean withNoDisturb, final boolean withFriendInfo) {
    return DbTransactions.runInTransaction(new DbTransactions.TransactionTask() {
      // Holds this task's own three strings: a log tag and two messages.
      private static final String[] strings;

      static {
        // Decodes the string table used by this task.
        String[] sArr = new String[3];
        String str = "";
        int i = -1;
        int i2 = 0;
        while (true) {
          char[] charArray = str.toCharArray();
          int length = charArray.length;
          int i3 = 0;
          // decode starts true only for one-character strings, and otherwise the first pass sets
          // it, so each char is XORed exactly once with a key chosen by its index mod 5.
          boolean decode = length == 1;
          while (true) {
            if (decode) {
              int key;
              switch (i3 % 5) {
                case 0:
                  key = 112;
                  break;
                case 1:
                  key = 49;
                  break;
                case 2:
                  key = 89;
                  break;
                case 3:
                  key = 28;
                  break;
                default:
                  key = 10;
                  break;
              }
              charArray[i3] = (char) (charArray[i3] ^ key);
              i3++;
              decode = false;
              continue;
            }
            if (length <= i3) {
              break;
            }
            decode = true;
          }
          sArr[i2] = new String(charArray).intern();
          // i runs from -1 to 1, so slots 0, 1 and 2 are filled before the loop stops.
          if (i == 1) {
            break;
          }
          str = "";
          i++;
          i2 = i + 1;
        }
        strings = sArr;
      }

      @Override
      public final Object execInTransaction(ExecutorCleaner executorCleaner) throws JMessageException {
        String[] strArr = strings;
        Logger.debug(strArr[2], strArr[0]);
        // Each entry gets its own exists check. notify decides whether updates reach the caches,
        // while inserts are synced whatever notify is.
        for (UserInfoEntry user : list) {
          UserDb.saveUserSync(user, notify, withBlacklist, withNoDisturb, withFriendInfo);
        }
        String[] strArr2 = strings;
        Logger.debug(strArr2[2], strArr2[1]);
        return null;
      }
    });
  }

  /**
   * Selects all columns where strings[2] equals userId. If several rows match, cursorToLastUser
   * keeps the last one. It returns null when the SDK check fails or no row matches.
   */
  public static UserInfoEntry getUser(long userId) {
    String[] strArr = strings;
    String[] strArr2 = {strArr[2]};
    String joinWithDelimiter = CryptoUtil.joinWithDelimiter(strArr2);
    String[] strArr3 = {String.valueOf(userId)};
    if (!CallbackDispatcher.checkSdkInit(strArr[14])) {
      return null;
    }
    return cursorToLastUser(DbTransactions.query(strArr[0], null, joinWithDelimiter, strArr3, null, null));
  }

  /**
   * Returns the rows matching the strings[9] selection, as UserInfoEntry objects typed as
   * UserInfo. The result is null when the SDK check fails and an empty list when no rows match.
   */
  public static List<UserInfo> getAllUsers() {
    String[] strArr = strings;
    if (!CallbackDispatcher.checkSdkInit(strArr[10]))
      return null;
    return cursorToUserList(DbTransactions.query(strArr[0], null, strArr[9], null, null, null));
  }

  /**
   * Overwrites map entries with freshly read rows, keyed by user id. Ids with no row keep their
   * old values, and a returned row whose id is not yet a key is added.
   */
  private static void fillUsers(Cursor cursor, Map<Long, UserInfoEntry> map) {
    try {
      if (cursor != null && cursor.getCount() > 0) {
        while (cursor.moveToNext()) {
          UserInfoEntry user = cursorToUser(cursor);
          map.put(user.getUserID(), user);
        }
      }
    }finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    map.values();
  }

  /**
   * Loads the rows for the map's keys into the map itself. An empty key set gives an empty id
   * clause, so it only logs and returns without a query.
   */
  public static void loadUsers(Map<Long, UserInfoEntry> map)
  {
    String[] strArr = strings;
    if (!CallbackDispatcher.checkSdkInit(strArr[5]))
      return;
    String ids = CryptoUtil.joinIds(strArr[2], map.keySet());
    String sql;
    if(TextUtils.isEmpty(ids))
    {
      Logger.debug(strArr[6], strArr[7]);
      sql=null;
    }
    else
    {
      // The SQL is the strings[8] prefix followed by the joinIds clause for strings[2].
      sql=strArr[8] + ids;
    }
    if(sql==null)
    {
      Logger.info(strArr[6], strArr[4]);
      return;
    }
    fillUsers(DbTransactions.rawQuery(sql, null), map);
    return;
  }

  /**
   * Runs a synchronous upsert keyed by name and app key, using the count query that saveUser uses.
   * The update path honours the flags and syncs only when notify is set. The insert path writes
   * every group and syncs on success. It returns true only if the update succeeded or the insert
   * gave a positive row id.
   */
  public static boolean saveUserSync(UserInfoEntry user, boolean notify, boolean withBlacklist, boolean withNoDisturb, boolean withFriendInfo)
  {
    boolean saved = false;
    if(user==null)
    {
      String[] strArr = strings;
      Logger.warning(strArr[6], strArr[42]);
      return false;
    }
    else
    {
      resolveGender(user);
      String userName = user.getUserName();
      String appKey = user.getAppKey();
      String[] strArr = strings;
      // Without the SDK check the row is treated as missing and inserted.
      boolean exists = CallbackDispatcher.checkSdkInit(strArr[14])
        && isPositiveCount(DbTransactions.rawQuery(strArr[17] + CryptoUtil.joinWithDelimiter(new String[] { strArr[13], strArr[16] }), new String[] { userName, appKey }));
      ContentValues cv;
      boolean updated;
      if(exists)
      {
        if(!CallbackDispatcher.checkSdkInit(strArr[1]))
        {
          return false;
        }
        else if(user==null)
        {
          return false;
        }
        else
        {
          cv = toContentValues(user, withBlacklist, withNoDisturb, withFriendInfo);
          // Rows are matched by name and app key, not by user id.
          updated = DbTransactions.update(strArr[0], cv, CryptoUtil.joinWithDelimiter(new String[] { strArr[13],strArr[16] }), new String[] { user.getUserName(), user.getAppKey() });
          if(updated && notify)
          {
            syncUserValues(user, cv);
            return updated;
          }
          return updated;
        }
      }
      else
      {
        cv =  toContentValues(user, true, true, true);
        // With CONFLICT_IGNORE, a constraint conflict does not throw, and only a positive row id
        // counts as saved.
        long id = DbTransactions.insert(strArr[0], cv, SQLiteDatabase.CONFLICT_IGNORE);
        if(id > 0L)
        {
          syncUserValues(user, cv);
        }
        if(id > 0L)
        {
          saved = true;
        }
        return saved;
      }
    }
  }

  /**
   * Inserts with every optional group and syncs on a positive row id. A null row id also counts as
   * failure. It runs no SDK check.
   */
  static Task insertUserAsync(final UserInfoEntry user)
  {
    final ContentValues values = toContentValues(user, true, true, true);
    return DbTransactions.insertAsync(strings[0], values).continueWithTask(new Continuation() {
      @Override
      public Object then(Task longResult) throws Exception {
        Long rowId = (Long) longResult.getResult();
        boolean inserted = rowId != null && rowId > 0L;
        if (inserted) {
          UserDb.syncUserValues(user, values);
        }
        return Task.forResult(inserted);
      }
    });
  }

  /**
   * Updates the row matched by name and app key with the chosen groups. It yields false when the
   * SDK check fails or user is null. A null task result counts as failure, and caches are synced
   * only when notify is set.
   */
  static Task updateUserAsync(final UserInfoEntry user, final boolean notify, boolean withBlacklist, boolean withNoDisturb, boolean withFriendInfo)
  {
    String[] strArr = strings;
    if (CallbackDispatcher.checkSdkInit(strArr[1]) && user != null) {
      final ContentValues values = toContentValues(user, withBlacklist, withNoDisturb, withFriendInfo);
      return DbTransactions.updateAsync(strArr[0], values, CryptoUtil.joinWithDelimiter(new String[] { strArr[13], strArr[16] }),
        new String[] { user.getUserName(), user.getAppKey() }).continueWith(new Continuation() {
          @Override
          public Object then(Task booleanResult) throws Exception {
            Boolean updated = (Boolean) booleanResult.getResult();
            boolean success = updated != null && updated;
            if (success && notify) {
              UserDb.syncUserValues(user, values);
            }
            return success;
          }
        });
    }
    return Task.forResult(Boolean.valueOf(false));
  }

  /**
   * Reads the row at the cursor's current position, and neither moves nor closes the cursor.
   */
  private static UserInfoEntry cursorToUser(Cursor cursor)
  {
    if(cursor == null)
    {
      return null;
    }
    else
    {
      UserInfoEntry user = new UserInfoEntry();
      String[] strArr = strings;
      user.setUserID(cursor.getLong(cursor.getColumnIndex(strArr[2])));
      user.setUserName(cursor.getString(cursor.getColumnIndex(strArr[13])));
      user.setNickname(cursor.getString(cursor.getColumnIndex(strArr[21])));
      user.setNotename(cursor.getString(cursor.getColumnIndex(strArr[25])));
      user.setNoteText(cursor.getString(cursor.getColumnIndex(strArr[12])));
      user.setSignature(cursor.getString(cursor.getColumnIndex(strArr[36])));
      user.setBirthday(cursor.getString(cursor.getColumnIndex(strArr[31])));
      user.setRegion(cursor.getString(cursor.getColumnIndex(strArr[34])));
      user.setAddress(cursor.getString(cursor.getColumnIndex(strArr[38])));
      user.setStarred(cursor.getInt(cursor.getColumnIndex(strArr[30])));
      user.setBlocked(cursor.getInt(cursor.getColumnIndex(strArr[27])));
      user.setNoDisturb(cursor.getInt(cursor.getColumnIndex(strArr[24])));
      String genderText = cursor.getString(cursor.getColumnIndex(strArr[29]));
      // Only a stored value of exactly 1 marks the user as a friend.
      user.setFriend(cursor.getInt(cursor.getColumnIndex(strArr[11])) == 1);
      user.setExtras(cursor.getString(cursor.getColumnIndex(strArr[32])));
      user.setGenderText(genderText);
      // Gender is rebuilt from the stored text rather than read from its own column.
      resolveGender(user);
      user.setAvatar(cursor.getString(cursor.getColumnIndex(strArr[33])));
      user.setmTime(cursor.getInt(cursor.getColumnIndex(strArr[37])));
      String appKey = cursor.getString(cursor.getColumnIndex(strArr[16]));
      if(TextUtils.isEmpty(appKey))
      {
        // Rows without an app key get the current one, which is also written back.
        user.setAppKey(AppConfig.getAppKey());
        String userName = user.getUserName();
        // The write-back is asynchronous and not awaited, and it is matched by name and id. If the
        // SDK check fails or the name is null, the entry gets the key in memory only.
        if(CallbackDispatcher.checkSdkInit(strArr[35]))
        {
          if(userName!=null)
          {
            ContentValues values = new ContentValues();
            values.put(strArr[16],AppConfig.getAppKey());
            DbTransactions.updateAsync(strArr[0],values,CryptoUtil.joinWithDelimiter(new String[]{strArr[13],strArr[2]}),new String[]{userName,String.valueOf(user.getUserID())});
            return user;
          }
          else
          {
            Logger.error(strArr[6],strArr[28]);
          }
        }
        Task.forResult(Boolean.valueOf(false));
      }
      else
      {
        user.setAppKey(appKey);
      }
      return user;
    }
  }

  private static String queryString(Cursor cursor, String columnName) {
    // Defaults to an empty string when there is no row. A stored NULL comes back as null, and
    // callers use TextUtils.isEmpty, which treats both the same.
    String str = "";
    try{
      if (cursor != null && cursor.getCount() > 0) {
        if (cursor.moveToNext()) {
          str = cursor.getString(cursor.getColumnIndex(columnName));
        }
      }
     return str;
    }finally{
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Same selection building as queryIntBy, but returns a string column.
   */
  private static String queryStringBy(String whereColumn, String[] whereArgs, String column)
  {
    String[] strArr = strings;
    return queryString(DbTransactions.query(strArr[0], new String[] {}, new StringBuilder().append(whereColumn).append(strArr[3]).toString(), whereArgs, null, null), column);
  }

  /**
   * Pushes just-written values into the caches, so callers invoke it only after the write
   * succeeded, because it re-reads stored columns. For the title, a non-empty new note name wins.
   * Otherwise a new nickname is used only if the stored note name is empty. A note name of "" with
   * no new nickname falls back to the stored nickname. For example, a new nickname "Bo" with
   * stored note "Boss" leaves the title as it is.
   */
  private static void syncUserValues(UserInfoEntry user, ContentValues values)
  {
    if (user == null) {
      return;
    }
    String userName = user.getUserName();
    String appKey = user.getAppKey();
    long userID = user.getUserID();
    String[] strArr = strings;
    String newNickname = values.getAsString(strArr[21]);
    String newNoteName = values.getAsString(strArr[25]);
    boolean isTitleChanged = false;
    String title = null;
    if (TextUtils.isEmpty(newNoteName)) {
      if (!TextUtils.isEmpty(newNickname)) {
        if (TextUtils.isEmpty(queryStringBy(strArr[2], new String[] { String.valueOf(userID) }, strArr[25]))) {
          Logger.debug(strArr[6], strArr[19]);
          isTitleChanged = true;
          title = newNickname;
        }
      } else if (newNoteName != null) {
        String nickName = queryStringBy(strArr[2], new String[] { String.valueOf(userID) }, strArr[21]);
        if (!TextUtils.isEmpty(nickName)) {
          Logger.debug(strArr[6], strArr[22]);
          isTitleChanged = true;
          title = nickName;
        }
      }
    } else {
      Logger.debug(strArr[6], strArr[20]);
      isTitleChanged = true;
      title = newNoteName;
    }
    if (isTitleChanged) {
      Logger.debug(strArr[6], strArr[26] + title);
      ConversationCache.getInstance().updateConversationTitle(ConversationType.single, userName, appKey, title);
    }
    // The avatar is forwarded only when the entry carries a file, using its absolute path.
    if (user.getAvatarFile() != null) {
      Logger.debug(strArr[6], strArr[23] + user.getAvatarFile());
      ConversationCache.getInstance().updateAvatar(ConversationType.single, userName, appKey, user.getAvatarFile().getAbsolutePath());
    }
    // Target info is refreshed on every call, and no-disturb state is refreshed only when that
    // column was written.
    ConversationCache.getInstance().updateTargetInfo(userName, appKey, values);
    if (values.containsKey(strArr[24])) {
      AppContext.refreshNoDisturb();
    }
    UserLookup.clearUserState(userName, appKey, userID);
  }

  /**
   * Returns {name, appKey} for the id. It returns null when the SDK check fails and {null, null}
   * when no row matches.
   */
  public static String[] getUserNameAndAppKey(long userId) {
    String[] strArr = strings;
    if (!CallbackDispatcher.checkSdkInit(strArr[41]))
      return null;
    return cursorToUserNameAndAppKey(DbTransactions.query(strArr[0], new String[] {}, CryptoUtil.joinWithDelimiter(new String[] { strArr[2] }), new String[] { String.valueOf(userId) }, null, null));
  }

  /**
   * Returns 0 when no row matches, the same as a stored 0.
   */
  public static int getBlacklist(long userId) {
    String[] strArr = strings;
    return queryIntBy(strArr[2], new String[] { String.valueOf(userId) }, strArr[27]);
  }

  /**
   * Walks every row and keeps the last one mapped, then closes the cursor. It returns null for a
   * null or empty cursor.
   */
  private static UserInfoEntry cursorToLastUser(Cursor cursor)
  {
   UserInfoEntry userInfoEntry=null;
   try{
     if (cursor != null && cursor.getCount() > 0) {
       while (cursor.moveToNext()) {
         userInfoEntry = cursorToUser(cursor);
       }
     }
     return userInfoEntry;
   }finally {
     if (cursor != null) {
       cursor.close();
     }
   }
  }

  /**
   * An empty gender text sets Gender.unknown, and any other text leaves the gender as it was.
   */
  private static void resolveGender(UserInfoEntry cvInfoEntry)
  {
    String genText = cvInfoEntry.getGenderText();
    if(genText.equals(""))
    {
      cvInfoEntry.setGender(UserInfo.Gender.unknown);
    }
    else if(genText.equals(""))
    {
      cvInfoEntry.setGender(UserInfo.Gender.male);
    }
    else
    {
      if (genText.equals("")) {
        cvInfoEntry.setGender(UserInfo.Gender.female);
      }
    }
  }

  public static int getNoDisturb(long userId) {
    String[] strArr = strings;
    return queryIntBy(strArr[2], new String[] { String.valueOf(userId) }, strArr[24]);
  }

  /**
   * Reads the strings[40] column of the last row and is true only if that value is above 0. A null
   * or empty cursor gives false, and the cursor is always closed.
   */
  private static boolean isPositiveCount(Cursor cursor) {
    int positiveCount = 0;
    try {
      if (cursor != null && cursor.getCount() > 0) {
        while (cursor.moveToNext()) {
          positiveCount = cursor.getInt(cursor.getColumnIndex(strings[40]));
        }
      }
      return positiveCount > 0;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  public static int getStarFlag(long userId) {
    String[] strArr = strings;
    return queryIntBy(strArr[2], new String[] { String.valueOf(userId) }, strArr[30]);
  }

  /**
   * Returns 0 when no row matches.
   */
  public static int getStatus(long userId) {
    return queryIntBy(strings[2], new String[] { String.valueOf(userId) }, "");
  }

  public static String[] getGroupIds(long userId) {
    // Splits the stored text on commas without trimming, so "1, 2" yields "1" and " 2". Null or
    // empty text gives an empty array.
    String ids = queryStringBy(strings[2], new String[] { String.valueOf(userId) }, "");
    return TextUtils.isEmpty(ids) ? new String[0] : ids.split(",");
  }

  /**
   * Returns the stored 1 or 0, or 0 when no row matches.
   */
  public static int getFriendFlag(long userId) {
    String[] strArr = strings;
    return queryIntBy(strArr[2], new String[] { String.valueOf(userId) }, strArr[11]);
  }

  private static String[] cursorToUserNameAndAppKey(Cursor cursor) {
    // Both slots stay null when no row matches. Only the first row is read.
    String[] nameAndAppKey = new String[2];
    try {
      if (cursor != null && cursor.getCount() > 0) {
        if (cursor.moveToNext()) {
          nameAndAppKey[0] = cursor.getString(cursor.getColumnIndex(strings[13]));
          nameAndAppKey[1] = cursor.getString(cursor.getColumnIndex(strings[16]));
        }
      }
      return nameAndAppKey;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  private static long cursorToUserId(Cursor cursor) {
    // Stays 0 when nothing matches. The strings[2] column is read from the first row only.
    long id = 0L;
    try {
      if (cursor != null && cursor.getCount() > 0) {
        if (cursor.moveToNext()) {
          id = cursor.getLong(cursor.getColumnIndex(strings[2]));
        }
      }
      return id;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Returns an empty string when no row matches.
   */
  public static String getNotename(long userId) {
    String[] strArr = strings;
    return queryStringBy(strArr[2], new String[] { String.valueOf(userId) }, strArr[25]);
  }

  /**
   * Returns an empty string when no row matches.
   */
  public static String getNoteText(long userId) {
    String[] strArr = strings;
    return queryStringBy(strArr[2], new String[] { String.valueOf(userId) }, strArr[12]);
  }

  /**
   * Maps every row in order. A null or empty cursor gives an empty list, and the cursor is always
   * closed.
   */
  private static List<UserInfo> cursorToUserList(Cursor cursor) {
    List<UserInfo> users = new ArrayList<>();
    try {
      if (cursor != null && cursor.getCount() > 0) {
        while (cursor.moveToNext()) {
          users.add(cursorToUser(cursor));
        }
      }
      return users;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Turns the cursor from the asynchronous count query into a Boolean, and isPositiveCount closes
   * that cursor. A null result gives false.
   */
  private static class ExistsContinuation implements Continuation {
    ExistsContinuation() {
    }

    @Override
    public Object then(Task result) throws Exception {
      return UserDb.isPositiveCount((Cursor) result.getResult());
    }
  }

  static
    {
      // Decodes the string table used by this class.
      String[] sArr = new String[43];
      String str = "";
      int i = -1;

      int i2 = 0;
      while (true) {
        char[] charArray = str.toCharArray();
        int length = charArray.length;
        int i3 = 0;
        // decode starts true only for one-character strings, and otherwise it is set on the first
        // pass, so each char is XORed once with a key chosen by its index mod 5.
        boolean decode = length == 1;
        while (true)
        {
          if (decode) {
            int key;
            switch (i3 % 5) {
              case 0:
                key = 6;
                break;
              case 1:
                key = 111;
                break;
              case 2:
                key = 95;
                break;
              case 3:
                key = 16;
                break;
              default:
                key = 82;
                break;
            }
            charArray[i3] = (char) (charArray[i3] ^ key);
            i3++;
            decode = false;
            continue;
          }
          if (length <= i3) {
            break;
          }
          decode = true;
        }
        sArr[i2] = new String(charArray).intern();
        // i runs from -1 to 41, so slots 0 through 42 are filled before the loop stops.
        if (i == 41) {
          break;
        }
        str = "";
        i++;
        i2 = i + 1;
      }
      strings = sArr;
    }

}
