/*
 * Records a single chat exchange: an identify type, a session id, the user input, and the detail
 * entries appended for it. Details start empty and grow in the order addChatHistoryDetail is
 * called.
 */
package kd.fi.psa.assistant.common.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 聊天记录实体
 */
public class ChatHistory {
    private String identifyType;
    private String chatSessionId;
    private String input;
    /**
     * Starts empty rather than null, so addChatHistoryDetail works on a freshly built object.
     */
    private List<ChatHistoryDetail> chatHistoryDetails = new ArrayList<>(1);

    /**
     * There is no no-argument constructor, so all three values must be supplied, though nothing
     * here rejects nulls.
     */
    public ChatHistory(String identifyType, String chatSessionId, String input) {
        this.identifyType = identifyType;
        this.chatSessionId = chatSessionId;
        this.input = input;
    }

    public void addChatHistoryDetail(ChatHistoryDetail chatHistoryDetail){
        this.chatHistoryDetails.add(chatHistoryDetail);
    }

    public String getIdentifyType() {
        return identifyType;
    }

    public void setIdentifyType(String identifyType) {
        this.identifyType = identifyType;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public String getInput() {
        return input;
    }

    public void setInput(String input) {
        this.input = input;
    }

    /**
     * Returns the live list, so changes made through it affect this object.
     */
    public List<ChatHistoryDetail> getChatHistoryDetails() {
        return chatHistoryDetails;
    }

    /**
     * Replaces the list itself. Passing null makes a later addChatHistoryDetail throw a
     * NullPointerException.
     */
    public void setChatHistoryDetails(List<ChatHistoryDetail> chatHistoryDetails) {
        this.chatHistoryDetails = chatHistoryDetails;
    }
}
