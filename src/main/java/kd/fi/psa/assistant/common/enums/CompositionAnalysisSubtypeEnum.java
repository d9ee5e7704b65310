/*
 * Codes for composition analysis subtypes; constants run in descending code order, so ordinal
 * never equals code.
 */
package kd.fi.psa.assistant.common.enums;

public enum CompositionAnalysisSubtypeEnum {

    INDEX_DIMENSION("2"),
    DIMENSION("1"),
    INDEX("0");

    private String code;

    CompositionAnalysisSubtypeEnum(String code) {

        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
