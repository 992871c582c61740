package cn.zensaro.biz.dispatch2;

import cn.zensaro.biz.dispatch.proto.GroupProtos;
import cn.zensaro.biz.event.offline.group.EventHandlerFactory;

// Runs the handler of each event notification that the server pushes (command 13).
public final class EventNotificationManager {
    /**
     * Created eagerly, so there is one instance for the whole process.
     */
    private static final EventNotificationManager instance = new EventNotificationManager();

    public static EventNotificationManager getInstance() {
        return instance;
    }

    public void handle(GroupProtos.EventNotificationProto notification) {
        // The handler runs on the calling thread, and handle returns only after it finishes.
        EventHandlerFactory.create(notification.getEvent()).run();
    }
}
