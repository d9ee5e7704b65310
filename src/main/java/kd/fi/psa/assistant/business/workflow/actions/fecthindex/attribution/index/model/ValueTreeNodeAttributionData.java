/*
 * Pairs one value tree node's index, identified by both id and uuid, with its value figures and
 * its contribution figures. findMaxContributionIndex looks entries up by indexUuid, not indexId,
 * and reads the absolute contribution from contributionValue. Both must be set on any entry meant
 * to be found there.
 */
package kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.index.model;

/**
 * 价值树节点的归因数据
 */
public class ValueTreeNodeAttributionData {

    /**
     * 指标id
     */
    private String indexId;

    /**
     * 指标在价值树中的唯一标识
     */
    private String indexUuid;

    /**
     * 指标值信息
     */
    private FasIndexValue indexValue;

    /**
     * 指标贡献信息
     */
    private IndexContributionValue contributionValue;

    public String getIndexId() {
        return indexId;
    }

    public void setIndexId(String indexId) {
        this.indexId = indexId;
    }

    /**
     * Compared with String.equals against a card child's uuid, so case and whitespace must match
     * exactly.
     */
    public String getIndexUuid() {
        return indexUuid;
    }

    public void setIndexUuid(String indexUuid) {
        this.indexUuid = indexUuid;
    }

    public FasIndexValue getIndexValue() {
        return indexValue;
    }

    public void setIndexValue(FasIndexValue indexValue) {
        this.indexValue = indexValue;
    }

    public IndexContributionValue getContributionValue() {
        return contributionValue;
    }

    public void setContributionValue(IndexContributionValue contributionValue) {
        this.contributionValue = contributionValue;
    }
}
