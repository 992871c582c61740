/*
 * Serializable login payload built through builders that fill one instance in place. A Login
 * carries a version, username, password, app key and a device list that addAllDevices appends to.
 * Each Device holds one device's platform, login time and states. build returns the filled
 * instance itself, so setters used after build still change the message.
 */
package cn.zensaro.biz.dispatch.proto;

import com.google.protobuf.ByteString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

// Login payload (command 1): the request's credentials and the reply's logged-in devices.
public final class LoginProto {

    public static final class Login implements Serializable {
        /**
         * This version is the login payload's own field and is stored as given; it is separate
         * from any packet version.
         */
        private int version;
        private ByteString username = ByteString.EMPTY;
        /**
         * username and password are held as raw bytes, empty until set; nothing in this class
         * encodes them.
         */
        private ByteString password = ByteString.EMPTY;
        private ByteString appKey = ByteString.EMPTY;
        /**
         * Final list created once per Login and returned live by getDevicesList, so callers that
         * add to it change the Login.
         */
        private final List<Device> devices = new ArrayList<>();

        public static Builder newBuilder() {
            return new Builder();
        }

        public int getVersion() {
            return version;
        }

        public ByteString getUsername() {
            return username;
        }

        public ByteString getPassword() {
            return password;
        }

        public ByteString getAppKey() {
            return appKey;
        }

        public List<Device> getDevicesList() {
            return devices;
        }

        public static final class Builder {
            private final Login m = new Login();

            public Builder setVersion(int v) {
                m.version = v;
                return this;
            }

            public Builder setUsername(ByteString v) {
                m.username = v;
                return this;
            }

            public Builder setPassword(ByteString v) {
                m.password = v;
                return this;
            }

            public Builder setAppKey(ByteString v) {
                m.appKey = v;
                return this;
            }

            /**
             * Appends: two calls with 2 devices each leave 4, the same Device passed twice appears
             * twice, and a null collection makes addAll throw NullPointerException.
             */
            public Builder addAllDevices(Collection<Device> v) {
                m.devices.addAll(v);
                return this;
            }

            public Login build() {
                return m;
            }
        }
    }

    public static final class Device implements Serializable {
        private long deviceId;
        /**
         * platform, loginState and onlineState are plain ints stored as given; their meanings are
         * not defined here.
         */
        private int platform;
        /**
         * loginTime is a long stored as given; this class does not fix its unit.
         */
        private long loginTime;
        private int loginState;
        private int onlineState;
        /**
         * flag defaults to 0, like every other Device field left unset.
         */
        private int flag;

        public static Builder newBuilder() {
            return new Builder();
        }

        public long getDeviceId() {
            return deviceId;
        }

        public int getPlatform() {
            return platform;
        }

        public long getLoginTime() {
            return loginTime;
        }

        public int getLoginState() {
            return loginState;
        }

        public int getOnlineState() {
            return onlineState;
        }

        public int getFlag() {
            return flag;
        }

        public static final class Builder {
            private final Device m = new Device();

            public Builder setDeviceId(long v) {
                m.deviceId = v;
                return this;
            }

            public Builder setPlatform(int v) {
                m.platform = v;
                return this;
            }

            public Builder setLoginTime(long v) {
                m.loginTime = v;
                return this;
            }

            public Builder setLoginState(int v) {
                m.loginState = v;
                return this;
            }

            public Builder setOnlineState(int v) {
                m.onlineState = v;
                return this;
            }

            public Builder setFlag(int v) {
                m.flag = v;
                return this;
            }

            public Device build() {
                return m;
            }
        }
    }
}
