/*
 * Single entry point for financial index calculation and analysis-model summary queries.
 * queryFasIndexCachedDataSet first lets beforeQueryProcess rewrite the dimension filters stored on
 * the QueryFasIndexParam. It then sends the comparison type and the in and not-in filters to the
 * index calculate service, and loads the resulting cached data set by its cache id.
 * queryFasIndexData wraps that result as a DataSet. queryModelSummary turns a loose parameter map
 * into a DataQueryParam, runs the summary query, and returns code, message, total, columns and the
 * cached data set in a map.
 */
package kd.fi.psa.assistant.business.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.psa.assistant.common.pojo.AIDimension;
import kd.fi.psa.assistant.common.pojo.AgentIndex;
import kd.fi.psa.assistant.common.pojo.QueryFasIndexParam;
import kd.fi.psa.business.base.dataquery.dto.DataQueryParam;
import kd.fi.psa.business.base.dataquery.dto.DataQueryResult;
import kd.fi.psa.business.base.dataquery.service.ModelDataService;
import kd.fi.psa.business.base.fas.service.factory.FAFIndexServiceFactory;

/**
 * 财务取数，统一调用入口
 * */
public class FasIndexHelper {

    private static final Log logger = LogFactory.getLog(FasIndexHelper.class);

    /**
     * Used as the Algo context name when cached results are turned into a DataSet.
     */
    private static final String ALGO = FasIndexHelper.class.getName();


    /**
     * Static helper only; it is never instantiated.
     */
    private FasIndexHelper() {}



    /**
     * Converts the cached result with an Algo context named after this class. The dimension
     * rewrite applies only when agentIndexId is non-null and non-zero.
     */
    public static DataSet queryFasIndexData(Long agentIndexId, QueryFasIndexParam param) {
        CachedDataSet cachedDataSet = queryFasIndexCachedDataSet(agentIndexId, param);
        return cachedDataSet.toDataSet(Algo.create(ALGO), true);
    }



    /**
     * A null agent index id makes beforeQueryProcess return at once, so the caller's filters are
     * sent unchanged.
     */
    public static CachedDataSet queryFasIndexCachedDataSet(QueryFasIndexParam param) {
        return queryFasIndexCachedDataSet(null, param);
    }

    /**
     * @param agentIndexId 智能体指标id
     * @param param 查询参数
     * */
    public static CachedDataSet queryFasIndexCachedDataSet(Long agentIndexId, QueryFasIndexParam param) {
        //兼容未选择维度数值的情况，把配置了维度总值的加入其中。
        beforeQueryProcess(agentIndexId, param);

        Long fasIndexId = param.getFasIndexId();

        // The rewritten filters are sent when beforeQueryProcess produced them. Otherwise the raw
        // in and not-in filters from the parameter are used, which covers every call where no
        // rewrite ran.
        Map<String, Object> mixParams = new HashMap<>();
        mixParams.put("comparisonType", param.getComparisonType());
        mixParams.put("params", param.getAfterProcessedInDimFilters() == null ? param.getInDimFilters() : param.getAfterProcessedInDimFilters());
        mixParams.put("notIn", param.getAfterProcessedNotInDimFilters() == null ? param.getNotInDimFilters() : param.getAfterProcessedNotInDimFilters());

        logger.info("invoke FasIndexHelper commitMix start, fasIndexId: {}, params: {}", fasIndexId, mixParams);
        try {
            // The second argument of commitMix is null. The cacheId entry of the returned map
            // names the Algo cache holding the calculated rows, and a missing entry raises an
            // exception that the catch below handles.
            Map<String, Object> result = FAFIndexServiceFactory.getCalculateService().commitMix(fasIndexId, null, mixParams);
            logger.info("invoke FAFIndexCalculateService commitMix end, fasIndexId: {}, result: {}", fasIndexId, result);
            result.put("code", "success");
            if ("success".equals(result.get("code"))) {
                String cacheId = result.get("cacheId").toString();
                return Algo.getCacheDataSet(cacheId);
            }
        } catch (Exception e) {
            // Any exception from the service call or the cache lookup is rethrown as a
            // KDBizException. Its message is the localized index-calculation error text with the
            // original message filled into the placeholder, and the cause is kept.
            String message = e.getMessage();
            message = String.format(ResManager.loadKDString("指标计算异常：%s", "FasIndexHelper_0", "fi-psa-common"), message);
            throw new KDBizException(e, new ErrorCode("", message), message);
        }
        String message = String.format(ResManager.loadKDString("指标计算异常：%s", "FasIndexHelper_0", "fi-psa-common"), "parse index calculate result failed");
        throw new KDBizException(message);
    }

    /**
     * 兼容维度未选择数值的情况。
     * */
    private static void beforeQueryProcess(Long agentIndexId, QueryFasIndexParam param) {
        // A null or zero agent index id, or a null parameter, skips the rewrite and leaves the
        // after-processed filters as they were.
        if (agentIndexId == null || agentIndexId == 0L || param == null) {
            return;
        }
        //先查询智能体指标的维度总值
        Map<Long, AIDimension> totalValueNotEmptyDims = new AgentIndex(agentIndexId).getTotalValueNotEmptyDims();
        if (totalValueNotEmptyDims.isEmpty()) {
            return;
        }
        //复制已有的维度过滤条件，在副本上改写，结果写回QueryFasIndexParam。
        Map<Long, Object[]> afterProcessedInDimFilters = null;
        // Copying into new maps leaves the caller's inDimFilters and notInDimFilters maps
        // unchanged. A null map starts empty, sized for the total-value dimensions.
        if (param.getInDimFilters() == null) {
            afterProcessedInDimFilters = Maps.newHashMapWithExpectedSize(totalValueNotEmptyDims.size());
        } else {
            afterProcessedInDimFilters = new HashMap<>(param.getInDimFilters());
        }

        Map<Long, Object[]> afterProcessedNotInDimFilters = null;
        if (param.getNotInDimFilters() == null) {
            afterProcessedNotInDimFilters = Maps.newHashMapWithExpectedSize(totalValueNotEmptyDims.size());
        } else {
            afterProcessedNotInDimFilters = new HashMap<>(param.getNotInDimFilters());
        }

        logger.info("参数改写前, inDimFilters: {}, notInDimFilters: {}",
                SerializationUtils.toJsonString(afterProcessedInDimFilters),
                SerializationUtils.toJsonString(afterProcessedNotInDimFilters));

        // For each total-value dimension: an in-filter that has values is kept. An in-filter that
        // is present but empty gets the total value appended to that dimension's not-in list,
        // creating the list if needed. A dimension with no in-filter key gets an in-filter holding
        // only the total value. Example: totals {1: T1, 2: T2}, in {1: []} and not-in {1: [A]}
        // give not-in {1: [A, T1]} and in {1: [], 2: [T2]}.
        for (Map.Entry<Long, AIDimension> totalValueEntry : totalValueNotEmptyDims.entrySet()) {
            Long dimId = totalValueEntry.getKey();
            if (afterProcessedInDimFilters.containsKey(dimId)) {
                Object[] inDimValues = afterProcessedInDimFilters.get(dimId);
                if (inDimValues != null && inDimValues.length != 0) {
                    continue;
                }
                Object[] notInDimValues = afterProcessedNotInDimFilters.get(dimId);
                if (notInDimValues != null && notInDimValues.length != 0) {
                    notInDimValues = ArrayUtils.add(notInDimValues, totalValueEntry.getValue().getDimTotalValue());
                } else {
                    notInDimValues = new Object[] {totalValueEntry.getValue().getDimTotalValue()};
                }
                afterProcessedNotInDimFilters.put(dimId, notInDimValues);
            } else {
                afterProcessedInDimFilters.put(dimId, new Object[] {totalValueEntry.getValue().getDimTotalValue()});
            }
        }


        logger.info("参数改写后, inDimFilters: {}, notInDimFilters: {}",
                SerializationUtils.toJsonString(afterProcessedInDimFilters),
                SerializationUtils.toJsonString(afterProcessedNotInDimFilters));

        // The results go into separate fields so the original filters stay as passed;
        // queryFasIndexCachedDataSet prefers these when they are non-null.
        param.setAfterProcessedInDimFilters(afterProcessedInDimFilters);
        param.setAfterProcessedNotInDimFilters(afterProcessedNotInDimFilters);


    }
    


    public static Map<String, Object> queryModelSummary(Map<String, Object> param) {
        // The map is serialized to JSON and then parsed into DataQueryParam, so only keys matching
        // that class's properties carry over.
        String paramJson = SerializationUtils.toJsonString(param);
        logger.info("invoke AnalysisModelService querySummaryData start, param: {}", paramJson);
        try {
            ModelDataService dataService = new ModelDataService();
            DataQueryParam paramObj = JSONObject.parseObject(paramJson, DataQueryParam.class);
            DataQueryResult output = dataService.querySummaryData(paramObj);
            String resultJson = JSON.toJSONString(output);
            logger.info("invoke AnalysisModelService querySummaryData end, result: {}", resultJson);

            Map<String,Object> result = new HashMap<>();
            result.put("code", output.getCode());
            result.put("message", output.getMessage());
            result.put("total", output.getTotal());
            // Columns are round-tripped through JSON into a plain List, so the result map does not
            // hold the DTO column objects.
            result.put("columns", SerializationUtils.fromJsonString(JSON.toJSONString(output.getColumns()), List.class));
            String code = output.getCode();
            // Any code other than "0" counts as failure. The Exception thrown here is caught just
            // below and rewrapped, so the dataSet entry is only added on success.
            if (!"0".equals(code)) {
                throw new Exception(output.getMessage());
            }
            result.put("dataSet", Algo.getCacheDataSet(output.getDataCacheId()));
            return result;
        } catch (Exception e) {
            String message = e.getMessage();
            // Every failure, including a non-zero result code and JSON conversion errors, becomes
            // a KDBizException with the localized detail-query error code and the original
            // message.
            throw new KDBizException(e,
                    new ErrorCode("", ResManager.loadKDString("查询指标明细异常。", "FasIndexHelper_1", "fi-psa-common")), message);
        }
    }
}
