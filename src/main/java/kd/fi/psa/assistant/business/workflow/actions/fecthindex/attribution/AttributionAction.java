/*
 * Runs attribution analysis for a set of indices and gathers index-level and dimension-level
 * results into one AttributionResult. The parameter object is either passed in or built from
 * action parameters and per-index JSON, and build failures are stored in its error list instead of
 * being thrown. invokeAction validates first. It then moves ratio indices out of the shared
 * parameter map and runs numeric attribution on the indices that remain. After that, each ratio
 * index gets index attribution, followed by a dimension drill-down on its largest contributing
 * child index. Exceptions raised during the run are caught and end up as error messages in the
 * returned result.
 */
package kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.psa.assistant.business.helper.AgentSendUtil;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.dim.DimensionAttributionService;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.dim.model.DimensionAttributionResult;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.helper.AttributionHelper;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.index.IndexAttributionService;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.index.model.IndexAttributionResult;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.model.AttributionIndexParam;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.model.AttributionParam;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.model.AttributionParamBuilder;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.model.AttributionResult;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.model.DimSingleValueName;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.model.OrgPeriodOtherGroup;
import kd.fi.psa.assistant.common.enums.AttributionTypeEnum;
import kd.fi.psa.assistant.common.enums.ErrorCodeMapping;
import kd.fi.psa.assistant.common.enums.FasIndexValueCategory;
import kd.fi.psa.assistant.common.pojo.AgentIndex;
import kd.fi.psa.assistant.common.pojo.Dimension;
import kd.fi.psa.assistant.common.pojo.FasIndex;
import kd.fi.psa.assistant.common.pojo.msg.ErrorMessageMsg;

/**
 * 归因分析入口类-两种入口
 */
public class AttributionAction {

    private static final Log logger = LogFactory.getLog(AttributionAction.class);

    /**
     * Shared by every step. invokeAction removes ratio entries from its index map in place, so
     * after one run the map holds only non-ratio indices.
     */
    private AttributionParam attributionParam;

    public AttributionAction(AttributionParam attributionParam) {
        this.attributionParam = attributionParam;
    }

    /**
     * Any failure while building the parameters is logged and replaced by an empty
     * AttributionParam that carries one error message. A KDBizException keeps its own message, and
     * any other exception gets a generic localized text. invokeAction then reports this error
     * through checkParam instead of the constructor throwing.
     */
    public AttributionAction(Map<String, String> actionParam, Map<String, JSONObject> indexParamMap) {
        try {
            this.attributionParam = new AttributionParamBuilder()
                    .setActionParam(actionParam)
                    .setIndexParamMap(indexParamMap)
                    .build();
        } catch (Exception e) {
            logger.error("归因分析节点初始化失败", e);
            String errorMsg = null;
            if (e instanceof KDBizException) {
                errorMsg = e.getMessage();
            } else {
                errorMsg = ResManager.loadKDString("归因分析执行异常。", "AttributionAction_0", "fi-psa-assistant", new Object[0]);
            }
            this.attributionParam = new AttributionParam();
            this.attributionParam.getErrorMsgList().add(AgentSendUtil.getErrorMessage(errorMsg, new JSONArray()));
        }
    }

    /**
     * 执行归因分析
     */
    public AttributionResult invokeAction() {
        AttributionResult attributionResult = new AttributionResult();
        try {
            // This can only be true when the first constructor was given null, because the second
            // constructor always assigns a value.
            if (this.attributionParam == null) {
                throw new KDBizException(new ErrorCode("10003",
                        ResManager.loadKDString("匹配不到相应的指标。", "AttributionAction_1", "fi-psa-assistant", new Object[0])), new Object[0]);
            }
            // 1.参数校验
            checkParam(attributionResult);
            // Stops early when there are no indices or validation recorded errors. The result then
            // carries only those errors, or nothing at all if the map was empty and no build error
            // was stored.
            if (this.attributionParam.getIndexParams().isEmpty() || !attributionResult.getErrorMsgList().isEmpty()) {
                return attributionResult;
            }
            
            // 2.先提取出比率型指标
            Map<Long, AttributionIndexParam> ratioIndexMap = new HashMap<>(this.attributionParam.getIndexParams().size());
            // An explicit Iterator is used so entries can be removed during traversal without a
            // ConcurrentModificationException. The numeric step below relies on this removal to
            // see only non-ratio indices.
            Iterator<Map.Entry<Long, AttributionIndexParam>> attributionIndexIterator = this.attributionParam.getIndexParams().entrySet().iterator();
            while (attributionIndexIterator.hasNext()) {
                Map.Entry<Long, AttributionIndexParam> entry = attributionIndexIterator.next();
                if (entry.getValue().getFasIndex().getValueCategory() == FasIndexValueCategory.RATIO) {
                    ratioIndexMap.put(entry.getKey(), entry.getValue());
                    attributionIndexIterator.remove();
                }
            }
            
            // 3.分析非比率型指标归因
            processNumericIndexAttribution(this.attributionParam, attributionResult);

            // 4.分析比率型指标归因
            processRatioIndexAttribution(this.attributionParam.getAttributionType(), ratioIndexMap, attributionResult);

            // Both lists empty means no analysis produced anything. For example, under
            // PREREALITY_ATTRIBUTION with only ratio indices, both processing steps return early
            // and this error is raised. The catch below turns it into a result message.
            if (attributionResult.getIndexAttributionResults().isEmpty()
                    && attributionResult.getDimAttributionResults().isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("缺少指标归因所需的指标价值树，无法进行指标归因。", "AttributionAction_2", "fi-psa-assistant", new Object[0]));
            }
        } catch (Exception e) {
            logger.error("归因分析节点执行失败", e);
            // Converts the exception into an error message, so the caller still receives a result
            // object.
            processAttributionException(e, attributionResult);
        }
        return attributionResult;
    }

    /**
     * 处理按指标归因，同时按维度归因
     */
    private void processNumericIndexAttribution(AttributionParam attributionParam, AttributionResult attributionResult) {
        // The map is empty when every index was a ratio index and has already been moved out.
        if (attributionParam.getIndexParams().isEmpty()) {
            return;
        }
        // PREREALITY_ATTRIBUTION skips index attribution, while dimension attribution below runs
        // for every attribution type.
        if (AttributionTypeEnum.PREREALITY_ATTRIBUTION != attributionParam.getAttributionType()) {
            // 1.按指标归因
            IndexAttributionService indexAttributionService = new IndexAttributionService(attributionParam);
            List<IndexAttributionResult> indexAttributionResults = indexAttributionService.analysis();
            attributionResult.getIndexAttributionResults().addAll(indexAttributionResults);
        }
        
        // 2.按维度归因
        DimensionAttributionService dimensionAttributionService = new DimensionAttributionService(attributionParam);
        List<DimensionAttributionResult> dimAttributionResults = dimensionAttributionService.analysis();
        attributionResult.getDimAttributionResults().addAll(dimAttributionResults);
    }

    /**
     * 比率型指标逐个按指标归因，再对下级贡献度最大的指标按维度归因
     */
    private void processRatioIndexAttribution(AttributionTypeEnum attributionType, Map<Long, AttributionIndexParam> ratioIndexMap, AttributionResult attributionResult) {
        if (AttributionTypeEnum.PREREALITY_ATTRIBUTION == attributionType) {
            return;
        }
        // Each ratio index is analysed with its own parameter object holding only the attribution
        // type and that single index. Other fields of the original parameters, such as its error
        // list, are not carried over.
        for (Map.Entry<Long, AttributionIndexParam> entry : ratioIndexMap.entrySet()) {
            Long agentIndexId = entry.getKey();
            AttributionIndexParam attributionIndexParam = entry.getValue();

            AttributionParam attributionParam = new AttributionParam();
            attributionParam.setAttributionType(attributionType);
            attributionParam.getIndexParams().put(agentIndexId, attributionIndexParam);
            // 按指标归因
            IndexAttributionService indexAttributionService = new IndexAttributionService(attributionParam);
            List<IndexAttributionResult> indexAttributionResults = indexAttributionService.analysis();
            attributionResult.getIndexAttributionResults().addAll(indexAttributionResults);
            for (IndexAttributionResult indexAttributionResult : indexAttributionResults) {
                // Every index result of this ratio index is passed on for a possible dimension
                // drill-down. Only results with code "0" actually lead to one.
                wrapperAttributionResult(attributionType, attributionResult, indexAttributionResult, agentIndexId);
            }
        }
    }

    /**
     * 查找下级贡献度最大的指标，按其分析维度下钻进行维度归因
     */
    private void wrapperAttributionResult(AttributionTypeEnum attributionType, AttributionResult attributionResult, IndexAttributionResult indexAttributionResult, Long agentIndexId) {
        // 只处理0，正常场景
        if (!IndexAttributionResult.RESULT_CODE_SUCCESS.equals(indexAttributionResult.getResultCode())) {
            return;
        }
        // The drill-down needs the child index with the largest contribution. When none is found,
        // only the index result is kept.
        FasIndex fasIndex = indexAttributionResult.findMaxContributionIndex();
        if (fasIndex == null) {
            return;
        }
        logger.info("找到下级贡献度最大量值指标：{}", fasIndex.getNumber());
        // The AI semantic index supplies the organization and period dimensions used to split the
        // dimension groups. Without it, no dimension attribution is done.
        AgentIndex agentIndex = fasIndex.searchFirstAgentIndex();
        if (agentIndex == null) {
            return;
        }
        logger.info("根据指标{}找到对应AI语义指标{}", fasIndex.getNumber(), agentIndex.getNumber());
        
        // 2.再按所找指标的分析维度下钻到下级分析维度
        // 2.1、提取组织维度，期间维度
        AttributionParam dimAttributionParam = buildDimensionAttributionParam(attributionType, agentIndex, fasIndex, indexAttributionResult);

        // 2.2、调用维度归因
        DimensionAttributionService dimensionAttributionService = new DimensionAttributionService(dimAttributionParam);
        List<DimensionAttributionResult> dimAttributionResults = dimensionAttributionService.analysis();
        // Results are computed on the child index but tagged with the ratio index's id, so they
        // can be linked back to the ratio index that triggered them.
        dimAttributionResults.forEach(r -> r.setParentAgentIndexId(agentIndexId));
        attributionResult.getDimAttributionResults().addAll(dimAttributionResults);
    }

    /**
     * Builds a single-index parameter for the child index with exactly one OrgPeriodOtherGroup.
     * Each dimension value of the index result's group is sorted by matching its dimension number.
     * For example, dimGroups [org A, period P, product X] becomes org A, period P and others [X].
     */
    private AttributionParam buildDimensionAttributionParam(AttributionTypeEnum attributionType, AgentIndex agentIndex, FasIndex fasIndex, IndexAttributionResult indexAttributionResult) {
        // 2.1、提取组织维度，期间维度
        Dimension orgDim = agentIndex.getOrgDim().getDimension();
        Dimension periodDim = agentIndex.getPeriodDim().getDimension();
        AttributionParam attributionParam = new AttributionParam();
        attributionParam.setAttributionType(attributionType);
        List<DimSingleValueName> dimGroups = indexAttributionResult.getGroupResult().getDimGroups();
        AttributionIndexParam indexParam = new AttributionIndexParam();
        indexParam.setAgentIndexId(agentIndex.getId());
        indexParam.setFasIndex(fasIndex);
        OrgPeriodOtherGroup orgPeriodOtherGroup = new OrgPeriodOtherGroup();
        for (int i = 0; i < dimGroups.size(); i++) {
            DimSingleValueName dimValueName = dimGroups.get(i);
            // The organization is checked before the period, so a number that matches both lands
            // in org. If several entries match org, the last one set wins.
            if (dimValueName.getDimNumber().equals(orgDim.getNumber())) {
                orgPeriodOtherGroup.setOrg(dimValueName);
            } else if (dimValueName.getDimNumber().equals(periodDim.getNumber())) {
                orgPeriodOtherGroup.setPeriod(dimValueName);
            } else {
                orgPeriodOtherGroup.getOthers().add(dimValueName);
            }
        }
        indexParam.getOrgPeriodGroups().add(orgPeriodOtherGroup);
        attributionParam.getIndexParams().put(agentIndex.getId(), indexParam);
        return attributionParam;
    }

    /**
     * Has three outcomes. An empty index map copies any build errors into the result. A missing or
     * invalid attribution type adds FAILED_10006. Otherwise the per-index dimension groups are
     * checked.
     */
    private void checkParam(AttributionResult attributionResult) {
        if (this.attributionParam.getIndexParams().isEmpty()) {
            List<ErrorMessageMsg> errorList = this.attributionParam.getErrorMsgList();
            if (!errorList.isEmpty()) {
                attributionResult.getErrorMsgList().addAll(errorList);
            }
            return;
        }
        // When the type is rejected, the function returns at once, so the dimension-group check is
        // skipped and only one error is reported.
        if (this.attributionParam.getAttributionType() == null
                || !this.attributionParam.getAttributionType().isValidAttributionType()) {
            attributionResult.getErrorMsgList().add(AgentSendUtil.getErrorMessage(ErrorCodeMapping.FAILED_10006));
            return;
        }
        // checkIndexDimensionGroup appends any problems it finds to the result's error list.
        // invokeAction stops when that list is non-empty.
        this.attributionParam.checkIndexDimensionGroup(attributionResult);
    }

    /**
     * A KDBizException whose ErrorCode has a non-empty code, such as the "10003" one thrown in
     * invokeAction, has its message mapped through AttributionHelper. Every other exception has
     * its raw message wrapped as an error with an empty JSON array.
     */
    private void processAttributionException(Exception e, AttributionResult attributionResult) {
        String errorCode = "";
        if (e instanceof KDBizException) {
            KDBizException ex = (KDBizException) e;
            if (ex.getErrorCode() != null && StringUtils.isNotEmpty(ex.getErrorCode().getCode())) {
                errorCode = ex.getErrorCode().getCode();
            }
        }
        if (StringUtils.isNotEmpty(errorCode)) {
            ErrorMessageMsg errorMessageMsg = AttributionHelper.attributionExceptionHandler(e.getMessage());
            attributionResult.getErrorMsgList().add(errorMessageMsg);
        } else {
            attributionResult.getErrorMsgList().add(AgentSendUtil.getErrorMessage(e.getMessage(), new JSONArray()));
        }
    }
}
