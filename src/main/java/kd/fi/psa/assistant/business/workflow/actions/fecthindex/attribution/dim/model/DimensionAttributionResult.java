/*
 * Carries the outcome of a dimension attribution: a result code and message, the base and current
 * index values as strings, a DimensionGroupResult, three influence lists and a parent index id.
 * The result code is a string compared against the RESULT_CODE_* constants. "0" means success, and
 * "1" to "3" give the reason no attribution was made. Each list getter creates its list on first
 * read, so it never returns null and callers fill the returned list in place.
 */
package kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.dim.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.model.DimensionGroupResult;
import kd.fi.psa.assistant.common.enums.AttributionTypeEnum;

public class DimensionAttributionResult implements Serializable {

    private static final long serialVersionUID = 4151278845082569974L;

    /**
     * The codes are strings, so compare them with equals, not ==.
     */
    public static final String RESULT_CODE_SUCCESS = "0";

    /**
     * 当前期间未获取到指标数据（维度）
     */
    public static final String RESULT_CODE_NO_CURRENT_DATA = "1";

    /**
     * 基准期间未获取到指标数据（维度）
     */
    public static final String RESULT_CODE_NO_BASE_DATA = "2";

    /**
     * 当前期间与基准期间指标没有波动（维度）
     */
    public static final String RESULT_CODE_NO_INDEX_CHANGE = "3";

    /**
     * 归因类型
     */
    private AttributionTypeEnum attributionType;

    /**
     * 获取是否成功的标识（维度）
     */
    private String resultCode;

    /**
     * 获取结果的描述（维度）
     */
    private String resultMsg;

    /**
     * 基准结果
     */
    private String baseIndexValue;

    /**
     * 当前结果
     */
    private String currentIndexValue;

    /**
     * Stays null until it is set. Unlike the lists, its getter creates no default, so readers must
     * handle null.
     */
    private DimensionGroupResult groupResult;

    /**
     * 总差异产生的影响度
     */
    private List<DimValueInfluence> dimValueResults;

    /**
     * 绝对金额产生的影响度
     */
    private List<DimValueInfluence> dimValueAbsResults;

    /**
     * 各个维度产生的影响度
     */
    private List<DimInfluence> dimResults;

    /**
     * 父指标id
     */
    private Long parentAgentIndexId;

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

    public DimensionGroupResult getGroupResult() {
        return groupResult;
    }

    public void setGroupResult(DimensionGroupResult groupResult) {
        this.groupResult = groupResult;
    }

    /**
     * Lazily creates the list, so the result is never null and anything added to it stays in this
     * object. Passing null to the setter makes the next call start a new empty list.
     */
    public List<DimValueInfluence> getDimValueResults() {
        if (dimValueResults == null) {
            dimValueResults = new ArrayList<>();
        }
        return dimValueResults;
    }

    public void setDimValueResults(List<DimValueInfluence> dimValueResults) {
        this.dimValueResults = dimValueResults;
    }

    /**
     * Works the same way as getDimValueResults but keeps a separate list. Entries added to one
     * list never appear in the other.
     */
    public List<DimValueInfluence> getDimValueAbsResults() {
        if (dimValueAbsResults == null) {
            dimValueAbsResults = new ArrayList<>();
        }
        return dimValueAbsResults;
    }

    public void setDimValueAbsResults(List<DimValueInfluence> dimValueAbsResults) {
        this.dimValueAbsResults = dimValueAbsResults;
    }

    /**
     * Each DimInfluence entry here carries its own per-value list. That nested list is separate
     * from the two flat lists above.
     */
    public List<DimInfluence> getDimResults() {
        if (dimResults == null) {
            dimResults = new ArrayList<>();
        }
        return dimResults;
    }

    public void setDimResults(List<DimInfluence> dimResults) {
        this.dimResults = dimResults;
    }

    /**
     * Returns the boxed value, which is null until set. Unboxing it to a long before it is set
     * throws NullPointerException.
     */
    public Long getParentAgentIndexId() {
        return parentAgentIndexId;
    }

    public void setParentAgentIndexId(Long parentAgentIndexId) {
        this.parentAgentIndexId = parentAgentIndexId;
    }
}
