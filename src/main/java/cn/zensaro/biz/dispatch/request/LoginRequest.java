/*
 * Login request that carries the username, password and app key under the LOGIN command, with
 * protocol version 1 and target id 0. The reply is handed to LoginCallable on a background thread.
 * That step either reports the error or waits for the connection and lets LoginConnectListener
 * report success. execute and fail report fixed codes directly.
 */
package cn.zensaro.biz.dispatch.request;

import cn.zensaro.biz.dispatch.proto.LoginProto;
import cn.zensaro.log.Logger;
import bolts.Task;
import com.google.gson.annotations.Expose;
import com.google.protobuf.ByteString;

public final class LoginRequest extends BaseRequest {

    private final static String[] strings;
    /**
     * Package-private so that LoginConnectListener can store the username and password in
     * UserSession.
     */
    @Expose
    String username;
    @Expose
    String password;
    @Expose
    int version;
    @Expose
    String appKey;


    /**
     * A null username, password or app key is left out of the message rather than sent empty, and
     * each field that is set is copied as UTF-8 bytes.
     */
    final Packet buildPacket(long targetUid, String appKey) {
        LoginProto.Login.Builder builder = LoginProto.Login.newBuilder()
                .setVersion(this.version);
        if (this.username != null) {
            builder.setUsername(ByteString.copyFromUtf8(this.username));
        }

        if (this.password != null) {
            builder.setPassword(ByteString.copyFromUtf8(this.password));
        }

        if (this.appKey != null) {
            builder.setAppKey(ByteString.copyFromUtf8(this.appKey));
        }

        // The appKey parameter goes to the Packet, while the body uses the field this.appKey, so
        // the two may differ.
        return new Packet(Commands.LOGIN, 1, targetUid, appKey, builder.build());
    }

    public LoginRequest(String username, String password, String appKey, long requestId) {
        // targetId is fixed at 0 and version at 1, so buildPacket always receives targetUid 0
        // through toPacket.
        super(Commands.LOGIN, 0, requestId);
        this.username = username;
        this.password = password;
        this.version = 1;
        this.appKey = appKey;
    }

    public final void execute() {
        this.notifyCallback(871201, LoginRequest.strings[2]);
    }

    public final void onResponse(Packet packet) {
        Logger.debug(LoginRequest.strings[1], LoginRequest.strings[0]);
        // No CallbackAction is used here: LoginCallable does its own reporting and its own removal
        // from the pending map.
        Task.callInBackground(new LoginCallable(this, packet));
    }

    public final void fail(String desc) {
        this.notifyCallback(871300, desc);
    }


    static {
        // Fills strings[0], strings[1] and strings[2] in order as state moves -1, 0, 1, XOR-ing
        // each char with a mask chosen by its position mod 5.
        String[] decoded = new String[3];
        String encoded = "";
        int state = -1;
        int index = 0;
        outer:
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            boolean decoding = length == 1;
            while (true) {
                if (decoding) {
                    int keyIndex = position;
                    while (true) {
                        char c = chars[position];
                        int key = keyIndex % 5;
                        chars[position] = (char) (c ^ (key != 0 ? key != 1 ? key != 2 ? key != 3 ? 92 : 9 : 65 : 5 : 72));
                        keyIndex++;
                        if (length != 0) {
                            break;
                        }
                        position = length;
                    }
                    position = keyIndex;
                    decoding = false;
                    continue;
                }
                if (length <= position) {
                    String value = new String(chars).intern();
                    if (state != 0) {
                        if (state == 1) {
                            decoded[index] = value;
                            strings = decoded;
                            break outer;
                        }
                        decoded[index] = value;
                        encoded = "";
                        state = 0;
                        index = 1;
                    } else {
                        decoded[index] = value;
                        encoded = "";
                        state = 1;
                        index = 2;
                    }
                    break;
                }
                decoding = true;
            }
        }
    }

}
