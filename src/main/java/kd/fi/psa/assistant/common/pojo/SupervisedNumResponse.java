/*
 * Holds one supervision figure for a single year: an index count and an enterprise scale kept as
 * strings, plus a BigDecimal value. Each field has a plain getter and setter with no validation.
 */
package kd.fi.psa.assistant.common.pojo;

import java.math.BigDecimal;

public class SupervisedNumResponse {
    private String indexNumber; // 监督问题数
    private String enterpriseScale; // 企业规模
    private BigDecimal worseValue; // 超标准值
    /**
     * This is a primitive int, so an unset year reads as 0 rather than null.
     */
    private int year; // 年份

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public String getIndexNumber() {
        return indexNumber;
    }

    public void setIndexNumber(String indexNumber) {
        this.indexNumber = indexNumber;
    }


    public String getEnterpriseScale() {
        return enterpriseScale;
    }

    public void setEnterpriseScale(String enterpriseScale) {
        this.enterpriseScale = enterpriseScale;
    }

    public BigDecimal getWorseValue() {
        return worseValue;
    }

    public void setWorseValue(BigDecimal worseValue) {
        this.worseValue = worseValue;
    }

    @Override
    public String toString() {
        // Fields are concatenated directly, so a null string or value prints as the word null.
        return "SupervisedNumResponse{" +
                "indexNumber=" + indexNumber +
                ", enterpriseScale=" + enterpriseScale +
                ", worseValue=" + worseValue +
                ", year=" + year +
                '}';
    }
}
