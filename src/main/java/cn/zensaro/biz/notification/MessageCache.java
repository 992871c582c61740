/*
 * Turns incoming chat, group and chat-room packets into messages, starts media downloads for
 * image, voice and compound content, and then updates conversations, posts message events and
 * shows Android notifications. A single shared instance holds the started flag, a queue of
 * deferred work, the time of the last sounding notification and the NotificationManager. Until
 * startQueue is called, each message is buffered; startQueue drains the buffer on a new thread,
 * and clearAll resets the flag so that buffering starts again. Messages with media reach the same
 * enqueue step from the download callback instead of directly.
 */
package cn.zensaro.biz.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import cn.zensaro.biz.AppContext;
import cn.zensaro.biz.UserSession;
import cn.zensaro.biz.cache.ConversationCache;
import cn.zensaro.biz.cache.GroupInfoManager;
import cn.zensaro.biz.cache.UserInfoManager;
import cn.zensaro.biz.callback.CallbackDispatcher;
import cn.zensaro.biz.conversation.InternalConversation;
import cn.zensaro.biz.conversation.ConversationMessage;
import cn.zensaro.biz.conversation.InternalGroupInfo;
import cn.zensaro.biz.conversation.UserInfoEntry;
import cn.zensaro.biz.download.MediaDownloader;
import cn.zensaro.biz.dispatch.proto.ChatRoomProtos;
import cn.zensaro.biz.dispatch.proto.GroupProtos;
import cn.zensaro.biz.dispatch.proto.PushProtos;
import cn.zensaro.biz.message.factory.MessageFactory;
import cn.zensaro.reflect.EventBus;
import cn.zensaro.log.Logger;
import bolts.Continuation;
import bolts.Task;
import cn.zensaro.common.util.SimpleQueue;
import cn.zensaro.biz.httptask.task.GetGroupInfoTask;
import cn.zensaro.biz.httptask.task.GetGroupMembersTask;
import cn.zensaro.biz.httptask.task.GetUserInfoTask;
import cn.jpush.im.android.api.callback.DownloadCompletionCallback;
import cn.jpush.im.android.api.content.CompoundContent;
import cn.jpush.im.android.api.content.ImageContent;
import cn.jpush.im.android.api.content.PromptContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.content.VoiceContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.event.ChatRoomMessageEvent;
import cn.jpush.im.android.api.event.MessageBaseEvent;
import cn.jpush.im.android.api.event.MessageEvent;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.helpers.IMReceiver;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MessageCache {
    private static final String[] strings;
    private static MessageCache instance = null;
    private AtomicBoolean started    = new AtomicBoolean(false);
    private long            lastNotifyTime = 0;
    private SimpleQueue queue = new SimpleQueue();
    private NotificationManager notificationManager;

    static {
        int[] key = {90, 120, 5, 90, 35};
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", ""
        };
        // All entries are decoded once at class load with the shared key, so each index into
        // strings refers to the same text for the life of the class.
        String[] strs = new String[encoded.length];
        for(int i = 0; i < encoded.length; ++i) {
            strs[i] = decode(encoded[i], key);
        }
        strings = strs;
    }

    // Reverses the string obfuscation: each char is XOR-ed with a repeating five-value key.
    private static String decode(String encoded, int[] key) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        if(chars.length > 0) do {
            // The key position wraps every five characters, so any key passed here needs at least
            // five entries.
            chars[index] = (char)(chars[index] ^ key[index % 5]);
            ++index;
        } while(index < chars.length);
        // Interning makes equal decoded texts share one String instance.
        return (new String(chars)).intern();
    }

    private MessageCache() {
        // The system service name comes from the decoded table, and AppContext.context must
        // already be set when the first instance is created.
        this.notificationManager = (NotificationManager)AppContext.context.getSystemService(strings[59]);
    }

    /**
     * Lazy singleton; synchronizing the whole method means two threads racing on the first call
     * still share one instance.
     */
    public static synchronized MessageCache getInstance() {
        if(instance == null) {
            instance = new MessageCache();
        }

        return instance;
    }

    public static void postMessageEvent(int messageType, String targetAppKey, Message message) {
        MessageBaseEvent messageEvent;
        // Only a non-null chat-room message gets the list-based ChatRoomMessageEvent; a null
        // message and every other target type go into a plain MessageEvent.
        if(message != null && message.getTargetType() == ConversationType.chatroom) {
            messageEvent = new ChatRoomMessageEvent(messageType, targetAppKey, Collections.singletonList(message));
        } else {
            messageEvent = new MessageEvent(messageType, targetAppKey, message);
        }

        EventBus.getInstance().post(messageEvent);
    }

    /**
     * Once started, the message is handled on the calling thread; before that it is stored with
     * both flags so the startQueue thread can replay the same call later.
     */
    private void enqueueOrNotify(ConversationMessage message, boolean notify, boolean showNotification) {
        if(started.get()) {
            Logger.debug(strings[6], strings[44]);
            this.processMessage(message, notify, showNotification);
        } else {
            Logger.debug(strings[6], strings[43] + queue.size);
            this.queue.add(new PendingNotification(message, notify, showNotification));
        }

    }

    /**
     * Returns true when a download was started, and the callback then hands the message to
     * enqueueOrNotify on completion; false means there is no media and the caller must enqueue it
     * itself.
     */
    private boolean autoDownload(ConversationMessage message, boolean notify, boolean showOnComplete, boolean isSync) {
        boolean needAutoDownload = true;
        MediaDownloader downloader = new MediaDownloader();
        // The callback constructor takes its flags in the opposite order, and its onComplete swaps
        // them back, so enqueueOrNotify is later called with notify and showOnComplete in their
        // original positions.
        MediaDownloadCallback callback = new MediaDownloadCallback(message, notify, showOnComplete);
        if(message.getContent() instanceof ImageContent) {
            ImageContent content = (ImageContent)message.getContent();
            // Image and voice downloads receive the isSync choice; compound content runs its own
            // download and ignores it.
            downloader.downloadThumbnail(message, content.getWidth(), content.getHeight(), content.getMediaID(), callback, isSync);
        } else if(message.getContent() instanceof VoiceContent) {
            downloader.downloadVoice(message, ((VoiceContent)message.getContent()).getMediaID(), callback, isSync);
        } else if(message.getContent() instanceof CompoundContent) {
            CompoundContent compoundContent = (CompoundContent) message.getContent();
            compoundContent.autoDownloadWhenMsgReceived(message, callback);
        } else {
            needAutoDownload = false;
        }

        return needAutoDownload;
    }

    /**
     * The third parameter gates the event post and last-message update, while notify gates the
     * system notification, which is also shown only for received messages.
     */
    private void processMessage(ConversationMessage message, boolean notify, boolean showNotification) {
        if(message == null) {
            Logger.error(strings[6], strings[56]);
        } else {
            // A message whose conversation is not in the cache is logged and dropped, with no
            // event and no notification.
            InternalConversation c = ConversationCache.getInstance().getConversation(message.getTargetType(), message.getTargetID(), message.getTargetAppKey());
            if(c != null) {
                long gid;
                switch(c.getType()) {
                    case group:
                        InternalGroupInfo groupInfo;
                        try {
                            // A group id that is not a number ends processing for this message
                            // entirely, before any event or notification.
                            gid = Long.parseLong(c.getTargetId());
                        } catch (NumberFormatException ex) {
                            Logger.trace(strings[6], strings[55]);
                            return;
                        }

                        groupInfo = GroupInfoManager.getInstance().getGroup(gid);
                        // Missing group info is fetched in the background; a cached group with no
                        // members triggers a members fetch instead, and neither fetch blocks this
                        // method.
                        if(groupInfo == null) {
                            (new GetGroupInfoTask(gid, null, false, false)).execute();
                        } else if(groupInfo.getMembers().isEmpty()) {
                            (new GetGroupMembersTask(gid, false, true)).execute();
                        }
                        break;
                    case single:
                        UserInfo userInfo = UserInfoManager.getInstance().getUser(c.getTargetId(), c.getTargetAppKey());
                        // Only an uncached peer triggers a user-info request; cached peers are
                        // left as they are.
                        if(userInfo == null) {
                            (new GetUserInfoTask(c.getTargetId(), c.getTargetAppKey(), null, false, false, true)).execute();
                        }
                        break;
                    default:
                        break;
                }

                UserInfo fromUser;
                if(showNotification) {
                    fromUser = message.getFromUser();
                    // The sender is refreshed only when the message carries a newer sender
                    // modification time than the cached user, which avoids a request for every
                    // message.
                    if(fromUser != null && message.getSenderUserInfoMTime() > fromUser.getmTime()) {
                        Logger.debug(strings[6], strings[54]);
                        (new GetUserInfoTask(fromUser.getUserID(), null, true, false, false)).execute();
                    }

                    // The conversation's last message is set before the event is posted, so
                    // listeners reading the conversation see the new message.
                    c.updateLastMessage(message.getServerMessageId().longValue(), message.getCreateTime());
                    postMessageEvent(0, strings[57], message);
                }

                if(notify && message.getDirect() == MessageDirect.receive) {
                    this.showNotification(message);
                }
            } else {
                Logger.debug(strings[6], strings[58]);
            }

        }
    }

    private void showNotification(ConversationMessage message) {
        // The global suppress flag stops every notification path, including notifyMessage.
        if(AppContext.suppressNotification) {
            Logger.debug(strings[6], strings[31]);
        } else {
            boolean isExceptingMessage = false;
            boolean switchMessage = false;
            boolean showNotification = true;
            String targetKey = "";
            // Mode 1 marks every message as excepted, which turns notifications off.
            int notificationDefault = UserSession.getNotificationMode();
            if(1 == notificationDefault) {
                isExceptingMessage = true;
            }

            // Single chats are keyed by id plus app key and groups by id alone; this key is
            // compared with the chat currently on screen so that its messages raise no
            // notification.
            if(ConversationType.single == message.getTargetType()) {
                targetKey = message.getTargetID() + message.getTargetAppKey();
                // A no-disturb value of 1 on the peer or group blocks the notification for that
                // conversation only.
                if(1 == ((UserInfo)message.getTargetInfo()).getNoDisturb()) {
                    switchMessage = true;
                }
            } else {
                targetKey = message.getTargetID();
                if(1 == ((GroupInfo)message.getTargetInfo()).getNoDisturb()) {
                    switchMessage = true;
                }
            }

            if(message.getSendingOptions() != null) {
                showNotification = message.getSendingOptions().isShowNotification();
            }

            if(targetKey.equals(AppContext.currentChatTarget)) {
                isExceptingMessage = true;
            }

            // Integer.MIN_VALUE is bit 31, so a set sign bit in the notification flags blocks all
            // notifications; the lower bits choose sound, vibration and lights below.
            boolean switchMsg = (UserSession.getNotificationFlags() & Integer.MIN_VALUE) != 0;
            if(switchMsg) {
                isExceptingMessage = true;
            }

            // A notification is built only if no global or screen exception applies, the target is
            // not on no-disturb, and the sender's options, when present, allow it.
            if(!isExceptingMessage && !switchMessage && showNotification) {
                long nt = System.currentTimeMillis();
                int globalSwitchMsg = UserSession.getNotificationFlags();
                // within 5 seconds of the previous notification, no sound, vibration or light flags are used
                if(Math.abs(nt - this.lastNotifyTime) < 5000L) {
                    globalSwitchMsg = 0;
                } else {
                    // lastNotifyTime moves only when a sounding notification goes out, so the
                    // window is measured from that one: with one at 0 ms, a message at 3000 ms is
                    // silent and one at 6000 ms sounds again.
                    this.lastNotifyTime = nt;
                }

                Notification notification = null;
                InternalConversation conversation = ConversationCache.getInstance().getConversation(message.getTargetType(), message.getTargetID(), message.getTargetAppKey());
                if(conversation == null) {
                    Logger.warn(strings[6], strings[8]);
                } else {
                    // The unread count comes from the cached conversation, so it already includes
                    // this message.
                    int unRead = conversation.getUnReadMsgCnt();
                    String subtitle = "";
                    UserInfoEntry fromUser = (UserInfoEntry)message.getFromUser();
                    String fromName = message.getFromName();
                    // A non-empty sender name of type 1 is kept; otherwise a note name wins, and
                    // an empty name falls back to the display name or the sender id. For example,
                    // name "X" of type 2 with no note name stays "X".
                    if(TextUtils.isEmpty(fromName) || message.getFromNameType().intValue() != 1) {
                        if(fromUser != null && !TextUtils.isEmpty(fromUser.getNotename())) {
                            fromName = fromUser.getNotename();
                        } else if(TextUtils.isEmpty(fromName)) {
                            if(fromUser != null) {
                                fromName = fromUser.getDisplayName(false);
                            } else {
                                fromName = message.getFromID();
                            }
                        }
                    }

                    // A count suffix is added only for two or more unread messages; with one
                    // unread message the title is just the sender or group name.
                    if(unRead > 1) {
                        subtitle = String.format(Locale.CHINA, strings[22], new Object[]{Integer.valueOf(unRead)});
                    }

                    String title = fromName;
                    // Group notifications are titled with the group name, then the conversation
                    // title, then a fixed fallback text, rather than with the sender.
                    if(ConversationType.group == conversation.getType()) {
                        InternalGroupInfo targetGroup = (InternalGroupInfo)conversation.getTargetInfo();
                        if(targetGroup != null && !TextUtils.isEmpty(targetGroup.getGroupName())) {
                            title = targetGroup.getGroupName();
                        } else if(!TextUtils.isEmpty(conversation.getTitle())) {
                            title = conversation.getTitle();
                        } else {
                            title = strings[39];
                        }
                    }

                    title = title + subtitle;
                    String ticker1 = "";
                    String content = "";
                    // Prompt messages show their text as is; custom-notification messages replace
                    // the title, including any unread suffix, and the body with sender-supplied
                    // text; all others get a sender prefix plus a per-type label.
                    if(ContentType.prompt == message.getContentType()) {
                        content = ((PromptContent)message.getContent()).getPromptText();
                        ticker1 = content;
                    } else if(message.getSendingOptions() != null && message.getSendingOptions().isCustomNotificationEnabled()) {
                        title = message.getSendingOptions().getNotificationTitle();
                        String atPrefix = "";
                        if(message.isAtMe() || message.isAtAll()) {
                            atPrefix = "" + message.getSendingOptions().getNotificationAtPrefix();
                        }

                        Logger.debug(strings[6], strings[37] + message.isAtMe() + strings[36] + message.isAtAll() + strings[33] + message.getSendingOptions().getNotificationAtPrefix());
                        content = ticker1 = atPrefix + message.getSendingOptions().getNotificationText();
                        Logger.debug(strings[6], strings[35] + ticker1);
                    } else {
                        String prefix = "";
                        if(message.isAtMe()) {
                            prefix = strings[16];
                        }

                        // At-all is checked after at-me, so a message that is both gets the at-all
                        // prefix.
                        if(message.isAtAll()) {
                            prefix = strings[13];
                        }

                        prefix = prefix + fromName + "";
                        // Each media type has two labels, one for the body and one for the ticker;
                        // text messages use their own text for both.
                        switch(message.getContentType()) {
                            case text:
                                TextContent textContent = (TextContent)message.getContent();
                                content = prefix + textContent.getText();
                                ticker1 = content;
                                break;
                            case image:
                                content = prefix + strings[15];
                                ticker1 = prefix + strings[18];
                                break;
                            case voice:
                                content = prefix + strings[25];
                                ticker1 = prefix + strings[1];
                                break;
                            case location:
                                content = prefix + strings[26];
                                ticker1 = prefix + strings[11];
                                break;
                            case custom:
                                content = prefix + strings[21];
                                ticker1 = prefix + strings[17];
                                break;
                            case file:
                                content = prefix + strings[20];
                                ticker1 = prefix + strings[3];
                                break;
                            case video:
                                content = prefix + strings[19];
                                ticker1 = prefix + strings[7];
                                break;
                            default:
                                content = prefix + strings[32];
                                ticker1 = prefix + strings[17];
                        }
                    }

                    ApplicationInfo ai = AppContext.context.getApplicationInfo();
                    // The broadcast goes to IMReceiver, limited to this package by the category,
                    // and the extras carry the target, app key, conversation type and server
                    // message id so the receiver can open the right conversation.
                    Intent intent = new Intent(AppContext.context, IMReceiver.class);
                    intent.addCategory(AppContext.context.getPackageName());
                    intent.putExtra(strings[24], strings[28]);
                    intent.putExtra(strings[23], message.getTargetID());
                    intent.putExtra(strings[5], message.getTargetAppKey());
                    intent.putExtra(strings[0], conversation.getType().toString());
                    intent.putExtra(strings[12], message.getServerMessageId());
                    // The request code is the hash of target id plus app key, and with
                    // FLAG_UPDATE_CURRENT each conversation keeps one PendingIntent whose extras
                    // are replaced by those of its latest message.
                    PendingIntent pi = PendingIntent.getBroadcast(AppContext.context, (message.getTargetID() + message.getTargetAppKey()).hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    // Before Honeycomb the legacy Notification fields are filled by hand, with
                    // auto-cancel as the only flag.
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        notification = new Notification();
                        notification.setLatestEventInfo(AppContext.context, title, content, pi);
                        notification.icon = ai.icon;
                        notification.when = System.currentTimeMillis();
                        notification.tickerText = ticker1;
                        notification.flags = Notification.FLAG_AUTO_CANCEL;
                    } else {
                        Notification.Builder builder = new Notification.Builder(AppContext.context);
                        // A named drawable in the app package is preferred as the small icon;
                        // getIdentifier returns 0 when none exists, so the app icon is used
                        // instead.
                        int iconRes = AppContext.context.getResources().getIdentifier(strings[10], strings[14], AppContext.context.getPackageName());
                        if(iconRes == 0) {
                            iconRes = ai.icon;
                        }

                        builder.setContentTitle(title).setContentText(content).setTicker(ticker1).setSmallIcon(iconRes).setLargeIcon(BitmapFactory.decodeResource(AppContext.context.getResources(), ai.icon)).setAutoCancel(true).setContentIntent(pi);
                        // Channel id and name end with the flag value, so each mix of sound,
                        // vibration and lights gets its own channel; a channel's behaviour cannot
                        // be changed by the app once created. For example, throttled messages use
                        // the suffix 0 and land in a silent channel.
                        String channelId = strings[34] + globalSwitchMsg;
                        String name = strings[2] + globalSwitchMsg;
                        // Channels are used only when both the device and the app's target SDK are
                        // at least O; the classes and methods are reached by reflection.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && AppContext.context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.O) {
                            try {
                                Class channelClass = Class.forName(strings[38]);
                                Object notificationChannel = channelClass.getConstructor(String.class, CharSequence.class, Integer.TYPE).newInstance(channelId, name, Integer.valueOf(NotificationManager.IMPORTANCE_DEFAULT));
                                // Bit 2 turns on vibration and bit 4 turns on lights for the
                                // channel; a value of 6 enables both.
                                boolean vibrate = (globalSwitchMsg & 2) != 0;
                                channelClass.getMethod(strings[9], new Class[]{Boolean.TYPE}).invoke(notificationChannel, new Object[]{Boolean.valueOf(vibrate)});
                                boolean lights = (globalSwitchMsg & 4) != 0;
                                channelClass.getMethod(strings[4], new Class[]{Boolean.TYPE}).invoke(notificationChannel, new Object[]{Boolean.valueOf(lights)});
                                boolean sound = (globalSwitchMsg & 1) != 0;
                                // Without bit 1 the channel's sound is cleared by passing a null
                                // Uri and null AudioAttributes.
                                if(!sound) {
                                    channelClass.getMethod(strings[27], new Class[]{Uri.class, AudioAttributes.class}).invoke(notificationChannel, new Object[]{null, null});
                                }

                                // The channel is registered with the manager before the builder is
                                // pointed at its id.
                                this.notificationManager.getClass().getMethod(strings[29], new Class[]{channelClass}).invoke(this.notificationManager, new Object[]{notificationChannel});
                                builder.getClass().getMethod(strings[30], new Class[]{String.class}).invoke(builder, new Object[]{channelId});
                            } catch (NoSuchMethodException ex) {
                                ex.printStackTrace();
                            } catch (IllegalAccessException ex) {
                                ex.printStackTrace();
                            } catch (InvocationTargetException ex) {
                                ex.printStackTrace();
                            } catch (ClassNotFoundException ex) {
                                ex.printStackTrace();
                            } catch (InstantiationException ex) {
                                ex.printStackTrace();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        // Before Jelly Bean the builder only offers getNotification; later
                        // versions use build.
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            notification = builder.getNotification();
                        } else {
                            notification = builder.build();
                        }
                    }

                    // Without channels the same bits are applied to the notification itself: 1
                    // sound, 2 vibration, 4 lights. For example, a value of 5 gives sound and
                    // lights but no vibration.
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O || AppContext.context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.O) {
                        if((globalSwitchMsg & 1) != 0) {
                            notification.defaults |= Notification.DEFAULT_SOUND;
                        }

                        if((globalSwitchMsg & 2) != 0) {
                            notification.defaults |= Notification.DEFAULT_VIBRATE;
                        }

                        if((globalSwitchMsg & 4) != 0) {
                            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                            notification.defaults |= Notification.DEFAULT_LIGHTS;
                        }
                    }
                }

                // The notification stays null when the conversation is missing, and it is posted
                // only while a user id is set; the id is the same conversation hash, so a newer
                // message replaces the older notification.
                if(notification != null) {
                    long myAccountId = UserSession.getUserId();
                    if(myAccountId != 0L) {
                        this.notificationManager.notify((message.getTargetID() + message.getTargetAppKey()).hashCode(), notification);
                    }
                }

            }
        }
    }

    /**
     * Returns a task that completes with null when the SDK is not initialised; otherwise it
     * completes with the list built by MessageFactory after downloads and the batch notification
     * have been started.
     */
    public final Task<Collection<ConversationMessage>> loadMessages(long beginTime, List<GroupProtos.GroupMemberProto> notifyMsgs, Map<Long, PushProtos.ReceiptInfo> receiptInfo, final Collection<Long> pulledDelMsgs, Collection<Long> pulledReceipt) {
        if(!CallbackDispatcher.checkSdkInit(strings[53])) {
            Logger.info(strings[6], strings[52]);
            return Task.forResult(null);
        } else {
            Task result = MessageFactory.buildMessageList(beginTime, notifyMsgs, receiptInfo, pulledDelMsgs, pulledReceipt);
            return result.continueWith(new Continuation() {
                @Override
                public final Object then(Task task) throws Exception {
                    // A null message list is passed through as null, with no downloads and no
                    // notification.
                    List messages = (List)task.getResult();
                    if(messages == null) {
                        return null;
                    } else {
                        Object[] needNotifyMsgs = messages.toArray();
                        ConversationMessage lastMessage = null;
                        // The batch counts as an offline sync only when the pulled deleted-message
                        // collection is not empty.
                        boolean isSyncOffline = !pulledDelMsgs.isEmpty();
                        int msgLen = needNotifyMsgs.length;

                        for(int i = 0; i < msgLen; ++i) {
                            ConversationMessage message = (ConversationMessage)needNotifyMsgs[i];
                            // lastMessage ends as the latest message in the batch whose options
                            // allow a notification, so the whole batch raises at most one
                            // notification.
                            if(message.getSendingOptions().isShowNotification()) {
                                lastMessage = message;
                            }

                            // only the last 20 messages of a batch are downloaded automatically
                            boolean needAutoDownload = msgLen <= 20 || msgLen - 20 <= i;
                            boolean isLastDownloadMsg = false;
                            // Example with 25 messages: indexes 5 through 24 pass the window since
                            // 25 - 20 = 5; a message in the window is still skipped unless its
                            // content asks for download on receipt.
                            if(needAutoDownload && message.getContent().needAutoDownloadWhenRecv()) {
                                needAutoDownload = true;
                            } else {
                                needAutoDownload = false;
                            }

                            if(msgLen - 1 == i) {
                                isLastDownloadMsg = true;
                            }

                            // Downloads run synchronously, and only the final message passes a
                            // true notify flag; every downloaded message later reaches
                            // enqueueOrNotify with the event flag off.
                            if(needAutoDownload) {
                                autoDownload(message, isSyncOffline && isLastDownloadMsg, false, true);
                            } else if(isSyncOffline && isLastDownloadMsg) {
                                enqueueOrNotify(lastMessage, true, false);
                            }
                        }

                        // Messages that are neither downloaded nor final get no further handling
                        // here; the same list from the task is returned.
                        return (Collection)task.getResult();
                    }
                }
            });
        }
    }

    /**
     * Returns null before SDK init; otherwise it returns the built message at once, even while its
     * media is still downloading.
     */
    public final ConversationMessage fetchMessage(ChatRoomProtos.CachedPacket cachedPacket, boolean showNotification, boolean isSyncOffline, int messageType) {
        if(!CallbackDispatcher.checkSdkInit(strings[40])) {
            Logger.info(strings[6], strings[41]);
            return null;
        } else {
            String targetAppKey = cachedPacket.getTargetAppKey().toStringUtf8();
            Logger.debug(strings[6], strings[42] + targetAppKey);
            ConversationMessage msg = (ConversationMessage)MessageFactory.fromCachedPacket(cachedPacket, messageType);
            // Here showNotification becomes the notify flag and isSyncOffline becomes the flag
            // that gates the event post, both for the asynchronous download and for the direct
            // enqueue.
            boolean autoDownloaded = autoDownload(msg, showNotification, isSyncOffline, false);
            if(!autoDownloaded) {
                enqueueOrNotify(msg, showNotification, isSyncOffline);
            }

            return msg;
        }
    }

    /**
     * Shows a notification right away, ignoring the queue, the started flag and the message
     * direction.
     */
    public final void notifyMessage(ConversationMessage message) {
        if(message != null) {
            this.showNotification(message);
        }

    }

    /**
     * Runs fetchMessage on the Bolts background executor with both flags on and message type 0;
     * the returned message is discarded.
     */
    public final void fetchInBackground(final ChatRoomProtos.CachedPacket cachedPacket) {
        Task.callInBackground(new Callable<ConversationMessage>() {
            @Override
            public final ConversationMessage call() throws Exception {
                return fetchMessage(cachedPacket, true, true, 0);
            }
        });
    }

    /**
     * The background load always passes true as the notify flag, and the message type is passed
     * through unchanged.
     */
    public final void downloadInBackground(final GroupProtos.GroupMemberProto notifyMsg, final int messageType) {
        Task.callInBackground(new Callable<ConversationMessage>() {
            @Override
            public final ConversationMessage call() throws Exception {
                return loadMessage(notifyMsg, true, messageType);
            }
        });
    }

    private ConversationMessage loadMessage(GroupProtos.GroupMemberProto notifyMsg, boolean isSyncOffline, int messageType) {
        if(!CallbackDispatcher.checkSdkInit(strings[50])) {
            Logger.info(strings[6], strings[46]);
            return null;
        } else {
            GroupProtos.MessagePackage pkg = notifyMsg.getMessagePackage();
            String chatId = pkg.getChatId().toStringUtf8();
            Logger.debug(strings[6], strings[45] + chatId);
            Logger.debug(strings[6], strings[47] + notifyMsg.getHeader().getMessageId() + strings[48] + notifyMsg.getHeader().getSenderId() + strings[49] + notifyMsg.getHeader().getTargetId());
            // A null message from the factory is returned without download or enqueue.
            ConversationMessage msg = (ConversationMessage)MessageFactory.fromSendItem(notifyMsg, messageType);
            if(msg != null) {
                // Unlike fetchMessage, the event flag is always true here and isSyncOffline only
                // decides whether a notification is shown.
                boolean autoDownload = autoDownload(msg, isSyncOffline, true, false);
                if(!autoDownload) {
                    enqueueOrNotify(msg, isSyncOffline, true);
                }
            }

            return msg;
        }
    }

    public final void cancelNotification(String targetID, String targetAppKey) {
        if(targetID != null && targetAppKey != null) {
            // Uses the same id-plus-app-key hash as notify, so it removes exactly the notification
            // posted for that conversation.
            this.notificationManager.cancel((targetID + targetAppKey).hashCode());
        }
    }

    /**
     * Besides removing every notification, it resets started and drops pending entries, so later
     * messages are buffered until startQueue is called again.
     */
    public final void clearAll() {
        this.notificationManager.cancelAll();
        this.started.set(false);
        this.queue.clear();
    }

    public final void startQueue() {
        // The flag is set before draining, so messages arriving while the thread runs are
        // processed directly by their callers and can be handled before older buffered ones.
        this.started.set(true);
        if(this.started.get()) {
            Logger.debug(strings[6], strings[51] + this.queue.size);
            (new Thread(new Runnable() {
                private static final String[] strings;

                static {
                    int[] key = {121, 24, 66, 85, 51};
                    String[] encoded = {"", ""};
                    String[] strs = new String[encoded.length];
                    for(int i = 0; i < encoded.length; ++i) {
                        strs[i] = decode(encoded[i], key);
                    }
                    strings = strs;
                }

                @Override
                public void run() {
                    // The loop ends as soon as the queue is empty; each polled entry replays
                    // processMessage with the flags it was stored with.
                    while(MessageCache.this.queue.isNotEmpty()) {
                        Logger.debug(strings[0], strings[1] + MessageCache.this.queue.size);
                        PendingNotification pa = (PendingNotification)MessageCache.this.queue.poll();
                        MessageCache.this.processMessage(pa.message, pa.notify, pa.showNotification);
                    }

                }
            })).start();
        }
    }

    /**
     * Holds the arguments of a deferred processMessage call until the queue is drained.
     */
    private final class PendingNotification {
        public ConversationMessage message;
        boolean        notify;
        boolean        showNotification;

        public PendingNotification(ConversationMessage message, boolean notify, boolean showNotification) {
            this.message = message;
            this.notify = notify;
            this.showNotification = showNotification;
        }
    }

    /**
     * Finishes a media download by recording the local file and the receive status on the
     * conversation, then passes the message on to enqueueOrNotify.
     */
    private final class MediaDownloadCallback extends DownloadCompletionCallback {
        private ConversationMessage message;
        /**
         * Both defaults are overwritten by the constructor.
         */
        private boolean showOnComplete = true;
        private boolean notifyFlag = true;
        private static final String[] strings;

        static {
            int[] key = {8, 5, 95, 66, 33};
            String[] encoded = {"", ""};
            String[] strs = new String[encoded.length];
            for(int i = 0; i < encoded.length; ++i) {
                strs[i] = decode(encoded[i], key);
            }
            strings = strs;
        }

        MediaDownloadCallback(ConversationMessage message, boolean showOnComplete, boolean needNotify) {
            super(false);
            this.message = message;
            this.showOnComplete = showOnComplete;
            this.notifyFlag = needNotify;
        }

        @Override
        public final void onComplete(int status, String desc, File file) {
            String targetID = this.message.getTargetID();
            ConversationType targetType = this.message.getTargetType();
            InternalConversation c = ConversationCache.getInstance().getConversation(targetType, targetID, this.message.getTargetAppKey());
            // If the conversation has left the cache, the message is dropped with a warning and is
            // never enqueued.
            if(c == null) {
                Logger.warn(strings[0], strings[1]);
            } else {
                // Compound content updates its own state, so only the final enqueue runs for it.
                if(!(this.message.getContent() instanceof CompoundContent)) {
                    MessageStatus msgStatus = MessageStatus.receive_success;
                    // Status 0 means success: the file path is stored as the image thumbnail or
                    // voice path, and other types keep their content unchanged before it is saved.
                    if(status == 0) {
                        switch(this.message.getContentType()) {
                            case image:
                                ((ImageContent)this.message.getContent()).setLocalThumbnailPath(file.getAbsolutePath());
                                break;
                            case voice:
                                ((VoiceContent)this.message.getContent()).setLocalPath(file.getAbsolutePath());
                                break;
                            default:
                                break;
                        }

                        c.updateMessageContent(this.message, this.message.getContent());
                    } else {
                        msgStatus = MessageStatus.receive_fail;
                    }

                    // The receive status is written only for received messages.
                    if(MessageDirect.receive == this.message.getDirect()) {
                        c.updateMessageStatus(this.message, msgStatus);
                    }
                }

                // Runs whether the download succeeded or failed, so a failed media download still
                // produces the event and notification.
                MessageCache.this.enqueueOrNotify(this.message, this.showOnComplete, this.notifyFlag);
            }

        }
    }
}
