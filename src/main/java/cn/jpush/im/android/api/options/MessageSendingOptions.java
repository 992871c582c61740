/*
 * Mutable per-message notification options: whether a notification is shown, whether the custom
 * title, text and at-prefix are used, and a message count. The class only stores the values and
 * checks none of them.
 */
package cn.jpush.im.android.api.options;

public class MessageSendingOptions {
    /**
     * A notification is shown unless this is turned off. Every other option starts false, null or
     * zero.
     */
    private boolean showNotification = true;
    private boolean customNotificationEnabled;
    private String notificationTitle;
    private String notificationText;
    private String notificationAtPrefix;
    /**
     * Starts at 0, and any int is accepted.
     */
    private int msgCount;

    public void setShowNotification(boolean showNotification) {
        this.showNotification = showNotification;
    }

    public void setCustomNotificationEnabled(boolean customNotificationEnabled) {
        this.customNotificationEnabled = customNotificationEnabled;
    }

    public void setNotificationTitle(String notificationTitle) {
        this.notificationTitle = notificationTitle;
    }

    public void setNotificationText(String notificationText) {
        this.notificationText = notificationText;
    }

    public void setNotificationAtPrefix(String notificationAtPrefix) {
        this.notificationAtPrefix = notificationAtPrefix;
    }

    public boolean isShowNotification() {
        return showNotification;
    }

    public boolean isCustomNotificationEnabled() {
        return customNotificationEnabled;
    }

    public String getNotificationTitle() {
        return notificationTitle;
    }

    public String getNotificationText() {
        return notificationText;
    }

    public String getNotificationAtPrefix() {
        return notificationAtPrefix;
    }

    public int getMsgCount() {
        return msgCount;
    }

    public void setMsgCount(int msgCount) {
        this.msgCount = msgCount;
    }
}
