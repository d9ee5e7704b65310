/*
 * Wraps one dimension row of an AI index. The row's dimension id, necessity code and total value
 * are read once in the constructor and then exposed read-only. AgentIndex builds one of these for
 * each row and keys them by dimension number.
 */
package kd.fi.psa.assistant.common.pojo;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.psa.assistant.common.enums.DimensionNecessityEnum;

/**
 * AI 索引的维度信息
 */
public class AIDimension implements Serializable {
    private static final long serialVersionUID = 6977925205573451062L;
    /**
     * 维度
     */
    private Dimension dimension;
    /**
     * 必要性
     */
    private DimensionNecessityEnum necessity;
    /**
     * 维度汇总值
     */
    private String dimTotalValue;

    /**
     * The necessity code is turned into an enum through DimensionNecessityEnum.getEnum, and the
     * row must be non-null because it is read at once.
     */
    public AIDimension(DynamicObject dimEntryDy) {
        dimension = new Dimension(dimEntryDy.getLong("dimension_id"));
        necessity = DimensionNecessityEnum.getEnum(dimEntryDy.getString("dimnesstype"));
        dimTotalValue = dimEntryDy.getString("dimtotalvalue");
    }

    public Dimension getDimension() {
        return dimension;
    }

    public DimensionNecessityEnum getNecessity() {
        return necessity;
    }

    public String getDimTotalValue() {
        return dimTotalValue;
    }
}
