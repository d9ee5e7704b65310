/*
 * One turn of a chat history: who spoke ("user" or "robot"), the content as a JSON text, the run
 * id of the workflow run it belongs to and its message type. ChatHistoryHelper appends it as an
 * entry row of psa_chathistorywf; ChatCacheHelper keeps a robot answer in the cache as JSON until
 * the run ends.
 */
package kd.fi.psa.assistant.common.pojo;

import kd.fi.psa.assistant.common.enums.MsgTypeEnum;

/**
 * @Description: 聊天记录明细
 */
public class ChatHistoryDetail {

    /**
     * 用户类型：user 用户，robot 机器人
     */
    private String userType;

    /**
     * 内容（JSON 文本）
     */
    private String content;

    /**
     * 运行id
     */
    private String runId;

    /**
     * 消息类型，可为空
     */
    private MsgTypeEnum msgType;

    /**
     * For fastjson, which builds the cached detail back from its JSON text.
     */
    public ChatHistoryDetail() {
    }

    public ChatHistoryDetail(String userType, String content, String runId, MsgTypeEnum msgType) {
        this.userType = userType;
        this.content = content;
        this.runId = runId;
        this.msgType = msgType;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getRunId() {
        return runId;
    }

    public void setRunId(String runId) {
        this.runId = runId;
    }

    public MsgTypeEnum getMsgType() {
        return msgType;
    }

    public void setMsgType(MsgTypeEnum msgType) {
        this.msgType = msgType;
    }
}
