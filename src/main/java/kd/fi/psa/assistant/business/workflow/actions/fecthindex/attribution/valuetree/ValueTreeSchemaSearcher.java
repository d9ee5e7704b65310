/*
 * Finds the value tree schemes that apply to one index and one analysis type. It builds a filter
 * list, loads the matching psa_valuetreeschema records through the platform cache, and wraps each
 * record in a ValueTreeSchema. A scheme qualifies only if it is audited and enabled, names this
 * index either as its top index or as an in-use entry, and has the requested analysis type.
 */
package kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.valuetree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.valuetree.model.ValueTreeSchema;
import kd.fi.psa.assistant.common.enums.AnalysisTypeEnum;

/**
 * 价值树方案 - 搜索类
 * <br/>
 */
public class ValueTreeSchemaSearcher {

    public List<ValueTreeSchema> searchByIndexIdAndAnalysisType(Long fasIndexId, AnalysisTypeEnum analysisType) {
        List<QFilter> qFilters = new ArrayList<>();
        // 单据状态为已审核
        qFilters.add(new QFilter("status", "=", "C"));
        // 是否启用价值树标识
        qFilters.add(new QFilter("enable", "=", "1"));
        // 分析对象为顶层指标或是明细指标且在建模信息中启用
        QFilter filterByTopIndex = new QFilter("topindex.id", "=", fasIndexId);
        // This matches an entry-entity row that lists the index with isuse set to 1. It is ORed
        // with the top-index match below, so either condition is enough.
        QFilter filterByEntryEntity = new QFilter("entryentity.isuse", "=", "1")
                .and("entryentity.fasindex.id", "=", fasIndexId);
        qFilters.add(filterByTopIndex.or(filterByEntryEntity));
        // 分析方式
        qFilters.add(new QFilter("analysistype.fbasedataid.number", "=", analysisType.getValue()));

        // loadFromCache returns a map and only its values are kept. Each ValueTreeSchema
        // constructor reads the id, number, name and tree JSON from its record straight away.
        return loadValueTreeSchema(qFilters.toArray(new QFilter[0]))
                .stream()
                .map(ValueTreeSchema::new)
                .collect(Collectors.toList());
    }

    private Collection<DynamicObject> loadValueTreeSchema(QFilter[] qFilters) {
        return BusinessDataServiceHelper.loadFromCache("psa_valuetreeschema", qFilters).values();
    }

}
