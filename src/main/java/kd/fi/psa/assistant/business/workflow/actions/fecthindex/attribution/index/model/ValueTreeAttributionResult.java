/*
 * Attribution result of one value tree schema: the schema id and name, the root node the
 * attribution ran on, and the attribution data of its nodes. The data list is created empty on
 * first read, so callers can add to it directly.
 */
package kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.index.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.valuetree.model.ValueTreeNode;

/**
 * 价值树归因结果
 */
public class ValueTreeAttributionResult implements Serializable {

    private static final long serialVersionUID = -2468013579246801357L;

    /**
     * 价值树方案id
     */
    private Long schemaId;

    /**
     * 价值树方案名称
     */
    private String schemaName;

    /**
     * 价值树根节点
     */
    private ValueTreeNode node;

    /**
     * 节点归因数据
     */
    private List<ValueTreeNodeAttributionData> dataList;

    public Long getSchemaId() {
        return schemaId;
    }

    public void setSchemaId(Long schemaId) {
        this.schemaId = schemaId;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public ValueTreeNode getNode() {
        return node;
    }

    public void setNode(ValueTreeNode node) {
        this.node = node;
    }

    /**
     * Creates the list lazily and returns the stored list, so additions made through it are kept.
     */
    public List<ValueTreeNodeAttributionData> getDataList() {
        if (dataList == null) {
            dataList = new ArrayList<>(16);
        }
        return dataList;
    }
}
