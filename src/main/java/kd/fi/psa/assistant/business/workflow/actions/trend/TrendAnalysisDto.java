/*
 * Plain string holder for an agent index's id and name, plus the number, name and source number of
 * its organization and period dimensions. TrendAnalysisHelper.queryAgentIndexParam fills it. Any
 * dimension field stays null when the index has no dimension entry of that kind.
 */
package kd.fi.psa.assistant.business.workflow.actions.trend;

public class TrendAnalysisDto {

    /**
     * 指标id
     */
    private String agentIndexId;
    /**
     * 指标名称
     */
    private String agentIndexName;


    /**
     * 机构维度number
     */
    private String dimensionOrgNum;

    /**
     * 机构维度名称
     */
    private String dimensionOrgName;
    /**
     * 机构维度来源number
     */
    private String dimensionOrgSource;

    /**
     * Holds the period dimension's dimensionsource.number, which
     * TrendAnalysisHelper.getPeriodIdList takes to look up periods.
     */
    public String getDimensionPeriodSource() {
        return dimensionPeriodSource;
    }

    public void setDimensionPeriodSource(String dimensionPeriodSource) {
        this.dimensionPeriodSource = dimensionPeriodSource;
    }

    /**
     * 期间维度number
     */
    private String dimensionPeriodNum;

    /**
     * 期间维度名称
     */
    private String dimensionPeriodName;

    /**
     * 期间维度来源number
     */
    private String dimensionPeriodSource;

    public String getAgentIndexId() {
        return agentIndexId;
    }

    public void setAgentIndexId(String agentIndexId) {
        this.agentIndexId = agentIndexId;
    }

    public String getAgentIndexName() {
        return agentIndexName;
    }

    public void setAgentIndexName(String agentIndexName) {
        this.agentIndexName = agentIndexName;
    }

    public String getDimensionOrgNum() {
        return dimensionOrgNum;
    }

    public void setDimensionOrgNum(String dimensionOrgNum) {
        this.dimensionOrgNum = dimensionOrgNum;
    }

    public String getDimensionOrgName() {
        return dimensionOrgName;
    }

    public void setDimensionOrgName(String dimensionOrgName) {
        this.dimensionOrgName = dimensionOrgName;
    }

    /**
     * Set from the dimension entry whose dimnesstype is "1".
     */
    public String getDimensionPeriodNum() {
        return dimensionPeriodNum;
    }

    public void setDimensionPeriodNum(String dimensionPeriodNum) {
        this.dimensionPeriodNum = dimensionPeriodNum;
    }

    public String getDimensionPeriodName() {
        return dimensionPeriodName;
    }

    public void setDimensionPeriodName(String dimensionPeriodName) {
        this.dimensionPeriodName = dimensionPeriodName;
    }

    /**
     * Set from the dimensionsource.number of the dimension entry whose dimnesstype is "0".
     */
    public String getDimensionOrgSource() {
        return dimensionOrgSource;
    }

    public void setDimensionOrgSource(String dimensionOrgSource) {
        this.dimensionOrgSource = dimensionOrgSource;
    }

}
