/*
 * Names the monthly, quarterly and annual analysis aspects by a code string and resolves a code
 * back to its aspect.
 */
package kd.fi.psa.assistant.common.enums;

public enum AgentIndexAspectEnum {

    MONTHLY_ANALYSIS("monthly_analysis"),
    QUARTERLY_ANALYSIS("quarterly_analysis"),
    ANNUAL_ANALYSIS("annual_analysis")
    ;

    AgentIndexAspectEnum(String code) {
        this.code = code;
    }

    private String code;

    public String getCode() {
        return code;
    }

    /**
     * Any unmatched code, including null, falls back to MONTHLY_ANALYSIS instead of returning
     * null.
     */
    public static AgentIndexAspectEnum getByCode(String code) {
        for (AgentIndexAspectEnum value : AgentIndexAspectEnum.values()) {
            if (value.getCode().equals(code)) {
                return value;
            }
        }
        return MONTHLY_ANALYSIS;
    }

}
