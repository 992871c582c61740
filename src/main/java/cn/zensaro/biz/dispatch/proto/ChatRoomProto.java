/*
 * Serializable chat room command that holds only a room id and is made through a builder.
 */
package cn.zensaro.biz.dispatch.proto;

import java.io.Serializable;

// Chat room command payload (command 46).
public final class ChatRoomProto {

    public static final class ChatRoomCommand implements Serializable {
        private long roomId;

        public static Builder newBuilder() {
            return new Builder();
        }

        public long getRoomId() {
            return roomId;
        }

        public static final class Builder {
            private final ChatRoomCommand m = new ChatRoomCommand();

            public Builder setRoomId(long v) {
                m.roomId = v;
                return this;
            }

            /**
             * build hands back the instance the builder fills, not a copy, so later setter calls
             * on the same builder change the command already built.
             */
            public ChatRoomCommand build() {
                return m;
            }
        }
    }
}
