/*
 * Carries the chat session id, client id and user input text for one task-flow step. It can be
 * built from a string map keyed by those three field names or from the three values directly, and
 * every field stays mutable afterwards.
 */
package kd.fi.psa.assistant.common.pojo;

import java.util.Map;

public class TaskFlowParam {

    private String chatSessionId;
    private String clientId;

    private String userInput;


    /**
     * A key missing from the map leaves the matching field null, while a null map throws
     * NullPointerException.
     */
    public TaskFlowParam(Map<String, String> inputMap) {
        this.chatSessionId = inputMap.get("chatSessionId");
        this.clientId = inputMap.get("clientId");
        this.userInput = inputMap.get("userInput");
    }

    public TaskFlowParam(String chatSessionId, String clientId, String userInput) {
        this.chatSessionId = chatSessionId;
        this.clientId = clientId;
        this.userInput = userInput;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }
}
