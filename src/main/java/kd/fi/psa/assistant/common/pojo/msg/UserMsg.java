/*
 * Inbound user message whose content is either plain text or a fastjson array of parts.
 * getUserInput flattens it to one string. getOperateTypeParams builds a parameter map that always
 * holds identifyType and clientId, and it adds operateType and analysisParams only when the first
 * part carries a structured content object whose type AnalysisTypeEnum accepts as another branch.
 */
package kd.fi.psa.assistant.common.pojo.msg;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.fi.psa.assistant.common.enums.AnalysisTypeEnum;

public class UserMsg implements Serializable {

    private static final long serialVersionUID = 1L;

    private String identifyType;

    private String confirm = "";

    private Object content;

    private String clientId;



    public String getUserInput(){
        // Null or String content is returned as is. Any other content is cast to JSONArray, so a
        // different type such as a JSONObject throws ClassCastException.
        if (this.content == null || this.content instanceof String) {
            return (String) this.content;
        } else {
            return ((JSONArray) this.content).toJSONString();
        }
    }


    public Map<String, String> getOperateTypeParams(){
        // A capacity of 8 covers the at most four entries added here.
        Map<String,String> paramMap = new HashMap<>(8);
        paramMap.put("identifyType",identifyType);
        paramMap.put("clientId",clientId);

        // Null or plain-text content stops here with only the two base entries, which may
        // themselves be null.
        if (this.content == null || this.content instanceof String) {
            return paramMap;
        }

        JSONArray contentArray = (JSONArray) this.content;

        if(contentArray.isEmpty() ){
            return paramMap;
        }

        // only a structured content object in the first element carries analysis parameters
        JSONObject firstObj = contentArray.getJSONObject(0);
        Object content = firstObj.get("content");
        // A missing or textual content field in the first part also returns only the base entries.
        // Anything else is then read as a JSONObject.
        if (Objects.isNull(content) || content instanceof String){
            return paramMap;
        }
        JSONObject contentObj = firstObj.getJSONObject("content");

        String analysisType = contentObj.getString("type");

        if (!AnalysisTypeEnum.isOtherBranch(analysisType)){
            return paramMap;
        }

        // For example, a first part {"content":{"type":T,"x":1}} with T accepted yields
        // operateType T and analysisParams equal to the whole inner object serialized, type
        // included.
        paramMap.put("operateType",analysisType);

        String analysisParams = firstObj.getJSONObject("content").toJSONString();
        paramMap.put("analysisParams",analysisParams);

        return paramMap;
    }


    public String getIdentifyType() {
        return identifyType;
    }

    public void setIdentifyType(String identifyType) {
        this.identifyType = identifyType;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getConfirm() {
        return confirm;
    }

    public void setConfirm(String confirm) {
        this.confirm = confirm;
    }

    public Object getContent() {
        return content;
    }

    public void setContent(Object content) {
        this.content = content;
    }
}
