/*
 * Pairs each chart type name with a child type and finds a constant by its type name.
 */
package kd.fi.psa.assistant.common.enums;

public enum ChartTypeEnum {

    /**
     * Only LINE, BAR and PIE have a lowercase child type; the rest repeat their type unchanged.
     */
    LINE("Line","line"),
    BAR("Bar","bar"),
    PIE("Pie","pie"),
    TABLE("Table","Table"),
    COMPLEX("Complex","Complex"),
    LIST("List","List"),
    INDICATORCARD("IndicatorCard","IndicatorCard"),
    DIMENSIONALCONSTITUTIONTABLECHART("DimensionalConstitutionTableChart","DimensionalConstitutionTableChart"),
    TABLEV2("TableV2","TableV2");

    ChartTypeEnum(String type, String childType) {
        this.type = type;
        this.childType = childType;
    }

    String type;
    String childType;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getChildType() {
        return childType;
    }

    public void setChildType(String childType) {
        this.childType = childType;
    }

    /**
     * Matches the current type case-sensitively, and setType can change that type. "Line" returns
     * LINE, while "line", an unknown type or null returns null.
     */
    public static ChartTypeEnum getByType(String type) {

        for (ChartTypeEnum chartTypeEnum : ChartTypeEnum.values()) {
            if (chartTypeEnum.getType().equals(type)) {
                return chartTypeEnum;
            }
        }

        return null;
    }
}
