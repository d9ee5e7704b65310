/*
 * Static helpers that gather trend-analysis inputs. One loads an enabled agent index with its
 * organization and period dimensions into a TrendAnalysisDto. Another lists period ids and names
 * for the date range that DateUtil.getPushForwardMonthStartEnd derives from the last day of the
 * previous month with a count of 12. The rest return the current organization's name and the last
 * day of the previous month.
 */
package kd.fi.psa.assistant.business.workflow.actions.trend;

import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.assistant.business.helper.PeriodTransformNewUtil;
import kd.fi.psa.assistant.common.utils.DateUtil;

public class TrendAnalysisHelper {


    /**
     * 根据指标id，获取指标参数信息
     */
    public static TrendAnalysisDto queryAgentIndexParam(String indexId) {

        TrendAnalysisDto agentIndexParam = new TrendAnalysisDto();
        QFilter qFilter = new QFilter("enable", "=", "1");
        // Long.valueOf throws NumberFormatException for a null or non-numeric id.
        QFilter idFilter = new QFilter("id", "=", Long.valueOf(indexId));
        QFilter[] qFilters = new QFilter[]{qFilter, idFilter};
        // The loaded object is used without a null check, so the id must name an enabled index.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("psa_agentindex", qFilters);

        agentIndexParam.setAgentIndexId(dynamicObject.getString("id"));
        agentIndexParam.setAgentIndexName(dynamicObject.getString("name"));

        DynamicObjectCollection dimentry = dynamicObject.getDynamicObjectCollection("dimentry");

        // Entries of type "0" fill the organization fields and type "1" the period fields; other
        // types are ignored. If several entries share a type, the last one wins.
        for (DynamicObject ob : dimentry) {
            String dimnessType = ob.getString("dimnesstype");
            DynamicObject dimension = ob.getDynamicObject("dimension");
            if ("0".equals(dimnessType)) {
                // 机构
                agentIndexParam.setDimensionOrgNum(dimension.getString("number"));
                agentIndexParam.setDimensionOrgName(dimension.getString("name"));
                agentIndexParam.setDimensionOrgSource(dimension.getString("dimensionsource.number"));
            } else if ("1".equals(dimnessType)) {
                // 期间信息
                agentIndexParam.setDimensionPeriodNum(dimension.getString("number"));
                agentIndexParam.setDimensionPeriodName(dimension.getString("name"));
                agentIndexParam.setDimensionPeriodSource(dimension.getString("dimensionsource.number"));
            }
        }
        return agentIndexParam;
    }


    /**
     * 根据期间维度来源，获取上月往前12个月的期间id与名称
     */
    public static Map<String, String> getPeriodIdList(String dimensionPeriodSource) {

        Date[] dates = DateUtil.getPushForwardMonthStartEnd( getLastDayOfPreviousMonth() , 12);

        DynamicObjectCollection dynamicObjects = PeriodTransformNewUtil.queryAllPeriodByStartEndTime(dates,
                dimensionPeriodSource, "0", "4");

        Map<String, String> periodMap = Maps.newHashMap();
        // Keyed by period id in a HashMap, so iteration order does not follow period order.
        for (DynamicObject dy : dynamicObjects) {
            periodMap.put(dy.getString("id"), dy.getString("name"));
        }
        return periodMap;
    }


    /**
     * Looks up the organization of the current request context, not one passed in, and expects
     * that organization to exist.
     */
    public static String getCurrentUserOrgName() {
        // 获取当前登录用户对应的组织名称
        DynamicObject org = QueryServiceHelper.queryOne("bos_org",
                "name", new QFilter("id", "=", RequestContext.get().getOrgId()).toArray());
        return org.getString("name");
    }


    /**
     * Called on any day in March, it returns the last day of February at 00:00 in the server's
     * default time zone; a January call yields the last day of December of the previous year.
     */
    public static Date getLastDayOfPreviousMonth() {
        LocalDate currentDate = LocalDate.now();
        LocalDate firstDayOfCurrentMonth = currentDate.withDayOfMonth(1);
        LocalDate lastDayOfPreviousMonth = firstDayOfCurrentMonth.minusDays(1);
        // 将 LocalDate 转换为 Date
        ZonedDateTime zdt = lastDayOfPreviousMonth.atStartOfDay(ZoneId.systemDefault());

        return Date.from(zdt.toInstant());
    }

}
