/*
 * Enumerates three send targets, each carrying the lowercase string code that getType returns.
 */
package kd.fi.psa.assistant.common.enums;

public enum SendTypeEnum {
    QING("qing"),
    SIDEBAR("sidebar"),
    APP("app");

    private final String type;

    SendTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }


}
