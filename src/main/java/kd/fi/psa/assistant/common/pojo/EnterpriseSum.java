/*
 * A plain record of one organization's weighted score for a period, with the industry comparison,
 * ranks, rank trends and year and month changes. Every field is a String with a bare getter and
 * setter, so numeric, ranking and flag meanings are left to the code that fills and reads it.
 * EnterpriseDimension extends it to add a per-dimension entry.
 */
package kd.fi.psa.assistant.common.pojo;

public class EnterpriseSum {
    private String period;
    /**
     * orgnazition and industry are stored separately from orgnazitionName and industryName;
     * nothing here keeps each pair consistent.
     */
    private String orgnazition;
    private String industry;
    private String orgnazitionName;
    private String industryName;
    
    /**
     * Scores are kept as text, so any arithmetic or comparison must first parse them, and an empty
     * or null value must be handled by the caller.
     */
    private String comWeightedScore;
    private String industryComWeightedScore;
    /**
     * changeType is free text here; no set of allowed values is enforced.
     */
    private String changeType;
    /**
     * The rank, year rank, month rank and rank rate are independent strings, and no field is
     * derived from another inside this class.
     */
    private String comWeightedScoreIndustryRank;
    /**
     * The year and month trend fields sit beside the matching rank fields, but their format is not
     * checked here.
     */
    private String industryYearRankTrend;
    private String comWeightedScoreIndustryYearRank;
    private String industryMonthRankTrend;
    private String comWeightedScoreIndustryMonthRank;
    private String comWeightedScoreIndustryRankRate;
    /**
     * The year and month change values are not calculated here; they hold whatever the caller
     * computed.
     */
    private String comWeightedScoreYearChange;
    private String comWeightedScoreMonthChange;
    /**
     * Stored as a String rather than a boolean, so callers must agree on its textual values.
     */
    private String isOnePointCalculation;

    public String getOrgnazitionName() {
        return orgnazitionName;
    }

    public void setOrgnazitionName(String orgnazitionName) {
        this.orgnazitionName = orgnazitionName;
    }

    public String getIndustryName() {
        return industryName;
    }

    public void setIndustryName(String industryName) {
        this.industryName = industryName;
    }

    public String getIndustryComWeightedScore() {
        return industryComWeightedScore;
    }

    public void setIndustryComWeightedScore(String industryComWeightedScore) {
        this.industryComWeightedScore = industryComWeightedScore;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public String getOrgnazition() {
        return orgnazition;
    }

    public void setOrgnazition(String orgnazition) {
        this.orgnazition = orgnazition;
    }

    public String getIndustry() {
        return industry;
    }

    public void setIndustry(String industry) {
        this.industry = industry;
    }

    public String getComWeightedScore() {
        return comWeightedScore;
    }

    public void setComWeightedScore(String comWeightedScore) {
        this.comWeightedScore = comWeightedScore;
    }

    public String getChangeType() {
        return changeType;
    }

    public void setChangeType(String changeType) {
        this.changeType = changeType;
    }

    public String getComWeightedScoreIndustryRank() {
        return comWeightedScoreIndustryRank;
    }

    public void setComWeightedScoreIndustryRank(String comWeightedScoreIndustryRank) {
        this.comWeightedScoreIndustryRank = comWeightedScoreIndustryRank;
    }

    public String getIndustryYearRankTrend() {
        return industryYearRankTrend;
    }

    public void setIndustryYearRankTrend(String industryYearRankTrend) {
        this.industryYearRankTrend = industryYearRankTrend;
    }

    public String getComWeightedScoreIndustryYearRank() {
        return comWeightedScoreIndustryYearRank;
    }

    public void setComWeightedScoreIndustryYearRank(String comWeightedScoreIndustryYearRank) {
        this.comWeightedScoreIndustryYearRank = comWeightedScoreIndustryYearRank;
    }

    public String getIndustryMonthRankTrend() {
        return industryMonthRankTrend;
    }

    public void setIndustryMonthRankTrend(String industryMonthRankTrend) {
        this.industryMonthRankTrend = industryMonthRankTrend;
    }

    public String getComWeightedScoreIndustryMonthRank() {
        return comWeightedScoreIndustryMonthRank;
    }

    public void setComWeightedScoreIndustryMonthRank(String comWeightedScoreIndustryMonthRank) {
        this.comWeightedScoreIndustryMonthRank = comWeightedScoreIndustryMonthRank;
    }

    public String getComWeightedScoreIndustryRankRate() {
        return comWeightedScoreIndustryRankRate;
    }

    public void setComWeightedScoreIndustryRankRate(String comWeightedScoreIndustryRankRate) {
        this.comWeightedScoreIndustryRankRate = comWeightedScoreIndustryRankRate;
    }

    public String getComWeightedScoreYearChange() {
        return comWeightedScoreYearChange;
    }

    public void setComWeightedScoreYearChange(String comWeightedScoreYearChange) {
        this.comWeightedScoreYearChange = comWeightedScoreYearChange;
    }

    public String getComWeightedScoreMonthChange() {
        return comWeightedScoreMonthChange;
    }

    public void setComWeightedScoreMonthChange(String comWeightedScoreMonthChange) {
        this.comWeightedScoreMonthChange = comWeightedScoreMonthChange;
    }

    public String getIsOnePointCalculation() {
        return isOnePointCalculation;
    }

    public void setIsOnePointCalculation(String isOnePointCalculation) {
        this.isOnePointCalculation = isOnePointCalculation;
    }
}
