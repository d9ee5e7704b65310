/*
 * Two value categories, each keyed by a string code: numeric is "0" and ratio is "1".
 */
package kd.fi.psa.assistant.common.enums;

public enum FasIndexValueCategory {
    NUMERIC("0"),
    RATIO("1");

    private final String code;

    FasIndexValueCategory(String code){
        this.code = code;
    }

    public static FasIndexValueCategory getByCode(String code){
        for (FasIndexValueCategory value : FasIndexValueCategory.values()) {
            if (value.getCode().equals(code)){
                return value;
            }
        }
        // Any code other than "0" or "1", including null, resolves to NUMERIC, so this lookup
        // never returns null.
        return NUMERIC;
    }

    public String getCode() {
        return code;
    }
}
