/*
 * Search mode as an int code: 0 for accurate search and 1 for global search, with no lookup from a
 * code back to its constant.
 */
package kd.fi.psa.assistant.common.enums;

/**
 * 搜索模式
 *
 */
public enum SearchMode {
    /**
     * 精准搜索
     */
    ACCURATE(0),

    /**
     * 全局搜索
     */
    GLOBAL(1);

    private final int code;

    SearchMode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
