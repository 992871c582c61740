/*
 * Serializable payloads for group pushes, each made through a builder that fills one instance in
 * place and returns that same instance from build. GroupMembersProto gathers GroupMemberProto
 * entries. Each entry nests a Payload (which in turn nests a Notification), a SendOptions, a
 * MessagePackage and a Header. Every nested field starts as its own freshly built default, so its
 * getter returns null only after its setter was given null. EventNotificationProto wraps a
 * ContactRecord with an event type, and CommandNotificationProto carries a group, a target, a type
 * and extra bytes.
 */
package cn.zensaro.biz.dispatch.proto;

import cn.zensaro.biz.event.proto.message.ContactRecord;
import com.google.protobuf.ByteString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

// Group pushes: event (command 13), delivered messages (command 14) and command notification (command 58).
public final class GroupProtos {

    public static final class EventNotificationProto implements Serializable {
        private int eventType;
        /**
         * No default: getEvent returns null until setEvent is called.
         */
        private ContactRecord event;

        public static Builder newBuilder() {
            return new Builder();
        }

        public int getEventType() {
            return eventType;
        }

        public ContactRecord getEvent() {
            return event;
        }

        public static final class Builder {
            private final EventNotificationProto m = new EventNotificationProto();

            public Builder setEventType(int v) {
                m.eventType = v;
                return this;
            }

            public Builder setEvent(ContactRecord v) {
                m.event = v;
                return this;
            }

            /**
             * Returns the filled instance itself, so the ContactRecord it holds is the same object
             * that was passed to setEvent, not a copy.
             */
            public EventNotificationProto build() {
                return m;
            }
        }
    }

    public static final class CommandNotificationProto implements Serializable {
        private long groupId;
        private long targetId;
        /**
         * type is an int stored as given; no check here limits it to known values.
         */
        private int type;
        /**
         * Extra bytes start as ByteString.EMPTY, so an unset extra reads as zero-length rather
         * than null.
         */
        private ByteString extra = ByteString.EMPTY;

        public static Builder newBuilder() {
            return new Builder();
        }

        public long getGroupId() {
            return groupId;
        }

        public long getTargetId() {
            return targetId;
        }

        public int getType() {
            return type;
        }

        public ByteString getExtra() {
            return extra;
        }

        public static final class Builder {
            private final CommandNotificationProto m = new CommandNotificationProto();

            public Builder setGroupId(long v) {
                m.groupId = v;
                return this;
            }

            public Builder setTargetId(long v) {
                m.targetId = v;
                return this;
            }

            public Builder setType(int v) {
                m.type = v;
                return this;
            }

            /**
             * Replaces extra outright; passing null makes getExtra return null, because the setter
             * has no EMPTY fallback.
             */
            public Builder setExtra(ByteString v) {
                m.extra = v;
                return this;
            }

            public CommandNotificationProto build() {
                return m;
            }
        }
    }

    public static final class GroupMembersProto implements Serializable {
        /**
         * Created once per message and handed out live by getMembersList, so adding to the
         * returned list changes the message.
         */
        private final List<GroupMemberProto> members = new ArrayList<>();

        public static Builder newBuilder() {
            return new Builder();
        }

        public List<GroupMemberProto> getMembersList() {
            return members;
        }

        public static final class Builder {
            private final GroupMembersProto m = new GroupMembersProto();

            /**
             * Appends rather than replaces: two calls with 3 and 2 members leave 5, duplicates
             * included, and a null collection makes addAll throw NullPointerException.
             */
            public Builder addAllMembers(Collection<GroupMemberProto> v) {
                m.members.addAll(v);
                return this;
            }

            public GroupMembersProto build() {
                return m;
            }
        }
    }

    public static final class GroupMemberProto implements Serializable {
        /**
         * groupId, senderId, msgId and createTime here are independent of the matching ids in
         * Header; nothing keeps the two sets in step.
         */
        private long groupId;
        private long senderId;
        private long msgId;
        private long createTime;
        /**
         * Each of the nested parts here is built fresh for every member, so two members never
         * share a default Payload, SendOptions, MessagePackage or Header.
         */
        private Payload payload = Payload.newBuilder().build();
        private SendOptions sendOptions = SendOptions.newBuilder().build();
        private MessagePackage messagePackage = MessagePackage.newBuilder().build();
        private Header header = Header.newBuilder().build();

        public static Builder newBuilder() {
            return new Builder();
        }

        public long getGroupId() {
            return groupId;
        }

        public long getSenderId() {
            return senderId;
        }

        public long getMsgId() {
            return msgId;
        }

        public long getCreateTime() {
            return createTime;
        }

        public Payload getPayload() {
            return payload;
        }

        public SendOptions getSendOptions() {
            return sendOptions;
        }

        public MessagePackage getMessagePackage() {
            return messagePackage;
        }

        public Header getHeader() {
            return header;
        }

        public static final class Builder {
            private final GroupMemberProto m = new GroupMemberProto();

            public Builder setGroupId(long v) {
                m.groupId = v;
                return this;
            }

            public Builder setSenderId(long v) {
                m.senderId = v;
                return this;
            }

            public Builder setMsgId(long v) {
                m.msgId = v;
                return this;
            }

            public Builder setCreateTime(long v) {
                m.createTime = v;
                return this;
            }

            /**
             * Replaces the whole nested Payload; passing null makes getPayload return null
             * afterwards.
             */
            public Builder setPayload(Payload v) {
                m.payload = v;
                return this;
            }

            public Builder setSendOptions(SendOptions v) {
                m.sendOptions = v;
                return this;
            }

            public Builder setMessagePackage(MessagePackage v) {
                m.messagePackage = v;
                return this;
            }

            public Builder setHeader(Header v) {
                m.header = v;
                return this;
            }

            /**
             * Returns the instance this builder has been filling, so keep one builder per member,
             * because reusing it edits the member built before.
             */
            public GroupMemberProto build() {
                return m;
            }
        }
    }

    /**
     * Payload pairs the message JSON with the settings for how its notification should look.
     */
    public static final class Payload implements Serializable {
        private ByteString json = ByteString.EMPTY;
        /**
         * The default Notification has custom notifications off and an empty title, text and
         * atPrefix.
         */
        private Notification notification = Notification.newBuilder().build();

        public static Builder newBuilder() {
            return new Builder();
        }

        public ByteString getJson() {
            return json;
        }

        public Notification getNotification() {
            return notification;
        }

        public static final class Builder {
            private final Payload m = new Payload();

            public Builder setJson(ByteString v) {
                m.json = v;
                return this;
            }

            public Builder setNotification(Notification v) {
                m.notification = v;
                return this;
            }

            public Payload build() {
                return m;
            }
        }
    }

    public static final class Notification implements Serializable {
        /**
         * false by default; title and text are stored regardless of this flag, and nothing here
         * checks the flag before they are read.
         */
        private boolean customNotificationEnabled;
        private ByteString title = ByteString.EMPTY;
        private ByteString text = ByteString.EMPTY;
        /**
         * atPrefix starts empty like title and text; all three are raw bytes, and no encoding is
         * applied to them here.
         */
        private ByteString atPrefix = ByteString.EMPTY;

        public static Builder newBuilder() {
            return new Builder();
        }

        public boolean isCustomNotificationEnabled() {
            return customNotificationEnabled;
        }

        public ByteString getTitle() {
            return title;
        }

        public ByteString getText() {
            return text;
        }

        public ByteString getAtPrefix() {
            return atPrefix;
        }

        public static final class Builder {
            private final Notification m = new Notification();

            public Builder setCustomNotificationEnabled(boolean v) {
                m.customNotificationEnabled = v;
                return this;
            }

            public Builder setTitle(ByteString v) {
                m.title = v;
                return this;
            }

            public Builder setText(ByteString v) {
                m.text = v;
                return this;
            }

            public Builder setAtPrefix(ByteString v) {
                m.atPrefix = v;
                return this;
            }

            public Notification build() {
                return m;
            }
        }
    }

    public static final class SendOptions implements Serializable {
        private boolean noShowNotification;
        /**
         * hasMsgCount records that a count was set at all, which a plain int cannot show:
         * setMsgCount(0) gives hasMsgCount true and a count of 0, while never calling it gives
         * false and 0.
         */
        private boolean hasMsgCount;
        private int msgCount;

        public static Builder newBuilder() {
            return new Builder();
        }

        public boolean getNoShowNotification() {
            return noShowNotification;
        }

        public boolean hasMsgCount() {
            return hasMsgCount;
        }

        public int getMsgCount() {
            return msgCount;
        }

        public static final class Builder {
            private final SendOptions m = new SendOptions();

            public Builder setNoShowNotification(boolean v) {
                m.noShowNotification = v;
                return this;
            }

            /**
             * Sets the count and raises hasMsgCount together; the builder gives no way to clear
             * the flag again.
             */
            public Builder setMsgCount(int v) {
                m.msgCount = v;
                m.hasMsgCount = true;
                return this;
            }

            /**
             * Returns the filled options, so a later setMsgCount on the same builder still changes
             * them.
             */
            public SendOptions build() {
                return m;
            }
        }
    }

    public static final class MessagePackage implements Serializable {
        /**
         * chatId is raw bytes, empty until setChatId is called.
         */
        private ByteString chatId = ByteString.EMPTY;

        public static Builder newBuilder() {
            return new Builder();
        }

        public ByteString getChatId() {
            return chatId;
        }

        public static final class Builder {
            private final MessagePackage m = new MessagePackage();

            public Builder setChatId(ByteString v) {
                m.chatId = v;
                return this;
            }

            public MessagePackage build() {
                return m;
            }
        }
    }

    public static final class Header implements Serializable {
        /**
         * All three ids default to 0, so a Header built without setters cannot be told apart from
         * one whose ids were set to 0.
         */
        private long messageId;
        private long senderId;
        private long targetId;

        public static Builder newBuilder() {
            return new Builder();
        }

        public long getMessageId() {
            return messageId;
        }

        public long getSenderId() {
            return senderId;
        }

        public long getTargetId() {
            return targetId;
        }

        public static final class Builder {
            private final Header m = new Header();

            public Builder setMessageId(long v) {
                m.messageId = v;
                return this;
            }

            public Builder setSenderId(long v) {
                m.senderId = v;
                return this;
            }

            /**
             * targetId is stored as given; nothing here ties it to the group id of the member that
             * holds this header.
             */
            public Builder setTargetId(long v) {
                m.targetId = v;
                return this;
            }

            public Header build() {
                return m;
            }
        }
    }
}
