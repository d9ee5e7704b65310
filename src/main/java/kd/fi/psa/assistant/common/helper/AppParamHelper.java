/*
 * Reads parameters of the psa application from the platform's cached parameter store. Every lookup
 * builds a fresh AppParam for the current request's organization. getParamByOrg then overrides
 * that organization on its own copy only. getIndexDisplayPrecision builds on getParam to yield a
 * decimal-place count with a default.
 */
package kd.fi.psa.assistant.common.helper;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class AppParamHelper {
    private static final String APP_ID = "psa";
    private static final String KEY_DECIMALPOINT = "decimalpoint";//小数点位数

    public static Object getParam(String key){
        AppParam appParam = getAppParam();
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam,key);
    }

    public static Map<String,Object> getParams(){
        AppParam appParam = getAppParam();
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam);
    }

    public static Object getParamByOrg(Long orgId, String key){
        AppParam appParam = getAppParam();
        // The AppParam is newly built for each call, so changing its org here does not affect
        // other lookups.
        appParam.setOrgId(orgId);
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam,key);
    }

    /**
     * Resolves the application's internal id from its metadata. The org defaults to the one in the
     * current request context.
     */
    private static AppParam getAppParam(){
        AppInfo appInfo = AppMetadataCache.getAppInfo(APP_ID);
        String appId = appInfo.getId();
        Long orgId = RequestContext.get().getOrgId();
        return new AppParam(appId, "15", orgId, 0L);
    }

    /**
     * 获取指标值的最大展示精度
     */
    public static int getIndexDisplayPrecision(){
        Object precision = AppParamHelper.getParam(KEY_DECIMALPOINT);
        int defaultValue=2;
        // Only an Integer value is used. A missing value, or one stored as another type such as a
        // String or Long, falls back to 2 decimal places.
        if(precision instanceof Integer) {
            return (int)precision;
        }
        return defaultValue;
    }
}
