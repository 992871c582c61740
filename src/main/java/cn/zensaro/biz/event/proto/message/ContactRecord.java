/*
 * Holds one record's fields in plain mutable form: event fields (type, sender, group, members,
 * time, sequence, flag, extra, message id), content fields, and contact-sync fields (user, type,
 * action, payload, user ids, version). The Builder writes straight into one instance, and build()
 * returns that same instance. The getters return the member and user id lists themselves, not
 * copies. The ByteString fields start as ByteString.EMPTY rather than null, while username starts
 * null.
 */
package cn.zensaro.biz.event.proto.message;

import com.google.protobuf.ByteString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

// One group event / offline / contact-sync record, read by the event handlers, OfflineMessageHandler and ContactListSync.
public final class ContactRecord implements Serializable {
    private int eventType;
    private long fromUid;
    private long groupId;
    /**
     * Final and never null; addAllMemberUids and every caller of getMemberUids share this one
     * list.
     */
    private final List<Long> memberUids = new ArrayList<>();
    private long ctimeMs;
    private long seqId;
    private int flag;
    /**
     * Starts empty, so handlers can call toStringUtf8 on records that never set an extra.
     */
    private ByteString extra = ByteString.EMPTY;
    private long msgId;
    private long timestamp;
    private long targetGroupId;
    private ByteString contentBytes = ByteString.EMPTY;
    private long userId;
    private long ownerId;
    /**
     * null until set, unlike the ByteString fields.
     */
    private String username;
    private int type;
    private int action;
    private ByteString payload = ByteString.EMPTY;
    private final List<Long> userIds = new ArrayList<>();
    private long version;

    public static Builder newBuilder() {
        return new Builder();
    }

    public int getEventType() {
        return eventType;
    }

    public long getFromUid() {
        return fromUid;
    }

    public long getGroupId() {
        return groupId;
    }

    /**
     * Returns the live list, so changes made by a caller show up in this record.
     */
    public List<Long> getMemberUids() {
        return memberUids;
    }

    public long getCtimeMs() {
        return ctimeMs;
    }

    public long getSeqId() {
        return seqId;
    }

    public int getFlag() {
        return flag;
    }

    public ByteString getExtra() {
        return extra;
    }

    public long getMsgId() {
        return msgId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getTargetGroupId() {
        return targetGroupId;
    }

    public ByteString getContentBytes() {
        return contentBytes;
    }

    public long getUserId() {
        return userId;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public String getUsername() {
        return username;
    }

    public int getType() {
        return type;
    }

    public int getAction() {
        return action;
    }

    public ByteString getPayload() {
        return payload;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public long getVersion() {
        return version;
    }

    public static final class Builder {
        /**
         * The record being built; each setter writes into it and returns the builder for chaining.
         */
        private final ContactRecord m = new ContactRecord();

        public Builder setEventType(int v) {
            m.eventType = v;
            return this;
        }

        public Builder setFromUid(long v) {
            m.fromUid = v;
            return this;
        }

        public Builder setGroupId(long v) {
            m.groupId = v;
            return this;
        }

        /**
         * Appends rather than replaces, so two calls keep both batches, duplicates included; a
         * null collection makes addAll throw NullPointerException.
         */
        public Builder addAllMemberUids(Collection<Long> v) {
            m.memberUids.addAll(v);
            return this;
        }

        public Builder setCtimeMs(long v) {
            m.ctimeMs = v;
            return this;
        }

        public Builder setSeqId(long v) {
            m.seqId = v;
            return this;
        }

        public Builder setFlag(int v) {
            m.flag = v;
            return this;
        }

        /**
         * Storing null here replaces the EMPTY default, and a later toStringUtf8 on it would
         * throw.
         */
        public Builder setExtra(ByteString v) {
            m.extra = v;
            return this;
        }

        public Builder setMsgId(long v) {
            m.msgId = v;
            return this;
        }

        public Builder setTimestamp(long v) {
            m.timestamp = v;
            return this;
        }

        public Builder setContentBytes(ByteString v) {
            m.contentBytes = v;
            return this;
        }

        public Builder setUserId(long v) {
            m.userId = v;
            return this;
        }

        public Builder setUsername(String v) {
            m.username = v;
            return this;
        }

        public Builder setType(int v) {
            m.type = v;
            return this;
        }

        public Builder setAction(int v) {
            m.action = v;
            return this;
        }

        public Builder setPayload(ByteString v) {
            m.payload = v;
            return this;
        }

        public Builder setVersion(long v) {
            m.version = v;
            return this;
        }

        public ContactRecord build() {
            // Returns the builder's own instance, not a copy: setters called after build() still
            // change the returned record.
            return m;
        }
    }
}
