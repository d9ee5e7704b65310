/*
 * Dimension necessity codes; "9" stands apart from the contiguous "0" to "2".
 */
package kd.fi.psa.assistant.common.enums;

public enum DimensionNecessityEnum {


    ORG("0"),

    PERIOD("1"),

    ACCOUNT("2"),

    NECESSITY("9"),

    ;

    private final String code;

    DimensionNecessityEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Unknown or null codes return null, so callers must check; the switch repeats the constants'
     * codes literally and must be extended whenever a constant is added.
     */
    public static DimensionNecessityEnum getEnum(String code) {
        if (code == null) {
            return null;
        }
        switch (code) {
            case "0":
                return ORG;
            case "1":
                return PERIOD;
            case "2":
                return ACCOUNT;
            case "9":
                return NECESSITY;
            default:
                return null;
        }

    }
}
