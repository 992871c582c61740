/*
 * Dispatches posted objects to subscriber methods found by reflection: register asks SetterFinder
 * for a subscriber's methods and stores one Subscription per method, and post walks every
 * subscription whose event type matches the event, running delivery on a thread chosen by the
 * method's kind. Subscriptions sit in a copy-on-write list, so a post iterates the list as it was
 * when the loop began, even if another thread registers meanwhile. The bus is a lazily built
 * singleton.
 */
package cn.zensaro.reflect;

import android.os.Handler;
import android.os.Looper;

import cn.zensaro.log.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class EventBus {

    public static String tag = "EventBus";
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile EventBus instance;
    private final SetterFinder finder = new SetterFinder(null);
    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so SECOND_SUFFIX deliveries handed over from the main thread run in post
     * order.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    /**
     * Unbounded cached pool: each THIRD_SUFFIX delivery may get a thread of its own.
     */
    private final ExecutorService async = Executors.newCachedThreadPool();

    public static EventBus getInstance() {
        if (instance == null) {
            synchronized (EventBus.class) {
                if (instance == null) {
                    instance = new EventBus();
                }
            }
        }
        return instance;
    }

    /**
     * There is no duplicate check: registering the same object twice delivers each event to it
     * twice.
     */
    public void register(Object subscriber) {
        for (PropertyInfo info : finder.findSetters(subscriber.getClass())) {
            subscriptions.add(new Subscription(subscriber, info));
        }
    }

    public boolean hasSubscriber(Class<?> eventClass) {
        for (Subscription subscription : subscriptions) {
            // Matches when the subscribed type is the event class or a supertype of it; a method
            // taking Object counts for every class.
            if (subscription.info.eventType.isAssignableFrom(eventClass)) {
                return true;
            }
        }
        return false;
    }

    public void post(final Object event) {
        boolean mainThread = Looper.myLooper() == Looper.getMainLooper();
        for (final Subscription subscription : subscriptions) {
            if (!subscription.info.eventType.isInstance(event)) {
                continue;
            }
            Runnable delivery = () -> subscription.deliver(event);
            switch (subscription.info.kind) {
            case FIRST_SUFFIX:
                // FIRST_SUFFIX runs on the main thread: at once if already there, otherwise queued
                // to the main looper.
                if (mainThread) delivery.run(); else mainHandler.post(delivery);
                break;
            case SECOND_SUFFIX:
                // SECOND_SUFFIX runs off the main thread: it moves to the background thread only
                // when posted from the main thread.
                if (mainThread) background.execute(delivery); else delivery.run();
                break;
            case THIRD_SUFFIX:
                async.execute(delivery);
                break;
            default:
                // DEFAULT runs synchronously on the posting thread before post moves to the next
                // subscription.
                delivery.run();
            }
        }
    }

    private static final class Subscription {
        final Object subscriber;
        final PropertyInfo info;

        Subscription(Object subscriber, PropertyInfo info) {
            this.subscriber = subscriber;
            this.info = info;
        }

        void deliver(Object event) {
            // Anything the subscriber method throws arrives wrapped by reflection and is logged,
            // not rethrown, so one failing subscriber does not stop delivery to the rest.
            try {
                info.method.invoke(subscriber, event);
            } catch (Exception e) {
                Logger.error(tag, "Could not dispatch " + event.getClass().getName() + " to " + subscriber.getClass().getName(), e);
            }
        }
    }
}
