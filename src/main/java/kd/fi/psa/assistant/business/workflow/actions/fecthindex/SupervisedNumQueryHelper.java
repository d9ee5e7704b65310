/*
 * Looks up regulatory benchmark rows in psa_epe_db for a list of metric ids, one industry group
 * and an enterprise scale, and maps each row to a SupervisedNumResponse. Rows from the given year
 * and the year before are both returned; no step picks one over the other.
 */
package kd.fi.psa.assistant.business.workflow.actions.fecthindex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.assistant.common.pojo.SupervisedNumResponse;

import org.apache.commons.lang3.StringUtils;

public class SupervisedNumQueryHelper {

    private final static Log log = LogFactory.getLog(SupervisedNumQueryHelper.class);

    /**
     * 根据年份和指标list查询监管口径的数值
     */
    public static List<SupervisedNumResponse> queryAllSupervisedNum(int year, List<Long> indexIds,
                                                                    Long industryId, String enterpriseScale) {
        // A zero year, an empty id list, a null or zero industry id or an empty scale returns an
        // empty list without querying.
        if (0 == year || CollectionUtils.isEmpty(indexIds)
                || null == industryId || 0 == industryId || StringUtils.isEmpty(enterpriseScale)) {
            log.info("request is empty:indexIds=" + indexIds + " industryId=" + industryId + " enterpriseScale="
                    + enterpriseScale);
            return Collections.emptyList();
        }
        // Rows match either the literal scale "A" or the given scale, so one metric can return
        // several rows per year.
        QFilter qFilter = new QFilter("enterprisescale", "in", new String[] {"A", enterpriseScale});
        qFilter.and("group","=",industryId);
        qFilter.and("index","in",indexIds);
        // releaseyear is compared as text, so a year of 10 matches "10" and "9".
        qFilter.and("releaseyear","in",new String[] {String.valueOf(year),String.valueOf(year-1)});
        DynamicObjectCollection epeDbs = QueryServiceHelper.query("psa_epe_db",
                "ind_sync_index.id,ind_sync_index.name,ind_sync_index.number,index.number,releaseyear,enterprisescale,excellentvalue,goodvalue,average,lowervalue,worsevalue",
                new QFilter[] {qFilter});
        if (epeDbs.isEmpty()) {
            return Collections.emptyList();
        }
        List<SupervisedNumResponse> list = new ArrayList<>(epeDbs.size());
        for (int i = 0; i < epeDbs.size(); i++) {
            DynamicObject epeDb = epeDbs.get(i);
            SupervisedNumResponse response = new SupervisedNumResponse();
            response.setIndexNumber(epeDb.getString("index.number"));
            response.setEnterpriseScale(epeDb.getString("enterprisescale"));
            response.setWorseValue(epeDb.getBigDecimal("worsevalue"));
            // releaseyear must hold integer text, otherwise parseInt throws and the whole query
            // fails.
            response.setYear(Integer.parseInt(epeDb.getString("releaseyear")));
            list.add(response);
        }
        return list;
    }

}
