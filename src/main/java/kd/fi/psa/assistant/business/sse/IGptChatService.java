package kd.fi.psa.assistant.business.sse;

/**
 * GPT交互接口
 *
 */
public interface IGptChatService {

    /**
     * 处理对话消息
     *
     * @param userMsgJson 用户消息JSON
     */
    void processUserMsg(String userMsgJson);
}
