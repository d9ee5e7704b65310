/*
 * Result codes for indicator operations, "0" for error and "1" for success.
 */
package kd.fi.psa.assistant.common.enums;

public enum IndexCodeEnum {
    ERROR("0"),
    SUCCESS("1");
    String code;

    IndexCodeEnum(String code){
        this.code = code;
    }
    public String getCode() {
        return code;
    }
}
