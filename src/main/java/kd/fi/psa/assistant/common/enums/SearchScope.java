/*
 * Search scope as an int code: 0 for all, 1 for indicator lineage and 2 for dimensions. The codes
 * follow declaration order, so each equals its constant's ordinal() value.
 */
package kd.fi.psa.assistant.common.enums;

/**
 * 搜索范围
 *
 */
public enum SearchScope {
    /**
     * 所有
     */
    ALL(0),

    /**
     * 指标血缘搜索
     */
    INDEX_BLOOD(1),

    /**
     * 维度搜索
     */
    DIMENSION(2);

    private final int code;

    SearchScope(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
