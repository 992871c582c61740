/*
 * Serializable packet meta data: a PacketMeta that nests one UserInfo, each made through a builder
 * that returns the instance it filled.
 */
package cn.zensaro.biz.dispatch.proto;

import java.io.Serializable;

// Packet meta data: the user a pushed packet concerns.
public final class PacketHeader {

    public static final class PacketMeta implements Serializable {
        /**
         * The PacketMeta builder has no setter for this field, so a built meta holds a default
         * UserInfo with uid and uin of 0; a different one arrives only by deserialization.
         */
        private UserInfo userInfo = UserInfo.newBuilder().build();

        public static Builder newBuilder() {
            return new Builder();
        }

        public UserInfo getUserInfo() {
            return userInfo;
        }

        public static final class Builder {
            private final PacketMeta m = new PacketMeta();

            public PacketMeta build() {
                return m;
            }
        }
    }

    public static final class UserInfo implements Serializable {
        private long uid;
        private int uin;

        public static Builder newBuilder() {
            return new Builder();
        }

        public long getUid() {
            return uid;
        }

        /**
         * uin has no builder setter either, and it reads 0 unless the object was deserialized.
         */
        public int getUin() {
            return uin;
        }

        public static final class Builder {
            private final UserInfo m = new UserInfo();

            public Builder setUid(long v) {
                m.uid = v;
                return this;
            }

            public UserInfo build() {
                return m;
            }
        }
    }
}
