/*
 * One header column of an Excel download: number is the column key and name the caption that
 * ExcelHelper writes in the title row. It can be built empty or from an index detail column or an
 * index source column, copying their number and name.
 */
package kd.fi.psa.assistant.common.pojo;

/**
 * Excel 列
 */
public class ExcelColumn {

    private String number;

    private String name;

    public ExcelColumn() {
    }

    public ExcelColumn(IndexDetailColumn column) {
        this.number = column.getNumber();
        this.name = column.getName();
    }

    public ExcelColumn(IndexSourceColumn column) {
        this.number = column.getNumber();
        this.name = column.getName();
    }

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
