/*
 * A value with its display name, such as a dimension member id and name or a value tree scheme id
 * and name, as offered and selected in the front-end filters. fastjson builds it from the
 * selectedValues of a chart event.
 */
package kd.fi.psa.assistant.common.pojo;

/**
 * 值及名称
 */
public class ValueName {

    private String value;

    private String name;

    public ValueName() {
    }

    public ValueName(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
