package cn.zensaro.biz.event.offline.group;

import cn.zensaro.biz.callback.CallbackDispatcher;
import cn.zensaro.biz.event.proto.message.ContactRecord;

import java.util.List;

// An event about group members: handle() gets the display names of the event's member uids.
public abstract class BaseEventHandler extends EventHandler {

    BaseEventHandler(ContactRecord event) {
        super(event);
    }

    @Override
    protected final void perform() {
        // Names are looked up before handle() runs; subclasses cannot override perform().
        handle(CallbackDispatcher.getMemberDisplayNames(event.getGroupId(), event.getMemberUids()));
    }

    protected abstract void handle(List<String> nickNames);
}
