/*
 * Error message whose payload is an ErrorMessageContent, as built by the factory's
 * createErrorMessageMsg.
 */
package kd.fi.psa.assistant.common.pojo.msg;

import kd.fi.psa.assistant.common.enums.AgentMsgType;

public class ErrorMessageMsg extends AgentMsg{
    private static final long serialVersionUID = 1L;

    private String type = AgentMsgType.error_message.getCode();

    private ErrorMessageContent content;

    /**
     * The no-argument constructor leaves content null, while type is still set by its field
     * initializer.
     */
    public ErrorMessageMsg(){

    }
    public ErrorMessageMsg(ErrorMessageContent content) {
        this.content = content;
        // This reassigns the same error_message code that the field initializer already set.
        type = AgentMsgType.error_message.getCode();
    }

    @Override
    public String getType() {
        return type;
    }

    public ErrorMessageContent getContent() {
        return content;
    }

    public void setContent(ErrorMessageContent content) {
        this.content = content;
    }
}
