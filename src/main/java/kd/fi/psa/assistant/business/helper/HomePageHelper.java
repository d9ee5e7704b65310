/*
 * Builds the JSON payload for a home page view. It takes the organisation and analysis period from
 * the request's options, falling back to the arguments, the request context and a derived default
 * period. It then fills company fields, the start and end month, recommended indicators and a list
 * of filter dimensions. setFilter first flattens the options into a name-to-value map, and
 * setOrgInfo and setAnalysisPeriod then append their dimensions to one shared JSONArray that the
 * result holds by reference. On a first request (no options) this generated list is returned;
 * otherwise the caller's own options are echoed back in its place.
 */
package kd.fi.psa.assistant.business.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.api.IOrgService;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.psa.assistant.common.utils.DateUtil;
import kd.fi.psa.business.helper.anls.AnlsDataServiceHelper;

/**
 *
 * 首页算子数据处理类
 *
 */
public class HomePageHelper {

    private static final Log logger = LogFactory.getLog(HomePageHelper.class);


    /** 获取首页数据 **
     * @param contentMap 请求内容，options 为过滤参数
     * @param org 组织ID，为空时取当前组织
     * @param analysisperiod 分析期间ID，为空时取默认分析期间
     */
    public static JSONObject getHomePageDetailData(Map<String, Object> contentMap,Long org, Long analysisperiod){

        // A missing "options" entry marks the first load. Otherwise it must serialise to a list of
        // filter items, each with a "number" and a "value" array.
        Object options = contentMap.get("options");

        Boolean isfirst = Objects.isNull(options);

        Map<String, String> otherFilter = new HashMap<>();
        setFilter(otherFilter, options);

        // Precedence for the organisation: an "org" filter value beats the org argument, which
        // beats the request's organisation. For example, org=null with filter value "100" gives
        // orgId 100.
        long orgId = org != null ? org : RequestContext.get().getOrgId();
        if(!StringUtils.isEmpty(otherFilter.get("org")))
            orgId = Long.parseLong( otherFilter.get("org"));

        // The list includes orgId itself so that setOrgInfo can find it and return its name. If
        // orgId is not found in bos_org, companyName stays empty.
        List<Long> allSubOrg = getAllSubordinateOrgs(orgId, true);


        JSONArray dimensionList = new JSONArray();

        String orgName = setOrgInfo(dimensionList, orgId, allSubOrg);

        JSONObject jsonObject = new JSONObject();

        JSONArray riskStatus = new JSONArray();
        JSONArray riskSort = new JSONArray();
        JSONArray report = new JSONArray();

        // riskType, riskNumber, total and the three arrays are fixed placeholders that this method
        // never fills.
        jsonObject.put("companyName", orgName);
        jsonObject.put("companyId", String.valueOf(orgId));
        jsonObject.put("riskType", "0");
        jsonObject.put("riskNumber", 0);
        jsonObject.put("total", 0);
        jsonObject.put("riskStatus", riskStatus);

        jsonObject.put("riskSort", riskSort);
        jsonObject.put("report", report);

        // The array is stored by reference, so the period dimension that setAnalysisPeriod appends
        // later still shows up in the output.
        jsonObject.put("dimensionList", dimensionList);


        //中台的分析期间对象
        JSONObject periodCurrent = new JSONObject();

        //过滤参数分析期间的值
        String analysisperiod_curr = otherFilter.get("analysisPeriod");
        DynamicObject periodDy = null;
        // A period id from the options is loaded only to set starttime and endtime. periodCurrent
        // stays empty here, which does not matter because setAnalysisPeriod reads it only on a
        // first request, when there are no options.
        if(!StringUtils.isEmpty(analysisperiod_curr)){
            //过滤参数分析期间的日期范围
            periodDy = QueryServiceHelper.queryOne("psa_analysisperiod", "id,startdate,enddate,name,number, hierarchical,isadjust", new QFilter("id", "=", Long.parseLong(analysisperiod_curr)).toArray());
            if (!Objects.isNull(periodDy)) {
                String startdate = formatDate(periodDy.getDate("startdate"),"yyyy-MM");
                String enddate = formatDate(periodDy.getDate("enddate"),"yyyy-MM");

                jsonObject.put("starttime", startdate);
                // endtime is written only when the start and end fall in different months; a
                // single-month period yields starttime alone.
                if(!startdate.equals(enddate)){
                    jsonObject.put("endtime", enddate);
                }
            }

        } else {

            // With no filter period, the analysisperiod argument is looked up by id, or else a
            // default period is derived. If either gives null, no time keys and no current period
            // are set.
            periodDy = analysisperiod != null ? QueryServiceHelper.queryOne("psa_analysisperiod", "id,startdate,enddate,name,number, hierarchical,isadjust", new QFilter("id", "=", analysisperiod).toArray()) : getDefaultAnalysisPeriod();
            if (!Objects.isNull(periodDy) ) {

                String startdate = formatDate(periodDy.getDate("startdate"),"yyyy-MM");
                String enddate = formatDate(periodDy.getDate("enddate"),"yyyy-MM");

                // The id goes into "number" so this selected value matches the option entries
                // built in setAnalysisPeriod.
                periodCurrent.put("number", periodDy.getString("id"));
                periodCurrent.put("label", periodDy.getString("name"));

                jsonObject.put("starttime", startdate);
                if(!startdate.equals(enddate)){
                    jsonObject.put("endtime", enddate);
                }

            }
        }

        // periodName is null when no period was found. It is passed with the organisation name to
        // fetch the recommended indicators.
        String periodName = periodDy!=null ? periodDy.getString("name") : null;

        //查询首页推荐指标
        jsonObject.put("indicators", IndexRecommendedHelper.queryRecommendedIndex(orgName,periodName));


        setAnalysisPeriod(periodCurrent, dimensionList, isfirst);

        // On later requests the caller's options replace the generated list, so the org dimension
        // built above is not returned.
        if(!isfirst){
            jsonObject.put("dimensionList", options);
        }


        return jsonObject;
    }


    /**
     * Chooses a default period around last month's date in three tiers. First it tries an enabled
     * period with hierarchical "4" that contains the date, then any enabled period that contains
     * it. Last, it takes the enabled hierarchical "4" period with the latest end date on or before
     * it. It returns null when all three find nothing.
     */
    private static DynamicObject getDefaultAnalysisPeriod() {
        Date lastMonth = AnlsDataServiceHelper.getLastMonthShortDate(TimeServiceHelper.now());

        String field = "id,startdate,enddate,name,number, hierarchical,isadjust";

        QFilter qFilter = new QFilter("startdate", "<=", lastMonth)
                .and("enddate", ">=", lastMonth)
                .and("enable", "=", Boolean.TRUE)
                .and("hierarchical", "=", "4");
        DynamicObject analysisPeriodObj = QueryServiceHelper.queryOne("psa_analysisperiod", field, qFilter.toArray());
        if (!ObjectUtils.isEmpty(analysisPeriodObj)) {
            return analysisPeriodObj;
        }

        qFilter = new QFilter("startdate", "<=", lastMonth)
                .and("enddate", ">=", lastMonth)
                .and("enable", "=", Boolean.TRUE);
        analysisPeriodObj = QueryServiceHelper.queryOne("psa_analysisperiod", field, qFilter.toArray());
        if (!ObjectUtils.isEmpty(analysisPeriodObj)) {
            return analysisPeriodObj;
        }

        qFilter = new QFilter("enddate", "<=", lastMonth)
                .and("enable", "=", Boolean.TRUE)
                .and("hierarchical", "=", "4");
        // The rows are sorted ascending by enddate, so the last element is the most recent period.
        DynamicObjectCollection analysisPeriodObjs = QueryServiceHelper.query("psa_analysisperiod", field, qFilter.toArray(), "enddate");
        if (!ObjectUtils.isEmpty(analysisPeriodObjs)) {
            return analysisPeriodObjs.get(analysisPeriodObjs.size() - 1);
        }

        return null;
    }


    /**
     * Runs only on first load. It lists non-adjustment periods that start at or after
     * yearBounds[0] for offset -4 and end by this year's upper bound. These are appended as a
     * "分析期间" dimension whose selected value is periodCurrent, and no dimension is added when
     * nothing matches.
     */
    private static void setAnalysisPeriod(JSONObject periodCurrent, JSONArray dimensionList, Boolean isFirst) {

        if(!isFirst){
            return;
        }

        Date date = new Date();
        Date[] yearBounds = DateUtil.getYearBounds(date, -4);
        Date[] thisYearBounds = DateUtil.getYearBounds(date, 0);

        String field = "id,startdate,enddate,name,number, hierarchical,isadjust";

        QFilter qFilter = new QFilter("startdate", ">=", yearBounds[0])
                .and("enddate", "<=", thisYearBounds[1]);
        qFilter.and("isadjust", "=", "0");

        DynamicObjectCollection bd_periods = QueryServiceHelper.query("psa_analysisperiod", field, qFilter.toArray());
        if (!bd_periods.isEmpty()) {
            JSONObject period = new JSONObject();
            period.put("number", "analysisPeriod");
            period.put("key", "分析期间");
            period.put("type", "1");

            JSONArray options = new JSONArray();
            period.put("options", options);

            JSONArray value = new JSONArray();
            value.add(periodCurrent);
            period.put("value", value);

            //期间按id排序
            bd_periods.sort(Comparator.comparing(periodObj -> periodObj.getLong("id")));

            for (DynamicObject dynamicObject : bd_periods) {
                JSONObject dimensionMerge = new JSONObject();
                dimensionMerge.put("number", dynamicObject.getString("id"));
                dimensionMerge.put("label", dynamicObject.getString("name"));
                options.add(dimensionMerge);
            }

            dimensionList.add(period);
        }
    }


    /**
     * Each item maps its "number" to the "number" of the first entry in its value array. Items
     * with no value or a blank first value are skipped, and a later item with the same number
     * overwrites an earlier one. For example, [{"number":"org","value":[{"number":"100"}]}] yields
     * org -> "100".
     */
    private static void setFilter(Map<String, String> otherFilter, Object options){

        if(null == options)
            return;

        // The round trip through a JSON string turns any serialisable shape (List of Maps,
        // JSONArray) into JSONObject items.
        JSONArray jsonArray = JSONArray.parseArray(JSONObject.toJSONString(options));

        for(Object o : jsonArray){

            JSONObject filterItem = (JSONObject)o;

            String number = filterItem.getString("number");
            JSONArray value = filterItem.getJSONArray("value");

            String numberValue = "";
            if(value != null && value.size() > 0){
                JSONObject jsonObject = (JSONObject) value.stream().findFirst().get();
                numberValue = jsonObject.getString("number");
            }
            if(StringUtils.isEmpty(numberValue))
                continue;

            if(number.equals("org")){
                otherFilter.put("org", numberValue);
            } else if(number.equals("analysisPeriod")){
                otherFilter.put("analysisPeriod", numberValue);
            } else {
                otherFilter.put(number, numberValue);
            }

        }

    }
    /**
     * 获取组织信息
     */
    private static String setOrgInfo(JSONArray dimensionList, long orgId, List<Long> allSubOrg) {

        // Builds the "组织" dimension. Its options list every organisation in allSubOrg found in
        // bos_org, while its value holds only the entry for orgId.
        JSONObject orgJsonInfo = new JSONObject();
        orgJsonInfo.put("key", "组织");
        orgJsonInfo.put("number", "org");
        orgJsonInfo.put("type", "1");

        String orgName = "";
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id,name", new QFilter[] {new QFilter("id", "in",allSubOrg)});
        JSONArray orgJsonValue = new JSONArray();
        JSONArray orgJsonOption = new JSONArray();
        for (DynamicObject org : orgs) {
            JSONObject orgJson = new JSONObject();
            long id = org.getLong("id");
            orgJson.put("label", org.getString("name"));
            orgJson.put("number", String.valueOf(id));
            orgJsonOption.add(orgJson);
            // The same JSONObject is added to both options and value, so the two arrays share that
            // instance.
            if (id == orgId) {
                orgName = org.getString("name");
                orgJson.put("label", orgName);
                orgJson.put("number", String.valueOf(id));
                orgJsonValue.add(orgJson);
            }
        }

        orgJsonInfo.put("value", orgJsonValue);
        orgJsonInfo.put("options", orgJsonOption);

        dimensionList.add(orgJsonInfo);

        return orgName;
    }

    /** 获取指定组织下属的所有组织*/
    public static List<Long> getAllSubordinateOrgs(Long id, boolean includeSelf) {
        IOrgService service = ServiceFactory.getService(IOrgService.class);
        // The includeSelf flag is passed straight through to the organisation service together
        // with the single root id.
        return service.getAllSubordinateOrgs("15", Collections.singletonList(id), includeSelf);
    }

    public static String formatDate(Date date, String format){
        // A new SimpleDateFormat is created on each call because instances are not thread-safe;
        // format throws on a null date.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(date);
    }
}
