/*
 * Stand-in for a message of the AI platform's flow stream: an error flag with its error data, and
 * the stop-stream flag. The flow engine stand-in yields none; the host may build them for tests.
 */
package kd.ai.sdk;

public class AgentMessage {

    private final boolean error;
    private final ErrorData errorData;
    private final boolean stopStream;

    public AgentMessage(boolean error, ErrorData errorData, boolean stopStream) {
        this.error = error;
        this.errorData = errorData;
        this.stopStream = stopStream;
    }

    public boolean isError() {
        return error;
    }

    public ErrorData getErrorData() {
        return errorData;
    }

    public boolean isStopStream() {
        return stopStream;
    }
}
