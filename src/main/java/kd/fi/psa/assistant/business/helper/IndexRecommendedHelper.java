/*
 * Builds the smart assistant's recommended indicator cards for the current user and organisation.
 * queryRecommendedIndex is the entry point. It finds the enabled index libraries of the user's
 * roles and takes up to N agent indexes (N is the "topnum" app parameter, default 6). For each
 * index it queries the current-year value with its growth rate, and up to 13 monthly values,
 * through FasIndexHelper. Those raw rows, keyed by agent index id, become IndexRecommend objects
 * carrying prompt texts, chart units and bound index ids. Period names and bound-index unit
 * metadata are then loaded in batches, and values are scaled, rounded (the "decimalpoint"
 * parameter, default 2) and coloured, so the steps must run in that order.
 */
package kd.fi.psa.assistant.business.helper;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.psa.assistant.common.enums.AgentIndexAspectEnum;
import kd.fi.psa.assistant.common.enums.AnalysisPeriodHierarchyEnum;
import kd.fi.psa.assistant.common.enums.AnalysisTypeEnum;
import kd.fi.psa.assistant.common.enums.ChartUnitEnum;
import kd.fi.psa.assistant.common.enums.DeriveIndexFetchTypeEnum;
import kd.fi.psa.assistant.common.enums.DeriveIndexTypeEnum;
import kd.fi.psa.assistant.common.enums.EvaluationTypeEnum;
import kd.fi.psa.assistant.common.enums.FasIndexComparisonEnum;
import kd.fi.psa.assistant.common.enums.UnitCategoryEnum;
import kd.fi.psa.assistant.common.pojo.AgentIndex;
import kd.fi.psa.assistant.common.pojo.FasIndex;
import kd.fi.psa.assistant.common.pojo.IndexRecommend;
import kd.fi.psa.assistant.common.pojo.IndexRecommend.AnalysisTypes;
import kd.fi.psa.assistant.common.pojo.IndexRecommend.MonthData;
import kd.fi.psa.assistant.common.pojo.QueryFasIndexParam;

import org.apache.commons.lang3.StringUtils;

/**
 * 智能助手指标推荐工具类
 */
public class IndexRecommendedHelper {
  /**
   * Logs the raw and the finished recommendation payloads as JSON at info level, and logs query
   * failures at error level.
   */
  private static final Log log = LogFactory.getLog(IndexRecommendedHelper.class);

  /**
   * The data always comes from the org in RequestContext. orgName and periodName only go into the
   * prompt texts, and if either is blank every DTO gets an empty analysis type list.
   */
  public static List<IndexRecommend> queryRecommendedIndex(String orgName, String periodName) {
    // 获取原始数据
    LinkedHashMap<Long, Object> resultMap = fetchIndexRecommended();
    // The result is empty when the user has no roles, no enabled libraries or no eligible indexes,
    // so no DTOs are built.
    if (resultMap == null || resultMap.isEmpty()) {
      return new ArrayList<>();
    }
    log.info("queryRecommendedIndex resultMap:" + JSONObject.toJSONString(resultMap));
    // 根据指标ID，构建指标对象映射
    Map<Long, DynamicObject> agentIndexDynObjMap = buildAgentIndexMap(resultMap);
    // 构建指标推荐数据
    List<IndexRecommend> recommendedIndex = buildIndexRecommendedDtoList(agentIndexDynObjMap, resultMap, orgName, periodName);
    // Period ids can only be gathered after the DTOs exist, because they are read back from each
    // DTO's MonthData list rather than from the raw map.
    Set<Long> periodIds = handleGetMonthDataPeriodId( recommendedIndex); // 获取每组指标数据的月度周期id

    // 根据期间ID，获取期间名称统一更新
    Map<Long, String> periodMap = buildPeriodMap(periodIds);

    // These ids were set while the DTOs were built, either from the annual/monthly scene entries
    // of a multi-aspect index or from the index's default "fasindex". Year and month ids that are
    // equal collapse into one.
    Set<Long> fasIndexIds = handleGetFasIndexId(recommendedIndex); // 获取每组指标数据的绑定指标的id集合
    Map<Long, DynamicObject> fasIndexMap = buildFasIndexMap(fasIndexIds); // 根据绑定指标的id获取绑定指标的信息
    // Mutates the DTOs in place. Period names, unit labels, scaled values and rate colours are all
    // filled here, which is why it must come last.
    handleUpdateData(recommendedIndex, periodMap, fasIndexMap, agentIndexDynObjMap); // 拼装数据
    log.info("queryRecommendedIndex update recommendedIndex:" + JSONObject.toJSONString(recommendedIndex));
    return recommendedIndex;
  }

  /**
   * Reads both the user id and the org id from RequestContext. queryRoleIndexLib may return null,
   * which queryAgentIndexes treats as "no libraries".
   */
  private static LinkedHashMap<Long, Object> fetchIndexRecommended() {
    // 查询角色指标库
    DynamicObject[] roleIndexLibs = queryRoleIndexLib(RequestContext.get().getCurrUserId());

    // 获取智能助手指标推荐指标个数的系统参数
    int sysParamTopNum = getSysParamTopNum();

    // 根据组织，查询指标数据
    return queryIndexData(roleIndexLibs, sysParamTopNum, RequestContext.get().getOrgId());
  }

  /**
   * <pre>
   * 查询指标数据
   *
   * 1. 查询当年年度指标数据
   * 2. 查询过去13个月，月度指标数据
   * </pre>
   *
   * @param roleIndexLibs 角色指标库
   * @param indexTopN 指标个数
   */
  private static LinkedHashMap<Long, Object> queryIndexData(DynamicObject[] roleIndexLibs, int indexTopN, Long orgId) {
    // A KDBizException, including the missing-period one thrown below, is rethrown unchanged after
    // logging. Any other exception is logged and replaced by a generic localized KDBizException.
    try {
      // 获取查询的指标
      List<AgentIndex> agentIndexes = queryAgentIndexes(roleIndexLibs, indexTopN);
      // An empty map makes queryRecommendedIndex return an empty list without loading anything
      // else.
      if (agentIndexes.isEmpty()) {
        // 无可查询的指标
        return new LinkedHashMap<>(0);
      }

      // 当前月之前的13个月度期间，按id倒序
      DynamicObject[] beforeCurrentMonthPeriods = getLessThanNow(AnalysisPeriodHierarchyEnum.MONTH, 13);
      // Fails when no enabled, non-adjusting monthly period ends before the rounded-up current
      // date.
      if (beforeCurrentMonthPeriods.length == 0) {
        throw new KDBizException(ResManager.loadKDString("未找到截止日期为上月的分析期间，请联系管理员。", "RoleIndexDataService_1", "fi-psa-business", new Object[0]));
      }
      // Under the "id desc" order the first period has the highest id. It is the only period
      // filter for the annual query and the fallback period id of the placeholder annual row.
      DynamicObject  lastMonthDy = beforeCurrentMonthPeriods[0];

      // Only the key set of this map is used downstream: it is the monthly period filter and the
      // list of months that must each appear in the result.
      Map<Long, DynamicObject> beforeCurrentMonthPeriodMap = Arrays.stream(beforeCurrentMonthPeriods)
          .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));

      // Insertion order follows agentIndexes (library order, then entry order), and
      // buildIndexRecommendedDtoList walks this map, so the output list keeps that order. A
      // repeated id overwrites its earlier entry and keeps the first position.
      LinkedHashMap<Long, Object> totalDataMap = new LinkedHashMap<>();
      for (AgentIndex agentIndex : agentIndexes) {
        // Must stay a HashMap, because buildIndexRecommendedDtoList skips any value that is not an
        // instance of HashMap.
        Map<String, Object> indexDataMap = new HashMap<>();

        // The key strings "currentYearIndexData" and "lastMonthIndexData" must match the ones
        // compared in processIndexDataValues, or the data is ignored.
        List<Object[]> currentYearIndexData = queryCurrentYearData(agentIndex, orgId,lastMonthDy);
        indexDataMap.put("currentYearIndexData", currentYearIndexData);

        List<Object[]> last13MonthIndexData = queryLast13MonthData(agentIndex, orgId, beforeCurrentMonthPeriodMap);
        indexDataMap.put("lastMonthIndexData", last13MonthIndexData);

        totalDataMap.put(agentIndex.getId(), indexDataMap);
      }
      return totalDataMap;
    } catch (Exception e) {
      log.error("查询指标数据失败", e);
      if (e instanceof KDBizException) {
        throw e;
      }
      throw new KDBizException(ResManager.loadKDString("查询指标数据失败。", "RoleIndexDataService_2", "fi-psa-business", new Object[0]));
    }
  }

  /**
   * 查询当年年度指标数据
   *
   * @param agentIndex 指标
   */
  private static List<Object[]> queryCurrentYearData(AgentIndex agentIndex, Long orgId, DynamicObject  lastMonthDy) {

    // Each row is {periodId, value, growthRate}. processYearIndexData reads only the first row and
    // needs all three slots.
    List<Object[]> currentYearIndexData = new ArrayList<>(1);

    // The annual query is filtered to the request org and to the single period id of the latest
    // month.
    Map<Long, Object[]> dimFilters = buildDimFilters(agentIndex, new Long[] {orgId},
        new Long[] {lastMonthDy.getLong("id")});

    // 年度指标
    FasIndex annualFasIndex;
    // A multi-aspect index uses its annual-analysis bound index. A single-aspect index uses one
    // default index for both the annual and the monthly queries.
    if (agentIndex.isMulAspect()) {
      // 多方面分析，年度分析指标
      annualFasIndex = agentIndex.getFasIndex(AgentIndexAspectEnum.ANNUAL_ANALYSIS);
    } else {
      // 单方面分析，多维分析默认指标
      annualFasIndex = agentIndex.getSingleAspectFasIndex();
    }

    // 派生同比指标
    Tuple<DeriveIndexFetchTypeEnum, FasIndex> annualContrastFasIndexTuple =
        agentIndex.getDeriveIndex(DeriveIndexTypeEnum.YEARONYEAR, AgentIndexAspectEnum.ANNUAL_ANALYSIS);

    // 同比是否由系统按主指标计算
    boolean useMainIndexContrast = annualContrastFasIndexTuple.item1 == DeriveIndexFetchTypeEnum.SYSTEM_CALC;
    // 查询年度指标数据
    if (annualFasIndex != null) {
      // The comparison types are a comma-joined code list. Only the base value is requested unless
      // the growth is computed by the system from the main index, in which case the C_01
      // comparison is added.
      String comparisonTypes = FasIndexComparisonEnum.C_00.getCode();
      if (useMainIndexContrast) {
        // 使用主指标同比
        comparisonTypes = String.join(",", FasIndexComparisonEnum.C_00.getCode(), FasIndexComparisonEnum.C_01.getCode());
      }
      QueryFasIndexParam queryFasIndexParam = new QueryFasIndexParam(annualFasIndex.getId(), comparisonTypes, dimFilters);
      // try-with-resources closes the DataSet after iteration, even if reading a row throws.
      try (DataSet dataSet = FasIndexHelper.queryFasIndexData(agentIndex.getId(), queryFasIndexParam)) {
        // Rows name their period column after the period dimension's number, so that number is the
        // key for the period id.
        String periodDimNum = agentIndex.getPeriodDim().getDimension().getNumber();
        for (Row row : dataSet) {
          log.info("queryCurrentYearData invoke FasIndexHelper queryFasIndexData end, row: {} ", row);
          BigDecimal annualGrowthRate = null;
          // Without system calculation the growth slot stays null here. It may be filled
          // afterwards from the derived year-on-year index.
          if (useMainIndexContrast) {
            annualGrowthRate = row.getBigDecimal(FasIndexComparisonEnum.C_01.getFieldName());
          }
          currentYearIndexData.add(new Object[] {
              row.getLong(periodDimNum),
              row.getBigDecimal(FasIndexComparisonEnum.C_00.getFieldName()),
              annualGrowthRate
          });
        }
      }
    }

    // A separately configured derived growth index is queried with the same filters. Its value is
    // read from the "_index_" + number column and written into the growth slot of the first annual
    // row (a placeholder row when the annual query gave none), so with several rows the last value
    // read wins.
    FasIndex annualContrastFasIndex = annualContrastFasIndexTuple.item2;
    if (annualContrastFasIndex != null) {
      // 派生同比指标
      QueryFasIndexParam queryFasIndexParam = new QueryFasIndexParam(annualContrastFasIndex.getId(),
          String.join(",", FasIndexComparisonEnum.C_00.getCode()), dimFilters);
      try (DataSet dataSet = FasIndexHelper.queryFasIndexData(agentIndex.getId(), queryFasIndexParam)) {
        String fasIndexField = "_index_" + annualContrastFasIndex.getNumber();
        for (Row row : dataSet) {
          BigDecimal annualGrowthRate = row.getBigDecimal(fasIndexField);
          if (currentYearIndexData.isEmpty()) {
            currentYearIndexData.add(new Object[] {lastMonthDy.getLong("id"), null, null});
          }
          currentYearIndexData.get(0)[2] = annualGrowthRate;
        }
      }
    }

    // When nothing came back, a placeholder row with the latest month id and null values is added.
    // The list is therefore never empty, and later code can always read row 0 with three slots.
    if (currentYearIndexData.isEmpty()) {
      currentYearIndexData.add(new Object[] {lastMonthDy.getLong("id"), null, null});
    }
    return currentYearIndexData;
  }

  /**
   * 查询过去13月月度指标数据
   */
  private static List<Object[]> queryLast13MonthData( AgentIndex agentIndex, Long orgId,
      Map<Long, DynamicObject> beforeCurrentMonthPeriodMap) {
    // Each row is {periodId, value}. The capacity of 13 matches the number of periods requested by
    // queryIndexData.
    List<Object[]> last13MonthIndexData = new ArrayList<>(13);

    // Filters on the org and on all loaded monthly period ids at once, so one query returns every
    // month.
    Map<Long, Object[]> dimFilters = buildDimFilters(agentIndex, new Long[] {orgId},
        beforeCurrentMonthPeriodMap.keySet().toArray(new Long[0]));

    // 月度指标
    FasIndex monthFasIndex;
    if (agentIndex.isMulAspect()) {
      // 多方面分析，月度分析指标
      monthFasIndex = agentIndex.getFasIndex(AgentIndexAspectEnum.MONTHLY_ANALYSIS);
    } else {
      // 单方面分析，多维分析默认指标
      monthFasIndex = agentIndex.getSingleAspectFasIndex();
    }

    // With no monthly bound index no query runs, and every period is filled with a null value
    // below.
    if (monthFasIndex != null) {
      QueryFasIndexParam queryFasIndexParam =
          new QueryFasIndexParam(monthFasIndex.getId(), FasIndexComparisonEnum.C_00.getCode(), dimFilters);
      try (DataSet dataSet = FasIndexHelper.queryFasIndexData(agentIndex.getId(), queryFasIndexParam)) {
        String periodDimNum = agentIndex.getPeriodDim().getDimension().getNumber();
        String indexMeasureNumber = "_index_" + monthFasIndex.getNumber();
        for (Row row : dataSet) {
          log.info("invoke queryLast13MonthData FasIndexHelper queryFasIndexData end, row: {} ", row);
          last13MonthIndexData.add(new Object[] {
              row.getLong(periodDimNum),
              row.getBigDecimal(indexMeasureNumber)
          });
        }
      }
    }

    // Any expected period without a returned row gets {periodId, null}. For example, 13 periods
    // with data for 10 adds 3 null rows, so each period appears at least once.
    Set<Long> existDataPeriods = last13MonthIndexData.stream().map(array -> (Long) array[0]).collect(Collectors.toSet());
    for (Long periodId : beforeCurrentMonthPeriodMap.keySet()) {
      if (!existDataPeriods.contains(periodId)) {
        last13MonthIndexData.add(new Object[] {periodId, null});
      }
    }

    // Sorted by ascending period id, the reverse of the "id desc" order the periods were loaded
    // in.
    last13MonthIndexData.sort(Comparator.comparingLong(o -> (Long) o[0]));

    return last13MonthIndexData;
  }

  /**
   * 构建维度过滤条件
   */
  private static Map<Long, Object[]> buildDimFilters(AgentIndex agentIndex, Object[] orgIds, Object[] periodIds) {
    // 维度过滤字段
    Map<Long, Object[]> dimFilters = new HashMap<>(4);
    // 组织维度过滤
    dimFilters.put(agentIndex.getOrgDim().getDimension().getId(), orgIds);
    // 期间维度过滤
    dimFilters.put(agentIndex.getPeriodDim().getDimension().getId(), periodIds);
    // Keys are dimension ids. If the org and period dimensions shared an id, the period entry
    // would replace the org entry in this HashMap.
    return dimFilters;
  }

  /**
   * Returns an empty array for a null hierarchy or a non-positive limit. Otherwise it loads at
   * most limitCount analysis periods of that hierarchy, highest id first, that are not adjusting,
   * are enabled and end before the bound below.
   */
  private static DynamicObject[] getLessThanNow(AnalysisPeriodHierarchyEnum hierarchyEnum, int limitCount) {
    if (hierarchyEnum == null || limitCount <= 0) {
      return new DynamicObject[0];
    }

    // DateUtils.ceiling rounds the current time up, and the result is the exclusive upper bound
    // for "enddate".
    Date today = DateUtils.ceiling(new Date(), Calendar.DATE);

    QFilter dateQFilter = new QFilter("enddate", "<", today);
    QFilter hierarchyQFilter = new QFilter("hierarchical", "=", hierarchyEnum.getCode());
    QFilter otherQFilter = new QFilter("isadjust", "=", '0').and("enable", "=", "1");

    return BusinessDataServiceHelper.load("psa_analysisperiod",
        "id,number,name", new QFilter[] {dateQFilter, hierarchyQFilter, otherQFilter}, "id desc", limitCount);
  }

  /**
   * Fills up to indexTopN indexes across libraries in order. Only entries whose period dimension
   * is sourced from psa_analysisperiod count. For example, with topN 6 and a first library holding
   * 4 eligible entries, remainCount drops to 2, the second library contributes its first 2
   * eligible entries and the loop stops.
   */
  private static List<AgentIndex> queryAgentIndexes(DynamicObject[] roleIndexLibs, int indexTopN) {
    if (roleIndexLibs == null || roleIndexLibs.length == 0) {
      return new ArrayList<>(0);
    }

    int remainCount = indexTopN;

    List<AgentIndex> allIndexes = new ArrayList<>();
    for (DynamicObject roleIndexLibDy : roleIndexLibs) {
      // Each entry only needs "agentindex.id", the single field loaded by queryRoleIndexLib. The
      // AgentIndex is constructed from that id.
      DynamicObjectCollection indexEntryCol = roleIndexLibDy.getDynamicObjectCollection("indexentry");
      List<AgentIndex> currentIndexes = indexEntryCol.stream()
          .map(indexEntryDy -> {
            Long agentIndexId = indexEntryDy.getLong("agentindex.id");
            return new AgentIndex(agentIndexId);
          })
          .filter(agentIndex -> "psa_analysisperiod".equals(agentIndex.getPeriodDim()
              .getDimension().getSrcEntityNum()))
          .limit(remainCount)
          .collect(Collectors.toList());
      allIndexes.addAll(currentIndexes);

      // Counts only the indexes actually taken from this library, so a library with fewer eligible
      // entries leaves the rest of the quota to the next one.
      remainCount = remainCount - currentIndexes.size();
      if (remainCount <= 0) {
        break;
      }
    }
    return allIndexes;
  }

  /**
   * Returns null rather than an empty array when the user has no roles. Otherwise it loads the
   * enabled libraries bound to any of those roles from the cache, with only their agent index
   * entries.
   */
  private static DynamicObject[] queryRoleIndexLib(long userId) {
    // 查询用户的所有角色
    Set<String> roleIds = PermissionServiceHelper.getRolesByUser(userId);
    if (roleIds == null || roleIds.isEmpty()) {
      return null;
    }

    QFilter roleQFilter = new QFilter("role", "in", roleIds).and("enable", "=", "1");

    // 角色绑定的所有指标库
    return BusinessDataServiceHelper.loadFromCache(
        "psa_role_indexlib", "indexentry.agentindex", roleQFilter.toArray()
    ).values().toArray(new DynamicObject[0]);
  }


  /**
   * Turns each raw entry into one DTO. Entries whose value is not a HashMap, or whose agent index
   * did not load, are skipped. processIndexDataValues can set default units when a data list is
   * empty, and handleSingleAspect then fills units only if both unit numbers are still empty.
   * Lists from queryIndexData are never empty, so those default branches apply only to other
   * inputs.
   */
  private static List<IndexRecommend> buildIndexRecommendedDtoList(
      Map<Long, DynamicObject> agentIndexDynObjMap,
      LinkedHashMap<Long, Object> resultMap, String orgName, String periodName) {
    List<IndexRecommend> indexRecommendedDtos = new ArrayList<>(resultMap.size());
    for (Entry<Long, Object> entry : resultMap.entrySet()) {
      long agentIndexId = entry.getKey();
      Object rawData = entry.getValue();
      if (!(rawData instanceof HashMap)) {
        continue;
      }
      // Both lists are created as ArrayList in the query methods, so this unchecked cast holds at
      // runtime. Building them as another List type would break the parameter type of
      // processIndexDataValues.
      HashMap<String, ArrayList<Object[]>> indexData = (HashMap<String, ArrayList<Object[]>>) rawData;

      IndexRecommend indexRecommendedDto = new IndexRecommend();
      indexRecommendedDto.setAgentIndexId(Long.toString(agentIndexId));
      DynamicObject agentIndexDynObj = agentIndexDynObjMap.get(agentIndexId);
      if (agentIndexDynObj == null) {
        continue;
      }
      indexRecommendedDto.setIndexName(agentIndexDynObj.getString("name"));

      List<AnalysisTypes> analysisTypes = getDefaultAnalysisTypes(orgName, periodName, agentIndexDynObj.getString("name"));
      indexRecommendedDto.setAnalysisTypes(analysisTypes);

      // 是否多方面分析，默认单方面分析
      boolean isMulAspect = agentIndexDynObj.getBoolean("mulaspect");

      // Runs before the data is processed, so that the data step can see unit fields already set
      // by the scene entries.
      if (isMulAspect) {
        // 多方面分析，获取下面两个图表类型的主指标和主指标的单位
        processMultiAspect(agentIndexDynObj, indexRecommendedDto);
      }

      // 构建指标推荐数据
      processIndexDataValues(indexData, indexRecommendedDto, agentIndexDynObj, isMulAspect);

      if (!isMulAspect) {
        // 处理单方面分析的测算维度单位和绑定指标
        handleSingleAspect(agentIndexDynObj, indexRecommendedDto);
      }
      indexRecommendedDtos.add(indexRecommendedDto);
    }
    return indexRecommendedDtos;
  }

  /**
   * Builds eight ready-made prompt texts by plain concatenation with no separators. For example,
   * org "Org1", period "P1" and index "Revenue" give the attribution prompt
   * "帮我分析Org1P1Revenue的变动原因". The fluctuation and trend prompts ignore periodName and use fixed
   * ranges instead.
   */
  private static List<AnalysisTypes> getDefaultAnalysisTypes(String orgName, String periodName, String indexName) {
    List<AnalysisTypes> analysisTypes = new ArrayList<>();
    if (StringUtils.isBlank(orgName) || StringUtils.isBlank(periodName) || StringUtils.isBlank(indexName)) {
      return analysisTypes;
    }

    AnalysisTypes attribution = new AnalysisTypes();
    attribution.setType(AnalysisTypeEnum.ATTRIBUTION_ANALYSIS.getValue());
    attribution.setName(AnalysisTypeEnum.ATTRIBUTION_ANALYSIS.getName());
    attribution.setUserInput("帮我分析" + orgName + periodName + indexName + "的变动原因");
    analysisTypes.add(attribution);

    AnalysisTypes benchmarking = new AnalysisTypes();
    benchmarking.setType(AnalysisTypeEnum.BENCHMARKING_ANALYSIS.getValue());
    benchmarking.setName(AnalysisTypeEnum.BENCHMARKING_ANALYSIS.getName());
    benchmarking.setUserInput("帮我做" + orgName + periodName + indexName + "的对标分析");
    analysisTypes.add(benchmarking);

    AnalysisTypes composition = new AnalysisTypes();
    composition.setType(AnalysisTypeEnum.COMPOSITION_ANALYSIS.getValue());
    composition.setName(AnalysisTypeEnum.COMPOSITION_ANALYSIS.getName());
    composition.setUserInput("帮我做" + orgName + periodName + indexName + "的构成分析");
    analysisTypes.add(composition);

    AnalysisTypes comprehensive = new AnalysisTypes();
    comprehensive.setType(AnalysisTypeEnum.COMPREHENSIVE_ANALYSIS.getValue());
    comprehensive.setName(AnalysisTypeEnum.COMPREHENSIVE_ANALYSIS.getName());
    comprehensive.setUserInput("帮我做" + orgName + periodName + indexName + "的综合分析");
    analysisTypes.add(comprehensive);

    AnalysisTypes fluctuation = new AnalysisTypes();
    fluctuation.setType(AnalysisTypeEnum.FLUCTUATION_ANALYSIS.getValue());
    fluctuation.setName(AnalysisTypeEnum.FLUCTUATION_ANALYSIS.getName());
    fluctuation.setUserInput("帮我做" + orgName + "近2年" + indexName + "的波动分析");
    analysisTypes.add(fluctuation);

    AnalysisTypes index = new AnalysisTypes();
    index.setType(AnalysisTypeEnum.INDEX_QUERY.getValue());
    index.setName(AnalysisTypeEnum.INDEX_QUERY.getName());
    index.setUserInput("帮我做" + orgName + periodName + indexName + "的指标查询");
    analysisTypes.add(index);

    AnalysisTypes pre = new AnalysisTypes();
    pre.setType(AnalysisTypeEnum.PRE_AND_POST_ANALYSIS.getValue());
    pre.setName(AnalysisTypeEnum.PRE_AND_POST_ANALYSIS.getName());
    pre.setUserInput("帮我做" + orgName + periodName + indexName + "的预实分析");
    analysisTypes.add(pre);

    AnalysisTypes trend = new AnalysisTypes();
    trend.setType(AnalysisTypeEnum.TREND_ANALYSIS.getValue());
    trend.setName(AnalysisTypeEnum.TREND_ANALYSIS.getName());
    trend.setUserInput("帮我做" + orgName + "近1年" + indexName + "的变动趋势分析");
    analysisTypes.add(trend);


    return analysisTypes;
  }

  private static void handleSingleAspect(DynamicObject agentIndexDynObj, IndexRecommend indexRecommendedDto) {
    // True only when neither the scene entries nor the default branches supplied a unit number.
    boolean singleAspectNotScene = StringUtils.isEmpty(indexRecommendedDto.getYearUnitNum()) && StringUtils.isEmpty(indexRecommendedDto.getMonthUnitNum());

    // Both the annual and monthly sides then use the index's own "chartunit" and "fasindex", so
    // the later unit lookups have an id to resolve.
    if (singleAspectNotScene) {
      // 单方面分析，未定义测算维度的情况，年度和月度都使用默认的单位和绑定指标
      indexRecommendedDto.setYearUnitNum(agentIndexDynObj.getString("chartunit")); // 图表类型
      indexRecommendedDto.setYearFasIndexId(agentIndexDynObj.getDynamicObject("fasindex").getLong("id")); // 绑定指标

      indexRecommendedDto.setMonthUnitNum(agentIndexDynObj.getString("chartunit"));
      indexRecommendedDto.setMonthFasIndexId(agentIndexDynObj.getDynamicObject("fasindex").getLong("id"));
    }
  }

  /**
   * For every entry, each analysis scene tag decides which side the entry's chart unit and bound
   * index are written to. An entry tagged with both scenes sets both sides, and a later entry with
   * the same tag overwrites an earlier one.
   */
  private static void processMultiAspect(DynamicObject agentIndexDynObj, IndexRecommend indexRecommendedDto) {
    DynamicObjectCollection indexEntryList = agentIndexDynObj.getDynamicObjectCollection("indexentry");
    for (DynamicObject indexEntry : indexEntryList) {
      DynamicObjectCollection indexAnalysisSceneList = indexEntry.getDynamicObjectCollection("index_analysisscene");
      for (DynamicObject indexAnalysisScene : indexAnalysisSceneList) {
        DynamicObject indexAnalysisSceneItem = indexAnalysisScene.getDynamicObject("fbasedataid");
        String number = indexAnalysisSceneItem.getString("number");
        if (StringUtils.equals(number, "annual_analysis")) {
          // 年度分析测算维度
          indexRecommendedDto.setYearUnitNum(indexEntry.getString("index_chartunit")); // 记录年度图表类型
          // 记录年度主指标
          indexRecommendedDto.setYearFasIndexId(indexEntry.getDynamicObject("index_fasindex").getLong("id"));
        } else if (StringUtils.equals(number, "monthly_analysis")) {
          // 月度分析测算维度
          indexRecommendedDto.setMonthUnitNum(indexEntry.getString("index_chartunit")); // 记录月度图表类型
          indexRecommendedDto.setMonthFasIndexId(indexEntry.getDynamicObject("index_fasindex").getLong("id")); // 记录月度主指标
        }
      }
    }
  }

  /**
   * Dispatches on the map key. Unknown keys are ignored, and the two branches write different DTO
   * fields, so HashMap iteration order does not matter for filled data.
   */
  private static void processIndexDataValues(HashMap<String, ArrayList<Object[]>> indexData,
      IndexRecommend indexRecommendedDto, DynamicObject agentIndexDynObj, boolean isMulaspect) {
    for (Entry<String, ArrayList<Object[]>> indexDataEntry : indexData.entrySet()) {
      String indexDataType = indexDataEntry.getKey();
      ArrayList<Object[]> indexDataValues = indexDataEntry.getValue();
      if (StringUtils.equals(indexDataType, "lastMonthIndexData")) {
        // 过去13个月的月度数据
        // 月度周期ID、月度数据
        processMonthIndexData(indexDataValues, indexRecommendedDto, agentIndexDynObj, isMulaspect);
      } else if (StringUtils.equals(indexDataType, "currentYearIndexData")) {
        // 当年年度数据
        // 年度数据、年度同比
        processYearIndexData(indexDataValues, indexRecommendedDto, agentIndexDynObj, isMulaspect);
      }
    }
  }

  /**
   * Copies each {periodId, value} row into a MonthData and skips rows shorter than two slots. The
   * list is stored even when it ends up empty.
   */
  private static void processMonthIndexData(ArrayList<Object[]> indexDataValues,
      IndexRecommend indexRecommendedDto, DynamicObject agentIndexDynObj, boolean isMulaspect) {
    List<MonthData> monthDataList = new ArrayList<>();
    // This default path applies only to a single-aspect index with no rows. A multi-aspect index
    // with no rows just gets an empty month list.
    if (CollectionUtils.isEmpty(indexDataValues) && !isMulaspect) {
      // 单方面分析，且未取到月度数据，就用默认联动的单位和绑定指标
      indexRecommendedDto.setYearUnitNum(agentIndexDynObj.getString("chartunit")); // 图表类型
      indexRecommendedDto.setYearFasIndexId(agentIndexDynObj.getDynamicObject("fasindex").getLong("id")); // 绑定指标
      return;
    }

    for (Object[] indexDataValue : indexDataValues) {
      if (indexDataValue.length < 2) {
        continue;
      }
      MonthData monthData = new MonthData();
      monthData.setPeriodId((Long) indexDataValue[0]);
      monthData.setData((BigDecimal) indexDataValue[1]);
      monthDataList.add(monthData);
    }

    indexRecommendedDto.setMonthDatas(monthDataList);
  }

  /**
   * Only the first row is used. Rows with fewer than three slots leave the year value and rate
   * unset, and updateYearData and updateYearRate then do nothing.
   */
  private static void processYearIndexData(ArrayList<Object[]> indexDataValues,
                                           IndexRecommend indexRecommendedDto, DynamicObject agentIndexDynObj,
                                           boolean isMulaspect) {
    if (CollectionUtils.isEmpty(indexDataValues) && !isMulaspect) {
      // 单方面分析，且未取到年度数据，就用默认联动的单位和绑定指标
      indexRecommendedDto.setMonthUnitNum(agentIndexDynObj.getString("chartunit")); // 图表类型
      indexRecommendedDto.setMonthFasIndexId(agentIndexDynObj.getDynamicObject("fasindex").getLong("id")); // 绑定指标
      return;
    }

    Object[] indexDataValue = indexDataValues.get(0);
    if (indexDataValue.length < 3) {
      return;
    }
    indexRecommendedDto.setYearData((BigDecimal) indexDataValue[1]);
    indexRecommendedDto.setYearRate((BigDecimal) indexDataValue[2]);
  }

  /**
   * Loads full psa_agentindex objects for all raw ids. An id that no longer exists is simply
   * absent from the map, which makes buildIndexRecommendedDtoList skip it.
   */
  private static Map<Long, DynamicObject> buildAgentIndexMap(LinkedHashMap<Long, Object> resultMap) {
    Set<Long> agentIndexIds = resultMap.keySet();
    DynamicObject[] agentIndexDynObjs = BusinessDataServiceHelper.load(agentIndexIds.toArray(),
        MetadataServiceHelper.getDataEntityType("psa_agentindex"));
    Map<Long, DynamicObject> agentIndexDynObjMap = Maps.newHashMapWithExpectedSize(agentIndexDynObjs.length);
    for (DynamicObject agentIndexDynObj : agentIndexDynObjs) {
      agentIndexDynObjMap.put(agentIndexDynObj.getLong("id"), agentIndexDynObj);
    }
    return agentIndexDynObjMap;
  }

  /**
   * Gathers the distinct period ids over all DTOs, so buildPeriodMap needs only one query for
   * every card.
   */
  private static Set<Long> handleGetMonthDataPeriodId( List<IndexRecommend> indexRecommendedDtos) {
    if (CollectionUtils.isEmpty(indexRecommendedDtos)) {
      return new HashSet<>();
    }
    Set<Long> periodIdSet = new HashSet<>();
    for (IndexRecommend indexRecommendedDto : indexRecommendedDtos) {
      List<MonthData> monthData = indexRecommendedDto.getMonthDatas();
      if (CollectionUtils.isEmpty(monthData)) {
        continue;
      }
      for (MonthData monthDataItem : monthData) {
        Long periodId = monthDataItem.getPeriodId();
        periodIdSet.add(periodId);
      }
    }
    return periodIdSet;
  }

  private static Set<Long> handleGetFasIndexId(List<IndexRecommend> indexRecommendedDtos) {
    if (CollectionUtils.isEmpty(indexRecommendedDtos)) {
      return new HashSet<>();
    }
    Set<Long> fasIndexIds = new HashSet<>();
    for (IndexRecommend indexRecommendedDto : indexRecommendedDtos) {

      Long monthFasIndexId = indexRecommendedDto.getMonthFasIndexId();
      if (monthFasIndexId != null) {
        fasIndexIds.add(monthFasIndexId);
      }

      Long yearFasIndexId = indexRecommendedDto.getYearFasIndexId();
      if (yearFasIndexId != null) {
        fasIndexIds.add(yearFasIndexId);
      }
    }

    return fasIndexIds;
  }

  /**
   * Loads only id, unit category and unit, which is all that setMonthUnit and updateYearData read.
   * An empty id set or no results gives an empty map.
   */
  private static Map<Long, DynamicObject> buildFasIndexMap(Set<Long> fasIndexIds) {
    if (CollectionUtils.isEmpty(fasIndexIds)) {
      return new HashMap<>();
    }
    QFilter idFilter = new QFilter("id", "in", fasIndexIds);
    DynamicObject[] fasIndexDynObjs = BusinessDataServiceHelper.load("psa_fasindex",
        "id,unitcategory,unit", idFilter.toArray());
    if (fasIndexDynObjs == null || fasIndexDynObjs.length == 0) {
      return new HashMap<>();
    }
    Map<Long, DynamicObject> fasIndexDynObjMap = Maps.newHashMapWithExpectedSize(fasIndexDynObjs.length);

    for (DynamicObject fasIndexDynObj : fasIndexDynObjs) {
      fasIndexDynObjMap.put(fasIndexDynObj.getLong("id"), fasIndexDynObj);
    }
    return fasIndexDynObjMap;
  }


  /**
   * One batch load of period names. Ids that are not found get no entry, and their MonthData
   * period name becomes null.
   */
  private static Map<Long, String> buildPeriodMap(Set<Long> periodIdSet) {
    if (CollectionUtils.isEmpty(periodIdSet)) {
      return new HashMap<>();
    }
    QFilter idFilter = new QFilter("id", "in", periodIdSet);
    DynamicObject[] periodDynObjs = BusinessDataServiceHelper.load("psa_analysisperiod", "id,name", idFilter.toArray());
    Map<Long, String> periodNameMap = Maps.newHashMapWithExpectedSize(periodDynObjs.length);

    for (DynamicObject periodDynObj : periodDynObjs) {
      Long periodId = periodDynObj.getLong("id");
      String periodName = periodDynObj.getString("name");
      periodNameMap.put(periodId, periodName);
    }

    return  periodNameMap;
  }


  /**
   * The decimal-place parameter is read once for all DTOs. The three updates touch separate
   * fields, so their order within a DTO does not change the result.
   */
  private static void handleUpdateData(
      List<IndexRecommend> indexRecommendedDtos,
      Map<Long, String> periodNameMap, Map<Long, DynamicObject> fasIndexDynObjMap, Map<Long, DynamicObject> agentIndexDynObjMap) {
    if (CollectionUtils.isEmpty(indexRecommendedDtos)) {
      return;
    }
    int sysParamDecimalPoint = getSysParamDecimalPoint();
    for (IndexRecommend indexRecommendedDto : indexRecommendedDtos) {
      updateYearRate(indexRecommendedDto, agentIndexDynObjMap, sysParamDecimalPoint);
      updateYearData(fasIndexDynObjMap, sysParamDecimalPoint, indexRecommendedDto);
      updateMonthData(periodNameMap, fasIndexDynObjMap, sysParamDecimalPoint, indexRecommendedDto);
    }
  }

  /**
   * Does nothing without month data or a month bound index. An unknown chart unit falls back to a
   * divisor of 1 and an empty unit name, so values are only rounded.
   */
  private static void updateMonthData(Map<Long, String> periodNameMap,
                               Map<Long, DynamicObject> fasIndexDynObjMap, int sysParamDecimalPoint,
                               IndexRecommend indexRecommendedDto) {
    List<MonthData> monthDatas = indexRecommendedDto.getMonthDatas();
    if (CollectionUtils.isEmpty(monthDatas)) {
      return;
    }
    // 月度数据根据测算维度转换
    Long monthFasIndexId = indexRecommendedDto.getMonthFasIndexId();
    if (monthFasIndexId == null) {
      return;
    }
    String monthUnitNum = indexRecommendedDto.getMonthUnitNum();
    ChartUnitEnum monthChartUnitEnum = ChartUnitEnum.getChartUnitEnum(monthUnitNum);
    BigDecimal chartUnitDivide = Optional.ofNullable(monthChartUnitEnum)
        .map(ChartUnitEnum::getDivide)
        .orElseGet(() -> BigDecimal.valueOf(1L));
    String chartUnitName = Optional.ofNullable(monthChartUnitEnum)
        .map(ChartUnitEnum::getName)
        .orElseGet(() -> "");
    setMonthUnit(fasIndexDynObjMap, indexRecommendedDto, chartUnitName);

    // Null values keep their null but still receive a period name.
    for (MonthData monthData : monthDatas) {
      // 设置期间名称
      monthData.setPeriodName(periodNameMap.get(monthData.getPeriodId()));
      // 指标值根据测算维度转换
      BigDecimal data = monthData.getData();
      if (data == null) {
        continue;
      }
      // The divide uses HALF_UP rounding to the parameter's scale. For example, 12345.678 with a
      // divisor of 10000 and 2 places gives 1.23, and with the fallback divisor 1 it gives
      // 12345.68.
      monthData.setData(data.divide(chartUnitDivide, sysParamDecimalPoint, RoundingMode.HALF_UP));
    }
  }

  /**
   * For an amount-category index the label is the chart unit name followed by the index's unit
   * name. A unit numbered "CNY" uses the localized "元" label instead of its stored name. Any other
   * category shows the chart unit name alone.
   */
  private static void setMonthUnit(Map<Long, DynamicObject> fasIndexDynObjMap,
                                   IndexRecommend indexRecommendedDto, String chartUnitName) {
    DynamicObject monthFasIndexDynObj = fasIndexDynObjMap.get(indexRecommendedDto.getMonthFasIndexId());
    if (UnitCategoryEnum.AMOUNT.getCode().equals(monthFasIndexDynObj.getString("unitcategory"))) {
      String unitNum = monthFasIndexDynObj.getDynamicObject("unit").getString("number");
      String unitName = monthFasIndexDynObj.getDynamicObject("unit").getString("name");
      if ("CNY".equals(unitNum)) {
        String rmbUnitName = ResManager.loadKDString("元", "IndexQueryUtil_27", "fi-psa-business", new Object[0]);
        indexRecommendedDto.setMonthUnit(chartUnitName + rmbUnitName);
      } else {
        indexRecommendedDto.setMonthUnit(chartUnitName + unitName);
      }
    } else {
      indexRecommendedDto.setMonthUnit(chartUnitName);
    }
  }

  /**
   * Converts the annual value through the chart unit enum and sets its label. A percent chart unit
   * is labelled with the percent name alone. Otherwise the label follows the same amount/currency
   * rule as setMonthUnit, using the year bound index.
   */
  private static void updateYearData(Map<Long, DynamicObject> fasIndexDynObjMap, int sysParamDecimalPoint,
      IndexRecommend indexRecommendedDto) {
    String yearUnitNum = indexRecommendedDto.getYearUnitNum();
    BigDecimal yearData = indexRecommendedDto.getYearData();
    ChartUnitEnum yearChartUnitEnum = ChartUnitEnum.getChartUnitEnum(yearUnitNum);
    if (yearData == null) {
      return;
    }

    String chartUnitName = Optional.ofNullable(yearChartUnitEnum)
        .map(ChartUnitEnum::getName)
        .orElseGet(() -> "");

    indexRecommendedDto.setYearData(yearChartUnitEnum.convert(yearData, sysParamDecimalPoint));

    if (ChartUnitEnum.PERCENT.getValue().equals(yearUnitNum)) {
      indexRecommendedDto.setYearUnit(ChartUnitEnum.PERCENT.getName());
    } else {
      DynamicObject yearFasIndexDynObj = fasIndexDynObjMap.get(indexRecommendedDto.getYearFasIndexId());
      // 年度数据：主指标单位分类=金额时，展示图表单位加主指标单位；否则只展示图表单位
      if (UnitCategoryEnum.AMOUNT.getCode().equals(yearFasIndexDynObj.getString("unitcategory"))) {
        String unitNum = yearFasIndexDynObj.getDynamicObject("unit").getString("number");
        String unitName = yearFasIndexDynObj.getDynamicObject("unit").getString("name");
        if ("CNY".equals(unitNum)) {
          String rmbUnitName = ResManager.loadKDString("元", "IndexQueryUtil_27", "fi-psa-business", new Object[0]);
          indexRecommendedDto.setYearUnit(chartUnitName + rmbUnitName);
        } else {
          indexRecommendedDto.setYearUnit(chartUnitName + unitName);
        }
      } else {
        indexRecommendedDto.setYearUnit(chartUnitName);
      }
    }
  }

  /**
   * Reads "decimalpoint" from the psa app parameters of the request org. It defaults to 2 when the
   * parameter is missing or empty, and a non-numeric value makes Integer.parseInt throw
   * NumberFormatException.
   */
  private static int getSysParamDecimalPoint() {
    Long orgId = RequestContext.get().getOrgId();
    AppParam param = new AppParam(AppMetadataCache.getAppInfo("psa").getId(), orgId);
    int decimalpoint = 2;
    Object decimalpointObj = SystemParamServiceHelper.loadAppParameterFromCache(param, "decimalpoint");
    if (decimalpointObj != null && !StringUtils.isEmpty(decimalpointObj.toString())) {
      decimalpoint = Integer.parseInt(decimalpointObj.toString());
    }
    return decimalpoint;
  }

  /**
   * Reads "topnum" for the request org the same way and defaults to 6. It caps how many agent
   * indexes queryAgentIndexes collects.
   */
  private static int getSysParamTopNum() {
    Long orgId = RequestContext.get().getOrgId();
    AppParam param = new AppParam(AppMetadataCache.getAppInfo("psa").getId(), orgId);
    int topNum = 6;
    Object topNumObj = SystemParamServiceHelper.loadAppParameterFromCache(param, "topnum");
    if (topNumObj != null && StringUtils.isNotEmpty(topNumObj.toString())) {
      topNum = Integer.parseInt(topNumObj.toString());
    }
    return topNum;
  }

  /**
   * Converts the rate as a percent, then colours it using the index's "commenttype". The colour is
   * decided on the unconverted rate: a zero rate or an undefined type gets no colour.
   * Higher-better with a positive rate, or lower-better with a negative rate, is "safe", and any
   * other case is "warning". For example, lower-better with -3 is safe, and higher-better with -3
   * is a warning.
   */
  private static void updateYearRate(IndexRecommend dto, Map<Long, DynamicObject> agentIndexDynObjMap, int sysParamDecimalPoint) {
    BigDecimal yearRate = dto.getYearRate();
    if (yearRate == null) {
      return;
    }
    // 年度同比
    dto.setYearRate(ChartUnitEnum.PERCENT.convert(yearRate, sysParamDecimalPoint));

    // The DTO stores the agent index id as a string, so it is parsed back to a Long to look up the
    // loaded agent index.
    DynamicObject agentIndexDynObj = agentIndexDynObjMap.get(Long.valueOf(dto.getAgentIndexId()));
    String indexEvaluationType = agentIndexDynObj.getString("commenttype");
    boolean noDefine = EvaluationTypeEnum.NODEFINE.getCode().equals(indexEvaluationType);
    // 同比为0或未定义评价类型时，不设置颜色
    if (yearRate.compareTo(BigDecimal.ZERO) == 0 || noDefine) {
      return;
    }

    boolean largeZero = yearRate.compareTo(BigDecimal.ZERO) > 0;
    boolean higherBetter = EvaluationTypeEnum.HIGHERBETTER.getCode().equals(indexEvaluationType);
    boolean lowerBetter = EvaluationTypeEnum.LOWERBETTER.getCode().equals(indexEvaluationType);

    boolean isSafe = (higherBetter && largeZero) || (lowerBetter && !largeZero);

    // 安全色：同比>0且越大越好，或同比<0且越小越好
    if (isSafe) {
      // 安全
      dto.setRateColor("safe");
    } else {
      // 预警
      dto.setRateColor("warning");
    }
  }
}
