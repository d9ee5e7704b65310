/*
 * Represents the period levels of an analysis by a numeric code and converts a level into the
 * matching index analysis aspect.
 */
package kd.fi.psa.assistant.common.enums;

public enum AnalysisPeriodHierarchyEnum {

    // 1:年，2:半年，3:季度，4:月


    YEAR("1"),
    HALF_YEAR("2"),
    QUARTER("3"),
    MONTH("4"),
    ;

    AnalysisPeriodHierarchyEnum(String code) {
        this.code = code;
    }

    private final String code;

    /**
     * Returns null for an unknown or null code rather than a default.
     */
    public static AnalysisPeriodHierarchyEnum getByCode(String code){
        for (AnalysisPeriodHierarchyEnum value : AnalysisPeriodHierarchyEnum.values()) {
            if ( value.getCode().equals(code)){
                return value;
            }
        }
        return null;
    }

    /**
     * HALF_YEAR has no matching aspect, so it falls to the default branch and returns null.
     */
    public AgentIndexAspectEnum getAgentIndexAspectEnum () {

        return switch (this) {
            case YEAR -> AgentIndexAspectEnum.ANNUAL_ANALYSIS;
            case QUARTER -> AgentIndexAspectEnum.QUARTERLY_ANALYSIS;
            case MONTH -> AgentIndexAspectEnum.MONTHLY_ANALYSIS;
            default -> null;
        };

    }

    public String getCode() {
        return code;
    }

}
