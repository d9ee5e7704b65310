/*
 * Stand-in for the AI platform's flow run request: trace id, chat session id, flow number, user
 * query and flow parameters, built with builder().
 */
package kd.ai.sdk.model.agent;

import java.util.Map;

public class RunFlowRequest {

    private String traceId;
    private String sessionId;
    private String flowNumber;
    private String query;
    private Map<String, String> params;

    public static Builder builder() {
        return new Builder();
    }

    public String getTraceId() {
        return traceId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getFlowNumber() {
        return flowNumber;
    }

    public String getQuery() {
        return query;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public static class Builder {

        private final RunFlowRequest request = new RunFlowRequest();

        public Builder traceId(String traceId) {
            request.traceId = traceId;
            return this;
        }

        public Builder sessionId(String sessionId) {
            request.sessionId = sessionId;
            return this;
        }

        public Builder flowNumber(String flowNumber) {
            request.flowNumber = flowNumber;
            return this;
        }

        public Builder query(String query) {
            request.query = query;
            return this;
        }

        public Builder params(Map<String, String> params) {
            request.params = params;
            return this;
        }

        public RunFlowRequest build() {
            return request;
        }
    }
}
