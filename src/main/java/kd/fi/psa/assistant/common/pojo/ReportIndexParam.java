/*
 * Holds the inputs of a report index request. Other dimensions and the statistic setting are
 * fastjson JSONObjects. The rest are an industry number and id, a list of index numbers, a map
 * from a number to index ids, an organization id, and company ids joined by commas into one
 * string. The class only stores these values; splitting companyId and filling cpMap happen in the
 * callers.
 */
package kd.fi.psa.assistant.common.pojo;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

public class ReportIndexParam {
    /** 其他维度 **/
    private JSONObject otherDimension;
    /** 行业编码 **/
    private String industryNumber;
    /** 行业id **/
    private String industryId;
    /** 指标编码集 **/
    private List<String> indexNumbers;
    /** 编码-指标id映射集,方便查找 **/
    private Map<String,List<String>> cpMap;
    /** 组织id **/
    private Long bosorgId;
    /** 公司id 多个用逗号隔开 **/
    private String companyId;
    /** 统计方式 **/
    private JSONObject statistic;

    public JSONObject getOtherDimension() {
        return otherDimension;
    }

    public void setOtherDimension(JSONObject otherDimension) {
        this.otherDimension = otherDimension;
    }

    public String getIndustryNumber() {
        return industryNumber;
    }

    public void setIndustryNumber(String industryNumber) {
        this.industryNumber = industryNumber;
    }

    public String getIndustryId() {
        return industryId;
    }

    public void setIndustryId(String industryId) {
        this.industryId = industryId;
    }

    public List<String> getIndexNumbers() {
        return indexNumbers;
    }

    public void setIndexNumbers(List<String> indexNumbers) {
        this.indexNumbers = indexNumbers;
    }

    /**
     * Returns the stored map itself, so changes made through it are seen by every holder of this
     * object.
     */
    public Map<String, List<String>> getCpMap() {
        return cpMap;
    }

    public void setCpMap(Map<String, List<String>> cpMap) {
        this.cpMap = cpMap;
    }

    public Long getBosorgId() {
        return bosorgId;
    }

    public void setBosorgId(Long bosorgId) {
        this.bosorgId = bosorgId;
    }

    /**
     * Returns the raw comma-joined string, which callers split to get each company id.
     */
    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public JSONObject getStatistic() {
        return statistic;
    }

    public void setStatistic(JSONObject statistic) {
        this.statistic = statistic;
    }
}
