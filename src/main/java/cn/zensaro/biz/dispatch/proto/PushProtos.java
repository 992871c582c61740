/*
 * Serializable receipt record for one message, made through a builder whose build returns the
 * instance it filled.
 */
package cn.zensaro.biz.dispatch.proto;

import java.io.Serializable;

// Receipt state of one server message: how many have not read it yet, and when that last changed.
public final class PushProtos {

    public static final class ReceiptInfo implements Serializable {
        private long msgId;
        /**
         * unreceiptCnt is an int stored as given, with no check against negative values;
         * unreceiptMtime is a separate long that nothing here keeps in step with the count.
         */
        private int unreceiptCnt;
        private long unreceiptMtime;

        public static Builder newBuilder() {
            return new Builder();
        }

        public long getMsgId() {
            return msgId;
        }

        public int getUnreceiptCnt() {
            return unreceiptCnt;
        }

        public long getUnreceiptMtime() {
            return unreceiptMtime;
        }

        public static final class Builder {
            private final ReceiptInfo m = new ReceiptInfo();

            /**
             * msgId reads 0 when setMsgId is not called, and a 0 passed in is stored like any
             * other id.
             */
            public Builder setMsgId(long v) {
                m.msgId = v;
                return this;
            }

            public Builder setUnreceiptCnt(int v) {
                m.unreceiptCnt = v;
                return this;
            }

            public Builder setUnreceiptMtime(long v) {
                m.unreceiptMtime = v;
                return this;
            }

            public ReceiptInfo build() {
                return m;
            }
        }
    }
}
