/*
 * Base for requests that end by running a background step and then reporting a result code to the
 * caller's callback. dispatch stores the given value through UserSession only for a short list of
 * result codes, then passes the code and description to CallbackAction on the request's executor.
 * execute and fail report fixed codes directly.
 */
package cn.zensaro.biz.dispatch.request;

import cn.zensaro.biz.UserSession;
import bolts.Task;

import java.util.concurrent.Callable;

public abstract class AbstractCallRequest extends BaseRequest {
    private final static String strings;

    public AbstractCallRequest(int type, long targetId, long requestId) {
        super(type, targetId, requestId);
    }

    public final void execute() {
        this.notifyCallback(871201, strings);
    }

    /**
     * Codes 0, 835001 and 856001 update the setting and any other code skips it, but the callback
     * still gets the same code and desc once the background step ends.
     */
    final void dispatch(final int code, final String desc, final int value) {
        Task.callInBackground(new Callable() {
            public final Object call() throws Exception {
                if (code == 0 || 835001 == code || 856001 == code) {
                    UserSession.updateSetting(value);
                }

                return null;
            }
        }).continueWith(new CallbackAction(this, code, desc), this.getExecutor());
    }

    public final void fail(String desc) {
        this.notifyCallback(871300, desc);
    }

    static {
        // Builds the one shared string by XOR-ing each char with a mask chosen by its index mod 5.
        char[] chars = "".toCharArray();
        int length = chars.length;
        int position = 0;
        if (length == 1 || length > position) {
            do {
                int keyIndex = position;
                while (true) {
                    char c = chars[position];
                    int key = keyIndex % 5;
                    chars[position] = (char) (c ^ (key != 0 ? key != 1 ? key != 2 ? key != 3 ? 28 : 50 : 14 : 88 : 106));
                    keyIndex++;
                    if (length != 0) {
                        break;
                    }
                    position = length;
                }
                position = keyIndex;
            } while (length > position);
        }
        strings = new String(chars).intern();
    }
}
