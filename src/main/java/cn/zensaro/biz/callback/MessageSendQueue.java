package cn.zensaro.biz.callback;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import cn.zensaro.biz.cache.ConversationCache;
import cn.zensaro.biz.conversation.InternalConversation;
import cn.zensaro.biz.conversation.ConversationMessage;
import cn.zensaro.biz.conversation.UserInfoEntry;
import cn.zensaro.biz.dispatch.RequestDispatcher;
import cn.zensaro.biz.download.MediaFileUploader;
import cn.zensaro.biz.login.LoginManager;
import cn.zensaro.log.Logger;
import cn.zensaro.media.storage.ResultCallback;

import cn.jpush.im.android.api.content.CompoundContent;
import cn.jpush.im.android.api.content.MediaContent;
import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.options.MessageSendingOptions;
import cn.jpush.im.api.BasicCallback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MessageSendQueue extends HandlerThread {
  private static final String[] strings = decodeStrings(new int[] {61, 97, 76, 31, 105},
    "2//U-\u0003WdGk7\b00\b", "\fo\u0000w\r\u0007\u0006\bgt\u00025\u0007\u0014\by\u0003\u0010~`Q\u000f9\u000eO", "\bg|\u0015_\u0004oz\u0001^\u001f$n\u0012\u0010\f\u007f\u0003_\u0018r}\u001eQ\u0018~n\u000b_\u0017nc\b\f|}n\u0003W\rg", "bTp/mfWC\u0010!o\u0016\foXW,mUpU7%\u000fAHH\u0007a\u0005", "\u0013>u|Ix\u001cpr#", "\u0016W&iWxQ6c\u0011iW7ai+^xQ6c\u0011iplF*UT7b\u000eh", ""
  );
  private static MessageSendQueue instance;
  static final String tag;
  // Send tasks grouped by message key; only the head of the first group is running at a time.
  private Map<String, List<MessageSendQueue.SendTask>> pendingByKey = new LinkedHashMap<String, List<MessageSendQueue.SendTask>>();
  private Handler handler;
  private MessageSendQueue.SendTask current = null;

  static {
    tag = MessageSendQueue.class.getSimpleName();
    instance = null;
  }

  // Reverses the XOR obfuscation of string literals using a rolling five-value key.
  static String[] decodeStrings(int[] key, String... encoded) {
    String[] decoded = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      char[] chars = encoded[i].toCharArray();
      for (int j = 0; j < chars.length; j++) {
        chars[j] = (char) (chars[j] ^ key[j % 5]);
      }
      decoded[i] = new String(chars).intern();
    }
    return decoded;
  }

  private MessageSendQueue() {
    super(strings[5]);
    this.start();
    this.handler = new MessageSendQueue.SendHandler(this.getLooper());
  }

  public static synchronized MessageSendQueue getInstance() {
    if (instance == null) {
      instance = new MessageSendQueue();
    }

    return instance;
  }

  public final synchronized void finishCurrent(int status, String msg) {
    if (this.current != null) {
      ConversationMessage msgData = this.current.message;
      String key = CryptoUtil.buildMessageKey(msgData);
      List pendingList = pendingByKey.get(key);
      if (pendingList != null) {
        for (SendTask pending : (List<SendTask>) pendingList) {
          pending.message.updateFrom(msgData);
        }
      }

      CallbackDispatcher.notifyMessageCallbacks(msgData.getTargetID(), msgData.getTargetAppKey(),
          msgData.getTargetType(), msgData.getId(), status, msg);
      pendingByKey.remove(key);
    }

    this.current = null;
    if (!pendingByKey.isEmpty()) {
      Map.Entry first = pendingByKey.entrySet().iterator().next();
      this.current = ((List<MessageSendQueue.SendTask>) first.getValue()).get(0);
      Message.obtain(this.handler, 1, this.current).sendToTarget();
    }
  }

  public final synchronized void cancel(ConversationMessage msg) {
    String key = CryptoUtil.buildMessageKey(msg);
    if (this.current != null && this.current.key.equals(key)) {
      this.current.cancelled = true;
    } else if (pendingByKey.containsKey(key)) {
      List<MessageSendQueue.SendTask> pending = pendingByKey.remove(key);
      ConversationMessage first = pending.get(0).message;
      InternalConversation conv = ConversationCache.getInstance()
          .getConversation(first.getTargetType(), first.getTargetID(), first.getTargetAppKey());
      if (conv != null) {
        conv.updateMessageStatus(first, MessageStatus.send_cancelled);
      }

      Iterator iterator = pending.iterator();
      while (iterator.hasNext()) {
        MessageSendQueue.SendTask task = (MessageSendQueue.SendTask) iterator.next();
        task.message.setStatus(MessageStatus.send_cancelled);
      }

      CallbackDispatcher.notifyMessageCallbacks(first.getTargetID(), first.getTargetAppKey(),
          first.getTargetType(), first.getId(), 871327, strings[6]);
    }
  }

  public final synchronized void send(ConversationMessage msg, MessageSendingOptions options) {
    ContentType contentType;
    if ((contentType = msg.getContentType()) != ContentType.eventNotification && contentType != ContentType.prompt
        && contentType != ContentType.unknown) {
      InternalConversation conversation = ConversationCache.getInstance()
          .getConversation(msg.getTargetType(), msg.getTargetID(), msg.getTargetAppKey());
      ConversationMessage cached = null;
      if (conversation != null) {
        cached = (ConversationMessage) conversation.getMessage(msg.getId());
      }

      if (cached != null) {
        msg.updateFrom(cached);
      }

      String messageKey = CryptoUtil.buildMessageKey(msg);
      if (pendingByKey.containsKey(messageKey)) {
        Logger.debug(tag, strings[0] + messageKey);
        List pending = pendingByKey.get(messageKey);
        Iterator iterator = pending.iterator();

        while (iterator.hasNext()) {
          MessageSendQueue.SendTask task = (MessageSendQueue.SendTask) iterator.next();
          if (task.message == msg) {
            return;
          }
        }

        pending.add(new MessageSendQueue.SendTask(msg, options, this));
      } else {
        MessageStatus status = msg.getStatus();
        if (status != MessageStatus.created && status != MessageStatus.send_fail
            && status != MessageStatus.send_cancelled && status != MessageStatus.send_going) {
          Logger.error(tag, strings[2] + status);
          CallbackDispatcher.notifyMessageCallbacks(msg.getTargetID(), msg.getTargetAppKey(), msg.getTargetType(),
              msg.getId(), 871325, strings[1]);
        } else {
          Logger.debug(tag, strings[3] + System.currentTimeMillis());
          LoginManager.markMessageSending(msg.getTargetID(), msg.getTargetAppKey(), msg.getTargetType(), msg.getId());
          if (conversation != null) {
            conversation.updateMessageStatus(msg, MessageStatus.send_going);
          }

          List newQueue = new ArrayList();
          MessageSendQueue.SendTask newTask = new MessageSendQueue.SendTask(msg, options, this);
          newQueue.add(newTask);
          pendingByKey.put(messageKey, newQueue);
          if (this.current == null) {
            this.current = newTask;
            Message.obtain(this.handler, 1, this.current).sendToTarget();
          }
        }
      }
    } else {
      CallbackDispatcher.notifyMessageCallbacks(msg.getTargetID(), msg.getTargetAppKey(), msg.getTargetType(),
          msg.getId(), 871324, strings[4]);
    }
  }

  public final synchronized void clear() {
    this.pendingByKey.clear();
    this.current = null;
  }

  private static final class SendTask {
    private static final String[] strings = decodeStrings(new int[] {66, 57, 89, 34, 95},
      "dCUQt_3zIC?>7\u0003[FP99739\\", "c9'8y\r\u0005", "tdO?*@?wfC9%Mu-q", "wCWU-PoWBq_q`e", "TW\u0004q.UV\u0004q:VC"
    );
    final ConversationMessage message;
    final String key;
    final MessageSendingOptions options;
    MessageSendQueue queue;
    volatile boolean cancelled = false;
    ResultCallback cancelChecker = new ResultCallback() {
      @Override
      public final boolean isCancelled() {
        return SendTask.this.cancelled;
      }
    };

    SendTask(ConversationMessage srcMessage, MessageSendingOptions sendOptions, MessageSendQueue queue) {
      this.message = srcMessage;
      this.options = sendOptions;
      this.queue = queue;
      this.key = CryptoUtil.buildMessageKey(srcMessage);
    }

    private void finish(int statusCode, String statusMsg) {
      InternalConversation conversation = ConversationCache.getInstance()
          .getConversation(this.message.getTargetType(), this.message.getTargetID(),
              this.message.getTargetAppKey());
      if (conversation != null) {
        MessageStatus newStatus =
            statusCode == 871327 ? MessageStatus.send_cancelled : MessageStatus.send_fail;
        conversation.updateMessageStatus(this.message, newStatus);
      } else {
        Logger.warn(tag, strings[4]);
      }

      this.queue.finishCurrent(statusCode, statusMsg);
    }

    private void dispatchUpload() {
      if (this.cancelled) {
        this.finish(871327, strings[0]);
      } else {
        ConversationType conversationType = this.message.getTargetType();
        long targetId;
        if (conversationType == ConversationType.single) {
          UserInfoEntry targetInfo = (UserInfoEntry) this.message.getTargetInfo();
          if (targetInfo != null) {
            final String targetUser = targetInfo.getUserName();
            UserLookup.fetchUserInfo(targetUser, targetInfo.getAppKey(), new UserLookup.UserInfoCallback() {
              private final String[] strings = decodeStrings(new int[] {70, 108, 2, 7, 127}, "", "");

              @Override
              public final void gotResult(int resultCode, String resultMsg, List<Long> userIds) {
                if (resultCode == 0) {
                  Logger.debug(tag, strings[0] + targetUser + strings[1] + userIds);
                  RequestDispatcher.ResultStatus sendStatus = RequestDispatcher.sendMessageWithOptions(
                      userIds.get(0), SendTask.this.message, SendTask.this.options,
                      CallbackDispatcher.nextSequence(), SendTask.this.cancelChecker);
                  if (sendStatus.getCode() != 0) {
                    SendTask.this.finish(sendStatus.getCode(), sendStatus.getMessage());
                  }
                } else {
                  SendTask.this.finish(resultCode, resultMsg);
                }
              }
            });
          } else {
            Logger.error(tag, strings[3]);
            this.finish(871301, strings[2]);
          }
        } else if (conversationType == ConversationType.group) {
          try {
            targetId = Long.parseLong(this.message.getTargetID());
          } catch (NumberFormatException ex) {
            Logger.exception(tag, strings[1]);
            this.finish(871301, strings[2]);
            return;
          }

          RequestDispatcher.ResultStatus groupStatus = RequestDispatcher.sendMessageOptionsFirst(targetId,
              this.options, this.message, CallbackDispatcher.nextSequence(), this.cancelChecker);
          if (groupStatus.getCode() != 0) {
            this.finish(groupStatus.getCode(), groupStatus.getMessage());
          }
        } else if (conversationType == ConversationType.chatroom) {
          try {
            targetId = Long.parseLong(this.message.getTargetID());
          } catch (NumberFormatException ex) {
            Logger.exception(tag, strings[1]);
            this.finish(871301, strings[2]);
            return;
          }

          RequestDispatcher.ResultStatus chatStatus = RequestDispatcher.sendMessage(targetId, this.message,
              CallbackDispatcher.nextSequence(), this.cancelChecker);
          if (chatStatus.getCode() != 0) {
            this.finish(chatStatus.getCode(), chatStatus.getMessage());
          }
        }
      }
    }

    final void startUpload() {
      if (this.cancelled) {
        this.finish(871327, strings[0]);
      } else {
        MessageContent messageContent = this.message.getContent();
        boolean uploaded = false;
        if (messageContent instanceof MediaContent) {
          uploaded = ((MediaContent) messageContent).isFileUploaded();
        } else if (messageContent instanceof CompoundContent) {
          uploaded = ((CompoundContent) messageContent).isUploadFinished();
        } else if (messageContent != null) {
          this.dispatchUpload();
          return;
        }

        if (!uploaded) {
          MediaFileUploader.upload(this.message, new BasicCallback(false) {
            @Override
            public final void gotResult(int uploadCode, String uploadMsg) {
              if (uploadCode == 0) {
                SendTask.this.dispatchUpload();
              } else {
                SendTask.this.finish(uploadCode, uploadMsg);
              }
            }
          }, this.cancelChecker);
        } else {
          CallbackDispatcher.notifyProgress(this.message.getTargetID(), this.message.getTargetAppKey(),
              this.message.getId(), 1.0D);
          this.dispatchUpload();
        }
      }
    }
  }

  private static final class SendHandler extends Handler {
    SendHandler(Looper looper) {
      super(looper);
    }

    @Override
    public final void handleMessage(Message msg) {
      if (msg.what == 1) {
        MessageSendQueue.SendTask task = (MessageSendQueue.SendTask) msg.obj;
        task.startUpload();
      }
    }
  }
}
