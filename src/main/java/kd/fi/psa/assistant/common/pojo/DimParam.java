/*
 * A serialisable set of four string values for a dimension: id, number, type, and source entity
 * number. DimFilter holds it as its param. Every field is null until its setter is called.
 */
package kd.fi.psa.assistant.common.pojo;

import java.io.Serializable;

public class DimParam implements Serializable {
    /**
     * A fixed id keeps the stream version stable for this class.
     */
    private static final long serialVersionUID = 1L;
    /**
     * 维度ID
     */
    private String dimId;
    /**
     * 维度编码
     */
    private String dimNumber;
    /**
     * 维度类型
     */
    private String dimType;
    /**
     * 原主实体编码
     */
    private String srcEntityNumber;

    public String getDimId() {
        return dimId;
    }

    public void setDimId(String dimId) {
        this.dimId = dimId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public String getSrcEntityNumber() {
        return srcEntityNumber;
    }

    public void setSrcEntityNumber(String srcEntityNumber) {
        this.srcEntityNumber = srcEntityNumber;
    }
}
