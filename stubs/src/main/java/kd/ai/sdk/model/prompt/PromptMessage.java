/*
 * Stand-in for one chunk of the AI platform's prompt completion stream: error code ("0" = ok),
 * error message, think text and reply text.
 */
package kd.ai.sdk.model.prompt;

public class PromptMessage {

    private final String errCode;
    private final String errMsg;
    private final String llmThink;
    private final String llmValue;

    public PromptMessage(String errCode, String errMsg, String llmThink, String llmValue) {
        this.errCode = errCode;
        this.errMsg = errMsg;
        this.llmThink = llmThink;
        this.llmValue = llmValue;
    }

    public String getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public String getLlmThink() {
        return llmThink;
    }

    public String getLlmValue() {
        return llmValue;
    }
}
