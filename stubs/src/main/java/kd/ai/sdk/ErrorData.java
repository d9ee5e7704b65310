/*
 * Stand-in for the error data of a flow stream message of the AI platform: its description.
 */
package kd.ai.sdk;

public class ErrorData {

    private final String desc;

    public ErrorData(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
