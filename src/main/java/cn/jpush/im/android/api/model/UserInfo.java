/*
 * Abstract user profile. The plain setters here change only the local fields. Avatar files,
 * no-disturb, note name and text, and friend removal are left to subclasses, which report through
 * callbacks. Gender turns stored integers into values, and Field lists the profile field names
 * plus all.
 */
package cn.jpush.im.android.api.model;

import cn.jpush.im.android.api.callback.GetAvatarBitmapCallback;
import cn.jpush.im.api.BasicCallback;

import java.io.File;
import java.util.Map;

public abstract class UserInfo {
    public enum Gender {
        unknown, male, female;

        /**
         * Index lookup over the declared order: 1 gives male and 2 gives female. Zero, negatives
         * and anything from 3 up give unknown, so out-of-range input never throws.
         */
        public static Gender get(int value) {
            return value > 0 && value < values().length ? values()[value] : unknown;
        }
    }

    public enum Field {
        nickname, birthday, signature, gender, region, address, extras, all
    }

    protected long userID;
    protected String userName;
    protected String appKey;
    protected String nickname;
    protected String notename;
    protected String avatar;
    protected String signature;
    /**
     * Starts as unknown, so getGender has a value before any set, unless setGender is given null.
     */
    protected Gender gender = Gender.unknown;
    protected String region;
    protected String address;
    protected long birthday;
    protected int mTime;
    protected int noDisturb;
    /**
     * setUserExtras stores the caller's map itself, so later changes to that map show here.
     */
    protected Map<String, String> extras;

    public long getUserID() {
        return userID;
    }

    public String getUserName() {
        return userName;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getNickname() {
        return nickname;
    }

    /**
     * Changes only this object; nothing is sent anywhere.
     */
    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getNotename() {
        return notename;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public Gender getGender() {
        return gender;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public long getBirthday() {
        return birthday;
    }

    public void setBirthday(long birthday) {
        this.birthday = birthday;
    }

    public int getmTime() {
        return mTime;
    }

    public int getNoDisturb() {
        return noDisturb;
    }

    public void setUserExtras(Map<String, String> extras) {
        this.extras = extras;
    }

    public abstract File getAvatarFile();

    public abstract File getBigAvatarFile();

    public abstract void getBigAvatarBitmap(GetAvatarBitmapCallback callback);

    /**
     * Unlike the setters above, these report their outcome through the callback.
     */
    public abstract void setNoDisturb(int noDisturb, BasicCallback callback);

    public abstract void updateNoteName(String noteName, BasicCallback callback);

    public abstract void updateNoteText(String noteText, BasicCallback callback);

    public abstract void removeFromFriendList(BasicCallback callback);
}
