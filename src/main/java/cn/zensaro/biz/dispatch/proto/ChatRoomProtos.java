/*
 * Two serializable chat room push payloads, each made through a builder that fills one instance in
 * place; build returns that instance, not a copy, so setters used afterwards still change it. Byte
 * fields start as ByteString.EMPTY and numbers start at zero, so a field never set reads as empty
 * or 0 rather than null.
 */
package cn.zensaro.biz.dispatch.proto;

import com.google.protobuf.ByteString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

// Chat room pushes: a message (command 48) and a member/admin event (command 54).
public final class ChatRoomProtos {

    public static final class CachedPacket implements Serializable {
        private long roomId;
        private long senderId;
        /**
         * JSON body as raw bytes; starting as EMPTY keeps getJson non-null unless null is passed
         * to setJson.
         */
        private ByteString json = ByteString.EMPTY;
        private long createTime;
        private long msgId;
        /**
         * Empty until setTargetAppKey is called, so a caller cannot tell an unset key from one set
         * to zero bytes.
         */
        private ByteString targetAppKey = ByteString.EMPTY;

        public static Builder newBuilder() {
            return new Builder();
        }

        public long getRoomId() {
            return roomId;
        }

        public long getSenderId() {
            return senderId;
        }

        public ByteString getJson() {
            return json;
        }

        public long getCreateTime() {
            return createTime;
        }

        public long getMsgId() {
            return msgId;
        }

        public ByteString getTargetAppKey() {
            return targetAppKey;
        }

        public static final class Builder {
            private final CachedPacket m = new CachedPacket();

            public Builder setRoomId(long v) {
                m.roomId = v;
                return this;
            }

            public Builder setSenderId(long v) {
                m.senderId = v;
                return this;
            }

            public Builder setJson(ByteString v) {
                m.json = v;
                return this;
            }

            public Builder setCreateTime(long v) {
                m.createTime = v;
                return this;
            }

            public Builder setMsgId(long v) {
                m.msgId = v;
                return this;
            }

            public Builder setTargetAppKey(ByteString v) {
                m.targetAppKey = v;
                return this;
            }

            public CachedPacket build() {
                return m;
            }
        }
    }

    public static final class ChatRoomEventProto implements Serializable {
        /**
         * eventType is a plain int with no range check here; its meaning is left to whoever reads
         * it.
         */
        private int eventType;
        private long roomId;
        private long operatorId;
        /**
         * The list is created once per event and returned live by getTargetIds, so callers that
         * add to it change the event itself.
         */
        private final List<Long> targetIds = new ArrayList<>();
        private long eventId;
        private long createTime;

        public static Builder newBuilder() {
            return new Builder();
        }

        public int getEventType() {
            return eventType;
        }

        public long getRoomId() {
            return roomId;
        }

        public long getOperatorId() {
            return operatorId;
        }

        public List<Long> getTargetIds() {
            return targetIds;
        }

        public long getEventId() {
            return eventId;
        }

        public long getCreateTime() {
            return createTime;
        }

        /**
         * The builder sets only event type, room id and create time; operator id and event id stay
         * 0 and the target list stays empty unless the object came from deserialization.
         */
        public static final class Builder {
            private final ChatRoomEventProto m = new ChatRoomEventProto();

            public Builder setEventType(int v) {
                m.eventType = v;
                return this;
            }

            public Builder setRoomId(long v) {
                m.roomId = v;
                return this;
            }

            public Builder setCreateTime(long v) {
                m.createTime = v;
                return this;
            }

            public ChatRoomEventProto build() {
                return m;
            }
        }
    }
}
