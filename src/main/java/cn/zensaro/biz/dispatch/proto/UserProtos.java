/*
 * Serializable user update notice made through a builder that fills one instance in place; build
 * returns that same instance.
 */
package cn.zensaro.biz.dispatch.proto;

import com.google.protobuf.ByteString;

import java.io.Serializable;

// User update notification (command 68); info is the user's updated profile as JSON.
public final class UserProtos {

    public static final class UserUpdateNotification implements Serializable {
        private long uid;
        /**
         * eventType is an int stored as given; uid and eventType both read 0 when unset.
         */
        private int eventType;
        /**
         * info starts as ByteString.EMPTY, so an update built without setInfo reads as zero bytes
         * rather than null; nothing here parses it as JSON.
         */
        private ByteString info = ByteString.EMPTY;

        public static Builder newBuilder() {
            return new Builder();
        }

        public long getUid() {
            return uid;
        }

        public int getEventType() {
            return eventType;
        }

        public ByteString getInfo() {
            return info;
        }

        public static final class Builder {
            private final UserUpdateNotification m = new UserUpdateNotification();

            public Builder setUid(long v) {
                m.uid = v;
                return this;
            }

            public Builder setEventType(int v) {
                m.eventType = v;
                return this;
            }

            public Builder setInfo(ByteString v) {
                m.info = v;
                return this;
            }

            public UserUpdateNotification build() {
                return m;
            }
        }
    }
}
