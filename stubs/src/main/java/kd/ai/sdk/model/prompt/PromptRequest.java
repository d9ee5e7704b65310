/*
 * Stand-in for the AI platform's prompt request: chat session id, prompt number, user input and
 * prompt variables, built with builder() (the stream flag is taken; the stand-in answers alike).
 */
package kd.ai.sdk.model.prompt;

import java.util.Map;

public class PromptRequest {

    private String sessionId;
    private String promptNumber;
    private String input;
    private Map<String, String> varParams;

    public static Builder builder() {
        return new Builder();
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getPromptNumber() {
        return promptNumber;
    }

    public String getInput() {
        return input;
    }

    public Map<String, String> getVarParams() {
        return varParams;
    }

    public static class Builder {

        private final PromptRequest request = new PromptRequest();

        public Builder stream(boolean stream) {
            return this;
        }

        public Builder sessionId(String sessionId) {
            request.sessionId = sessionId;
            return this;
        }

        public Builder promptNumber(String promptNumber) {
            request.promptNumber = promptNumber;
            return this;
        }

        public Builder input(String input) {
            request.input = input;
            return this;
        }

        public Builder varParams(Map<String, String> varParams) {
            request.varParams = varParams;
            return this;
        }

        public PromptRequest build() {
            return request;
        }
    }
}
