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
  static final String[] strings;

  // Reads an int column from the first row and closes the cursor.
  private static int queryInt(Cursor cursor, String string)
  {
    int sum = 0;
    try{
      if (cursor != null && cursor.getCount() > 0) {
        if (cursor.moveToNext()) {
          int count = cursor.getInt(cursor.getColumnIndex(string));
          sum = count;
        }
      }
      return sum;
    }finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  private static int queryIntBy(String string1, String[] strArr_args, String string3)
  {
    String[] strArr = strings;
    return queryInt(DbTransactions.query(strArr[0], new String[] {}, new StringBuilder().append(string1).append(strArr[3]).toString(), strArr_args, null, null), string3);
  }

  public static long queryUserId(SQLiteDatabase sqLiteDatabase, String string)
  {
    String[] strArr = strings;
    if (!CallbackDispatcher.checkSdkInit(strArr[18]))
      return 0L;
    Cursor cursor = sqLiteDatabase.query(strArr[0], new String[] { strArr[2] }, CryptoUtil.joinWithDelimiter(new String[] { strArr[13] }), new String[] { string }, null, null, null);
    long j = 0L;
    try{
      if (cursor != null && cursor.getCount() > 0) {
        if (cursor.moveToNext()) {
          j = cursor.getLong(cursor.getColumnIndex(strArr[2]));
        }
      }
      return j;
    }finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  public static long getUserId(String string1, String string2)
  {
    String[] strArr = strings;
    if (!CallbackDispatcher.checkSdkInit(strArr[39]))
      return 0L;
    return cursorToUserId(DbTransactions.query(strArr[0], new String[] {}, CryptoUtil.joinWithDelimiter(new String[] { strArr[13], strArr[16] }), new String[] { string1, string2 }, null, null));
  }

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
      cv.put(strArr[11], Integer.valueOf(user.isFriend()?1:0));
      cv.put(strArr[25], user.getNotename());
      cv.put(strArr[12], user.getNoteText());
    }
    return cv;
  }

  public static Task<Boolean> updateUser(final ContentValues values, final long userId)
  {
    String[] strArr = strings;
    return !CallbackDispatcher.checkSdkInit(strArr[1]) ? Task.forResult(Boolean.valueOf(false)) : DbTransactions.updateAsync(strArr[0], values, CryptoUtil.joinWithDelimiter(new String[] { strArr[2] }), new String[] { String.valueOf(userId) }).continueWith(new Continuation() {
      @Override
      public Object then(Task booleanResult) throws Exception {
        boolean z=(Boolean) booleanResult.getResult();
        if(z){
          UserInfoEntry userInfoEntry=UserInfoManager.getInstance().getUser(userId);
          UserDb.syncUserValues(userInfoEntry,values);
        }
        return z;
      }
    });
  }

  public static Task<Boolean> saveUser(final UserInfoEntry user) {
    if (user == null) {
      String[] strArr = strings;
      Logger.warning(strArr[6], strArr[15]);
      return Task.forResult(false);
    }
    resolveGender(user);
    String name = user.getUserName();
    String appKey = user.getAppKey();
    String[] strArr2 = strings;
    // Checks whether the user row already exists, then updates or inserts it.
    Task existsResult = !CallbackDispatcher.checkSdkInit(strArr2[14])
      ? Task.forResult(false)
      : DbTransactions.rawQueryAsync(
      strArr2[17] + CryptoUtil.joinWithDelimiter(new String[] { strArr2[13], strArr2[16] }),
      new String[] { name, appKey }).continueWith(new UserDb.saveUserHelper());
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

  public static Task<Boolean> updateUsers(final Collection<Long> userIds, final ContentValues values)
  {
    String[] strArr = strings;
    if (!CallbackDispatcher.checkSdkInit(strArr[1]) || userIds == null || userIds.isEmpty())
      return Task.forResult(false);
    String string2 = CryptoUtil.joinIds(strArr[2], userIds);
    return DbTransactions.updateAsync(strArr[0], values, string2, null)
      .continueWith(new Continuation() {
        @Override
        public Object then(Task booleanResult) throws Exception {
          if((Boolean) booleanResult.getResult()){
            for(Long aLong:userIds){
              UserInfoEntry userInfoEntry=UserInfoManager.getInstance().getUser(aLong);
              UserDb.syncUserValues(userInfoEntry,values);
            }
          }
          return (Boolean) booleanResult.getResult();

        }
      });
  }

  public static Task<Void> saveUsers(final List<UserInfoEntry> list, final boolean z, final boolean z2, final boolean z3, final boolean z4) {
    return DbTransactions.runInTransaction(new DbTransactions.TransactionTask() {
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
        for (UserInfoEntry user : list) {
          UserDb.saveUserSync(user, z, z2, z3, z4);
        }
        String[] strArr2 = strings;
        Logger.debug(strArr2[2], strArr2[1]);
        return null;
      }
    });
  }

  public static UserInfoEntry getUser(long j) {
    String[] strArr = strings;
    String[] strArr2 = {strArr[2]};
    String joinWithDelimiter = CryptoUtil.joinWithDelimiter(strArr2);
    String[] strArr3 = {String.valueOf(j)};
    if (!CallbackDispatcher.checkSdkInit(strArr[14])) {
      return null;
    }
    return cursorToLastUser(DbTransactions.query(strArr[0], null, joinWithDelimiter, strArr3, null, null));
  }

  public static List<UserInfo> getAllUsers() {
    String[] strArr = strings;
    if (!CallbackDispatcher.checkSdkInit(strArr[10]))
      return null;
    return cursorToUserList(DbTransactions.query(strArr[0], null, strArr[9], null, null, null));
  }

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

  public static void loadUsers(Map<Long, UserInfoEntry> map)
  {
    String[] strArr = strings;
    if (!CallbackDispatcher.checkSdkInit(strArr[5]))
      return;
    String str1 = CryptoUtil.joinIds(strArr[2], map.keySet());
    String str2;
    if(TextUtils.isEmpty(str1))
    {
      Logger.debug(strArr[6], strArr[7]);
      str2=null;
    }
    else
    {
      str2=strArr[8] + str1;
    }
    if(str2==null)
    {
      Logger.info(strArr[6], strArr[4]);
      return;
    }
    Cursor[] cArr = new Cursor[1];
    cArr[0] = DbTransactions.rawQuery(str2, null);
    fillUsers(cArr[0], map);
    return;
  }

  public static boolean saveUserSync(UserInfoEntry user, boolean notify, boolean withBlacklist, boolean withNoDisturb, boolean withFriendInfo)
  {
    boolean z5 = false;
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
        long id = DbTransactions.insert(strArr[0], cv, 4);
        if(id > 0L)
        {
          syncUserValues(user, cv);
        }
        if(id > 0L)
        {
          z5 = true;
        }
        return z5;
      }
    }
  }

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
      boolean z = cursor.getInt(cursor.getColumnIndex(strArr[11])) == 1;
      user.setFriend(z);
      user.setExtras(cursor.getString(cursor.getColumnIndex(strArr[32])));
      user.setGenderText(genderText);
      resolveGender(user);
      user.setAvatar(cursor.getString(cursor.getColumnIndex(strArr[33])));
      user.setmTime(cursor.getInt(cursor.getColumnIndex(strArr[37])));
      String string19 = cursor.getString(cursor.getColumnIndex(strArr[16]));
      if(TextUtils.isEmpty(string19))
      {
        // Rows without an app key get the current one, which is also written back.
        user.setAppKey(AppConfig.getAppKey());
        String string33 = user.getUserName();
        if(CallbackDispatcher.checkSdkInit(strArr[35]))
        {
          if(string33!=null)
          {
            ContentValues tmpCV = new ContentValues();
            tmpCV.put(strArr[16],AppConfig.getAppKey());
            DbTransactions.updateAsync(strArr[0],tmpCV,CryptoUtil.joinWithDelimiter(new String[]{strArr[13],strArr[2]}),new String[]{string33,String.valueOf(user.getUserID())});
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
        user.setAppKey(string19);
      }
      return user;
    }
  }

  private static String queryString(Cursor cursor, String columnName) {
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

  private static String queryStringBy(String string1, String[] strArr_args, String string3)
  {
    String[] strArr = strings;
    return queryString(DbTransactions.query(strArr[0], new String[] {}, new StringBuilder().append(string1).append(strArr[3]).toString(), strArr_args, null, null), string3);
  }

  private static void syncUserValues(UserInfoEntry user, ContentValues values)
  {
    if (user == null) {
      return;
    }
    String userName = user.getUserName();
    String appKey = user.getAppKey();
    long userID = user.getUserID();
    String[] strArr = strings;
    String asString = values.getAsString(strArr[21]);
    String asString2 = values.getAsString(strArr[25]);
    boolean isTitleChanged = false;
    String title = null;
    if (TextUtils.isEmpty(asString2)) {
      if (!TextUtils.isEmpty(asString)) {
        if (TextUtils.isEmpty(queryStringBy(strArr[2], new String[] { String.valueOf(userID) }, strArr[25]))) {
          Logger.debug(strArr[6], strArr[19]);
          isTitleChanged = true;
          title = asString;
        }
      } else if (asString2 != null) {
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
      title = asString2;
    }
    if (isTitleChanged) {
      Logger.debug(strArr[6], strArr[26] + title);
      ConversationCache.getInstance().updateConversationTitle(ConversationType.single, userName, appKey, title);
    }
    if (user.getAvatarFile() != null) {
      Logger.debug(strArr[6], strArr[23] + user.getAvatarFile());
      ConversationCache.getInstance().updateAvatar(ConversationType.single, userName, appKey, user.getAvatarFile().getAbsolutePath());
    }
    ConversationCache.getInstance().updateTargetInfo(userName, appKey, values);
    if (values.containsKey(strArr[24])) {
      AppContext.refreshNoDisturb();
    }
    UserLookup.clearUserState(userName, appKey, userID);
  }

  public static String[] getUserNameAndAppKey(long j) {
    String[] strArr = strings;
    if (!CallbackDispatcher.checkSdkInit(strArr[41]))
      return null;
    return cursorToUserNameAndAppKey(DbTransactions.query(strArr[0], new String[] {}, CryptoUtil.joinWithDelimiter(new String[] { strArr[2] }), new String[] { String.valueOf(j) }, null, null));
  }

  public static int getBlacklist(long j) {
    String[] strArr = strings;
    return queryIntBy(strArr[2], new String[] { String.valueOf(j) }, strArr[27]);
  }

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

  public static int getNoDisturb(long j) {
    String[] strArr = strings;
    return queryIntBy(strArr[2], new String[] { String.valueOf(j) }, strArr[24]);
  }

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

  public static int getStarFlag(long j) {
    String[] strArr = strings;
    return queryIntBy(strArr[2], new String[] { String.valueOf(j) }, strArr[30]);
  }

  public static int getStatus(long j) {
    return queryIntBy(strings[2], new String[] { String.valueOf(j) }, "");
  }

  public static String[] getGroupIds(long j) {
    String ids = queryStringBy(strings[2], new String[] { String.valueOf(j) }, "");
    return TextUtils.isEmpty(ids) ? new String[0] : ids.split(",");
  }

  public static int getFriendFlag(long j) {
    String[] strArr = strings;
    return queryIntBy(strArr[2], new String[] { String.valueOf(j) }, strArr[11]);
  }

  private static String[] cursorToUserNameAndAppKey(Cursor cursor) {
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

  public static String getNotename(long j) {
    String[] strArr = strings;
    return queryStringBy(strArr[2], new String[] { String.valueOf(j) }, strArr[25]);
  }

  public static String getNoteText(long j) {
    String[] strArr = strings;
    return queryStringBy(strArr[2], new String[] { String.valueOf(j) }, strArr[12]);
  }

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

  private static class saveUserHelper implements Continuation {
    saveUserHelper() {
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
