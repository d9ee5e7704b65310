/*
 * Carries the outcome of an index attribution: a result code and message, the base and current
 * values and total change as strings, a group result, a chart unit and the value tree attribution
 * results. findMaxContributionIndex walks those results to pick the numeric card index with the
 * largest absolute contribution. It matches each card child to its data entry by uuid. The list
 * getter creates the list lazily, and chartunit starts as an empty string rather than null.
 */
package kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.index.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import kd.bos.orm.util.CollectionUtils;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.model.DimensionGroupResult;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.valuetree.model.ValueTreeNode;
import kd.fi.psa.assistant.common.enums.AttributionTypeEnum;
import kd.fi.psa.assistant.common.enums.FasIndexValueCategory;
import kd.fi.psa.assistant.common.enums.ValueTreeNodeType;
import kd.fi.psa.assistant.common.pojo.FasIndex;

public class IndexAttributionResult implements Serializable {

    private static final long serialVersionUID = 3643756985852681785L;

    /**
     * Result codes are strings: "0" for success, "1" for no index data and "9" for failure.
     * Compare them with equals.
     */
    public static final String RESULT_CODE_SUCCESS = "0";

    /**
     * 无指标数据
     */
    public static final String RESULT_CODE_NO_INDEX_DATA = "1";

    /**
     * 失败
     */
    public static final String RESULT_CODE_FAIL = "9";

    /**
     * 归因类型
     */
    private AttributionTypeEnum attributionType;

    /**
     * 是否成功
     */
    private String resultCode;

    /**
     * 描述
     */
    private String resultMsg;

    /**
     * 基准期间指标值
     */
    private String baseIndexValue;

    /**
     * 当前期间指标值
     */
    private String currentIndexValue;

    /**
     * 总波动
     */
    private String totalChange;

    /**
     * 区间描述
     */
    private DimensionGroupResult groupResult;

    /**
     * 价值树归因结果
     */
    private List<ValueTreeAttributionResult> valueTreeResults;

    /**
     * 图表单位
     */
    private String chartunit = "";

    /**
     * Returns null when the result list is null or empty, or when no card child of a numeric index
     * has a matching data entry. It reads the field directly, not through the lazy getter. On
     * ties, the first index found is kept, because only a strictly larger value replaces the
     * current best.
     */
    public FasIndex findMaxContributionIndex() {
        if (CollectionUtils.isEmpty(valueTreeResults)) {
            return null;
        }

        // The starting zero is never compared with anything. The first match overwrites it through
        // the null check below, so negative contributions can still win. For example,
        // contributions of -5 and -2 yield the index with -2, since -2 > -5.
        BigDecimal maxContribution = BigDecimal.ZERO;
        FasIndex maxContributionIndex = null;
        for (ValueTreeAttributionResult valueTreeResult : valueTreeResults) {
            // Only the direct children of each result's node are examined, not deeper descendants.
            // A result with a null node or no children is skipped.
            ValueTreeNode node = valueTreeResult.getNode();

            if (node == null || CollectionUtils.isEmpty(node.getChildren())) {
                continue;
            }

            for (ValueTreeNode child : node.getChildren()) {
                // Non-card children are skipped before their id is parsed, so only card ids have
                // to be numeric strings for Long.valueOf.
                if (child.getType() != ValueTreeNodeType.CARD) {
                    continue;
                }

                // 只考虑数值类型指标
                Long fasIndexId = Long.valueOf(child.getId());
                // A FasIndex is built from the id for every card child, only to read its value
                // category. Non-numeric indexes are skipped.
                FasIndex fasIndex = new FasIndex(fasIndexId);
                if (FasIndexValueCategory.NUMERIC != fasIndex.getValueCategory()) {
                    continue;
                }

                // Data entries are matched by the child's uuid, not its index id, and only the
                // first match counts. getDataList() must not be null. Each matching entry needs a
                // non-null contribution value with a non-null absolute contribution, because
                // findFirst cannot carry a null.
                String fasIndexUuid = child.getUuid();
                Optional<BigDecimal> contributionOptional = valueTreeResult.getDataList()
                        .stream()
                        .filter(data -> fasIndexUuid.equals(data.getIndexUuid()))
                        .map(data -> data.getContributionValue().getAbsoluteContribution())
                        .findFirst();

                if (contributionOptional.isPresent()) {
                    // 取绝对贡献值最大的指标
                    if (maxContributionIndex == null) {
                        maxContribution = contributionOptional.get();
                        maxContributionIndex = fasIndex;
                        continue;
                    }

                    // compareTo ignores scale, so 1.0 and 1.00 count as equal and the earlier
                    // index is kept.
                    if (contributionOptional.get().compareTo(maxContribution) > 0) {
                        maxContribution = contributionOptional.get();
                        maxContributionIndex = fasIndex;
                    }
                }
            }
        }
        return maxContributionIndex;
    }

    public AttributionTypeEnum getAttributionType() {
        return attributionType;
    }

    public void setAttributionType(AttributionTypeEnum attributionType) {
        this.attributionType = attributionType;
    }

    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }

    public String getBaseIndexValue() {
        return baseIndexValue;
    }

    public void setBaseIndexValue(String baseIndexValue) {
        this.baseIndexValue = baseIndexValue;
    }

    public String getCurrentIndexValue() {
        return currentIndexValue;
    }

    public void setCurrentIndexValue(String currentIndexValue) {
        this.currentIndexValue = currentIndexValue;
    }

    public String getTotalChange() {
        return totalChange;
    }

    public void setTotalChange(String totalChange) {
        this.totalChange = totalChange;
    }

    public DimensionGroupResult getGroupResult() {
        return groupResult;
    }

    public void setGroupResult(DimensionGroupResult groupResult) {
        this.groupResult = groupResult;
    }

    /**
     * Creates the list lazily with initial capacity 2 and returns the stored list. Additions made
     * through it are what findMaxContributionIndex later scans.
     */
    public List<ValueTreeAttributionResult> getValueTreeResults() {
        if (valueTreeResults == null) {
            valueTreeResults = new ArrayList<>(2);
        }
        return valueTreeResults;
    }

    public void setValueTreeResults(List<ValueTreeAttributionResult> valueTreeResults) {
        this.valueTreeResults = valueTreeResults;
    }

    public String getChartunit() {
        return chartunit;
    }

    public void setChartunit(String chartunit) {
        this.chartunit = chartunit;
    }
}
