/*
 * Two entrance identifiers, the app entry "cosmicApp" and "other", carried as string codes with no
 * reverse lookup.
 */
package kd.fi.psa.assistant.common.enums;

public enum H5EntranceEnum {

    /**
     * app入口
     */
    COSMICAPP("cosmicApp"),
    /**
     * 其他
     */
    OTHER("other");
    String code;

    H5EntranceEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }


}
