/*
 * Turns fetched indicator records, one group per organization and period, into chat output: a
 * header line, a progress widget for total profit, a card of tiles for the other indicators, and a
 * risk summary sentence. render passes the fetched data to getProfitNRatesData. That method sorts
 * each group's indicators, fills missing fields with defaults and tags every indicator with a
 * RiskEnum code. sendMsg then reads only that normalized structure. With a client id it sends
 * message objects and caches them; without one it sends HTML text plus an iframe link whose
 * content is stored in a local cache under a random key.
 */
package kd.fi.psa.assistant.business.workflow.actions.render;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.service.MultiLangEnumBridge;
import kd.fi.psa.assistant.business.helper.AgentLogUtil;
import kd.fi.psa.assistant.business.helper.ChatCacheHelper;
import kd.fi.psa.assistant.business.sse.utils.ChatMsgSender;
import kd.fi.psa.assistant.common.enums.AgentMsgType;
import kd.fi.psa.assistant.common.enums.ChartUnitEnum;
import kd.fi.psa.assistant.common.enums.IndexExcelEnum;
import kd.fi.psa.assistant.common.helper.LocalCacheHelper;
import kd.fi.psa.assistant.common.pojo.BizRenderInfo;
import kd.fi.psa.assistant.common.pojo.msg.ContentMsg;
import kd.fi.psa.assistant.common.pojo.msg.TextAgentMsg;

/**
 * 获取国资委一利五率指标数据
 */
public class ProfitNRatesHandler {

    private static final Log logger = LogFactory.getLog(ProfitNRatesHandler.class);
    private static final String LOG_PREFIX = "<wf_cwzdfx>--ProfitNRatesHandler";

    public static void render(BizRenderInfo bizRenderInfo) {
        // runId is taken from the client id, so the cache key used for the header text in sendMsg
        // is the same value as clientId.
        String runId = bizRenderInfo.getClientId();
        List<Map<String, Object>> fetchDatas = bizRenderInfo.getFetchDatas();
        String chatSessionId = bizRenderInfo.getChatSessionId();
        String clientId = bizRenderInfo.getClientId();
        // Normalization must run before sending, because sendMsg depends on the defaults filled in
        // here. For example, it relies on the empty-string budget trend and the non-null
        // isRiskIndex code.
        List<Map<String, Object>> datas = getProfitNRatesData(chatSessionId, fetchDatas);
        sendMsg(chatSessionId, clientId, runId, datas);
    }


    /**
     * 获取一利五率的数据并组装
     *
     * @param chatSessionId 会话id
     * @param fetchedDatas  查询出来的数据
     * @return 处理过后的数据
     */
    public static List<Map<String, Object>> getProfitNRatesData(String chatSessionId, List<Map<String, Object>> fetchedDatas) {
        // Holds one map per fetched record, each with "periods", "orgnazition" and an "index"
        // list. It stays empty when nothing was fetched.
        List<Map<String, Object>> result = new ArrayList<>(8);
        String jsonData = JSON.toJSONString(fetchedDatas);
        logger.info(LOG_PREFIX + "EchartTool, fetchedDatas={}", jsonData);
        AgentLogUtil.addLog(chatSessionId, ResManager.loadKDString("取数", "ProfitNRatesHandler_0", "fi-psa-assistant"), jsonData);
        String errorInfo = ResManager.loadKDString("抱歉，由于缺乏具体的财务数据，未查询到对应的国资委一利五率指标。您可以查阅相关资料或使用数据分析工具来完成这一任务。", "ProfitNRatesHandler_1", "fi-psa-assistant");

        // For empty or null input the localized apology is only logged and an empty list is
        // returned. sendMsg then sends just its opening line.
        if (CollectionUtils.isEmpty(fetchedDatas)) {
            logger.error(LOG_PREFIX + errorInfo);
            return result;
        }
        for (int i = 0; i < fetchedDatas.size(); i++) {
            Map<String, Object> profitNRateDatas = new HashMap<>(8);

            Map<String, Object> data = fetchedDatas.get(i);
            // A missing "periods" entry becomes an empty map, so combineNames is null and the
            // period label falls back to "".
            Map<String, Object> periods = Optional.ofNullable((Map<String, Object>) data.get("periods")).orElseGet(Collections::emptyMap);
            List<String> combineNames = (List<String>) periods.get("combineName");
            List<Map<String, Object>> indexDatas = Optional.ofNullable((List<Map<String, Object>>) data.get("index")).orElseGet(Collections::emptyList);
            List<Map<String, Object>> fetchIndexDatas = new ArrayList<>(8);
            // Entries without indexNumber are dropped before sorting. The sort uses the raw
            // natural order of indexNumber, so those values must be mutually comparable within one
            // record.
            indexDatas = indexDatas.stream().filter(v -> Objects.nonNull(v.get("indexNumber"))).collect(Collectors.toList());
            indexDatas.sort(Comparator.comparing(map -> (Comparable) map.get("indexNumber")));
            // Only the last period name is kept. For example, a list of three names yields the
            // third as the label shown in the header and the progress subtitle.
            String newName = CollectionUtils.isEmpty(combineNames) ? "" : combineNames.get(combineNames.size() - 1);
            profitNRateDatas.put("periods", newName);
            //获取组织
            String orgnazition = "";
            profitNRateDatas.put("orgnazition", orgnazition);
            for (Map<String, Object> indexData : indexDatas) {
                Map<String, Object> profitNRateData = new HashMap<>(8);
                // Every indicator starts as UNKNOWN and is changed below only when trend or
                // deviation data allows it. This guarantees sendMsg's switch always gets a
                // non-null code.
                String isRiskIndex = RiskEnum.UNKNOWN.getCode();
                profitNRateData.put("periods", newName);
                String index = (String) indexData.get(IndexExcelEnum.index.getCode());
                // Overwritten for each indicator, so the organization of the last sorted indicator
                // is the one kept at the group level.
                orgnazition = (String) indexData.get("orgnazition");
                profitNRateData.put(IndexExcelEnum.yearGrowValueDiff.getCode(), Optional.ofNullable(indexData.get(IndexExcelEnum.yearGrowValueDiff.getCode())).orElseGet(() -> "-"));
                profitNRateData.put(IndexExcelEnum.index.getCode(), index);
                // Kept as a local string for the asset-liability check below. A missing value
                // becomes "-", which that check skips.
                String yearGrowValueDiff = (String) Optional.ofNullable(indexData.get(IndexExcelEnum.yearGrowValueDiff.getCode())).orElseGet(() -> "-");
                profitNRateData.put(IndexExcelEnum.actualValue.getCode(), Optional.ofNullable(indexData.get(IndexExcelEnum.actualValue.getCode())).orElseGet(() -> "-"));
                profitNRateData.put(IndexExcelEnum.indexEvaluationType.getCode(), Optional.ofNullable(indexData.get(IndexExcelEnum.indexEvaluationType.getCode())).orElseGet(() -> "-"));
                String indexYearGrowRateTrend = (String) indexData.get(IndexExcelEnum.indexYearGrowRateTrend.getCode());
                // A trend equal to the localized "decline" marks the indicator as a risk. Any
                // other non-empty trend marks it as not a risk, and a null or empty trend leaves
                // it UNKNOWN.
                if (indexYearGrowRateTrend != null && !indexYearGrowRateTrend.isEmpty() && Objects.equals(indexYearGrowRateTrend, ResManager.loadKDString("下降", "ProfitNRatesHandler_2", "fi-psa-assistant"))) {
                    isRiskIndex = RiskEnum.IS_RISK.getCode();
                } else if (indexYearGrowRateTrend != null && !indexYearGrowRateTrend.isEmpty()) {
                    isRiskIndex = RiskEnum.NOT_RISK.getCode();
                }

                //资产负债率要求变化率在3%以内为非风险指标
                if (Objects.equals(index, ResManager.loadKDString("资产负债率", "ProfitNRatesHandler_3", "fi-psa-assistant")) && !Objects.equals(yearGrowValueDiff, "-") && !yearGrowValueDiff.isEmpty()) {
                    try {
                        // The percent sign is removed and only the part before the first dot is
                        // parsed. Traces: "-3.8%" becomes -3, so it is a risk. "2.9%" becomes 2,
                        // so it is not a risk. "-0.5%" becomes -0, so it is not a risk.
                        Double d = Double.parseDouble(yearGrowValueDiff.replace("%", "").split("\\.")[0]);
                        if (Math.abs(d) >= 3) {
                            isRiskIndex = RiskEnum.IS_RISK.getCode();
                        } else {
                            isRiskIndex = RiskEnum.NOT_RISK.getCode();
                        }
                    } catch (Exception e) {
                        // Any value that cannot be parsed is treated as a risk, and the raw text
                        // is logged.
                        isRiskIndex = RiskEnum.IS_RISK.getCode();
                        logger.error(LOG_PREFIX + "ProfitNRatesHandler, yearGrowValueDiff={}", yearGrowValueDiff);
                    }

                }
                // The trend is copied without a default, so it may be null. sendMsg only compares
                // it with Objects.equals.
                profitNRateData.put(IndexExcelEnum.indexYearGrowRateTrend.getCode(), indexData.get(IndexExcelEnum.indexYearGrowRateTrend.getCode()));
                // The execution rate and its trend default to "" rather than "-". getProgressMsg
                // and sendMsg call isEmpty and substring on them, so they must not be null.
                profitNRateData.put(IndexExcelEnum.indexBudgetExcuteRate.getCode(), Optional.ofNullable(indexData.get(IndexExcelEnum.indexBudgetExcuteRate.getCode())).orElseGet(() -> ""));
                profitNRateData.put(IndexExcelEnum.indexBudgetExcuteRateTrend.getCode(), Optional.ofNullable(indexData.get(IndexExcelEnum.indexBudgetExcuteRateTrend.getCode())).orElseGet(() -> ""));
                profitNRateData.put(IndexExcelEnum.budgetExcuteDeviation.getCode(), Optional.ofNullable(indexData.get(IndexExcelEnum.budgetExcuteDeviation.getCode())).orElseGet(() -> "-"));
                profitNRateData.put("isRiskIndex", isRiskIndex);

                profitNRateData.put(IndexExcelEnum.budgetTargetValue.getCode(), Optional.ofNullable(indexData.get(IndexExcelEnum.budgetTargetValue.getCode())).orElseGet(() -> "-"));

                profitNRateData.put(IndexExcelEnum.chartunit.getCode(), indexData.get(IndexExcelEnum.chartunit.getCode()));
                profitNRateData.put(IndexExcelEnum.suffixUnit.getCode(), indexData.get(IndexExcelEnum.suffixUnit.getCode()));

                fetchIndexDatas.add(profitNRateData);
            }
            profitNRateDatas.put("index", fetchIndexDatas);
            // The group-level organization is replaced only by a non-empty value. A null or empty
            // organization on the last indicator leaves the initial "".
            if (orgnazition != null && !orgnazition.isEmpty()) {
                profitNRateDatas.put("orgnazition", orgnazition);
            }
            result.add(profitNRateDatas);
        }
        return result;
    }


    /**
     * 发送一利五率的消息包括文本card以及风险分析文本
     *
     * @param chatSessionId 聊天id
     * @param clientId      客户端id
     * @param runId         任务id
     * @param datas         一利五率的数据 包括周期，组织，具体指标内容
     */

    private static void sendMsg(String chatSessionId, String clientId, String runId, List<Map<String, Object>> datas) {
        // Sent once before any group, even when datas is empty.
        ChatMsgSender.sendMsg(clientId, chatSessionId, ResManager.loadKDString("好的，已查询到国资委一利五率指标，请查看：", "ProfitNRatesHandler_4", "fi-psa-assistant") + "\n");
        for (Map<String, Object> profitNRateDatas : datas) {
            String periods = (String) profitNRateDatas.get("periods");
            String orgnazition = (String) profitNRateDatas.get("orgnazition");
            ContentMsg textMsg = getTextMsg(chatSessionId, periods, orgnazition);
            String text = JSON.toJSONString(Collections.singletonList(textMsg));
            // Without a client id the header is sent as an inline-styled HTML div. With one, the
            // JSON array of the message object is sent and the object is cached under runId.
            if (StringUtils.isEmpty(clientId)) {
                String style = "padding: 12px 16px; border-radius: 2px 8px 0px 0px; color: rgb(33, 33, 33); background: rgb(250, 252, 255); letter-spacing: 0.57px; font-size: 16px; line-height: 24px; font-weight: 400;";
                text = "<div style='" + style + "'>" + textMsg.getContent() + "</div>";
            } else {
                ChatCacheHelper.cacheSaveAgentMsg(runId, textMsg);
            }
            ChatMsgSender.sendMsg(clientId, chatSessionId, text);

            List<Map<String, Object>> fetchIndexDatas = (List<Map<String, Object>>) profitNRateDatas.get("index");
            ContentMsg cardMsg = new ContentMsg();
            ContentMsg progressMsg = new ContentMsg();
            cardMsg.setType("card");
            cardMsg.setAgentSessionId(chatSessionId);
            Map<String, Object> cardContent = new HashMap<>(8);
            cardContent.put("title", "");
            // The card carries an empty title, type 2, and later a "list" of tiles built by
            // getCardMsg.
            cardContent.put("type", 2);
            // Indicator names collect here, each followed by "、". The trailing separator is
            // removed after the loop.
            StringBuilder riskIndex = new StringBuilder();
            StringBuilder increaseIndex = new StringBuilder();
            StringBuilder stableIndex = new StringBuilder();

            // Sentence fragments for total profit and the asset-liability ratio stay empty unless
            // the matching indicator is seen. This lets the summary below check for emptiness.
            String existProfitRisk = "";
            String notexistProfitRisk = "";
            String assetLiabilityRatioRisk = "";
            String assetLiabilityRatioStable = "";
            List<Map<String, Object>> cardList = new ArrayList<>(8);

            for (Map<String, Object> fetchIndexData : fetchIndexDatas) {
                String isRiskIndex = (String) fetchIndexData.get("isRiskIndex");
                String index = (String) fetchIndexData.get("index");
                String indexYearGrowRateTrend = (String) fetchIndexData.get(IndexExcelEnum.indexYearGrowRateTrend.getCode());
                String indexBudgetExcuteRateTrend = (String) fetchIndexData.get(IndexExcelEnum.indexBudgetExcuteRateTrend.getCode());
                // Total profit is left out of the risk buckets. It is reported through its budget
                // trend and the progress widget instead.
                if (!Objects.equals(index, ResManager.loadKDString("利润总额", "ProfitNRatesHandler_5", "fi-psa-assistant"))) {
                    // The case labels must match the RiskEnum codes. A "notRiskIndex" indicator
                    // goes to the rising bucket only when its trend equals the localized "rise";
                    // otherwise it goes to the stable bucket.
                    switch (isRiskIndex) {
                        case "isRiskIndex":
                            if (Objects.equals(index, ResManager.loadKDString("资产负债率", "ProfitNRatesHandler_6", "fi-psa-assistant"))) {
                                // The asset-liability ratio gets its own orange-highlighted phrase
                                // instead of joining the list of declining indicators.
                                assetLiabilityRatioRisk = String.format("<span style=\"color: #FF991C;\">%1$s</span>%2$s，", ResManager.loadKDString("资产负债率", "ProfitNRatesHandler_6", "fi-psa-assistant"), ResManager.loadKDString("指标波动较大", "ProfitNRatesHandler_7", "fi-psa-assistant"));
                            } else {
                                riskIndex.append(index).append("、");
                            }
                            break;
                        case "notRiskIndex":
                            if (Objects.equals(index, ResManager.loadKDString("资产负债率", "ProfitNRatesHandler_8", "fi-psa-assistant"))) {
                                assetLiabilityRatioStable = ResManager.loadKDString("资产负债率指标保持稳定", "ProfitNRatesHandler_9", "fi-psa-assistant");
                            } else if (Objects.equals(indexYearGrowRateTrend, ResManager.loadKDString("上升", "ProfitNRatesHandler_10", "fi-psa-assistant"))) {
                                increaseIndex.append(index).append("、");
                            } else {
                                stableIndex.append(index).append("、");
                            }
                            break;
                        case "unknown":
                        default:
                            break;
                    }
                }
                if (Objects.equals(index, ResManager.loadKDString("利润总额", "ProfitNRatesHandler_11", "fi-psa-assistant"))) {
                    // The trend is "" when missing, so total profit without a budget trend adds
                    // neither the achieved nor the not-achieved phrase.
                    if (!indexBudgetExcuteRateTrend.isEmpty()) {
                        if (Objects.equals(indexBudgetExcuteRateTrend, ResManager.loadKDString("未达成", "ProfitNRatesHandler_12", "fi-psa-assistant"))) {
                            existProfitRisk = String.format("<span style=\"color: #FF991C;\">%1$s</span>%2$s，", ResManager.loadKDString("利润总额", "ProfitNRatesHandler_11", "fi-psa-assistant"), ResManager.loadKDString("指标未达成预算目标", "ProfitNRatesHandler_13", "fi-psa-assistant"));
                        } else {
                            notexistProfitRisk = ResManager.loadKDString("利润总额指标达成预算目标，", "ProfitNRatesHandler_14", "fi-psa-assistant");
                        }
                    }
                } else {
                    // Every indicator except total profit becomes one tile of the card.
                    Map<String, Object> card = getCardMsg(chatSessionId, fetchIndexData);
                    cardList.add(card);
                }
            }
            //风险分析文本
            String riskDescribe = "";
            if (riskIndex.length() > 0) {
                // The trailing "、" is removed, then the names are wrapped in an orange span. For
                // example, "A、B、" becomes a highlighted "A、B" followed by the localized "declined
                // year on year" phrase.
                riskIndex.deleteCharAt(riskIndex.length() - 1);
                String declineSuffix = "</span>" + ResManager.loadKDString("指标同比下降，", "ProfitNRatesHandler_15", "fi-psa-assistant");
                riskDescribe = "<span style=\"color: #FF991C;\">" + riskIndex + declineSuffix;
            }
            if (increaseIndex.length() > 0) {
                increaseIndex.deleteCharAt(increaseIndex.length() - 1);
                increaseIndex.append(ResManager.loadKDString("等指标实现同比提升，", "ProfitNRatesHandler_16", "fi-psa-assistant"));
            }
            if (stableIndex.length() > 0) {
                stableIndex.deleteCharAt(stableIndex.length() - 1);
                stableIndex.append(ResManager.loadKDString("等指标保持稳健，表现稳定，", "ProfitNRatesHandler_17", "fi-psa-assistant"));
            }
            // When no risk fragment exists, the risk part reads "none." Otherwise it joins the
            // profit risk, asset-liability risk and other risks, then appends the "needs
            // attention" phrase.
            if (existProfitRisk.isEmpty() && riskDescribe.isEmpty() && assetLiabilityRatioRisk.isEmpty()) {
                riskDescribe = ResManager.loadKDString("无。", "ProfitNRatesHandler_18", "fi-psa-assistant");
            } else {
                String attentionSuffix = ResManager.loadKDString("需要重点关注。", "ProfitNRatesHandler_19", "fi-psa-assistant");
                riskDescribe = existProfitRisk + assetLiabilityRatioRisk + riskDescribe + attentionSuffix;
            }
            // Picks the total-profit entries. Only the first one is used for the progress widget.
            List<Map<String, Object>> progressList = fetchIndexDatas.stream().filter(e -> ResManager.loadKDString("利润总额", "ProfitNRatesHandler_20", "fi-psa-assistant").equals(String.valueOf(e.get("index")))).collect(Collectors.toList());


            cardContent.put("list", cardList);
            cardMsg.setContent(cardContent);
            if (StringUtils.isEmpty(clientId)) {
                // Iframe height in pixels: 116 for the progress widget, plus 100 per row of two
                // tiles (rounded up), plus 25. For example, 5 tiles give 3 rows, and with progress
                // 116 + 300 + 25 = 441.
                int height = 0;
                List<Object> cacheList = new ArrayList<>(6);
                if (progressList.size() > 0) {
                    Map<String, Object> progress = progressList.get(0);
                    ContentMsg cachedProgressMsg = getProgressMsg(chatSessionId, progress);
                    // The JSON round trip turns the message object into a plain JSONObject before
                    // it is put in the cache list.
                    String s = JSONObject.toJSONString(cachedProgressMsg);
                    JSONObject jsonObject = JSONObject.parseObject(s);
                    cacheList.add(jsonObject);
                    height += 116;
                }
                BigDecimal row = new BigDecimal(cardList.size()).divide(new BigDecimal(2), RoundingMode.CEILING);
                height += 100 * row.intValue() + 25;
                String s = JSONObject.toJSONString(cardMsg);
                JSONObject jsonObject = JSONObject.parseObject(s);
                cacheList.add(jsonObject);
                logger.info(LOG_PREFIX + "textMsg: {} " + ",progressMsg: {}" + ", cardMsg: {}", JSON.toJSONString(Collections.singletonList(textMsg)), JSON.toJSONString(Collections.singletonList(progressMsg)), JSON.toJSONString(Collections.singletonList(cardMsg)));
                // The random UUID makes the key unique per send. The session id is appended to it.
                String key = "profitnrate_" + UUID.randomUUID() + chatSessionId;
                LocalCacheHelper.put(key, cacheList);
                // The domain is resolved from the tenant of the current request context.
                String domainUrl = InvokeRenderHelper.getUrl();
                // The link carries the cache key, so the mobile form psa_profitnrate_form can read
                // back the cached progress and card. The computed height is passed twice, once as
                // a JSON size and once as a plain parameter.
                String url = "[gaiiframe]" + domainUrl + "/mobile.html?form=" + "psa_profitnrate_form" + "&key=" + key + "&gaiIframeSize={\"height\":" + height + "}&gaiIframeHeight=" + height + "&gaiIframeId=" + UUID.randomUUID() + "[/gaiiframe]";
                ChatMsgSender.sendMsg(clientId, chatSessionId, url);
            } else {
                // With a client id, the progress widget is sent before the card and each is cached
                // under clientId.
                if (!progressList.isEmpty()) {
                    progressMsg = getProgressMsg(chatSessionId, progressList.get(0));
                    ChatMsgSender.sendMsg(clientId, chatSessionId, progressMsg);
                    ChatCacheHelper.cacheSaveAgentMsg(clientId, progressMsg);
                }
                ChatMsgSender.sendMsg(clientId, chatSessionId, cardMsg);
                ChatCacheHelper.cacheSaveAgentMsg(clientId, cardMsg);
            }

            logger.info(LOG_PREFIX + "textMsg: {} " + ",progressMsg: {}" + ", cardMsg: {}", JSON.toJSONString(Collections.singletonList(textMsg)), JSON.toJSONString(Collections.singletonList(progressMsg)), JSON.toJSONString(Collections.singletonList(cardMsg)));
            StringBuilder message = new StringBuilder(ResManager.loadKDString("根据国资委提出的“一利五率”经营指标体系分析，主要风险指标：", "ProfitNRatesHandler_21", "fi-psa-assistant"));
            // Fragments are joined in a fixed order and closed with "。". Most fragments already
            // end with "，" and "none." ends with "。", so the result can end in a doubled mark.
            message.append(riskDescribe).append(notexistProfitRisk).append(increaseIndex).append(stableIndex).append(assetLiabilityRatioStable).append("。");
            // When the character before the final "。" is "，" or "。", it is removed. For example,
            // "表现稳定，。" becomes "表现稳定。" and "无。。" becomes "无。".
            if (Objects.equals(message.charAt(message.length() - 2), '，') || Objects.equals(message.charAt(message.length() - 2), '。')) {
                message.deleteCharAt(message.length() - 2);
            }
            ChatMsgSender.sendMsg(clientId, chatSessionId, message.toString());
            // The summary is cached under clientId as a TextAgentMsg, unlike the header text,
            // which is cached under runId.
            ChatCacheHelper.cacheSaveAgentMsg(clientId, new TextAgentMsg().setContent(message));
        }
    }

    /**
     * Builds the header text message "<organization> as of <period> one profit five rates:". The
     * style map mirrors the inline CSS used for the HTML variant in sendMsg, with camelCase keys.
     */
    private static ContentMsg getTextMsg(String chatSessionId, String periods, String orgnazition) {
        ContentMsg textMsg;//生成文本msg
        textMsg = new ContentMsg();
        textMsg.setAgentSessionId(chatSessionId);
        textMsg.setType(AgentMsgType.text.getCode());
        Map<String, String> style = new HashMap<>(8);
        style.put("background", "rgb(250, 252, 255)");
        style.put("padding", "12px 16px");
        style.put("borderRadius", "2px 8px 0 0");
        style.put("margin", "0 -16px 12px");
        style.put("fontSize", "16px");
        style.put("lineHeight", "24px");
        style.put("letterSpacing", "0.57px");
        style.put("color", "rgb(33, 33, 33)");
        style.put("fontWeight", "400");
        textMsg.setStyle(style);
        String s = ResManager.loadKDString("截止到", "ProfitNRatesHandler_22", "fi-psa-assistant");
        String profitNRatesLabel = ResManager.loadKDString("国资委一利五率：", "ProfitNRatesHandler_23", "fi-psa-assistant");
        textMsg.setContent(orgnazition + s + periods + profitNRatesLabel);
        return textMsg;
    }

    /**
     * Builds the total-profit widget: actual value with unit, execution progress, and a list
     * holding the plan value and the gap.
     */
    private static ContentMsg getProgressMsg(String chatSessionId, Map<String, Object> fetchIndexData) {
        ContentMsg progressMsg = new ContentMsg();
        DecimalFormat decimalFormat = new DecimalFormat("#.##");
        progressMsg.setType("progress");
        progressMsg.setAgentSessionId(chatSessionId);
        Map<String, Object> progressContent = new HashMap<>(8);
        progressContent.put("title", ResManager.loadKDString("利润总额", "ProfitNRatesHandler_24", "fi-psa-assistant"));
        progressContent.put("subTitle", fetchIndexData.get("periods"));
        String actualValStr = (String) fetchIndexData.get(IndexExcelEnum.actualValue.getCode());
        String chartunit = Optional.ofNullable((String) fetchIndexData.get(IndexExcelEnum.chartunit.getCode())).orElseGet(() -> "");
        String suffixUnit = Optional.ofNullable((String) fetchIndexData.get(IndexExcelEnum.suffixUnit.getCode())).orElseGet(() -> "");
        String unit = "";
        // Values that contain "%" carry no unit. Otherwise the unit is the ChartUnitEnum name for
        // chartunit followed by suffixUnit.
        if (!actualValStr.contains("%")) {
            ChartUnitEnum chartUnitEnum = ChartUnitEnum.getChartUnitEnum(chartunit);
            unit += chartUnitEnum.getName();
            unit += suffixUnit;
        }
        // A missing actual value is shown as "-" and also clears the unit. The later plan and gap
        // values then get no unit either.
        if (Objects.equals(actualValStr, "-") || StringUtils.isEmpty(actualValStr)) {
            unit = "";
            actualValStr = "-";
        }
        String budgetTarStr = (String) fetchIndexData.get(IndexExcelEnum.budgetTargetValue.getCode());
        String progress = (String) fetchIndexData.get(IndexExcelEnum.indexBudgetExcuteRate.getCode());
        if (!progress.isEmpty()) {
            // The last character of the execution rate is dropped. For example, "85%" becomes
            // "85". An empty rate stays empty.
            progress = progress.substring(0, progress.length() - 1);
        }

        // Without a budget target there is nothing to measure progress against, so the target
        // shows "-" and progress is cleared.
        if (StringUtils.isEmpty(budgetTarStr) || Objects.equals(budgetTarStr, "-")) {
            budgetTarStr = "-";
            progress = "";
        } else {
            budgetTarStr += unit;
        }
        String diffStr = (String) fetchIndexData.get(IndexExcelEnum.budgetExcuteDeviation.getCode());
        // The unit is added to the gap only when a real value is present. "-" and empty values are
        // kept as they are.
        if (!StringUtils.isEmpty(diffStr) && !Objects.equals(diffStr, "-")) {
            diffStr += unit;
        }
        progressContent.put("num", actualValStr);
        progressContent.put("numTitle", unit);
        progressContent.put("color", "#E73E33");
        progressContent.put("progress", progress);
        List<Map<String, Object>> progressList = new ArrayList<>(8);
        Map<String, Object> planValue = new HashMap<>(8);
        planValue.put("name", ResManager.loadKDString("计划值", "ProfitNRatesHandler_25", "fi-psa-assistant"));
        planValue.put("value", budgetTarStr);
        Map<String, Object> gap = new HashMap<>(8);
        gap.put("name", ResManager.loadKDString("差距", "ProfitNRatesHandler_26", "fi-psa-assistant"));
        gap.put("value", diffStr);
        gap.put("color", "#E73E33");

        progressList.add(planValue);
        progressList.add(gap);
        progressContent.put("list", progressList);
        progressMsg.setContent(progressContent);
        return progressMsg;
    }

    /**
     * Builds one card tile: indicator name as title, year-on-year difference with unit as
     * subtitle, and the actual value with its unit.
     */
    private static Map<String, Object> getCardMsg(String chatSessionId, Map<String, Object> fetchIndexData) {
        Map<String, Object> tile = new HashMap<>(8);
        String index = (String) fetchIndexData.get("index");
        String actualVal = (String) fetchIndexData.get(IndexExcelEnum.actualValue.getCode());
        String chartunit = Optional.ofNullable((String) fetchIndexData.get(IndexExcelEnum.chartunit.getCode())).orElseGet(() -> "");
        String suffixUnit = Optional.ofNullable((String) fetchIndexData.get(IndexExcelEnum.suffixUnit.getCode())).orElseGet(() -> "");
        String unit = "";
        if (!actualVal.contains("%")) {
            ChartUnitEnum chartUnitEnum = ChartUnitEnum.getChartUnitEnum(chartunit);
            unit += chartUnitEnum.getName();
            unit += suffixUnit;
        }
        tile.put("title", index);
        String yearGrowValueDiff = (String) fetchIndexData.get(IndexExcelEnum.yearGrowValueDiff.getCode());
        // The difference defaults to "-" in getProfitNRatesData, so a missing or empty
        // difference shows as a plain "-".
        if (yearGrowValueDiff.isEmpty() || Objects.equals(yearGrowValueDiff, "-")) {
            yearGrowValueDiff = "-";
        } else {
            yearGrowValueDiff += unit;
        }
        String isRiskIndex = (String) fetchIndexData.get("isRiskIndex");
        tile.put("subtitle", yearGrowValueDiff);
        tile.put("num", actualVal);
        tile.put("unit", unit);
        // Only risk indicators get the red subtitle color. UNKNOWN and non-risk tiles carry no
        // subColor key.
        if (isRiskIndex.equals(RiskEnum.IS_RISK.getCode())) {
            tile.put("subColor", "#E73E33");
        }
        return tile;
    }


    /**
     * Classifies indicators. The code is stored in each indicator's "isRiskIndex" field and
     * matched by the switch in sendMsg.
     */
    enum RiskEnum {
        /**
         * 是否风险指标
         */
        IS_RISK("isRiskIndex", new MultiLangEnumBridge("风险指标", "ProfitNRatesHandler_27", "fi-psa-assistant")),
        /**
         * 风险未知
         */
        UNKNOWN("unknown", new MultiLangEnumBridge("未知", "ProfitNRatesHandler_28", "fi-psa-assistant")),
        /**
         * 否指标
         */
        NOT_RISK("notRiskIndex", new MultiLangEnumBridge("非风险指标", "ProfitNRatesHandler_29", "fi-psa-assistant"));

        /**
         * 编码
         */
        String code;

        /**
         * 名称
         */
        MultiLangEnumBridge name;


        RiskEnum(String code, MultiLangEnumBridge name) {
            this.name = name;
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        /**
         * Resolves the localized label through the multi-language bridge at call time.
         */
        public String getName() {
            return this.name.loadKDString();
        }


    }

}
