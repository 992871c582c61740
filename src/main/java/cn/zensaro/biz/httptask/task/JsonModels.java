/*
 * Groups the plain shapes that Gson maps server JSON onto; field names match the JSON keys
 * exactly, underscores included.
 */
package cn.zensaro.biz.httptask.task;

import cn.zensaro.biz.conversation.UserInfoEntry;

import com.google.gson.annotations.Expose;

public final class JsonModels {

    public static final class BlacklistEntity {
        public long ctime;
        public UserInfoEntry userInfo;
    }

    public static final class ContactInfoEntity {
        @Expose
        public String memo_name;
        @Expose
        public String memo_others;
    }

    public static final class NewOwnerDescription {
        /**
         * new_owner is boxed, so an absent key leaves it null rather than 0.
         */
        public Long new_owner;
    }

    public static final class NicknameDescription {
        public String nickname;
    }

    public static final class UpdateEntity {
        public String result;
        public String type;

        public enum Type {
            group_type_changed, group_max_member_count_changed;

            /**
             * Matches the exact, case-sensitive constant name: "group_type_changed" gives that
             * constant, while "GROUP_TYPE_CHANGED", any other text or null gives null.
             */
            public static Type getTypeFromValue(String value) {
                for (Type type : values()) {
                    if (type.name().equals(value)) {
                        return type;
                    }
                }
                return null;
            }
        }
    }
}
