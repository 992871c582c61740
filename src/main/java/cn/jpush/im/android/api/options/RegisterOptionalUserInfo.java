/*
 * Optional profile values gathered for registration. The code here only sets them, and an unset
 * field stays null, or 0 for birthday.
 */
package cn.jpush.im.android.api.options;

import cn.jpush.im.android.api.model.UserInfo;

public class RegisterOptionalUserInfo {
    private String nickname;
    private long birthday;
    private String signature;
    /**
     * Null until set, unlike UserInfo, whose gender starts as unknown.
     */
    private UserInfo.Gender gender;
    private String region;
    private String address;
    private String avatar;

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setBirthday(long birthday) {
        this.birthday = birthday;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setGender(UserInfo.Gender gender) {
        this.gender = gender;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
