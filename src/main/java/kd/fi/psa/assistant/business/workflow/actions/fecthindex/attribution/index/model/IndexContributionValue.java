/*
 * Groups three BigDecimal figures for one index in an attribution: a sensitivity score, an
 * absolute contribution and a contribution share. IndexAttributionResult.findMaxContributionIndex
 * ranks indexes by the absolute contribution with compareTo. That field must therefore be set on
 * any entry it may match; the other two are only stored here.
 */
package kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.index.model;

import java.io.Serializable;
import java.math.BigDecimal;

public class IndexContributionValue implements Serializable {

    private static final long serialVersionUID = -352232461897378720L;

    /**
     * 敏感性系数
     */
    private BigDecimal sensitivityScore;

    /**
     * 绝对贡献值
     */
    private BigDecimal absoluteContribution;

    /**
     * 贡献占比
     */
    private BigDecimal contributionPercent;

    public BigDecimal getSensitivityScore() {
        return sensitivityScore;
    }

    public void setSensitivityScore(BigDecimal sensitivityScore) {
        this.sensitivityScore = sensitivityScore;
    }

    public BigDecimal getAbsoluteContribution() {
        return absoluteContribution;
    }

    public void setAbsoluteContribution(BigDecimal absoluteContribution) {
        this.absoluteContribution = absoluteContribution;
    }

    public BigDecimal getContributionPercent() {
        return contributionPercent;
    }

    public void setContributionPercent(BigDecimal contributionPercent) {
        this.contributionPercent = contributionPercent;
    }
}
