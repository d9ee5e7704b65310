/*
 * Builds the JSON payload for an index lineage (value tree) chart: it finds a lineage scheme for a
 * FAS index, reads values for every index in that scheme and formats them with year-over-year and
 * period-over-period changes. queryIndexTreeWithValues picks matching schemes itself.
 * queryIndexTreeDataById uses the scheme the caller chose, which assembleIndexTreeResponse
 * returned earlier as a filter. Values come from the index model's view table when the selected
 * dimensions match the model exactly. Otherwise, or when no single record matches, they come from
 * FasIndexHelper trial calculation. One IndexTreeDimFilter is shared and changed along the way, so
 * the target index must be evaluated first: its result can fix open dimension values that the
 * other indexes and the response then use.
 */
package kd.fi.psa.assistant.business.workflow.actions.trace.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.psa.assistant.business.helper.FasIndexHelper;
import kd.fi.psa.assistant.business.workflow.actions.trace.DimensionFilterHelper;
import kd.fi.psa.assistant.common.enums.ChartUnitEnum;
import kd.fi.psa.assistant.common.enums.EvaluationTypeEnum;
import kd.fi.psa.assistant.common.enums.FasIndexComparisonEnum;
import kd.fi.psa.assistant.common.enums.SearchMode;
import kd.fi.psa.assistant.common.helper.AppParamHelper;
import kd.fi.psa.assistant.common.pojo.AgentIndex;
import kd.fi.psa.assistant.common.pojo.FasIndex;
import kd.fi.psa.assistant.common.pojo.IndexTreeDimFilter;
import kd.fi.psa.assistant.common.pojo.IndexTreeFrontParam;
import kd.fi.psa.assistant.common.pojo.IndexTreeResultNode;
import kd.fi.psa.assistant.common.pojo.QueryDimensionFilter;
import kd.fi.psa.assistant.common.pojo.QueryFasIndexParam;
import kd.fi.psa.assistant.common.pojo.QueryIndexTreeParam;
import kd.fi.psa.assistant.common.pojo.ValueName;

import org.apache.commons.lang.ArrayUtils;

/**
 * 指标血缘服务类
 */
public class ComposeIndexTreeDataService {

    private static final Log log = LogFactory.getLog(ComposeIndexTreeDataService.class);
    /**
     * 指标血缘 编码
     */
    public static final String INDEX_TREE_NUMBER = "index_tree_number";

    /**
     * Entry point that picks the scheme itself. Only the org and period numbers are validated. The
     * agent index is loaded enabled-only, and if it is missing, getDimensions throws.
     * getMatchedIndexTrees never returns an empty list, so the first element is always present and
     * is the most recently modified scheme.
     */
    public JSONObject queryIndexTreeWithValues(QueryIndexTreeParam param) {
        log.info("macc-iba，指标血缘入参：{}", JSON.toJSONString(param));
        // 校验参数
        if (param == null
                || StringUtils.isEmpty(param.getOrgNumber())
                || StringUtils.isEmpty(param.getPeriodNumber())) {
            throw new KDBizException(ResManager.loadKDString("指标血缘入参不合法。",
                    "ComposeIndexTreeDataService_0", "fi-psa-assistant"));
        }

        Long agentIndexId = param.getAgentIndexId();
        Long fasIndexId = param.getFasIndexId();

        // 0.获取“AI语义指标”
        DynamicObject agentIndex = BusinessDataServiceHelper.loadSingle("psa_agentindex",
                new QFilter("id", "=", agentIndexId).and("enable", "=", "1").toArray());

        // 1.获取“AI语义指标”关联的维度信息：Map<维度编码, 维度对象>
        Map<String, DynamicObject> dimensionMap = this.getDimensions(agentIndex);

        // 2.查询“指标血缘方案”实体
        List<DynamicObject> matchedTrees = this.getMatchedIndexTrees(fasIndexId, param.getAnalyzeTypes(), param.getSearchMode());

        // 3.处理维度过滤器
        IndexTreeDimFilter dimFilter = DimensionFilterHelper.buildDimFilter(param.getDimFilters(), dimensionMap, param.getPeriodNumber());

        // 4.查询指标血缘数据
        DynamicObject selectedTree = matchedTrees.get(0);
        // The list is empty only when the target index itself yields no value; other indexes
        // without values are silently omitted.
        List<IndexTreeResultNode> valueList = getIndexTreeValues(agentIndexId, fasIndexId, selectedTree, dimFilter);
        if (CollectionUtils.isEmpty(valueList)) {
            // Error code 10005 means a scheme was found but the target index had no data, as
            // opposed to 10004 when no scheme exists.
            throw new KDBizException(new ErrorCode("10005",
                    ResManager.loadKDString("已找到与“%s”相关的指标血缘信息，但未查询到指标数据，" +
                                    "建议以下操作：", "ComposeIndexTreeDataService_1",
                            "fi-psa-assistant", new Object[]{agentIndex.getString("name")})));
        }

        // 5.整理结果
        List<ValueName> treeInfos = matchedTrees.stream()
                .map(tree -> new ValueName(tree.getString("id"), tree.getString("name")))
                .collect(Collectors.toList());
        // Every matched scheme, not just the selected one, becomes an option of the scheme filter
        // in the response so the user can switch schemes.
        return this.assembleIndexTreeResponse(param, treeInfos, dimFilter, valueList, selectedTree);
    }

    /**
     * 根据指标血缘方案 ID 查询指标血缘数据
     *
     * @param param           入参
     * @param filters         维度过滤条件
     * @param indexTreeFilter 指标血缘方案过滤条件
     * @return 指标血缘结果
     */
    public JSONObject queryIndexTreeDataById(IndexTreeFrontParam param, List<QueryDimensionFilter> filters, QueryDimensionFilter indexTreeFilter) {
        // Entry point for a scheme chosen on the front end: the first selected value of
        // indexTreeFilter must hold the scheme id as a numeric string, matching what
        // assembleIndexTreeResponse writes. An empty selection throws IndexOutOfBoundsException
        // and a non-numeric id throws NumberFormatException before any lookup.
        log.info("macc-iba，指标血缘入参：param：{}，filters：{}，indexTreeFilter：{}", JSON.toJSONString(param), JSON.toJSONString(filters), JSON.toJSONString(indexTreeFilter));
        // 校验参数
        if (param == null
                || StringUtils.isEmpty(param.getOrgNumber())
                || StringUtils.isEmpty(param.getPeriodNumber())) {
            throw new KDBizException(ResManager.loadKDString("指标血缘入参不合法。",
                    "ComposeIndexTreeDataService_0", "fi-psa-assistant"));
        }

        // 1.根据指标血缘方案 ID 获取指标血缘方案
        DynamicObject indexTree = BusinessDataServiceHelper.loadSingle("psa_valuetreeschema",
                new QFilter("id", "=", Long.parseLong(indexTreeFilter.getSelectedValues().get(0).getValue()))
                        .and("enable", "=", "1").toArray());

        // Disabled or deleted schemes also end here, because the load filters on enable = 1; the
        // same 10004 code as automatic matching is reused.
        if (indexTree == null) {
            throw new KDBizException(new ErrorCode("10004",
                    ResManager.loadKDString("未找到相关指标血缘信息，建议前往电脑端“监管分析>指标价值树方案”进行配置。",
                            "ComposeIndexTreeDataService_2",
                            "fi-psa-assistant")));
        }

        // The front parameter carries ids as strings; Long.valueOf throws NumberFormatException
        // for null or non-numeric text.
        Long agentIndexId = Long.valueOf(param.getAgentIndexId());
        Long fasIndexId = Long.valueOf(param.getFasIndexId());

        // 2.获取“AI语义指标”
        DynamicObject agentIndex = BusinessDataServiceHelper.loadSingle("psa_agentindex",
                new QFilter("id", "=", agentIndexId).and("enable", "=", "1").toArray());

        // 3.处理维度过滤器
        IndexTreeDimFilter dimFilter = DimensionFilterHelper.buildDimFilter(filters, param.getPeriodNumber());

        // 4.查询指标血缘数据
        List<IndexTreeResultNode> valueList = getIndexTreeValues(agentIndexId, fasIndexId, indexTree, dimFilter);
        // The agent index is read here only for its name in the message.
        if (CollectionUtils.isEmpty(valueList)) {
            throw new KDBizException(new ErrorCode("10005",
                    ResManager.loadKDString("已找到与“%s”相关的指标血缘信息，但未查询到指标数据，" +
                                    "建议前往“监管分析>指标管理”检查指标。",
                            "ComposeIndexTreeDataService_3",
                            "fi-psa-assistant", new Object[]{agentIndex.getString("name")})));
        }

        // 5.整理结果
        return this.assembleIndexTreeResponse(param, indexTreeFilter.getFilterValues(), dimFilter, valueList, indexTree);
    }

    /**
     * 通过“AI语义指标”获取关联的维度信息
     *
     * @param agentIndex “AI语义指标”对象
     * @return 维度信息：Map<维度编码, 维度对象>
     */
    private Map<String, DynamicObject> getDimensions(DynamicObject agentIndex) {
        // Maps dimension number to dimension object from the agent index's dimension entries.
        // Collectors.toMap throws IllegalStateException if two entries share a dimension number.
        Map<String, DynamicObject> dimensionMap = null;
        if (agentIndex != null) {
            dimensionMap = agentIndex.getDynamicObjectCollection("dimentry").stream()
                    .collect(Collectors.toMap(
                            e -> e.getString("dimension.number"),
                            e -> e.getDynamicObject("dimension")));
        }
        // A null agent index and one with no dimension entries are treated alike, so callers
        // always receive a non-empty map.
        if (dimensionMap == null || dimensionMap.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("未找到“AI语义指标”中的维度信息。",
                    "ComposeIndexTreeDataService_4", "fi-psa-assistant"));
        }
        return dimensionMap;
    }

    /**
     * 根据指标，获取对应指标血缘方案
     *
     * @param indexId          指标id
     * @param analyzeTypeList  数据分析类型编码
     * @param searchMode       检索模式
     * @return 指标血缘方案
     */
    private List<DynamicObject> getMatchedIndexTrees(Long indexId, List<String> analyzeTypeList, SearchMode searchMode) {
        // 1.构建查询条件：指标血缘方案是启用状态，且顶层指标或分录指标含有该指标ID
        QFilter filterByEnable = new QFilter("status", "=", "C")
                .and("enable", "=", "1");
        // A scheme qualifies if the index is its top index or appears in one of its in-use entry
        // rows.
        QFilter filterByTopIndex = new QFilter("topindex.id", "=", indexId);
        QFilter filterByEntryEntity = new QFilter("entryentity.isuse", "=", "1")
                .and("entryentity.fasindex.id", "=", indexId);

        // The enable and status conditions apply to both alternatives because the OR is grouped
        // before being ANDed.
        QFilter combinedFilter = filterByEnable.and(filterByTopIndex.or(filterByEntryEntity));

        // 精确检索模式，根据指标分析类型进行过滤
        if (searchMode == SearchMode.ACCURATE) {
            // Only accurate mode narrows the query by analysis type; in other modes the type list
            // is still used below to decide leaf filtering.
            combinedFilter = combinedFilter.and(new QFilter("analysistype.fbasedataid.number", "in", analyzeTypeList)
                    .and("analysistype.fbasedataid.enable", "=", "1"));
        }

        // 2.查询指标血缘方案，并排序：根据修改时间降序排序
        DynamicObject[] results = BusinessDataServiceHelper.load("psa_valuetreeschema",
                "name, topindex, entryentity, fasindex, isuse, indexdatainfo_tag, indexmodel, analysistype, modifytime",
                combinedFilter.toArray());

        // Drops schemes without analysis type entries and orders the rest newest first with
        // missing dates last, e.g. modify dates D1 < D2 plus one null give [D2, D1, null]; callers
        // rely on index 0 being the newest.
        List<DynamicObject> filtered = ArrayUtils.isEmpty(results) ? Collections.emptyList() : Arrays.stream(results)
                // 过滤条件1：对象非空
                .filter(Objects::nonNull)
                // 过滤条件2：分析类型分录非空
                .filter(obj -> CollectionUtils.isNotEmpty(obj.getDynamicObjectCollection("analysistype")))
                // 排序
                .sorted(Comparator.comparing(obj -> obj.getDate("modifytime"),
                        Comparator.nullsLast(Comparator.reverseOrder())))
                .collect(Collectors.toList());

        // 3.需要过滤叶子指标时，仅保留当前指标在树中为非叶子节点的方案
        if (needFilterLeafIndex(analyzeTypeList, filtered)) {
            // A scheme whose tree JSON is empty is dropped here, and so is one where the index
            // appears only as a leaf.
            filtered = filtered.stream()
                    // 筛选树结构内容是否包含"当前查询的指标"
                    .filter(obj -> {
                        String tagJson = obj.getString("indexdatainfo_tag");
                        if (StringUtils.isEmpty(tagJson)) return false;
                        JSONArray jsonArray = JSONArray.parseArray(tagJson);
                        return containsFirstNonLeafNode(jsonArray, indexId);
                    })
                    .collect(Collectors.toList());
        }

        // Reached both when the query returns nothing and when leaf filtering removes every
        // scheme.
        if (CollectionUtils.isEmpty(filtered)) {
            throw new KDBizException(new ErrorCode("10004",
                    ResManager.loadKDString("未找到相关指标血缘信息，建议前往电脑端“监管分析>指标价值树方案”进行配置。",
                            "ComposeIndexTreeDataService_2",
                            "fi-psa-assistant")));
        }

        return filtered;
    }

    /**
     * 判断是否需要过滤叶子指标。
     * 检查是否存在分析类型关联的“分析类型”单据“是否过滤叶子指标”为false。
     *
     * @param analyzeTypeList 数据分析类型编码
     * @param filtered        过滤后的指标血缘方案
     * @return 是否允许过滤叶子指标
     **/
    private boolean needFilterLeafIndex(List<String> analyzeTypeList, List<DynamicObject> filtered) {

        // Returns false only if some enabled analysis type has asso_anatype "1" and
        // filterleafindex explicitly false. An empty set returns true because noneMatch on an
        // empty stream is true. Example: types {A enabled, asso "1", filterleafindex false; B
        // enabled, filterleafindex true} gives false, so leaf-only schemes are kept.
        Set<DynamicObject> analyzeList;

        // 1.如果传入的分析类型编码不为空，根据编码精确查询对应的分析类型信息
        if (CollectionUtils.isNotEmpty(analyzeTypeList)) {
            // With explicit codes the analysis type records are loaded fresh, including disabled
            // ones; the enable check happens in the final expression.
            QFilter filter = new QFilter("number", "in", analyzeTypeList);
            DynamicObject[] analyzes = BusinessDataServiceHelper.load(
                    "psa_agent_anatype",
                    "number, asso_anatype, filterleafindex, enable",
                    filter.toArray());
            analyzeList = new HashSet<>(Arrays.asList(analyzes)); // 将结果存入集合
        } else {
            // 2.如果分析类型编码为空，从过滤后的原始数据中提取分析类型信息
            analyzeList = filtered.stream()
                    .flatMap(tree -> {
                        // Without codes the analysis types are gathered from the matched schemes
                        // themselves, deduplicated through a Set.
                        DynamicObjectCollection analyzeCollection = tree.getDynamicObjectCollection("analysistype");
                        return analyzeCollection != null ? analyzeCollection.stream() : Stream.empty();
                    })
                    .map(analyze -> analyze.getDynamicObject("fbasedataid"))
                    .collect(Collectors.toSet());
        }

        // 3.启用的分析类型中不存在“关联分析类型且不过滤叶子指标”的分析类型时，需要过滤叶子指标
        return analyzeList.stream().filter(analyze -> "1".equals(analyze.getString("enable"))).noneMatch(analyze -> "1".equals(analyze.getString("asso_anatype"))
                && Boolean.FALSE.equals(analyze.getBoolean("filterleafindex")));
    }

    /**
     * 递归筛选树结构，判断是否存在指定id且该节点下有 children
     *
     * @param nodes    树节点列表
     * @param targetId 指定 id
     * @return 是否存在
     */
    private boolean containsFirstNonLeafNode(JSONArray nodes, Long targetId) {
        // A null or empty node list ends the recursion, which also covers leaf nodes whose
        // children key is missing.
        if (nodes == null || nodes.isEmpty() || targetId == null) {
            return false;
        }

        // Depth-first, pre-order search that stops at the first qualifying node.
        for (int i = 0; i < nodes.size(); i++) {
            JSONObject node = nodes.getJSONObject(i);
            // Operator nodes are skipped together with everything beneath them, so an index nested
            // only under an operator node is never found.
            if (node == null
                    || "operator".equals(node.getString("type"))) {
                continue;
            }

            // A node without an id yields null and never equals the target.
            Long nodeId = node.getLong("id");
            JSONArray children = node.getJSONArray("children");

            // 找到目标 ID 并且存在 children，返回 true
            if (targetId.equals(nodeId) && children != null && !children.isEmpty()) {
                return true;
            }

            // 递归处理子节点
            if (containsFirstNonLeafNode(children, targetId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取指标血缘数据
     *
     * @param agentIndexId       AI 指标
     * @param fasIndexId         FAS 指标id
     * @param indexTree          指标血缘方案
     * @param indexTreeDimFilter 维度过滤器
     * @return 指标血缘数据
     */
    private List<IndexTreeResultNode> getIndexTreeValues(Long agentIndexId, Long fasIndexId,
                                                         DynamicObject indexTree, IndexTreeDimFilter indexTreeDimFilter) {
        // 1.获取指标模型数据
        Map<Long, Map<String, Map<String, Object>>> valueMapByIndexId = loadIndexModelData(indexTree, indexTreeDimFilter);

        // 2.获取所有指标
        DynamicObjectCollection entryEntity = indexTree.getDynamicObjectCollection("entryentity");
        // Only in-use entry rows count. toMap throws IllegalStateException if one FAS index
        // appears in two such rows.
        Map<Long, DynamicObject> indexDynamicObjectMap = entryEntity.stream()
                .filter(e -> Boolean.TRUE.equals(e.getBoolean("isuse")))
                .collect(Collectors.toMap(e -> e.getLong("fasindex.id"), e -> e.getDynamicObject("fasindex")));
        // The top index is added last and replaces an entry row with the same id.
        indexDynamicObjectMap.put(indexTree.getLong("topindex.id"), indexTree.getDynamicObject("topindex"));

        // 3.先查询当前指标的数据值。校验前端传过来的维度值是否符合指标模型数据
        IndexTreeResultNode targetValue = getIndexTreeValue(agentIndexId, indexDynamicObjectMap.get(fasIndexId), indexTreeDimFilter, valueMapByIndexId.get(fasIndexId), true);

        // The target index is evaluated first with isTargetIndex true because it may complete the
        // dimension filter. Without its value the whole result is empty and callers raise 10005.
        if (targetValue == null) {
            return Collections.emptyList();
        }

        // The flag means the filter was completed from data rather than taken as given, so the
        // final filter is logged.
        if (indexTreeDimFilter.isNeedUpdateDimFilter()) {
            log.info("macc-iba，指标血缘，更新后的维度过滤器，：{}", JSON.toJSONString(indexTreeDimFilter));
        }

        // 4.获取其他指标的值
        Map<Long, IndexTreeResultNode> indexTreeValueMap = new HashMap<>(8);
        // Seeding the target prevents it from being evaluated a second time in the loop.
        indexTreeValueMap.put(fasIndexId, targetValue);

        // Iteration follows HashMap order, so the result order is unrelated to the tree; the front
        // end places nodes by id using the tree JSON.
        for (Map.Entry<Long, DynamicObject> entry : indexDynamicObjectMap.entrySet()) {
            Long indexKey = entry.getKey();
            if (indexTreeValueMap.containsKey(indexKey))
                continue;

            IndexTreeResultNode value = getIndexTreeValue(agentIndexId, entry.getValue(), indexTreeDimFilter, valueMapByIndexId.get(indexKey), false);
            if (value != null)
                indexTreeValueMap.put(indexKey, value);
        }

        return new ArrayList<>(indexTreeValueMap.values());
    }

    /**
     * 加载指标模型数据
     *
     * @param indexTree          指标血缘方案
     * @param indexTreeDimFilter 维度过滤器
     * @return 指标模型数据
     */
    private Map<Long, Map<String, Map<String, Object>>> loadIndexModelData(DynamicObject indexTree, IndexTreeDimFilter indexTreeDimFilter) {
        // Result shape: index_pk to dimension key to record, where a record maps each value type
        // code to its value plus each dimension field to its value.
        Map<Long, Map<String, Map<String, Object>>> valueMapByIndexId = new HashMap<>(8);

        // 1.获取指标模型
        DynamicObject indexModel = Optional.ofNullable(indexTree)
                .map(t -> t.getDynamicObject("indexmodel"))
                .map(m -> m.getLong("id"))
                .map(id -> BusinessDataServiceHelper.loadSingle(id, "psa_indexmodel"))
                .orElse(null);
        // With no model every index gets a null value map and falls back to trial calculation.
        if (indexModel == null) {
            return valueMapByIndexId;
        }

        // 2.校验维度是否与模型一致
        Set<String> modelDimFieldSet = indexModel.getDynamicObjectCollection("dimensionentry").stream()
                .map(dimEntry -> dimEntry.getString("dimension.number"))
                .collect(Collectors.toSet());

        // The selected dimension fields must equal the model's dimension set exactly. On mismatch
        // the filter is marked for updating and an empty map forces trial calculation for every
        // index.
        Set<String> selectedDimFieldSet = new HashSet<>(indexTreeDimFilter.getSelectedFields());
        if (!modelDimFieldSet.equals(selectedDimFieldSet)) {
            indexTreeDimFilter.setNeedUpdateDimFilter(true);
            return valueMapByIndexId;
        }

        // 3.获取指标值
        String tableName = indexModel.getString("tablenumberview");
        if (StringUtils.isEmpty(tableName)) {
            return valueMapByIndexId;
        }

        // The selected dimension fields are read as columns, so their names must match the view
        // table's column names.
        String selectFields = "index_pk, index_value, index_valuetype, " + String.join(", ", indexTreeDimFilter.getSelectedFields());

        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                "kd.data.rsa.penetrate.diagnosis.compose.service.ComposeIndexTreeDataService",
                tableName,
                selectFields,
                indexTreeDimFilter.getDimQFilter().toArray(),
                null)) {
            // Each row holds one value type for one index and dimension combination; rows sharing
            // both are merged into one record.
            for (Row row : dataSet) {
                Long indexPk = row.getLong("index_pk");
                String value = row.getString("index_value");
                String valueType = row.getString("index_valuetype");
                // 构建 dimKey
                StringBuilder dimKeyBuilder = new StringBuilder();
                List<String> selectedFields = indexTreeDimFilter.getSelectedFields();
                int size = selectedFields.size();
                Map<String, Object> dimValues = new LinkedHashMap<>(size * 2);
                for (int i = 0; i < size; i++) {
                    String dim = selectedFields.get(i);
                    Object dimValue = row.get(dim);
                    dimValues.put(dim, dimValue);
                    // Example: fields [d1, d2] and a row with d1=A, d2=B produce the key
                    // "d1=A|d2=B"; the field order of getSelectedFields fixes the key format,
                    // which getUseDimFilterKey must also follow.
                    dimKeyBuilder.append(dim).append("=").append(dimValue);
                    if (i != size - 1) {
                        dimKeyBuilder.append("|");
                    }
                }
                String dimKey = dimKeyBuilder.toString();
                // 存储数据
                Map<String, Map<String, Object>> dimMap = valueMapByIndexId.computeIfAbsent(indexPk, k -> new HashMap<>());
                Map<String, Object> recordMap = dimMap.computeIfAbsent(dimKey, k -> new LinkedHashMap<>());
                // A later row with the same value type for the same index and key overwrites the
                // earlier value.
                recordMap.put(valueType, value);
                // 存储维度字段
                for (Map.Entry<String, Object> entry : dimValues.entrySet()) {
                    // putIfAbsent keeps a value-type entry if a dimension field has the same name.
                    recordMap.putIfAbsent(entry.getKey(), entry.getValue());
                }
            }
        } catch (Exception exception) {
            // Query failures are logged and swallowed; indexes missing from the partial map fall
            // back to trial calculation.
            log.error(String.format("macc-iba，指标血缘，查询指标模型数据失败，tableName：%s，selectFields：%s，dimQFilter：%s，error：%s",
                    tableName, selectFields, JSON.toJSONString(indexTreeDimFilter.getDimQFilter()), exception.getMessage()), exception);
        }

        log.info("macc-iba，指标血缘，valueMapByIndexId：{}", JSON.toJSONString(valueMapByIndexId));

        return valueMapByIndexId;
    }

    /**
     * 获取指标数据
     *
     * @param agentIndexId       AI 指标
     * @param index              指标信息
     * @param indexTreeDimFilter 维度过滤器
     * @param valueMap           指标模型数据 Map
     * @param isTargetIndex      是否获取当前血缘指标数据
     * @return 指标数据
     */
    private IndexTreeResultNode getIndexTreeValue(Long agentIndexId, DynamicObject index, IndexTreeDimFilter indexTreeDimFilter, Map<String, Map<String, Object>> valueMap, boolean isTargetIndex) {

        Long fasIndexId = index.getLong("id");
        String number = index.getString("number");
        // Column name under which trial calculation returns the index's main value.
        String indexKey = "_index_" + number;
        int precision = AppParamHelper.getIndexDisplayPrecision();

        // For non-target indexes after the filter was completed, only the record under the
        // dimension key chosen for the target is kept, so all nodes show the same dimension
        // combination.
        if (!isTargetIndex && indexTreeDimFilter.isNeedUpdateDimFilter() && valueMap != null) {
            String dimFilterKey = indexTreeDimFilter.getUseDimFilterKey();
            valueMap = Collections.singletonMap(dimFilterKey, valueMap.get(dimFilterKey));
        }

        // 匹配成功，直接使用模型数据获取
        if (valueMap != null && valueMap.size() == 1) {
            Map.Entry<String, Map<String, Object>> entry = valueMap.entrySet().iterator().next();
            String dimKey = entry.getKey();
            Map<String, Object> map = entry.getValue();
            // A missing value type becomes the text "null" through String.valueOf, which
            // isInvalidNumber rejects, so absent comparisons show as empty strings.
            IndexTreeResultNode node = buildIndexTreeValue(index,
                    String.valueOf(map.get(FasIndexComparisonEnum.C_00.getCode())),
                    String.valueOf(map.get(FasIndexComparisonEnum.C_01.getCode())),
                    String.valueOf(map.get(FasIndexComparisonEnum.C_03.getCode())), precision);
            // For the target, the matched record fixes the filter: its key becomes the key used
            // for other indexes and its dimension values fill the open filters.
            if (node != null && isTargetIndex && indexTreeDimFilter.isNeedUpdateDimFilter()) {
                indexTreeDimFilter.setUseDimFilterKey(dimKey);
                this.updateDimFilterFromMap(indexTreeDimFilter, map);
            }
            return node;
        }

        // 其他情况，通过【试计算】获取值
        String comparisonTypes = String.join(",", FasIndexComparisonEnum.C_00.getCode(),
                FasIndexComparisonEnum.C_01.getCode(), FasIndexComparisonEnum.C_03.getCode());
        // The trial calculation requests the main value and both comparisons under the current
        // dimension filter, which may already have been completed by the target index.
        QueryFasIndexParam queryFasIndexParam = new QueryFasIndexParam(fasIndexId, comparisonTypes, indexTreeDimFilter.getDimFilter());
        try (DataSet dataSet = FasIndexHelper.queryFasIndexData(agentIndexId, queryFasIndexParam)) {
            Row validRow = null;
            // Only the first row with a non-null main value is used; later rows are ignored even
            // if they differ.
            while (dataSet.hasNext()) {
                Row current = dataSet.next();
                // 找到第一个 indexKey 字段不为空的记录
                if (current.getBigDecimal(indexKey) != null) {
                    validRow = current;
                    break;
                }
            }
            // 处理找到的记录
            if (validRow != null) {
                // The main value is read by the index column, while the comparisons are read by
                // the enum's field names rather than its codes as in the model path.
                IndexTreeResultNode node = buildIndexTreeValue(index, String.valueOf(validRow.get(indexKey)),
                        String.valueOf(validRow.get(FasIndexComparisonEnum.C_01.getFieldName())),
                        String.valueOf(validRow.get(FasIndexComparisonEnum.C_03.getFieldName())), precision);
                if (node != null && isTargetIndex && indexTreeDimFilter.isNeedUpdateDimFilter()) {
                    this.updateDimFilterFromRow(indexTreeDimFilter, validRow);
                }
                return node;
            }
        } catch (Exception exception) {
            // Any failure is logged and the index yields null; for the target that leads to the
            // 10005 error.
            log.error(String.format("macc-iba，指标血缘，【试计算】获取指标值失败，indexNumber：%s，error：%s", number, exception.getMessage()), exception);
        }

        return null;
    }

    /**
     * Fills every filter that lacks exactly one selected value with the record's value for that
     * dimension number and narrows the query filter to it. A missing value becomes the text
     * "null", and its label is null when valueNameMap has no entry. The caller already set the use
     * key, so this method leaves it alone.
     */
    private void updateDimFilterFromMap(IndexTreeDimFilter indexTreeDimFilter, Map<String, Object> map) {
        List<QueryDimensionFilter> filters = indexTreeDimFilter.getFilters();
        Map<Long, Object[]> dimFilter = indexTreeDimFilter.getDimFilter();

        for (QueryDimensionFilter filter : filters) {
            List<ValueName> selected = filter.getSelectedValues();
            if (CollectionUtils.isEmpty(selected) || selected.size() != 1) {
                String val = String.valueOf(map.get(filter.getDimension().getNumber()));
                selected = Collections.singletonList(new ValueName(val, filter.getValueNameMap().get(val)));
                filter.setSelectedValues(selected);
                dimFilter.put(filter.getDimension().getId(), new String[]{val});
            }
        }
    }

    /**
     * Same completion as updateDimFilterFromMap but from a trial calculation row; since no
     * dimension key exists here, the use key is rebuilt from the fields and the now single-valued
     * filters.
     */
    private void updateDimFilterFromRow(IndexTreeDimFilter indexTreeDimFilter, Row row) {
        List<QueryDimensionFilter> filters = indexTreeDimFilter.getFilters();
        Map<Long, Object[]> dimFilter = indexTreeDimFilter.getDimFilter();

        for (QueryDimensionFilter filter : filters) {
            List<ValueName> selected = filter.getSelectedValues();
            if (CollectionUtils.isEmpty(selected) || selected.size() != 1) {
                String val = row.getString(filter.getDimension().getNumber());
                selected = Collections.singletonList(new ValueName(val, filter.getValueNameMap().get(val)));
                filter.setSelectedValues(selected);
                dimFilter.put(filter.getDimension().getId(), new String[]{val});
            }
        }

        indexTreeDimFilter.setUseDimFilterKey(indexTreeDimFilter.getSelectedFields(), filters);
    }

    private IndexTreeResultNode buildIndexTreeValue(DynamicObject index, String indexValue, String yoy, String qoq, int precision) {
        // A node is dropped only when all three values are unusable; any one valid number keeps
        // it.
        if (isInvalidNumber(indexValue) && isInvalidNumber(yoy) && isInvalidNumber(qoq)) {
            return null;
        }

        // 1.获取指标数据
        Long fasIndexId = index.getLong("id");
        // The agent index supplies the display unit and evaluation type. When none matches, the
        // unit stays NOTHING, no colors are set and an error is logged.
        AgentIndex agentIndex = AgentIndex.findByFasIndexId(fasIndexId);
        String name = index.getString("name");
        String commentType = "";
        ChartUnitEnum unit = ChartUnitEnum.NOTHING;

        if (agentIndex != null) {
            unit = agentIndex.getChartUnit(fasIndexId);
            commentType = agentIndex.getAgentIndexDy().getString("commenttype");
        } else {
            log.error("macc-iba，指标血缘，指标清单中没有指标管理【{}】", name);
        }

        // 2.格式化指标值
        yoy = formatValueWithSign(yoy, precision, name);
        qoq = formatValueWithSign(qoq, precision, name);
        String yoyColor = "";
        String qoqColor = "";
        if (EvaluationTypeEnum.HIGHERBETTER.getCode().equals(commentType) || EvaluationTypeEnum.LOWERBETTER.getCode().equals(commentType)) {
            boolean reversed = EvaluationTypeEnum.LOWERBETTER.getCode().equals(commentType);
            // The XOR flips the rule for lower-is-better. Example: higher-better with "-2.50"
            // gives warning and "+1.00" gives safe, while lower-better with "+1.00" gives warning.
            // A zero "0.00" or an empty string has no "-" and is safe for higher-better but
            // warning for lower-better.
            yoyColor = (yoy.startsWith("-") ^ reversed) ? "warning" : "safe";
            qoqColor = (qoq.startsWith("-") ^ reversed) ? "warning" : "safe";
        }

        // The third argument is true only when the index category is "0". The unit label is the
        // unit name alone for percent and otherwise the unit name followed by the index's display
        // unit name.
        return new IndexTreeResultNode(String.valueOf(fasIndexId),
                name,
                "0".equals(index.getString("category")),
                commentType,
                new IndexTreeResultNode.ValueItem(ResManager.loadKDString("原值",
                        "ComposeIndexTreeDataService_5",
                        "fi-psa-assistant"),
                        formatValueWithThousands(indexValue, precision, unit, name),
                        ChartUnitEnum.PERCENT == unit ? unit.getName() : unit.getName() + FasIndex.getDisplayUnitName(index)),
                Arrays.asList(
                        new IndexTreeResultNode.ValueItem(ResManager.loadKDString("同比",
                                "ComposeIndexTreeDataService_6",
                                "fi-psa-assistant"),
                                yoy, "%", yoyColor),
                        new IndexTreeResultNode.ValueItem(ResManager.loadKDString("环比",
                                "ComposeIndexTreeDataService_7",
                                "fi-psa-assistant"),
                                qoq, "%", qoqColor)));
    }

    /**
     * 校验数值有效性（是否为 null、空字符串或非数字）
     *
     * @param value 待校验的字符串
     * @return 是否无效
     */
    private boolean isInvalidNumber(String value) {
        // Example: the text "null" produced by String.valueOf(null) is invalid because new
        // BigDecimal throws NumberFormatException on it.
        if (StringUtils.isEmpty(value)) {
            return true;
        }
        try {
            new BigDecimal(value);
            return false;
        } catch (NumberFormatException e) {
            return true;
        }
    }

    /**
     * 格式化原值，保留指定小数位数（不带符号）
     *
     * @param valueStr  原始数值（字符串）
     * @param precision 保留小数位数
     * @return 格式化后的字符串（无效值返回空字符串）
     */
    private String formatValueWithThousands(String valueStr, int precision, ChartUnitEnum unit, String name) {
        // Rounding and scaling are left to the unit's convertFormat; a non-numeric string is
        // logged and shown as empty.
        if (StringUtils.isEmpty(valueStr)) {
            return "";
        }
        try {
            BigDecimal value = new BigDecimal(valueStr);
            return unit.convertFormat(value, precision);
        } catch (NumberFormatException e) {
            log.error("fi-psa-assistant，指标【{}】原值格式化失败，valueStr：{}，error：{}", name, valueStr, e);
            return "";
        }
    }

    /**
     * 格式化同环比数值，保留指定小数位数（带符号）
     *
     * @param valueStr  原始数值（字符串）
     * @param precision 保留小数位数
     * @return 格式化后的字符串（带+号，无效值返回空字符串）
     */
    private String formatValueWithSign(String valueStr, int precision, String name) {
        if (StringUtils.isEmpty(valueStr)) {
            return "";
        }
        try {
            // The ratio is turned into a percentage and rounded half up. Example with precision 2:
            // "0.1234" becomes "+12.34" and "-0.005" becomes "-0.50". "0.00001" rounds to 0.00
            // with signum 0, so it is shown as "0.00" without a plus sign.
            BigDecimal value = new BigDecimal(valueStr).multiply(BigDecimal.valueOf(100L)).setScale(precision, RoundingMode.HALF_UP);
            String plain = value.toPlainString();
            return value.signum() > 0 ? "+" + plain : plain;
        } catch (NumberFormatException e) {
            log.error("fi-psa-assistant，指标【{}】同环比格式化失败，valueStr：{}，error：{}", name, valueStr, e);
            return "";
        }
    }

    /**
     * 组装指标血缘结果
     *
     * @param param     入参
     * @param schemes   指标血缘方案
     * @param dimFilter 维度过滤器最终结果
     * @param indexes   指标数据
     * @param indexTree 指标血缘方案
     * @return 指标血缘结果
     */
    private JSONObject assembleIndexTreeResponse(QueryIndexTreeParam param,
                                                 List<ValueName> schemes, IndexTreeDimFilter dimFilter,
                                                 List<IndexTreeResultNode> indexes,
                                                 DynamicObject indexTree) {
        // 转换参数对象
        IndexTreeFrontParam frontParam = new IndexTreeFrontParam(
                String.valueOf(param.getAgentIndexId()),
                String.valueOf(param.getFasIndexId()),
                param.getOrgNumber(),
                param.getPeriodNumber());

        // Converts the ids to strings so both entry points share one assembly path and return the
        // same params shape.
        return assembleIndexTreeResponse(frontParam, schemes, dimFilter, indexes, indexTree);
    }

    /**
     * 组装指标血缘结果
     *
     * @param param     入参
     * @param schemes   指标血缘方案
     * @param dimFilter 维度过滤器最终结果
     * @param indexes   指标数据
     * @param indexTree 指标血缘方案
     * @return 指标血缘结果
     */
    private JSONObject assembleIndexTreeResponse(IndexTreeFrontParam param,
                                                 List<ValueName> schemes, IndexTreeDimFilter dimFilter,
                                                 List<IndexTreeResultNode> indexes,
                                                 DynamicObject indexTree) {
        // A new random id is generated for every response, so repeated queries never share an id.
        JSONObject response = new JSONObject();
        response.put("id", UUID.randomUUID().toString());
        response.put("types", Arrays.asList("IndexListTree", "IndexStructTree"));
        response.put("type", "IndexRelationshipChart");

        JSONObject chart = new JSONObject();
        chart.put("type", "IndexStructTree");
        chart.put("indexes", indexes);
        chart.put("index", String.valueOf(param.getFasIndexId()));
        // The tree structure is passed through as the raw JSON string stored on the scheme.
        chart.put("tree", indexTree.getString("indexdatainfo_tag"));

        JSONArray filters = new JSONArray();
        String treeId = indexTree.getString("id");
        String treeName = indexTree.getString("name");
        List<ValueName> selectedTree = Collections.singletonList(new ValueName(treeId, treeName));
        Map<String, String> indexTreeParam = Collections.singletonMap("dimNumber", INDEX_TREE_NUMBER);
        // The scheme selector always comes first among the filters and is single-select. Its param
        // marks it with INDEX_TREE_NUMBER so it can be told apart from dimension filters.
        filters.add(this.buildFrontFilter(ResManager.loadKDString("血缘方案",
                        "ComposeIndexTreeDataService_8",
                        "fi-psa-assistant"),
                selectedTree, schemes, false, indexTreeParam));
        List<QueryDimensionFilter> dimFilters = dimFilter.getFilters();
        List<ValueName> allSelectedValues = new ArrayList<>(dimFilters.size());
        String orgNumber = param.getOrgNumber();
        String periodNumber = param.getPeriodNumber();
        // Every filter's selected values go into dimensionFilter, including those of filters left
        // out of the visible filter list.
        for (QueryDimensionFilter filter : dimFilters) {
            List<ValueName> selected = filter.getSelectedValues();
            if (selected != null && !selected.isEmpty())
                allSelectedValues.addAll(selected);

            // 组装维度过滤器
            String dimNumber = filter.getDimension().getNumber();
            // Filters whose dimension number equals the request's org number or period number are
            // not offered as front-end filters.
            if (!dimNumber.equals(orgNumber) && !dimNumber.equals(periodNumber))
                filters.add(this.buildFrontFilter(filter.getDimension().getName(), selected, filter.getFilterValues(), filter.isNotSupportFilter(), filter.getParam()));
        }

        chart.put("dimensionFilter", allSelectedValues);
        response.put("chart", chart);

        // The scheme selection is appended to the dimension filter list and returned in params.
        // Its first selected value is the scheme id, which queryIndexTreeDataById parses when the
        // front end sends it back. This also changes the list held by dimFilter.
        QueryDimensionFilter indexTreeFilter = new QueryDimensionFilter();
        indexTreeFilter.setSelectedValues(selectedTree);
        indexTreeFilter.setFilterValues(schemes);
        indexTreeFilter.setParam(indexTreeParam);
        dimFilters.add(indexTreeFilter);
        param.setFilters(dimFilters);
        response.put("params", param);
        response.put("filters", filters);

        return response;
    }

    /**
     * Every front-end filter is single-select; notSupportFilter and param are passed through
     * unchanged from the dimension filter.
     */
    private JSONObject buildFrontFilter(String name, List<ValueName> selectedValue, List<ValueName> filterValues, boolean notSupportFilter, Map<String, String> param) {
        JSONObject filter = new JSONObject();
        filter.put("name", name);
        filter.put("selectedValues", selectedValue);
        filter.put("filterValues", filterValues);
        filter.put("notSupportFilter", notSupportFilter);
        filter.put("multiSelect", false);
        filter.put("param", param);

        return filter;
    }
}
