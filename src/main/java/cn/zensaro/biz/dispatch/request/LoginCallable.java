/*
 * Background step that handles a login reply. A status code of 0 defers the whole result to
 * ConnectionState.prepare, whose LoginConnectListener reports success once the connection is
 * prepared. Any other code is logged and reported straight to the login request's callback with
 * the reply's message, and the request is removed from RequestDispatcher.pendingRequests.
 * LoginConnectListener also reads both fields.
 */
package cn.zensaro.biz.dispatch.request;

import cn.zensaro.biz.callback.CallbackDispatcher;
import cn.zensaro.biz.connection.ConnectionState;
import cn.zensaro.biz.dispatch.RequestDispatcher;
import cn.zensaro.log.Logger;

import java.util.concurrent.Callable;

final class LoginCallable implements Callable {
    /**
     * Supplies the callback, requestId, username and password that are used after the connection
     * is prepared.
     */
    final LoginRequest request;
    final Packet response;
    private final static String[] strings;

    public final Object call() throws Exception {
        int code = this.response.status.getCode();
        String resultMessage = this.response.status.getMessage().toStringUtf8();
        if (code == 0) {
            // No callback runs here on success: the listener owns both the callback and the
            // removal from the pending map.
            ConnectionState.prepare(this.response.uid, new LoginConnectListener(this, this.response.uid, code, resultMessage));
        } else {
            Logger.debug(strings[0], strings[1] + code);
            // Does the same two steps as notifyCallback, in the same order, but with the server's
            // code and message.
            CallbackDispatcher.invokeCallback(this.request.callback, code, resultMessage);
            RequestDispatcher.pendingRequests.remove(this.request.requestId);
        }
        return null;
    }

    LoginCallable(LoginRequest request, Packet packet) {
        this.request = request;
        this.response = packet;
    }


    static {
        // Fills strings[0] and then strings[1]. Each char is XOR-ed with a mask picked by its
        // position mod 5.
        String[] decoded = new String[2];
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
                        int mask = 3;
                        if (key != 0) {
                            if (key != 1) {
                                if (key != 2) {
                                    if (key == 3) {
                                        mask = 55;
                                    }
                                } else {
                                    mask = 101;
                                }
                            } else {
                                mask = 32;
                            }
                        } else {
                            mask = 126;
                        }
                        chars[position] = (char) (c ^ mask);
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
                        decoded[index] = value;
                        state = 0;
                        index = 1;
                        encoded = "";
                        break;
                    }
                    decoded[index] = value;
                    strings = decoded;
                    break outer;
                }
                decoding = true;
            }
        }
    }
}
