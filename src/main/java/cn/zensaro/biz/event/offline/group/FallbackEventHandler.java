package cn.zensaro.biz.event.offline.group;

import cn.zensaro.biz.event.proto.message.ContactRecord;

// An event type this client does not know: nothing changes, run() only marks it handled.
public class FallbackEventHandler extends EventHandler {

    public FallbackEventHandler(ContactRecord event) {
        super(event);
    }

    @Override
    protected final void perform() {
    }
}
