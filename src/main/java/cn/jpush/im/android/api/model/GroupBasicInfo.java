package cn.jpush.im.android.api.model;

public class GroupBasicInfo {
    public enum Type {
        private_group, public_group
    }
}
