/*
 * Carries one assistant reply from data fetching to rendering. It holds the session id, client id
 * and user input that identify the exchange, the answering agent and the fetched rows. It also
 * holds optional statistics, chart data, prompt settings and an error message. The constructors
 * fill the identity fields and the rows, and the longest one also fills both statistics objects.
 * Everything else stays null until its setter is called. Setters assign directly, with no
 * validation or copying.
 */
package kd.fi.psa.assistant.common.pojo;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.fi.psa.assistant.common.enums.AgentEnum;

/**
 * ai助手各消息的内容（指标、扩展指标、普通问题、扩展问题）统一外层容器
 */
public class BizRenderInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 上下文 id
     */
    private String chatSessionId;

    /**
     * 客户端 id
     */
    private String clientId;

    /**
     * 用户输入的内容：智能前端最新输入内容
     */
    private String userInput;

    /**
     * 智能主体
     */
    private AgentEnum agentEnum;

    /**
     * 获取的真实数据
     */
    private List<Map<String, Object>> fetchDatas;

    private JSONObject statistic;

    private JSONObject statisticsParam;

    /**
     * 错误信息
     */
    private String errorMessage;

    /**
     * The three prompt fields are filled only through their setters; no constructor takes them.
     */
    private String promptNumber;

    private String promptUserInput;

    private Map<String, String> promptVarMap;

    /**
     * No constructor accepts chartData, so it is null until setChartData is called.
     */
    public JSONObject getChartData() {
        return chartData;
    }

    public void setChartData(JSONObject chartData) {
        this.chartData = chartData;
    }

    private JSONObject chartData;

    /**
     * Copies session id, client id and user input out of the task flow parameters once, so later
     * changes to that object are not seen here.
     */
    public BizRenderInfo(TaskFlowParam taskFlowParam, AgentEnum agentEnum, List<Map<String, Object>> fetchDatas) {
        this.chatSessionId = taskFlowParam.getChatSessionId();
        this.clientId = taskFlowParam.getClientId();
        this.userInput = taskFlowParam.getUserInput();
        this.agentEnum = agentEnum;
        // The list is stored as given, so this object and the caller share it, and changes on
        // either side are visible to both.
        this.fetchDatas = fetchDatas;
    }

    public BizRenderInfo(String chatSessionId, String clientId, String userInput, AgentEnum agentEnum, List<Map<String, Object>> fetchDatas) {
        this.chatSessionId = chatSessionId;
        this.clientId = clientId;
        this.userInput = userInput;
        this.agentEnum = agentEnum;
        this.fetchDatas = fetchDatas;
    }

    /**
     * This is the only constructor that fills statistic and statisticsParam; the other two leave
     * both null.
     */
    public BizRenderInfo(String chatSessionId, String clientId, String userInput, AgentEnum agentEnum, List<Map<String, Object>> fetchDatas, JSONObject statistic, JSONObject statisticsParam) {
        this.chatSessionId = chatSessionId;
        this.clientId = clientId;
        this.userInput = userInput;
        this.agentEnum = agentEnum;
        this.fetchDatas = fetchDatas;
        this.statistic = statistic;
        this.statisticsParam = statisticsParam;
    }

    public JSONObject getStatisticsParam() {
        return statisticsParam;
    }

    public void setStatisticsParam(JSONObject statisticsParam) {
        this.statisticsParam = statisticsParam;
    }

    public JSONObject getStatistic() {
        return statistic;
    }

    public void setStatistic(JSONObject statistic) {
        this.statistic = statistic;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }

    public List<Map<String, Object>> getFetchDatas() {
        return fetchDatas;
    }

    /**
     * Replaces the stored reference only; the previous list is left as it was.
     */
    public void setFetchDatas(List<Map<String, Object>> fetchDatas) {
        this.fetchDatas = fetchDatas;
    }

    public AgentEnum getAgentEnum() {
        return agentEnum;
    }

    public void setAgentEnum(AgentEnum agentEnum) {
        this.agentEnum = agentEnum;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * The error message is null unless this setter is called, since no constructor accepts one.
     */
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getPromptNumber() {
        return promptNumber;
    }

    public void setPromptNumber(String promptNumber) {
        this.promptNumber = promptNumber;
    }

    public String getPromptUserInput() {
        return promptUserInput;
    }

    public void setPromptUserInput(String promptUserInput) {
        this.promptUserInput = promptUserInput;
    }

    public Map<String, String> getPromptVarMap() {
        return promptVarMap;
    }

    public void setPromptVarMap(Map<String, String> promptVarMap) {
        this.promptVarMap = promptVarMap;
    }
}
