/*
 * Loads one psa_fasindex record by id and copies its fields. Base-category indexes also load a
 * model id and, when they aggregate a measure field, the measure object. The class can find the
 * first enabled agent index that references this index. It also turns the index's unit into a
 * display name, where an amount in CNY is shown as the localized "元" string.
 */
package kd.fi.psa.assistant.common.pojo;

import java.io.Serializable;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.assistant.common.enums.FasIndexValueCategory;
import kd.fi.psa.assistant.common.enums.UnitCategoryEnum;
import kd.fi.psa.assistant.common.helper.EntityHelper;

/**
 * FasIndex指标
 */
public class FasIndex implements Serializable {
    private static final long serialVersionUID = -7067873999633240363L;
    // 类别 - base 基础指标
    public static final String CATEGORY_BASE = "0";

    // 汇总对象 - 度量字段
    public static final String AGGREGATEOBJECT_MEASURE = "A";
    // 汇总对象 - 公式
    public static final String AGGREGATEOBJECT_FORMULA = "B";

    // dynamicobj
    private DynamicObject fasIndexDy;
    private Long id;
    private String number;
    private String name;
    private String category;
    private String unitCategory;
    // Base Index
    private Long modelId;
    private String aggregateObject;
    private FasIndexValueCategory valueCategory;
    private DynamicObject aggMeasureDy;


    /**
     * The loaded record is kept so getDisplayUnitName can read its unit fields later; the record
     * must exist.
     */
    public FasIndex(Long fasIndexId) {
        fasIndexDy = EntityHelper.queryAssertExist(fasIndexId, "psa_fasindex", "fas index");
        init(fasIndexDy);
    }

    private void init(DynamicObject fasIndexDy) {
        this.id = fasIndexDy.getLong("id");
        this.number = fasIndexDy.getString("number");
        this.name = fasIndexDy.getString("name");
        this.category = fasIndexDy.getString("category");
        this.unitCategory = fasIndexDy.getString("unitcategory");

        this.aggregateObject = fasIndexDy.getString("aggregateobject");
        this.valueCategory = FasIndexValueCategory.getByCode(fasIndexDy.getString("valuecategory"));
        // For non-base categories, modelId and aggMeasureDy stay null; a base record is expected
        // to carry a model.
        if (CATEGORY_BASE.equals(category)) {
            this.modelId = fasIndexDy.getDynamicObject("model").getLong("id");
            if (AGGREGATEOBJECT_MEASURE.equals(aggregateObject)) {
                this.aggMeasureDy = fasIndexDy.getDynamicObject("aggmeasure");
            }
        }
    }

    /**
     * 取第一个引用该指标的启用的代理指标
     * @return
     */
    public AgentIndex searchFirstAgentIndex() {
        // Matches agent indexes that reference this index either in their header or in any entry
        // row, then keeps only the enabled ones.
        QFilter fasIndexIdQFilter = new QFilter("fasindex.id", "=", id)
                .or("indexentry.index_fasindex.id", "=", id);
        QFilter enableQFilter = new QFilter("enable", "=", "1");
        DynamicObjectCollection agentIndexCol = QueryServiceHelper.query("psa_agentindex", "id",
                new QFilter[] { fasIndexIdQFilter, enableQFilter });
        // The query has no ordering, so which matching agent index comes first is not fixed; null
        // is returned when none match.
        if (!agentIndexCol.isEmpty()) {
            return new AgentIndex(agentIndexCol.get(0).getLong("id"));
        } else {
            return null;
        }
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public String getUnitCategory() {
        return unitCategory;
    }

    public Long getModelId() {
        return modelId;
    }

    public String getAggregateObject() {
        return aggregateObject;
    }

    public FasIndexValueCategory getValueCategory() {
        return valueCategory;
    }

    public DynamicObject getAggMeasureDy() {
        return aggMeasureDy;
    }

    /**
     * 将该指标的计量单位转换成对应能显示的单位名称
     * 金额为人民币 CNY,会被转换成'元'
     * 其他所有都返回对应的单位名
     * @return 结果
     */
    public String getDisplayUnitName() {
        return resolveUnitDisplayName(fasIndexDy, unitCategory);
    }


    /**
     * Static variant for callers that hold only the record; a null unitcategory is treated as "".
     */
    public static String getDisplayUnitName(DynamicObject fasIndexDy) {
        String unitCategory = Optional.ofNullable(fasIndexDy.getString("unitcategory")).orElse("");
        return resolveUnitDisplayName(fasIndexDy, unitCategory);
    }

    private static String resolveUnitDisplayName(DynamicObject fasIndexDy, String unitCategory) {
        // A null unit number or name becomes "", so the result is never null when the record has
        // these properties.
        String unitNumber = Optional.ofNullable(fasIndexDy.getString("unit.number")).orElse("");
        String unitName = Optional.ofNullable(fasIndexDy.getString("unit.name")).orElse("");
        // For example, amount with CNY gives the localized "元"; amount with another currency, or
        // any non-amount category, gives the unit name, which may be "".
        if (UnitCategoryEnum.AMOUNT.getCode().equals(unitCategory) && "CNY".equals(unitNumber)) {
            return ResManager.loadKDString("元", "FasIndex_0", "fi-psa-common");
        } else {
            return unitName;
        }
    }

}
