/*
 * Reads and writes question-and-answer history stored in the "psa_chathistorywf" entity: one
 * header per conversation, keyed by "number" (the identifyType), whose "entryentity" rows each
 * hold one message with usertype, msgtype, runid, content_tag and chatcreatetime. The write
 * methods load the header by number, then either append entry rows or rewrite one row, refresh
 * operatetime, and save the whole header in one call. The read methods turn headers and rows into
 * plain maps for display: recent conversations with a relative time built by computeTime, and one
 * conversation's rows grouped by run, with each answer linked to its question. No state is shared
 * between calls except the logger.
 */
package kd.fi.psa.assistant.business.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.psa.assistant.common.enums.MsgTypeEnum;
import kd.fi.psa.assistant.common.enums.SendTypeEnum;
import kd.fi.psa.assistant.common.pojo.ChatHistory;
import kd.fi.psa.assistant.common.pojo.ChatHistoryDetail;
import kd.fi.psa.assistant.common.pojo.msg.AgentMsg;
import kd.fi.psa.assistant.common.pojo.msg.MarkdownAgentMsg;

import org.apache.commons.lang3.time.DateUtils;

/**
 * 问答历史记录操作
 */
public class ChatHistoryHelper {

    private static final Log logger = LogFactory.getLog(ChatHistoryHelper.class);

    /**
     * 唯一标识查询历史记录
     *
     * @param identifyType 问答标识
     */
    public static DynamicObject loadDyByIdentifyType(String identifyType) {
        // Matches the header on its number; callers treat a null result as "no such conversation".
        QFilter qFilter = new QFilter("number", "=", identifyType);
        return BusinessDataServiceHelper.loadSingle("psa_chathistorywf", qFilter.toArray());
    }

    /**
     * 运行id查询
     *
     * @param runId 运行id
     */
    public static List<DynamicObject> loadDyByRunId(String runId) {
        // The filter on the entry field selects the header that holds a row of this run, but that
        // header also carries rows of every other run. Those rows are filtered out again below;
        // when no header matches, the result is an empty list.
        QFilter qFilter = new QFilter("entryentity.runid", "=", runId);
        DynamicObject chatHistoryDy = BusinessDataServiceHelper.loadSingle("psa_chathistorywf", qFilter.toArray());
        List<DynamicObject> currentRunRows = new ArrayList<>(16);
        if (chatHistoryDy != null) {
            DynamicObjectCollection chatRowCol = chatHistoryDy.getDynamicObjectCollection("entryentity");
            currentRunRows = chatRowCol.stream()
                    .filter(chat -> runId.equals(chat.getString("runid"))).collect(Collectors.toList());
        }
        return currentRunRows;
    }

    // queryRecentChatHistory查询最近一个月内的历史记录
    public static List<Map<String, Object>> queryRecentChatHistory(String name) {
        List<QFilter> filters = new ArrayList<>(1);

        // 30天--最近一个月
        Date addDay = DateUtils.addDays(new Date(), -30);

        // Restricts the list to headers sent through the qing channel that belong to the current
        // user and were used within the last 30 days.
        filters.add(new QFilter("sendtype", "=", "qing"));
        filters.add(new QFilter("chatuser", "=", RequestContext.get().getCurrUserId()));
        filters.add(new QFilter("operatetime", ">=", addDay));

        if (StringUtils.isNotEmpty(name)) {
            // Wraps the name in wildcards on both sides, so any header name containing the text
            // matches.
            filters.add(new QFilter("name", "like", '%' + name + '%'));
        }

        String selector = "name,number,modifytime,operatetime";
        // Newest operatetime comes first, so the most recently used conversation heads the list.
        DynamicObjectCollection historys = QueryServiceHelper.query("psa_chathistorywf", selector,
                filters.toArray((new QFilter[0])), "operatetime desc");

        // 计算最后一次提问的时间距离当前时间的差
        List<Map<String, Object>> list = new ArrayList<>(1);
        for (DynamicObject history : historys) {
            Map<String, Object> map = new HashMap<>(1);
            map.put("name", history.getString("name"));
            map.put("number", history.getString("number"));
            // The "modifytime" key is filled from operatetime, not modifytime, turned into display
            // text such as "2小时前" or "5月3日".
            map.put("modifytime", computeTime(history.getString("operatetime")));
            list.add(map);
        }

        return list;
    }

    /**
     * 查询历史问答列表详情
     *
     * @param number 问答标识
     */
    public static List<Map<String, Object>> queryChatHistory(String number) {
        QFilter qFilter = new QFilter("number", "=", number);
        // Returns an empty list when no conversation has this number.
        DynamicObject history = BusinessDataServiceHelper.loadSingleFromCache("psa_chathistorywf", qFilter.toArray());
        if (history == null) {
            return new ArrayList<>(0);
        }
        // 明细内容 获取
        DynamicObjectCollection contentCollection = history.getDynamicObjectCollection("entryentity");
        // Rows are ordered by chatcreatetime compared as strings, not as dates.
        List<DynamicObject> originalContents = contentCollection.stream()
                .sorted(Comparator.comparing(e -> e.getString("chatcreatetime"))).collect(Collectors.toList());

        // LinkedHashMap keeps runs in the order their earliest row appears. For example, rows
        // Q1(run a), Q2(run b), A1(run a) come out as Q1, A1, Q2, so each answer sits next to its
        // own question.
        Map<String, List<DynamicObject>> runIdGroup = new LinkedHashMap<>(10);
        // 首先基于runid分组，保证顺序
        for (DynamicObject content : originalContents) {
            String runId = content.getString("runid");
            runIdGroup.computeIfAbsent(runId, k -> new ArrayList<>(4)).add(content);
        }

        // 分组完成后，组装
        List<DynamicObject> contents = new ArrayList<>(originalContents.size());
        for (Map.Entry<String, List<DynamicObject>> entry : runIdGroup.entrySet()) {
            contents.addAll(entry.getValue());
        }

        List<Map<String, Object>> list = new ArrayList<>(8);
        int count = 1;
        for (DynamicObject next : contents) {
            String msgtype = next.getString("msgtype");
            // 指标问答历史记录 细分差词和方法参数中的图表信息，记录中不显示图表
            if (MsgTypeEnum.CLARIFY_RESULT.getValue().equals(msgtype)
                    || MsgTypeEnum.METHOD_PARAM.getValue().equals(msgtype)
                    || MsgTypeEnum.DATA_QUERY.getValue().equals(msgtype)) {
                // Clarify results, method parameters and data-query rows are hidden from the
                // history and do not use up a seq number.
                continue;
            }
            String parentId = "";
            if (MsgTypeEnum.ANSWER.getValue().equals(msgtype)) {
                String runId = next.getString("runid");
                // For an answer, scans every row for a question or follow-up in the same run and
                // uses the id of any match as parentId. When there is none, parentId stays empty
                // and no "parentId" key is written.
                Optional<DynamicObject> opt = contents.stream()
                        .filter(p ->
                                p.getString("runid") != null && p.getString("runid").equals(runId) &&
                                        (MsgTypeEnum.QUESTION.getValue().equals(p.getString("msgtype")) ||
                                                MsgTypeEnum.FOLLOW_UP.getValue().equals(p.getString("msgtype"))))
                        .findAny();
                if (opt.isPresent()) {
                    parentId = opt.get().getPkValue().toString();
                }
            }

            Map<String, Object> map = new HashMap<>(6);
            map.put("historyid", history.getPkValue().toString());
            map.put("id", next.getPkValue().toString());
            // seq starts at 1 and counts only the rows actually returned.
            map.put("seq", count++);
            if (StringUtils.isNotEmpty(parentId)) {
                map.put("parentId", parentId);
            }
            String usertype = next.getString("usertype");
            map.put("type", usertype);
            map.put("skillType", null);
            map.put("skillId", null);
            String msg = next.getString("content_tag");
            // "msg" defaults to an empty JSON array. Content that parses as a JSON array replaces
            // it; content that fails to parse is wrapped as a single markdown message, so
            // plain-text rows still display.
            JSONArray json = new JSONArray(1);
            map.put("msg", json);
            if (StringUtils.isNotEmpty(msg)) {
                try {
                    json = JSON.parseArray(msg);
                    map.put("msg", json);
                } catch (Exception e) {
                    List<AgentMsg> msgList = new ArrayList<>(1);
                    MarkdownAgentMsg msgFormat = new MarkdownAgentMsg();
                    msgFormat.setContent(msg);
                    msgList.add(msgFormat);
                    map.put("msg", msgList);
                }
            }
            map.put("createtime", next.getString("chatcreatetime"));
            map.put("comment", next.getString("comment"));
            list.add(map);
        }

        return list;
    }

    /**
     * 保存历史 带参数
     *
     * @param chatHistory 问答历史
     */
    public static void saveChatHistory(ChatHistory chatHistory) {
        // A missing header is created in memory here. All details are then appended and everything
        // is persisted in the single save below.
        DynamicObject chatHistoryDy = loadDyByIdentifyType(chatHistory.getIdentifyType());
        if (Objects.isNull(chatHistoryDy)) {
            chatHistoryDy = newChatHistory(chatHistory);
        }
        for (ChatHistoryDetail detail : chatHistory.getChatHistoryDetails()) {
            addChatDetail(chatHistoryDy, detail);
        }
        SaveServiceHelper.save(new DynamicObject[]{chatHistoryDy});
    }

    /**
     * 修改历史记录
     *
     * @param identifyType 问答标识
     * @param name         名称
     */
    public static boolean modifyHistory(String identifyType, String name) {
        DynamicObject history = BusinessDataServiceHelper.loadSingle("psa_chathistorywf",
                new QFilter[]{new QFilter("number", "=", identifyType)});
        if (history == null) {
            return false;
        }
        history.set("name", name);
        // True when the save call returns a non-null result; false when no header has this number.
        return SaveServiceHelper.save(new DynamicObject[]{history}) != null;
    }

    /**
     * 删除历史问答数据
     *
     * @param identifyType 问答标识
     */
    public static boolean deleteHistory(String identifyType) {
        // An empty identifier returns false without running any delete.
        if (StringUtils.isEmpty(identifyType)) {
            return false;
        }
        int delete = DeleteServiceHelper.delete("psa_chathistorywf",
                new QFilter[]{new QFilter("number", "=", identifyType)});
        // True when at least one record was deleted.
        return delete != 0;
    }

    /**
     * Replaces the message elements of the given type in the newest robot row that contains one.
     * When no robot row contains that type, appends a new robot row holding chatMsg. Returns false
     * only when the header is missing.
     */
    public static boolean updateIndicatorRobotHistory(String identifyType, List<AgentMsg> chatMsg, String type,
                                                      String msgtype, String thisTimeRunId) {
        DynamicObject history = BusinessDataServiceHelper.loadSingle("psa_chathistorywf",
                new QFilter[]{new QFilter("number", "=", identifyType)});
        if (history == null) {
            return false;
        }
        // 修改运行时间
        history.set("operatetime", new Date());
        DynamicObjectCollection chatRow = history.getDynamicObjectCollection("entryentity");

        // Robot rows are sorted newest first, so the loop below stops at the latest row that
        // contains the type.
        List<DynamicObject> objects = chatRow.stream().filter(v -> v.getString("usertype").equals("robot"))
                .sorted((o1, o2) -> o2.getDate("chatcreatetime").compareTo(o1.getDate("chatcreatetime")))
                .collect(Collectors.toList());

        DynamicObject chat = null;
        for (DynamicObject dynamicObject : objects) {
            // Rows whose content_tag is not a JSON array of objects throw here and are skipped.
            try {
                JSONArray jsonArray = JSONObject.parseArray(dynamicObject.getString("content_tag"));
                boolean flag = false;
                for (Object obj : jsonArray) {
                    JSONObject jsonObject = (JSONObject) obj;
                    String confirmType = jsonObject.getString("type");
                    if (type.equals(confirmType)) {
                        flag = true;
                        break;
                    }
                }

                if (flag) {
                    chat = dynamicObject;
                    break;
                }

            } catch (Exception e) {
                continue;
            }
        }

        if (!Objects.isNull(chat)) {
            // 修改
            JSONArray newArray = new JSONArray();

            // Keeps every element of a different type and then appends chatMsg. For example,
            // [{type:a},{type:b}] updated with type b and chatMsg [x] becomes [{type:a}, x]. The
            // row's runid and msgtype are left unchanged.
            JSONArray jsonArray = JSONObject.parseArray(chat.getString("content_tag"));
            for (Object obj : jsonArray) {
                JSONObject jsonObject = (JSONObject) obj;

                String confirmType = jsonObject.getString("type");
                if (type.equals(confirmType)) {
                    continue;
                }
                newArray.add(jsonObject);
            }
            newArray.addAll(chatMsg);

            chat.set("content_tag", JSON.toJSONString(newArray));
            // Saving the header persists the edited entry row together with the new operatetime.
            SaveServiceHelper.save(new DynamicObject[]{history});

        } else {
            // 新增
            chat = chatRow.addNew();
            chat.set("usertype", "robot");
            chat.set("chatcreatetime", new Date());
            chat.set("content_tag", JSON.toJSONString(chatMsg));

            // New rows always start with comment "0", as in the other write paths.
            chat.set("comment", "0");
            chat.set("runid", thisTimeRunId);
            chat.set("msgtype", msgtype);

            SaveServiceHelper.save(new DynamicObject[]{history});
        }

        return true;
    }

    // add问答详情
    public static void addChatHistoryDetail(String identifyType, ChatHistoryDetail detail) {
        // Unlike saveChatHistory, a missing header is not created; the detail is silently dropped.
        DynamicObject history = loadDyByIdentifyType(identifyType);
        if (Objects.isNull(history)) {
            return;
        }
        addChatDetail(history, detail);
        SaveServiceHelper.save(new DynamicObject[]{history});
    }

    /**
     * 机器人使用框提交时 保存提交内容
     *
     * @param paramStr 参数
     */
    public static void saveParamHistory(String paramStr) {
        logger.info("wf_cwzdfx saveParamHistory paramStr {}", paramStr);

        // paramStr must be a JSON object with identifyType, runId and dimensionParams, where
        // dimensionParams is itself a JSON array encoded as a string.
        JSONObject params = JSON.parseObject(paramStr);

        String identifyType = params.getString("identifyType");
        String runId = params.getString("runId");
        DynamicObject history = loadDyByIdentifyType(identifyType);
        if (Objects.isNull(history)) {
            logger.info("wf_cwzdfx saveParamHistory history is empty");
            return;
        }

        String dimensionParamsStr = params.getString("dimensionParams");
        if (StringUtils.isEmpty(dimensionParamsStr)) {
            logger.info("wf_cwzdfx saveParamHistory dimensionParamsStr is empty");
            return;
        }
        JSONArray resultArr = new JSONArray();

        JSONArray dimensionParams = JSON.parseArray(dimensionParamsStr);
        // Each element's index.id and index.name become id and title, and its list is copied as
        // is, giving one entry per indicator.
        for (int i = 0; i < dimensionParams.size(); i++) {
            JSONObject jsonObject = dimensionParams.getJSONObject(i);
            JSONObject index = jsonObject.getJSONObject("index");
            String id = index.getString("id");
            String name = index.getString("name");
            JSONObject jsonObjectRes = new JSONObject();
            jsonObjectRes.put("id", id);
            jsonObjectRes.put("title", name);
            jsonObjectRes.put("list", jsonObject.getJSONArray("list"));
            resultArr.add(jsonObjectRes);
        }
        Date date = new Date();
        // 修改运行时间
        history.set("operatetime", date);
        DynamicObjectCollection chatRow = history.getDynamicObjectCollection("entryentity");
        // Stored as a user row of type CLARIFY_RESULT, which queryChatHistory leaves out of the
        // visible history.
        DynamicObject chat = chatRow.addNew();
        chat.set("usertype", "user");
        chat.set("chatcreatetime", date);
        chat.set("content_tag", resultArr.toJSONString());
        chat.set("comment", "0");
        chat.set("runid", runId);
        chat.set("msgtype", MsgTypeEnum.CLARIFY_RESULT.getValue());

        SaveServiceHelper.save(new DynamicObject[]{history});
    }

    /**
     * Appends one row without saving; callers must save the header afterwards. The same timestamp
     * is used for the header's operatetime and the row's chatcreatetime.
     */
    private static void addChatDetail(DynamicObject chatHistoryDy, ChatHistoryDetail detail) {
        if (Objects.isNull(chatHistoryDy)) {
            return;
        }
        Date now = new Date();
        // 修改运行时间
        chatHistoryDy.set("operatetime", now);
        DynamicObjectCollection chatRow = chatHistoryDy.getDynamicObjectCollection("entryentity");
        DynamicObject chat = chatRow.addNew();
        chat.set("usertype", detail.getUserType());
        chat.set("chatcreatetime", now);
        chat.set("content_tag", detail.getContent());
        // msgtype stays unset when the detail has no message type.
        if (detail.getMsgType() != null) {
            chat.set("msgtype", detail.getMsgType().getValue());
        }
        chat.set("comment", "0");
        chat.set("runid", detail.getRunId());
    }

    private static DynamicObject newChatHistory(ChatHistory chatHistory) {
        String identifyType = chatHistory.getIdentifyType();
        String chatSessionId = chatHistory.getChatSessionId();

        // 取前25个字符
        String input = chatHistory.getInput();
        // The conversation name is the first 25 characters of the input; a 40-character question
        // keeps only its first 25.
        String name = input.length() <= 25 ? input : input.substring(0, 25);

        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("psa_chathistorywf");
        dynamicObject.set("sendtype", SendTypeEnum.QING.getType());
        dynamicObject.set("number", identifyType);
        dynamicObject.set("name", name);
        dynamicObject.set("chatsessionid", chatSessionId);
        dynamicObject.set("chatuser", RequestContext.get().getCurrUserId());
        // Nothing is saved here; the caller persists the new header together with its first rows.
        dynamicObject.set("enable", "1");
        dynamicObject.set("status", "A");

        return dynamicObject;

    }

    /**
     * Turns a stored timestamp string into display text relative to now, and returns null or empty
     * input unchanged.
     */
    private static String computeTime(String time) {

        if (StringUtils.isEmpty(time)) {
            return time;
        }

        // 将时间字符串转为 LocalDateTime
        String formatstr = "yyyy-MM-dd HH:mm:ss.SSS".substring(0, time.length());
        LocalDateTime parsedTime = LocalDateTime.parse(time, DateTimeFormatter.ofPattern(formatstr));

        // 当前时间
        LocalDateTime now = LocalDateTime.now();

        // 计算时间差
        Duration duration = Duration.between(parsedTime, now);
        // Each of these is a truncated total of the whole duration, so 1 hour 30 minutes gives
        // hours 1 and minutes 90, which is why the checks below run from the largest unit down.
        long days = duration.toDays();
        long hours = duration.toHours();
        long minutes = duration.toMinutes();
        long seconds = duration.getSeconds();

        // 根据条件输出格式化字符串
        if (days > 0) {
            // For a day or more, keeps the date part before the last space and drops the leading
            // zero of month and day, so "05-03" becomes "5月3日".
            int index = time.lastIndexOf(" ");
            String handletime = time.substring(0, index);
            String[] parts = handletime.split("-");
            if (parts.length < 3) {
                return handletime;
            }
            parts[1] = parts[1].startsWith("0") ? parts[1].replace("0", "") : parts[1];
            parts[2] = parts[2].startsWith("0") ? parts[2].replace("0", "") : parts[2];
            // 将 parts[1] 和 parts[2] 转换为中文日期格式
            return String.format(ResManager.loadKDString("%1$s月%2$s日", "ChatHistoryHelper_0",
                    "fi-psa-assistant"), parts[1], parts[2]);
        } else if (hours != 0) {
            // Less than a day but at least an hour: for example, 2 hours 40 minutes gives "2小时前".
            return String.format(ResManager.loadKDString("%s小时前", "ChatHistoryHelper_1",
                    "fi-psa-assistant"), hours);
        } else if (minutes != 0) {
            return String.format(ResManager.loadKDString("%s分钟前", "ChatHistoryHelper_2",
                    "fi-psa-assistant"), minutes);
        } else if (seconds >= 0) {
            // Anything under a minute, including exactly now, shows as "1分钟前".
            return ResManager.loadKDString("1分钟前", "ChatHistoryHelper_3", "fi-psa-assistant");
        }

        // Reached only when the timestamp lies less than a minute in the future.
        return time;
    }


}
