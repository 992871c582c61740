/*
 * Serializable shapes for a conversation sync reply: a SyncResponse wraps one SyncBody, which
 * lists ConversationInfo entries, and each entry holds two MessageInfo lists. Every type is built
 * through a builder that fills one instance in place, and build returns that instance itself. The
 * lists are final, are created with their owner and are returned live by their getters; no builder
 * adds to a list, so entries get in through those getters or through deserialization.
 */
package cn.zensaro.biz.dispatch.proto;

import com.google.protobuf.ByteString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

// Conversation sync reply (command 40): per conversation, the messages to fetch.
public final class ConversationProtos {

    public static final class SyncResponse implements Serializable {
        private int status;
        private long version;
        /**
         * Starts as a fresh empty SyncBody per response and the builder cannot replace it, so
         * entries reach it through deserialization or by adding to the list that
         * getBody().getConversations() returns.
         */
        private SyncBody body = SyncBody.newBuilder().build();

        public static Builder newBuilder() {
            return new Builder();
        }

        public int getStatus() {
            return status;
        }

        public long getVersion() {
            return version;
        }

        public SyncBody getBody() {
            return body;
        }

        public static final class Builder {
            private final SyncResponse m = new SyncResponse();

            /**
             * status is stored as given; nothing in this class interprets it.
             */
            public Builder setStatus(int v) {
                m.status = v;
                return this;
            }

            public Builder setVersion(long v) {
                m.version = v;
                return this;
            }

            public SyncResponse build() {
                return m;
            }
        }
    }

    public static final class SyncBody implements Serializable {
        private final List<ConversationInfo> conversations = new ArrayList<>();
        /**
         * totalCount is set on its own and is not checked against the list, so a body may claim 5
         * while listing 2.
         */
        private int totalCount;

        public static Builder newBuilder() {
            return new Builder();
        }

        public List<ConversationInfo> getConversations() {
            return conversations;
        }

        public int getTotalCount() {
            return totalCount;
        }

        public static final class Builder {
            private final SyncBody m = new SyncBody();

            public Builder setTotalCount(int v) {
                m.totalCount = v;
                return this;
            }

            public SyncBody build() {
                return m;
            }
        }
    }

    public static final class ConversationInfo implements Serializable {
        /**
         * Target id as raw bytes, empty until setTargetId is called.
         */
        private ByteString targetId = ByteString.EMPTY;
        private final List<MessageInfo> messages = new ArrayList<>();
        /**
         * Two separate message lists per conversation; nothing here moves entries between them or
         * removes duplicates.
         */
        private final List<MessageInfo> extraMessages = new ArrayList<>();

        public static Builder newBuilder() {
            return new Builder();
        }

        public ByteString getTargetId() {
            return targetId;
        }

        public List<MessageInfo> getMessages() {
            return messages;
        }

        public List<MessageInfo> getExtraMessages() {
            return extraMessages;
        }

        public static final class Builder {
            private final ConversationInfo m = new ConversationInfo();

            public Builder setTargetId(ByteString v) {
                m.targetId = v;
                return this;
            }

            public ConversationInfo build() {
                return m;
            }
        }
    }

    public static final class MessageInfo implements Serializable {
        /**
         * MessageInfo carries only ids and a time, with no message content, and all three read 0
         * when their setter is not called.
         */
        private long msgId;
        private long createTime;
        private long senderId;

        public static Builder newBuilder() {
            return new Builder();
        }

        public long getMsgId() {
            return msgId;
        }

        public long getCreateTime() {
            return createTime;
        }

        public long getSenderId() {
            return senderId;
        }

        public static final class Builder {
            private final MessageInfo m = new MessageInfo();

            public Builder setMsgId(long v) {
                m.msgId = v;
                return this;
            }

            public Builder setCreateTime(long v) {
                m.createTime = v;
                return this;
            }

            public Builder setSenderId(long v) {
                m.senderId = v;
                return this;
            }

            public MessageInfo build() {
                return m;
            }
        }
    }
}
