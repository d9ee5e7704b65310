/*
 * Helpers for structured vector retrieval. repoSchemaNumber serializes a parameter map to JSON,
 * logs it and calls the vectorSearch method of GaiSKService in the "ai"/"gai" application through
 * the dispatch service. queryStructRepoByNumber reads the reponumber of one gai_struct_repo
 * record, looked up by its number.
 */
package kd.fi.psa.assistant.business.helper;

import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 向量化server
 *
 */
public class VectorSchemaHelper {

    private static final Log LOG = LogFactory.getLog(VectorSchemaHelper.class);

    /**
     * 调用结构化向量检索服务
     */
    public static String repoSchemaNumber(Map<String, Object> paramsMap) {
        // An empty string is returned when the call throws, so callers cannot tell a failed call
        // from an empty result.
        String result = "";
        String params = SerializationUtils.toJsonString(paramsMap);
        LOG.info("<cwzdfx>--repoSchemaNumber params {}", params);
        try {
            // The cast is inside the try, so a non-string result is logged and an empty string is
            // returned.
            result = (String) DispatchServiceHelper.invokeBizService("ai", "gai",
                    "GaiSKService", "vectorSearch", new Object[] { params });
            LOG.info("<cwzdfx>--repoSchemaNumber result {}", result);
        } catch (Exception e) {
            LOG.error("<cwzdfx>--repoSchemaNumber error", e);
        }
        return result;
    }

    /**
     * 根据结构化库编码查询仓库编码
     */
    public static String queryStructRepoByNumber(String number) {
        QFilter filter = new QFilter("number", "=", number);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("gai_struct_repo", "number, reponumber", filter.toArray());
        // A number with no matching record gives an empty string.
        if(Objects.isNull(dynamicObject)) {
            return "";
        }
        return dynamicObject.getString("reponumber");
    }
}
