/*
 * Sends one HTTP GET to AppContext.host and httpPort with the current uid in an X-Uid header, and
 * turns the reply into a callback result. It runs either on the calling thread or on a shared pool
 * of three threads. Subclasses supply the path and parse a 200 body in apply, while any other
 * status is read as a JSON object holding code and message. run() always ends in exactly one call
 * to done, with an empty result array unless apply succeeded.
 */
package cn.zensaro.biz.httptask.task;

import cn.zensaro.biz.AppContext;
import cn.zensaro.biz.UserSession;
import cn.zensaro.biz.callback.CallbackDispatcher;
import cn.zensaro.network.nativehttp.client.NativeHttpClient;
import cn.jpush.im.api.BasicCallback;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// An HTTP task: GETs its path from the server's HTTP side as the logged-in user, applies the reply and completes its callback.
public abstract class AbstractTask implements Runnable {
    /**
     * Shared by every task: at most three asynchronous requests run at once, and the rest wait in
     * the pool's queue.
     */
    public static final ExecutorService httpTaskExecutor = Executors.newFixedThreadPool(3);
    // binds only the fields of the public model classes, not those the internal subclasses add
    static final Gson gson = new GsonBuilder().addDeserializationExclusionStrategy(new ExclusionStrategy() {
        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            return f.getDeclaringClass().getName().startsWith("cn.zensaro.biz.conversation.");
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    }).create();
    private final BasicCallback callback;
    private final boolean sync;

    AbstractTask(BasicCallback callback, boolean sync) {
        this.callback = callback;
        this.sync = sync;
    }

    abstract String path();

    // applies a successful reply; returns what the callback gets after (code, message)
    abstract Object[] apply(String body) throws Exception;

    /**
     * With sync true, the task runs on the caller's thread and blocks it until done returns.
     */
    public void execute() {
        if (sync) {
            run();
        } else {
            httpTaskExecutor.execute(this);
        }
    }

    @Override
    public final void run() {
        int code;
        String message;
        Object[] result = new Object[0];
        long uid = UserSession.getUserId();
        // With no logged-in user (uid 0), no request is sent and the callback gets 871300 with an
        // empty message.
        if (0L == uid) {
            code = 871300;
            message = "";
        } else {
            try {
                NativeHttpClient.Response response = CallbackDispatcher.getHttpClient().get(
                        "http://" + AppContext.host + ":" + AppContext.httpPort + path(), "X-Uid", String.valueOf(uid));
                if (response.status == 200) {
                    code = 0;
                    message = response.message;
                    // If apply throws, the catch below replaces code 0 with 871201, even if apply
                    // has already changed cached state.
                    result = apply(response.body);
                } else {
                    // A body that is not JSON, or that lacks code or message, throws here and also
                    // ends as 871201.
                    JsonObject error = gson.fromJson(response.body, JsonObject.class);
                    code = error.get("code").getAsInt();
                    message = error.get("message").getAsString();
                }
            } catch (Exception e) {
                code = 871201;
                // String.valueOf turns a null exception message into the text "null".
                message = String.valueOf(e.getMessage());
            }
        }
        done(code, message, result);
    }

    void done(int code, String message, Object[] result) {
        CallbackDispatcher.invokeCallback(callback, code, message, result);
    }

    /**
     * Joins the ids with commas: [3, 7] gives "3,7", and an empty collection gives "".
     */
    static String join(Collection<Long> ids) {
        StringBuilder sb = new StringBuilder();
        for (Long id : ids) {
            sb.append(sb.length() == 0 ? "" : ",").append(id);
        }
        return sb.toString();
    }
}
