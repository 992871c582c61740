/*
 * Content that carries prompt text and a PromptType value, and only the text has a getter, so the
 * type leaves only through serialization.
 */
package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.enums.ContentType;

public class PromptContent extends MessageContent {
    public enum PromptType {
        app_rprbs
    }

    private String promptText;
    private PromptType promptType;

    public PromptContent(String promptText, PromptType promptType) {
        super(ContentType.prompt);
        this.promptText = promptText;
        this.promptType = promptType;
    }

    public String getPromptText() {
        return promptText;
    }
}
