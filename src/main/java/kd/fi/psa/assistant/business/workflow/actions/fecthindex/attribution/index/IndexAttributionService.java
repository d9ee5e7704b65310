/*
 * Runs index attribution analysis for a set of agent indexes. For each one it loads the
 * attribution value trees linked to its index, then queries current and comparison values for
 * every index in those trees, once per org, period and other-dimension group. It then feeds each
 * tree root, with those values, to Logic.runAttributionAnalysis. analysis() is the only entry
 * point and must run prepareAnalysis before invokeAnalysis, because the second phase reads the
 * trees, used-index map and per-group values that the first phase stores into each
 * AttributionIndexParam. The algorithm's contributor tree is flattened into per-node data, and
 * each node gets a share of the root's total change.
 */
package kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.index;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.assistant.business.helper.FasIndexHelper;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.attribution.Logic;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.index.model.FasIndexValue;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.index.model.IndexAttributionResult;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.index.model.IndexContributionValue;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.index.model.TopValueTreeNode;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.index.model.ValueTreeAttributionResult;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.index.model.ValueTreeNodeAttributionData;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.model.AttributionIndexParam;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.model.AttributionParam;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.model.DimSingleValue;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.model.DimensionGroupResult;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.model.OrgPeriodOtherGroup;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.valuetree.ValueTreeSchemaSearcher;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.valuetree.expression.BinaryOperation;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.valuetree.expression.Expression;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.valuetree.expression.Index;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.valuetree.expression.Numeric;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.valuetree.expression.Operator;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.valuetree.model.ValueTreeNode;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.valuetree.model.ValueTreeSchema;
import kd.fi.psa.assistant.common.enums.AnalysisTypeEnum;
import kd.fi.psa.assistant.common.enums.AttributionTypeEnum;
import kd.fi.psa.assistant.common.enums.ChartUnitEnum;
import kd.fi.psa.assistant.common.enums.FasIndexComparisonEnum;
import kd.fi.psa.assistant.common.pojo.AIDimension;
import kd.fi.psa.assistant.common.pojo.AgentIndex;
import kd.fi.psa.assistant.common.pojo.Dimension;
import kd.fi.psa.assistant.common.pojo.FasIndex;
import kd.fi.psa.assistant.common.pojo.QueryFasIndexParam;
import kd.fi.psa.assistant.common.utils.NumberUtils;

/**
 * Each call of analysis appends the found trees again to the same params' lists, so one instance
 * serves one analysis run.
 */
public class IndexAttributionService {
    private static final Log logger = LogFactory.getLog(IndexAttributionService.class);
    /**
     * Input of the whole run; its index params are also the store that prepareAnalysis fills and
     * invokeAnalysis reads.
     */
    private final AttributionParam attributionParam;

    /**
     * Cache of AgentIndex objects by agent index id. getAgentIndex fills it through
     * computeIfAbsent, so each AgentIndex is built from its id once and reused for every param
     * with the same agent index id.
     */
    private final Map<Long, AgentIndex> agentIndexMap = new HashMap<>(4);

    public IndexAttributionService(AttributionParam attributionParam) {
        this.attributionParam = attributionParam;
    }

    /**
     * 指标归因分析
     *
     * @return 归因分析结果
     */
    public List<IndexAttributionResult> analysis() {
        // 准备归因分析产生的数据
        prepareAnalysis();
        // 执行归因分析
        return invokeAnalysis();
    }

    /**
     * 准备数据
     */
    private void prepareAnalysis() {
        // Without index params there is nothing to attribute, so the run fails with a business
        // exception instead of returning an empty list.
        if (CollectionUtils.isEmpty(attributionParam.getIndexParams())) {
            throw new KDBizException("attribution index is empty");
        }
        // 遍历指定的归因指标列表
        for (AttributionIndexParam indexParam : attributionParam.getIndexParams().values()) {
            // Loaded once per param because queryFasIndexValues needs its id and its dimension map
            // for every used index.
            AgentIndex agentIndex = getAgentIndex(indexParam.getAgentIndexId());
            // 此处获取的是指标id
            Long topFasIndexId = indexParam.getFasIndex().getId();
            // 首先放入顶层指标，避免顶层指标也在价值树中存在
            indexParam.getUsedFasIndexMap().put(topFasIndexId, indexParam.getFasIndex());

            // 1.1 根据指标找到对应的价值树
            List<TopValueTreeNode> topValueTreeNodes = findValueTreeByIndexId(topFasIndexId);
            // An empty list is appended when no tree exists, and invokeAnalysis then skips this
            // param entirely.
            indexParam.getValueTreeNodes().addAll(topValueTreeNodes);

            // 1.3 获取价值树中指标，放入映射关系中
            Map<Long, FasIndex> usedFasIndexMap = topValueTreeNodes.stream()
                    .flatMap(topValueTreeNode -> topValueTreeNode.getAllFasIndexIds().stream())
                    // 根据指标id去重
                    .distinct()
                    // 根据指标id构造指标
                    .map(FasIndex::new)
                    // 转换为map，id重复时保留先放入的指标
                    .collect(Collectors.toMap(FasIndex::getId, fasIndex -> fasIndex, (existing, replacement) -> existing));
            // putAll replaces entries that share an id, so when a tree also lists the top index,
            // the id-only instance built above takes its place.
            indexParam.getUsedFasIndexMap().putAll(usedFasIndexMap);

            // 1.4 遍历指标，获取每个机构+期间+其他多维度组合下的指标值
            for (FasIndex usedFasIndex : indexParam.getUsedFasIndexMap().values()) {
                // 取该指标在该机构+期间+其他多维度组合下的指标值
                Map<OrgPeriodOtherGroup, FasIndexValue> indexValueMap = queryFasIndexValues(attributionParam.getAttributionType(), agentIndex, usedFasIndex.getId(), indexParam.getOrgPeriodGroups());

                // 1.4.1 放入结果Map
                indexParam.getFasIndexDimGroupValues().put(usedFasIndex.getId(), indexValueMap);
            }
        }
    }

    /**
     * 指标归因分析
     *
     * @return 归因分析结果，指标归因分析的结果
     */
    private List<IndexAttributionResult> invokeAnalysis() {
        // Reads only what prepareAnalysis stored: each param's trees, used-index map and per-group
        // values. Params without trees produce no result at all. A group whose denominator value
        // is missing yields a result with code 1 and no trees. Every other group gets one tree
        // result per root node of every tree.
        List<IndexAttributionResult> results = new ArrayList<>(8);
        // 查询考核指标的图表单位
        Map<Long, String> chartUnitMap = new HashMap<>();
        // One query fetches the chart unit for all agent indexes at once, matching psa_agentindex
        // ids against the keys of the index param map; the same keys are used below to look the
        // unit up per entry.
        DynamicObjectCollection query = QueryServiceHelper.query("psa_agentindex", "id,chartunit", new QFilter[]{new QFilter("id", "in", attributionParam.getIndexParams().keySet())});
        // A null or empty query result leaves the map empty, and results then carry no chart unit.
        if (null != query && query.size() > 0) {
            for (DynamicObject row : query) {
                chartUnitMap.put(row.getLong("id"), row.getString("chartunit"));
            }
        }
        logger.info("chartUnitMap:" + chartUnitMap);
        logger.info("attributionParam.getIndexParams():" + attributionParam.getIndexParams());
        // 2.1 遍历指定的归因指标列表
        for (Map.Entry<Long, AttributionIndexParam> entry : attributionParam.getIndexParams().entrySet()) {
            AttributionIndexParam indexParam = entry.getValue();
            // 如果该指标没有指标树，则跳过归因计算
            if (indexParam.getValueTreeNodes().isEmpty()) {
                // A param whose index has no attribution tree contributes nothing to the result
                // list, not even an error entry.
                continue;
            }
            // 2.1.1 取出该指标关联的所有价值树中涉及的所有分母指标，在分母指标的当前值或基期值有一个为空的情况下，就不需要进行归因分析了
            Set<Long> denominatorIndexIds = indexParam.getValueTreeNodes().stream()
                    .flatMap(node -> node.getDenominatorFasIndexIds().stream())
                    .collect(Collectors.toSet());

            // The label lets a missing denominator value found in the inner index loop abandon the
            // whole group and go on to the next one.
            groupLoop:
            // 2.1.2 遍历组织+期间+其他多维度的组合
            for (OrgPeriodOtherGroup dimGroup : indexParam.getOrgPeriodGroups()) {
                // 1.4.2 根据归因结果模板，建立一个指标归因数据的存储结构，用于后续存放指标归因分析结果
                IndexAttributionResult indexAttributionResult = new IndexAttributionResult();
                indexAttributionResult.setAttributionType(attributionParam.getAttributionType());
                // 2.1.4 构造分组结果对象
                DimensionGroupResult dimGroupResult = buildDimensionGroupResult(indexParam, dimGroup);
                indexAttributionResult.setGroupResult(dimGroupResult);

                // 2.1.5 将涉及分析的所有指标数据组装为一个Map，key为指标ID，value为指标当前值和基期值，用于后续算法调用
                Map<Long, FasIndexValue> fasIndexValueMap = Maps.newHashMapWithExpectedSize(indexParam.getUsedFasIndexMap().size());
                for (FasIndex fasIndex : indexParam.getUsedFasIndexMap().values()) {
                    // Groups for which the query returned no row are absent from the inner map, so
                    // the value here may be null.
                    FasIndexValue fasIndexValue = indexParam.getFasIndexDimGroupValues().get(fasIndex.getId()).get(dimGroup);

                    // 2.1.5.1 判断是否该指标为分母，且值为空，如果是，则不需要进行归因分析
                    if (denominatorIndexIds.contains(fasIndex.getId()) &&
                            (fasIndexValue == null || fasIndexValue.getBaseValue() == null || fasIndexValue.getCurrentValue() == null)) {
                        logger.info("指标{}的当期值或对比值为0，且为分母，无法完成指标归因分析，请检查数据。", fasIndex.getNumber());
                        // Code 1 marks missing denominator data: the result keeps its group info
                        // but gets no values, chart unit, total change or tree results.
                        indexAttributionResult.setResultCode(IndexAttributionResult.RESULT_CODE_NO_INDEX_DATA);
                        indexAttributionResult.setResultMsg(String.format("指标%s的当期值或对比值为0，且为分母，无法完成指标归因分析，请检查数据。", fasIndex.getName()));
                        // Added here because the labelled continue skips the add at the end of the
                        // group loop.
                        results.add(indexAttributionResult);
                        continue groupLoop;
                    }

                    // Non-denominator indexes without data get an empty value object so later map
                    // lookups return an object; the algorithm parameters then send its null values
                    // as zero.
                    if (fasIndexValue == null) {
                        fasIndexValue = new FasIndexValue();
                    }
                    fasIndexValueMap.put(fasIndex.getId(), fasIndexValue);
                }

                // 2.1.6 设置指标基期值和当前值
                TopValueTreeNode rootTopNode = indexParam.getValueTreeNodes().get(0);
                Long rootFasIndexId = Long.parseLong(rootTopNode.getNodes().get(0).getId());
                FasIndexValue fasIndexValue = fasIndexValueMap.get(rootFasIndexId);
                // Missing values become empty strings rather than null in the result.
                indexAttributionResult.setBaseIndexValue(null == fasIndexValue.getBaseValue() ? "" : fasIndexValue.getBaseValue().toPlainString());
                indexAttributionResult.setCurrentIndexValue(null == fasIndexValue.getCurrentValue() ? "" : fasIndexValue.getCurrentValue().toPlainString());
                // 设置单位
                String charUnitValue = chartUnitMap.get(entry.getKey());
                // The unit is set only when the stored code maps to a known ChartUnitEnum;
                // otherwise the result has none.
                if (null != charUnitValue && null != ChartUnitEnum.getChartUnitEnum(charUnitValue)) {
                    indexAttributionResult.setChartunit(ChartUnitEnum.getChartUnitEnum(charUnitValue).getName());
                }
                // 计算总变化值
                BigDecimal baseValue = NumberUtils.nullToZero(fasIndexValue.getBaseValue());
                BigDecimal currentValue = NumberUtils.nullToZero(fasIndexValue.getCurrentValue());
                // Stored as a plain string; invokeIndexAttributionAlgorithm parses it back to
                // BigDecimal as the divisor for contribution shares.
                indexAttributionResult.setTotalChange(currentValue.subtract(baseValue).toPlainString());

                // 2.1.7. 遍历每棵价值树，分别调用算法计算影响因素
                for (TopValueTreeNode topValueNode : indexParam.getValueTreeNodes()) {
                    // 2.1.7.2. 遍历节点取计算影响因素的基准节点。如果有多个则每个都取
                    int nodeCount = topValueNode.getNodes().size();
                    // A tree may offer several root nodes; each is analysed separately against the
                    // same value map and gets its own tree result.
                    for (int i = 0; i < nodeCount; i++) {
                        ValueTreeNode rootNode = topValueNode.getNodes().get(i);
                        // 2.1.7.2.1 构造该树结果对象
                        ValueTreeAttributionResult valueTreeResult = new ValueTreeAttributionResult();
                        valueTreeResult.setSchemaId(topValueNode.getSchema().getId());
                        String schemaName = topValueNode.getSchema().getName();
                        // Several roots get numbered names, so a schema named X with two roots
                        // yields X1 and X2, while a single root keeps X.
                        if (nodeCount > 1) {
                            schemaName = schemaName + (i + 1);
                        }
                        valueTreeResult.setSchemaName(schemaName);
                        valueTreeResult.setNode(rootNode);
                        // 设置树根的数据
                        ValueTreeNodeAttributionData data = new ValueTreeNodeAttributionData();
                        // The root entry comes first in the data list. It holds the value object
                        // looked up at the start of the group rather than one looked up by this
                        // node's id, and it has no contribution, so the share step skips it.
                        data.setIndexId(rootNode.getId());
                        data.setIndexUuid(rootNode.getUuid());
                        data.setIndexValue(fasIndexValue);
                        // This entry and the tree result are stored before the algorithm runs, so
                        // a failed call still leaves the tree result with only its root entry.
                        valueTreeResult.getDataList().add(data);

                        // 2.1.7.2.2 添加该树结果到结果列表
                        indexAttributionResult.getValueTreeResults().add(valueTreeResult);

                        // 2.1.7.3.调用指标归因算法
                        invokeIndexAttributionAlgorithm(rootNode, fasIndexValueMap, indexAttributionResult, valueTreeResult);
                    }
                }
                // 2.1.8 该机构+期间+其他多维度的组合归因完成，将结果放入结果列表
                results.add(indexAttributionResult);
            }
        }
        return results;
    }

    /**
     * 构造分组结果对象
     *
     * @param indexParam 指标参数
     * @param dimGroup   维度分组，1个机构维度，1个期间维度，0到多个其他维度
     * @return 分组结果对象
     */
    private DimensionGroupResult buildDimensionGroupResult(AttributionIndexParam indexParam, OrgPeriodOtherGroup dimGroup) {
        // 构造分组结果对象
        DimensionGroupResult dimGroupResult = new DimensionGroupResult();
        // Collects the ids that identify the result: agent index, top index and, when present,
        // budget index.
        dimGroupResult.setAgentIndexId(indexParam.getAgentIndexId());
        dimGroupResult.setFasIndexId(indexParam.getFasIndex().getId());
        // The budget index id is optional and stays unset when the param has none.
        if (indexParam.getBudgetFasIndex() != null) {
            dimGroupResult.setBudgetIndexId(indexParam.getBudgetFasIndex().getId());
        }
        // Dimension values are kept in a fixed order: org first, period second, then the other
        // dimensions in their list order.
        dimGroupResult.getDimGroups().add(dimGroup.getOrg());
        dimGroupResult.getDimGroups().add(dimGroup.getPeriod());
        dimGroupResult.getDimGroups().addAll(dimGroup.getOthers());
        return dimGroupResult;
    }

    /**
     * 调用指标归因算法计算指标影响因素
     *
     * @param rootNode          指标树根节点
     * @param fasIndexValueMap  指标当前值和基期值Map
     * @param attributionResult 指标归因结果
     * @param valueTreeResult   指标归因树结果
     */
    private void invokeIndexAttributionAlgorithm(ValueTreeNode rootNode, Map<Long, FasIndexValue> fasIndexValueMap,
                                                 IndexAttributionResult attributionResult, ValueTreeAttributionResult valueTreeResult) {
        // Any exception from building parameters, running the algorithm or parsing its reply is
        // caught, so one failing tree never stops the other trees or groups; the shared result
        // then gets code 9 and a localized message.
        try {
            // 构造归因算法调用的参数
            Map<String, Object> paramMap = buildIndexAttributionAlgorithmParam(rootNode, fasIndexValueMap);

            // Serialized only for logging; the algorithm receives the map itself.
            String inputJsonStr = SerializationUtils.toJsonString(paramMap);
            logger.info("指标归因算法请求参数：" + inputJsonStr);
            // The algorithm runs synchronously inside this loop, so its time adds up over every
            // root node of every tree in every group.
            Map<String, Object> responseMap = Logic.runAttributionAnalysis(paramMap);
            // The reply map is turned into JSON text and parsed again with fastjson so it can be
            // walked with JSONObject and JSONArray accessors.
            String responseJsonStr = SerializationUtils.toJsonString(responseMap);
            logger.info("指标归因算法返回结果：" + responseJsonStr);
            // 解析算法返回结果，放到返回对象中
            JSONObject responseJson = JSONObject.parseObject(responseJsonStr);
            // The result code is shared by all trees of the group, so a code 9 set by an earlier
            // tree's call is kept.
            if (!IndexAttributionResult.RESULT_CODE_FAIL.equals(attributionResult.getResultCode())) {
                attributionResult.setResultCode(IndexAttributionResult.RESULT_CODE_SUCCESS);
            }
            // A reply without attribution_tree makes this line throw a null pointer exception,
            // which the catch below turns into code 9.
            JSONArray contributorArray = responseJson.getJSONObject("attribution_tree").getJSONArray("contributors");
            // Contributor entries follow the root entry already in the list. The share step that
            // comes next divides each of them by the group's total change.
            valueTreeResult.getDataList().addAll(parseIndexContribution(contributorArray, rootNode, fasIndexValueMap));

            // 计算占比, 总变化值为0时无需计算
            calculateIndexContributionPercent(valueTreeResult.getDataList(), new BigDecimal(attributionResult.getTotalChange()));
        } catch (Exception e) {
            logger.error("指标归因算法调用异常", e);
            attributionResult.setResultCode(IndexAttributionResult.RESULT_CODE_FAIL);
            attributionResult.setResultMsg(
                    ResManager.loadKDString("指标归因算法调用异常。", "IndexAttributionService_1", "fi-psa-assistant",
                            new Object[0]));
        }
    }

    /**
     * 计算指标归因算法返回结果，包括递归计算其内部返回的子指标对应的值
     *
     * @param contributorArray 算法返回的指标树贡献值
     * @param rootNode         指标树根节点
     * @param fasIndexValueMap 指标当前值和基期值, key为指标id，value为指标值对象
     * @return 指标归因算法返回的指标树中节点值列表
     */
    private List<ValueTreeNodeAttributionData> parseIndexContribution(JSONArray contributorArray, ValueTreeNode rootNode, Map<Long, FasIndexValue> fasIndexValueMap) {
        // Walks the contributor tree depth first. Each contributor is added when its metric_id
        // matches a node uuid under the root, and its own contributors are added right after it,
        // so a parent always precedes its descendants in the flat list.
        List<ValueTreeNodeAttributionData> dataList = new ArrayList<>();
        // A missing or empty contributors array ends the recursion for that branch and yields an
        // empty list.
        if (contributorArray == null || contributorArray.isEmpty()) {
            return dataList;
        }

        for (int i = 0; i < contributorArray.size(); i++) {
            JSONObject contributorJson = contributorArray.getJSONObject(i);
            String indexUuid = contributorJson.getString("metric_id");
            // A contributor whose uuid is not found under the root is left out of the list, but
            // its children are still visited by the recursive call below.
            ValueTreeNode indexNode = rootNode.recursiveFindNodeByUuid(indexUuid);
            if (indexNode != null) {
                ValueTreeNodeAttributionData data = new ValueTreeNodeAttributionData();
                data.setIndexUuid(indexUuid);
                data.setIndexId(indexNode.getId());
                // The value is looked up by the node's index id, so several nodes for the same
                // index share one value object.
                FasIndexValue fasIndexValue = fasIndexValueMap.get(Long.parseLong(indexNode.getId()));
                data.setIndexValue(fasIndexValue);
                IndexContributionValue contributionValue = new IndexContributionValue();
                // The algorithm's two numbers are copied as given; the share is filled in later by
                // calculateIndexContributionPercent.
                contributionValue.setAbsoluteContribution(contributorJson.getBigDecimal("absolute_contribution"));
                contributionValue.setSensitivityScore(contributorJson.getBigDecimal("sensitivity_score"));
                data.setContributionValue(contributionValue);
                dataList.add(data);
            }
            dataList.addAll(parseIndexContribution(contributorJson.getJSONArray("contributors"), rootNode, fasIndexValueMap));
        }
        return dataList;
    }

    /**
     * 计算指标贡献占比，指标的占比为自己的绝对贡献值占【根节点变化总值】的比例。
     *
     * @param dataList    指标归因算法返回的指标树中节点值列表
     * @param totalChange 根节点的基期值与当前值的变化总和
     */
    private void calculateIndexContributionPercent(List<ValueTreeNodeAttributionData> dataList, BigDecimal totalChange) {
        // A zero total change would divide by zero, so shares stay unset in that case, as they do
        // for an empty list.
        if (CollectionUtils.isEmpty(dataList) || totalChange.signum() == 0) {
            return;
        }

        for (ValueTreeNodeAttributionData data : dataList) {
            // Entries without a contribution, such as the tree root entry added before the
            // algorithm ran, get no share.
            if (data.getContributionValue() == null) {
                continue;
            }
            // The share is the absolute contribution divided by the total change, rounded half-up
            // to eight places: a contribution of 30 against a total change of 120 gives
            // 0.25000000, and a contribution opposite in sign to the total change gives a negative
            // share.
            BigDecimal percent = data.getContributionValue().getAbsoluteContribution()
                    .divide(totalChange, 8, RoundingMode.HALF_UP);
            data.getContributionValue().setContributionPercent(percent);
        }
    }

    /**
     * 构造归因算法调用的参数
     *
     * @param rootNode         价值树的根节点
     * @param fasIndexValueMap 指标当前值和基期值, key为指标id，value为指标值对象
     * @return 归因算法调用的参数
     */
    private Map<String, Object> buildIndexAttributionAlgorithmParam(ValueTreeNode rootNode, Map<Long, FasIndexValue> fasIndexValueMap) {
        // 解析表达式
        List<BinaryOperation> operations = rootNode.recursiveParseExpression();

        // 设置返回参数
        Map<String, Object> paramMap = new LinkedHashMap<>(4);
        // top_metric_id: 必要的。指标树中最顶层的指标ID。用于指定算法要分析的目标指标。例如，在计算“毛利率”对“利润额”的影响时，此处应为“利润额”的ID。
        //
        // tree_definition: 必要的。定义了指标树的完整计算逻辑。JSON 必须采用嵌套结构，准确描述指标之间的计算关系。其中：
        // formula_type: 用于定义父指标的计算方式。可选值仅限于：
        // LEAF：叶子节点，即该指标无需计算，直接提供数值。
        // RATIO：两个指标相除（A/B）。必须包含两个子指标 children，且 child_signs 中必须省略（默认两个子指标符号相同）。
        // PRODUCT_SUM：有符号求和，即多个指标加权求和（S = ∑ ki * pi）。必须提供子指标列表 children 和符号映射 child_signs，其中正数表示加，负数表示减。
        // children：子指标的 ID 列表。必须按顺序列出，如果有向的，必须先列出被减数（被除数）。
        // child_signs：可选字段，表示每个子指标的正负号（1 表示加，-1 表示减）。用于说明P指标和S指标的分量之间的关系。
        //
        // leaf_values_base: 必要的。存储计算树中每个叶子节点的基期数值。必须完整提供路径上所有叶子节点 ID 的值，否则算法无法执行。
        //
        // leaf_values_current：必要的。存储计算树中，每个叶子节点的当期数值。必须完整提供路径上所有叶子节点 ID 的值，否则算法无法执行。

        // 1. 构造要分析的目标指标id，即根节点的uuid
        paramMap.put("top_metric_id", String.valueOf(rootNode.getUuid()));

        // 2. 构造指标树定义, 根据表达式构造指标树的定义结构
        Map<String, Object> treeDefinitionMap = buildTreeDefinitionMap(operations);
        // Each operation from recursiveParseExpression becomes a non-leaf entry keyed by the
        // operation's uuid, and its Index or Numeric operands become LEAF entries keyed by their
        // own uuids; the algorithm's metric_id values later refer to these same uuids.
        paramMap.put("tree_definition", treeDefinitionMap);

        // 3. 构造存储计算树中每个叶子节点的基期数值和当期数值
        Map<String, Double> leafBaseValueMap = new HashMap<>(16);
        // Both maps are keyed by operand uuid, not by index id, so an index appearing twice in the
        // tree gets two leaf entries with equal values.
        Map<String, Double> leafCurrentValueMap = new HashMap<>(16);
        for (BinaryOperation operation : operations) {
            Expression left = operation.getLeft();
            // Operands that are neither Index nor Numeric get no value in either map.
            if (left instanceof Index) {
                Long indexId = Long.parseLong(((Index) left).getId());
                // The value map holds an entry for every used index, filled in invokeAnalysis.
                // Missing base or current values are sent as 0.0, and BigDecimal values are
                // reduced to double for the algorithm.
                leafBaseValueMap.put(left.getUuid(), NumberUtils.nullToZero(fasIndexValueMap.get(indexId).getBaseValue()).doubleValue());
                leafCurrentValueMap.put(left.getUuid(), NumberUtils.nullToZero(fasIndexValueMap.get(indexId).getCurrentValue()).doubleValue());
            } else if (left instanceof Numeric) {
                // 常量的基期值、当期值都为常量本身数值
                leafBaseValueMap.put(left.getUuid(), ((Numeric) left).getId().doubleValue());
                // A constant keeps its own number for both periods, so it adds no change of its
                // own; a constant 100 is sent as 100.0 in both maps.
                leafCurrentValueMap.put(left.getUuid(), ((Numeric) left).getId().doubleValue());
            }

            Expression right = operation.getRight();
            // Same handling as the left operand, so both sides of every operation are covered.
            if (right instanceof Index) {
                Long indexId = Long.parseLong(((Index) right).getId());
                leafBaseValueMap.put(right.getUuid(), NumberUtils.nullToZero(fasIndexValueMap.get(indexId).getBaseValue()).doubleValue());
                leafCurrentValueMap.put(right.getUuid(), NumberUtils.nullToZero(fasIndexValueMap.get(indexId).getCurrentValue()).doubleValue());
            } else if (right instanceof Numeric) {
                // 常量的基期值、当期值都为常量本身数值
                leafBaseValueMap.put(right.getUuid(), ((Numeric) right).getId().doubleValue());
                leafCurrentValueMap.put(right.getUuid(), ((Numeric) right).getId().doubleValue());
            }
        }
        // 删除非叶子节点数值
        removeNonLeafValue(leafBaseValueMap, treeDefinitionMap);
        // Run on both maps with the same definition so that their key sets stay identical.
        removeNonLeafValue(leafCurrentValueMap, treeDefinitionMap);

        paramMap.put("leaf_values_base", leafBaseValueMap);
        paramMap.put("leaf_values_current", leafCurrentValueMap);

        return paramMap;
    }

    /**
     * 删除非叶子节点数值
     *
     * @param leafValueMap        叶子节点数值映射
     * @param treeDefinitionMap   指标树定义
     */
    private void removeNonLeafValue(Map<String, Double> leafValueMap, Map<String, Object> treeDefinitionMap) {
        // 复制key集合后遍历，避免遍历过程中修改Map
        Set<String> nodeUuidSet = new HashSet<>(leafValueMap.keySet());
        // Works on a copy of the key set because entries are removed during the loop. A key is
        // dropped only when the definition lists it with a formula_type other than LEAF; keys with
        // no definition entry are kept. With u1 defined as PRODUCT_SUM and u2 as LEAF, a map
        // holding u1 and u2 keeps only u2.
        for (String nodeUuid : nodeUuidSet) {
            // Every value in the definition map is a Map built in buildTreeDefinitionMap, which
            // makes this unchecked cast hold.
            Map<String, Object> detailMap = (Map<String, Object>) treeDefinitionMap.get(nodeUuid);
            if (detailMap == null) {
                continue;
            }

            Object formulaType = detailMap.get("formula_type");
            if (!"LEAF".equals(formulaType)) {
                leafValueMap.remove(nodeUuid);
            }
        }
    }

    /**
     * 根据表达式构造指标树的定义
     *
     * @param operations 节点关系二元运算表达式列表
     * @return 指标树的定义
     */
    private Map<String, Object> buildTreeDefinitionMap(List<BinaryOperation> operations) {
        // Each operation becomes an entry keyed by its uuid, holding its name, the formula type
        // taken from its operator, and exactly two children with the left one first. That order
        // puts the minuend or dividend first, as the algorithm's rules require.
        Map<String, Object> treeDefinitionMap = new LinkedHashMap<>(16);
        for (BinaryOperation operation : operations) {
            String rootUuid = operation.getUuid();
            String rootName = operation.getName();
            String formulaType = operation.getOperator().getAlgorithmFormulaType();
            // Two children always, so a formula with three terms reaches the algorithm as nested
            // binary operations.
            List<String> childrens = Arrays.asList(operation.getLeft().getUuid(), operation.getRight().getUuid());
            // 基础信息：name、formula_type和children，加减运算另有child_signs
            Map<String, Object> detailMap = new HashMap<>(8);
            detailMap.put("name", rootName);
            detailMap.put("formula_type", formulaType);
            detailMap.put("children", childrens);
            // Only subtraction and addition carry child_signs: A minus B sends A: 1 and B: -1, A
            // plus B sends 1 for both. Other operators send none.
            if (operation.getOperator() == Operator.MINUS) {
                Map<String, Object> childSign = new HashMap<>(4);
                childSign.put(operation.getLeft().getUuid(), 1);
                childSign.put(operation.getRight().getUuid(), -1);
                detailMap.put("child_signs", childSign);
            } else if (operation.getOperator() == Operator.PLUS) {
                Map<String, Object> childSign = new HashMap<>(4);
                childSign.put(operation.getLeft().getUuid(), 1);
                childSign.put(operation.getRight().getUuid(), 1);
                detailMap.put("child_signs", childSign);
            }
            // Entries follow the operation list's order in the LinkedHashMap; a later put with the
            // same uuid replaces the earlier entry.
            treeDefinitionMap.put(rootUuid, detailMap);

            // 添加表达式左边的叶子节点信息
            if (operation.getLeft() instanceof Index || operation.getLeft() instanceof Numeric) {
                // Index and Numeric operands are recorded as leaves with only a name and the LEAF
                // type; operands of other types get no entry here.
                detailMap = new HashMap<>(4);
                detailMap.put("name", operation.getLeft().getName());
                detailMap.put("formula_type", "LEAF");
                treeDefinitionMap.put(operation.getLeft().getUuid(), detailMap);
            }

            // 添加表达式右边的叶子节点信息
            if (operation.getRight() instanceof Index || operation.getRight() instanceof Numeric) {
                detailMap = new HashMap<>(4);
                detailMap.put("name", operation.getRight().getName());
                detailMap.put("formula_type", "LEAF");
                treeDefinitionMap.put(operation.getRight().getUuid(), detailMap);
            }
        }
        return treeDefinitionMap;
    }


    /**
     * 查询指标关联的【归因分析价值树】
     *
     * @param fasIndexId 指标ID
     * @return 节点不为空的价值树列表
     */
    private List<TopValueTreeNode> findValueTreeByIndexId(Long fasIndexId) {
        // 1.调用方案检索器，根据指标id和分析类型查询价值树方案
        ValueTreeSchemaSearcher schemaSearcher = new ValueTreeSchemaSearcher();
        // Only schemas for attribution analysis linked to this index are searched. Each becomes a
        // TopValueTreeNode built around the index id, and trees with no nodes are dropped because
        // invokeAnalysis reads node 0 of the first tree.
        List<ValueTreeSchema> valueTreeSchemas = schemaSearcher.searchByIndexIdAndAnalysisType(fasIndexId, AnalysisTypeEnum.ATTRIBUTION_ANALYSIS);
        // 2.根据方案构造价值树结构对象
        return valueTreeSchemas.stream()
                .map(schema -> new TopValueTreeNode(schema, fasIndexId))
                // 过滤出节点不为空的树，只有节点不为空的树才能进行指标归因分析
                .filter(node -> !node.getNodes().isEmpty())
                .collect(Collectors.toList());
    }

    /**
     * 查询指标在当前考核机构、当前期间，各维度组合下的指标当前值和基期值
     *
     * @param attributionType 归因类型
     * @param agentIndex      当前考核指标
     * @param fasIndexId      查询的指标id
     * @param dimGroups       参与查询的维度组合列表
     * @return 维度组合到指标值的映射
     */
    private Map<OrgPeriodOtherGroup, FasIndexValue> queryFasIndexValues(AttributionTypeEnum attributionType,
                                                                        AgentIndex agentIndex,
                                                                        Long fasIndexId,
                                                                        List<OrgPeriodOtherGroup> dimGroups) {
        // Runs one query per dimension group, so each used index costs as many queries as there
        // are groups. Groups whose query yields no row are left out of the map rather than mapped
        // to an empty value.
        Map<OrgPeriodOtherGroup, FasIndexValue> resultMap = Maps.newHashMapWithExpectedSize(dimGroups.size());

        // 1.根据归因类型构造指标字段查询
        FasIndexComparisonEnum[] indexFields = null;
        // The attribution type picks the three comparison fields read for each row; any other
        // type, including null, aborts with a business exception.
        if (attributionType == AttributionTypeEnum.SAME_ATTRIBUTION) {
            indexFields = new FasIndexComparisonEnum[]{FasIndexComparisonEnum.C_00, FasIndexComparisonEnum.C_05, FasIndexComparisonEnum.C_01};
        } else if (attributionType == AttributionTypeEnum.PRIOR_ATTRIBUTION) {
            indexFields = new FasIndexComparisonEnum[]{FasIndexComparisonEnum.C_00, FasIndexComparisonEnum.C_06, FasIndexComparisonEnum.C_03};
        } else {
            throw new KDBizException("unknown attributionType");
        }

        // 2.遍历dimGroups，对每个组合查询一次指标值，放入返回结果resultMap中
        LinkedHashMap<String, AIDimension> allAIDims = agentIndex.getAllAIDims();
        // Dimension numbers from the group are translated to dimension ids through the agent
        // index's dimension map, and each filter holds a single value.
        for (OrgPeriodOtherGroup dimGroup : dimGroups) {
            // 2.1.取出要查询的维度及指定的维度值
            Map<Long, Object[]> dimFilters = new HashMap<>(8);
            // 2.1.1.取出分析的机构的维度值
            DimSingleValue org = dimGroup.getOrg();
            // Org and period go in first, then the other dimensions; a later dimension with the
            // same id replaces the earlier filter.
            dimFilters.put(allAIDims.get(org.getDimNumber()).getDimension().getId(), new Object[]{org.getDimValue()});
            // 2.1.2.取出分析的期间的维度值
            DimSingleValue period = dimGroup.getPeriod();
            dimFilters.put(allAIDims.get(period.getDimNumber()).getDimension().getId(), new Object[]{period.getDimValue()});
            // 2.1.3.取出其他维度及对应的维度值
            for (DimSingleValue otherDimValue : dimGroup.getOthers()) {
                // 2.1.3.1 取出维度
                Dimension dimension = allAIDims.get(otherDimValue.getDimNumber()).getDimension();
                dimFilters.put(dimension.getId(), new Object[]{otherDimValue.getDimValue()});
            }

            // 2.2.执行查询，并将查询指标值映射到指标值对象中
            List<String> fieldCodes = Arrays.stream(indexFields)
                    .map(FasIndexComparisonEnum::getCode)
                    .collect(Collectors.toList());
            // Field codes are joined with commas in the enum order chosen above, which is also the
            // order in which the constructor below reads the row fields.
            QueryFasIndexParam queryFasIndexParam = new QueryFasIndexParam(fasIndexId, // 指标ID
                    String.join(",", fieldCodes), // 指标字段编码
                    dimFilters); // 维度过滤条件
            // 调用FasIndexHelper查询指标取数，传入考核指标ID和查询参数
            try (DataSet dataSet = FasIndexHelper.queryFasIndexData(agentIndex.getId(), queryFasIndexParam)) {
                // 只取查询结果的第一行数据
                if (dataSet.hasNext()) {
                    // Only the first row is read; any further rows are ignored, and
                    // try-with-resources closes the DataSet either way.
                    Row row = dataSet.next();
                    // 指标值对象
                    FasIndexValue fasIndexValue = new FasIndexValue(
                            row.getBigDecimal(indexFields[0].getFieldName()),
                            row.getBigDecimal(indexFields[1].getFieldName()),
                            row.getBigDecimal(indexFields[2].getFieldName())
                    );
                    // 2.3.将指标值对象放入resultMap中
                    resultMap.put(dimGroup, fasIndexValue);
                }
            }
        }
        return resultMap;
    }

    /**
     * 根据id获取AgentIndex
     *
     * @param agentIndexId 考核指标id
     * @return AgentIndex
     */
    private AgentIndex getAgentIndex(Long agentIndexId) {
        // 如果map中已存在该指标，则直接返回
        return agentIndexMap.computeIfAbsent(agentIndexId, AgentIndex::new);
    }
}
