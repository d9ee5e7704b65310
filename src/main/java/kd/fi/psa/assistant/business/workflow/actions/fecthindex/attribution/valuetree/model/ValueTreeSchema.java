/*
 * Wraps one value tree scheme record and exposes its id, number, name and tree JSON. The fields
 * are read once in the constructor from the DynamicObject, and the record itself is also kept.
 * searchSubtreeByIndexId passes the stored JSON to a new ValueTreeParser on each call and returns
 * the CARD nodes for the index.
 */
package kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.valuetree.model;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.valuetree.ValueTreeParser;

public class ValueTreeSchema implements Serializable {

    private static final long serialVersionUID = -5680427487144832067L;

    private final DynamicObject valueTreeDy;

    /**
     * 价值树ID
     */
    private Long id;

    /**
     * 价值树编号
     */
    private String number;

    /**
     * 价值树名称
     */
    private String name;

    /**
     * 价值树内容
     */
    private String indexDataInfo;

    public ValueTreeSchema(DynamicObject valueTreeDy) {
        this.valueTreeDy = valueTreeDy;
        this.init(valueTreeDy);
    }

    private void init(DynamicObject valueTreeDy) {
        this.id = valueTreeDy.getLong("id");
        this.number = valueTreeDy.getString("number");
        this.name = valueTreeDy.getString("name");
        // The tree JSON comes from the field indexdatainfo_tag, not from indexdatainfo.
        this.indexDataInfo = valueTreeDy.getString("indexdatainfo_tag");
    }

    /**
     * 根据指标查找价值树子树
     *
     * @param fasIndexId 指标ID
     * @return 价值树子树
     */
    public List<ValueTreeNode> searchSubtreeByIndexId(Long fasIndexId) {
        ValueTreeParser parser = new ValueTreeParser(this.indexDataInfo);
        // fasIndexId must not be null. The result is null when the JSON cannot be parsed and empty
        // when no CARD node has this id.
        return parser.selectNodeByIndexId(fasIndexId.toString());
    }

    public DynamicObject getValueTreeDy() {
        return valueTreeDy;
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

    public String getIndexDataInfo() {
        return indexDataInfo;
    }

}
