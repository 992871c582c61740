package wallet.keystore;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.taobao.weex.WXSDKInstance;

import imserver.ImServer;
import imserver.Store;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import uni.dcloud.io.uniplugin_jpushim.JPushIMWXModule;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/**
 * Does the uni-app host's part, and no more: starts the stand-in IM server, creates the module on
 * the application context, calls setup(...) with event callbacks that print what they get, and
 * calls the module's JS methods as a page does, waiting for each reply.
 */
public final class Host {
    public final JPushIMWXModule module = new JPushIMWXModule();

    /**
     * The server is stopped, given a new Store, then started, so each run begins on its own store
     * rather than one left by an earlier run. setup is called before any page call, and its reply
     * is printed once.
     */
    public static Host start() throws Exception {
        ImServer.stop();
        ImServer.store = new Store();
        ImServer.start();
        Host host = new Host();
        // The instance is set on the application context before the first call, setup, goes
        // through the module.
        host.module.mWXSDKInstance = new WXSDKInstance(RuntimeEnvironment.getApplication());
        Object reply = host.call("setup", "{}");
        System.out.println("setup -> " + reply);
        return host;
    }

    public void stop() throws Exception {
        ImServer.stop();
    }

    // One JS call: the page's arguments (JSON text or plain strings) in order; each UniJSCallback
    // parameter gets a callback. Returns the first reply, or the exception the method threw.
    public Object call(String name, String... args) throws Exception {
        // The last public method with this name wins, so overloads are not told apart by their
        // arguments. With an unknown name, method stays null and the next line throws
        // NullPointerException.
        Method method = null;
        for (Method m : JPushIMWXModule.class.getMethods()) {
            if (m.getName().equals(name)) {
                method = m;
            }
        }
        final List<Object> replies = new ArrayList<>();
        // Arguments are used up only by the non-callback parameters, in order. Too few arguments
        // throws ArrayIndexOutOfBoundsException.
        Object[] params = new Object[method.getParameterCount()];
        int next = 0;
        for (int i = 0; i < params.length; i++) {
            Class<?> type = method.getParameterTypes()[i];
            if (type == UniJSCallback.class) {
                // setup's callbacks are event listeners. They print what they get and never add to
                // replies, which is why the wait below does not wait for setup.
                final String label = name.equals("setup") ? "event " + i : null;
                params[i] = new UniJSCallback() {
                    @Override
                    public void invoke(Object data) {
                        answer(data);
                    }

                    @Override
                    public void invokeAndKeepAlive(Object data) {
                        answer(data);
                    }

                    private void answer(Object data) {
                        // Callbacks can come from another thread while the loop below reads the
                        // list, so both sides hold the same lock.
                        synchronized (replies) {
                            if (label != null) {
                                System.out.println(label + " -> " + JSON.toJSONString(data));
                            } else {
                                replies.add(data);
                            }
                        }
                    }
                };
            } else if (type == String.class) {
                params[i] = args[next++];
            } else {
                // Every parameter that is neither a callback nor a String gets the argument parsed
                // as a JSON object, for example "{}" for setup.
                params[i] = JSON.parseObject(args[next++]);
            }
        }
        try {
            method.invoke(module, params);
        } catch (InvocationTargetException e) {
            // The cause is returned rather than thrown, so one failing call does not end the page.
            return e.getCause();
        }
        // The wait is at most 300 rounds of idling the main looper and sleeping 10 ms, about 3
        // seconds plus idle time. Idling runs what was posted to the main thread, where replies
        // may be delivered.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (replies) {
                // setup returns after the first idle round, with null unless something was added.
                if (!replies.isEmpty() || name.equals("setup")) {
                    // Only the first reply is returned; later ones stay in the list unread.
                    return replies.isEmpty() ? null : replies.get(0);
                }
            }
            Thread.sleep(10);
        }
        // On timeout a plain string comes back, and Start prints it as JSON text.
        return "(no reply)";
    }
}
