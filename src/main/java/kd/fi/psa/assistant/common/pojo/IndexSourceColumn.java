/*
 * One column of an index source data query result: its number, which keys the row values, and its
 * display name.
 */
package kd.fi.psa.assistant.common.pojo;

/**
 * 指标来源数据列
 */
public class IndexSourceColumn {

    private String number;

    private String name;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
