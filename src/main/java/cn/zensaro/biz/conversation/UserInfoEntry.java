/*
 * Extends the library's UserInfo with local fields (note text, avatar path, star, blacklist,
 * friend, status) that are read and written through the plain setters and getters below. Each
 * server-changing operation goes through RequestDispatcher with a fresh sequence from
 * CallbackDispatcher and is wrapped in an UpdateCallback, so local state changes only on code 0.
 * Note name, note text and the friend flag are changed on the entry held by UserInfoManager, while
 * the no-disturb flag is changed on this object. Avatar lookups read the local file first and fall
 * back to a server request.
 */
package cn.zensaro.biz.conversation;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import cn.zensaro.biz.cache.UserInfoManager;
import cn.zensaro.biz.callback.CallbackDispatcher;
import cn.zensaro.biz.dispatch.RequestDispatcher;
import cn.zensaro.media.storage.JsonUtils;
import cn.jpush.im.android.api.callback.GetAvatarBitmapCallback;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;

import java.io.File;

// A user row of the user table and the user cache.
// Server: setNoDisturb -> requestUserFlagUpdate, updateNoteName -> requestRemarkUpdate (context 0),
// updateNoteText -> requestRemarkUpdate (context 1), removeFromFriendList -> requestFriendRemove,
// getBigAvatarBitmap -> requestUserAvatar when the avatar file is not here.
public class UserInfoEntry extends UserInfo {
    private String noteText;
    private String avatarPath;
    private String genderText;
    private int star;
    private int blacklist;
    private boolean friend;
    private int status;

    public String getDisplayName() {
        return getDisplayName(true);
    }

    /**
     * Priority is the note name when asked for and non-empty, then the nickname, then the user
     * name; e.g. notename "" and nickname "Ann" give "Ann", and both empty give userName.
     */
    public String getDisplayName(boolean withNoteName) {
        if (withNoteName && !TextUtils.isEmpty(notename)) {
            return notename;
        }
        return TextUtils.isEmpty(nickname) ? userName : nickname;
    }

    /**
     * Profile fields are always copied and the three flags choose which other groups are
     * overwritten; e.g. withFriendInfo false keeps this entry's friend, notename and noteText.
     * userID is never copied.
     */
    public void updateFrom(UserInfoEntry other, boolean withBlacklist, boolean withNoDisturb, boolean withFriendInfo) {
        userName = other.userName;
        appKey = other.appKey;
        nickname = other.nickname;
        avatar = other.avatar;
        signature = other.signature;
        gender = other.gender;
        genderText = other.genderText;
        region = other.region;
        address = other.address;
        birthday = other.birthday;
        mTime = other.mTime;
        extras = other.extras;
        star = other.star;
        if (withBlacklist) {
            blacklist = other.blacklist;
        }
        if (withNoDisturb) {
            noDisturb = other.noDisturb;
        }
        if (withFriendInfo) {
            friend = other.friend;
            notename = other.notename;
            noteText = other.noteText;
        }
    }

    @Override
    public File getAvatarFile() {
        // Null when no avatar path was set; a returned File need not exist on disk.
        return avatarPath != null ? new File(avatarPath) : null;
    }

    // One avatar file is kept per user.
    @Override
    public File getBigAvatarFile() {
        return getAvatarFile();
    }

    @Override
    public void getBigAvatarBitmap(final GetAvatarBitmapCallback callback) {
        File file = getBigAvatarFile();
        // A local file is decoded directly and answered with code 0 and an empty message, without
        // any request.
        if (file != null && file.exists()) {
            CallbackDispatcher.invokeCallback(callback, 0, "", BitmapFactory.decodeFile(file.getAbsolutePath()));
            return;
        }
        // When the request returns, the file is looked up on the entry cached in UserInfoManager
        // rather than on this object; if that entry or its file is missing, the callback gets the
        // server's code with a null bitmap.
        RequestDispatcher.requestUserAvatar(userID, CallbackDispatcher.nextSequence(), new BasicCallback(false) {
            @Override
            public void gotResult(int responseCode, String responseMessage) {
                UserInfoEntry user = UserInfoManager.getInstance().getUser(userID);
                File avatar = user != null ? user.getBigAvatarFile() : null;
                CallbackDispatcher.invokeCallback(callback, responseCode, responseMessage,
                        avatar != null && avatar.exists() ? BitmapFactory.decodeFile(avatar.getAbsolutePath()) : null);
            }
        });
    }

    @Override
    public void setNoDisturb(final int noDisturb, BasicCallback callback) {
        // The boolean argument is true only for value 1; on success the lambda calls the int
        // overload setNoDisturb(int), which only stores the field, not this request method.
        RequestDispatcher.requestUserFlagUpdate(userID, String.valueOf(noDisturb), noDisturb == 1, CallbackDispatcher.nextSequence(),
                new UpdateCallback(callback, () -> setNoDisturb(noDisturb)));
    }

    @Override
    public void updateNoteName(final String noteName, BasicCallback callback) {
        // Context 0 marks a note-name change; on success the cached entry in UserInfoManager is
        // changed, which need not be this object.
        RequestDispatcher.requestRemarkUpdate(userID, 0L, noteName, CallbackDispatcher.nextSequence(),
                new UpdateCallback(callback, () -> UserInfoManager.getInstance().setNoteName(userID, noteName)));
    }

    @Override
    public void updateNoteText(final String noteText, BasicCallback callback) {
        // Context 1 marks a note-text change and is otherwise handled like updateNoteName.
        RequestDispatcher.requestRemarkUpdate(userID, 1L, noteText, CallbackDispatcher.nextSequence(),
                new UpdateCallback(callback, () -> UserInfoManager.getInstance().setNoteText(userID, noteText)));
    }

    @Override
    public void removeFromFriendList(BasicCallback callback) {
        // On success the cached entry is marked as not a friend.
        RequestDispatcher.requestFriendRemove(userID, 0, CallbackDispatcher.nextSequence(),
                new UpdateCallback(callback, () -> UserInfoManager.getInstance().setFriend(userID, false)));
    }

    public void setUserID(long userID) {
        this.userID = userID;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setNotename(String notename) {
        this.notename = notename;
    }

    public String getNoteText() {
        return noteText;
    }

    public void setNoteText(String noteText) {
        this.noteText = noteText;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setAvatarPath(String avatarPath) {
        this.avatarPath = avatarPath;
    }

    public String getRegion() {
        return region;
    }

    public String getAddress() {
        return address;
    }

    public void setBirthday(String birthday) {
        // Null or empty gives 0; any other text must be a decimal number, or Long.parseLong throws
        // NumberFormatException.
        this.birthday = TextUtils.isEmpty(birthday) ? 0L : Long.parseLong(birthday);
    }

    public String getGenderText() {
        // Without stored text, the gender enum's ordinal is used; e.g. ordinal 1 gives "1".
        return genderText != null ? genderText : String.valueOf(gender.ordinal());
    }

    public void setGenderText(String genderText) {
        this.genderText = genderText;
    }

    public void setmTime(int mTime) {
        this.mTime = mTime;
    }

    public void setNoDisturb(int noDisturb) {
        this.noDisturb = noDisturb;
    }

    public String getExtras() {
        // The extras map is serialized through JsonUtils; no map gives null.
        return extras != null ? JsonUtils.toJson(extras) : null;
    }

    public void setExtras(String extras) {
        // An empty or null string clears the map instead of parsing it.
        this.extras = TextUtils.isEmpty(extras) ? null : JsonUtils.parseMap(extras);
    }

    public int getStar() {
        return star;
    }

    public void setStarred(int star) {
        this.star = star;
    }

    public int getBlacklist() {
        return blacklist;
    }

    public void setBlocked(int blacklist) {
        this.blacklist = blacklist;
    }

    public boolean isFriend() {
        return friend;
    }

    public void setFriend(boolean friend) {
        this.friend = friend;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
