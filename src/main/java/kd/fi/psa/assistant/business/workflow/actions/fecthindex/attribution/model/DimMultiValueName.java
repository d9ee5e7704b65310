/*
 * Carries one dimension with its number, name and possibly several value-name pairs, as parsed
 * from a dimension combination. convertToSingleValueNames flattens it into one DimSingleValueName
 * per value.
 */
package kd.fi.psa.assistant.business.workflow.actions.fecthindex.attribution.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 维度-多个值及名称
 */
public class DimMultiValueName {
    /**
     * 维度编码
     */
    private String dimNumber;
    /**
     * 维度名称
     */
    private String dimName;
    /**
     * 值及名称列表
     */
    private List<DimValueName> valueNames;

    public DimMultiValueName(String dimNumber, String dimName, List<DimValueName> valueNames) {
        this.dimNumber = dimNumber;
        this.dimName = dimName;
        this.valueNames = valueNames;
    }

    /**
     * 转单值
     *
     * @return 单值维度
     */
    public List<DimSingleValueName> convertToSingleValueNames() {
        // Example: dimension org named Organisation with values (1, A) and (2, B) gives two
        // entries that both carry org and Organisation; no values gives an empty list.
        List<DimSingleValueName> singleValueNames = new ArrayList<>(getValueNames().size());
        for (DimValueName valueName : getValueNames()) {
            singleValueNames.add(
                new DimSingleValueName(dimNumber, valueName.getValue(), dimName, valueName.getValueName()));
        }
        return singleValueNames;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimName() {
        return dimName;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }

    public List<DimValueName> getValueNames() {
        // A null list, as passed for appended statistic dimensions, is replaced by a stored empty
        // list, so this getter never returns null.
        if (valueNames == null) {
            valueNames = new ArrayList<>(16);
        }
        return valueNames;
    }

    public void setValueNames(List<DimValueName> valueNames) {
        this.valueNames = valueNames;
    }
}
