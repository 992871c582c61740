/*
 * Friend-list and invitation calls. The list goes straight to its HTTP task. Inviting, accepting
 * and declining all funnel through operate, which first checks the username. It then resolves the
 * username to a uid through JMessageClient.uids and sends one user operation carrying the event
 * type's ordinal and a text.
 */
package cn.jpush.im.android.api;

import cn.zensaro.biz.callback.CallbackDispatcher;
import cn.zensaro.biz.dispatch.RequestDispatcher;
import cn.zensaro.biz.httptask.task.GetFriendListTask;
import cn.jpush.im.android.api.callback.GetUserInfoListCallback;
import cn.jpush.im.android.api.event.ContactNotifyEvent;
import cn.jpush.im.api.BasicCallback;

import java.util.Collections;

// Friends: the list through its HTTP task, the invitations through RequestDispatcher.requestUserOperation,
// whose operation is the ContactNotifyEvent.Type the other user gets (0 invite, 1 accepted, 2 declined).
public class ContactManager {

    public static void getFriendList(GetUserInfoListCallback callback) {
        new GetFriendListTask(callback, false).execute();
    }

    public static void sendInvitationRequest(String username, String appKey, String reason, BasicCallback callback) {
        operate("sendInvitationRequest", username, appKey, ContactNotifyEvent.Type.invite_received, reason, callback);
    }

    public static void acceptInvitation(String username, String appKey, BasicCallback callback) {
        // Accepting carries an empty text where the other two pass the caller's reason.
        operate("acceptInvitation", username, appKey, ContactNotifyEvent.Type.invite_accepted, "", callback);
    }

    public static void declineInvitation(String username, String appKey, String reason, BasicCallback callback) {
        operate("declineInvitation", username, appKey, ContactNotifyEvent.Type.invite_declined, reason, callback);
    }

    private static void operate(String desc, String username, String appKey, final ContactNotifyEvent.Type type,
                                final String reason, final BasicCallback callback) {
        // Only the username is checked, and an empty or null one answers 871301. The app key and
        // reason go on as given.
        if (JMessageClient.checked(desc, callback, username)) {
            // The lookup for this one username may return several ids, and the first is used. A
            // failed lookup answers the callback with its code, and no operation is sent.
            JMessageClient.uids(Collections.singletonList(username), appKey, callback, uids -> RequestDispatcher
                    .requestUserOperation(uids.get(0), type.ordinal(), reason, CallbackDispatcher.nextSequence(), callback));
        }
    }
}
