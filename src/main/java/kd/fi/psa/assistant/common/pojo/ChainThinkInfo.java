/*
 * Holds one step of an assistant's reasoning chain and turns it into a ChainThinkingAgentMsg whose
 * content is JSON. Callers set the category, the flags and the details, then call buildAgentMsg,
 * which first fills in defaults and works out the display flags through preBuildAgentMsg. The
 * flags fold, loading and each detail's showPercent are derived from categoryType,
 * categoryFinished and finished, so values set directly on them can be overwritten. Titles, think
 * keys and desc are only filled when empty, so values the caller sets first take priority.
 */
package kd.fi.psa.assistant.common.pojo;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.fi.psa.assistant.common.enums.ThinkCategoryType;
import kd.fi.psa.assistant.common.pojo.msg.ChainThinkingAgentMsg;

/**
 * @Description: 思考链
 */
public class ChainThinkInfo {
    /**
     * 描述
     */
    private String desc;


    /***
     * 是否折叠
     */
    private boolean fold;
    /***
     * 是否思考完成
     */
    private boolean finished;
    /***
     * 思考类型
     */
    private ThinkCategoryType categoryType;
    /***
     * 是否处于思考状态
     */
    private boolean loading;
    /***
     * 思考标题
     */

    private String title;
    /***
     * 思考子集
     */
    private List<ChainThinkInfoDetail> details = new ArrayList<>(1);
    /***
     * 类型下的操作是否完成
     */
    private boolean categoryFinished;


    /**
     * Leaves details empty; buildAgentMsg later adds one blank detail so the message always has at
     * least one entry.
     */
    public ChainThinkInfo(ThinkCategoryType categoryType) {
        this.categoryType = categoryType;
    }

    /**
     * Stores thinkValue as the first detail with no key, so processThinkTitleKey later gives it
     * the category's default key.
     */
    public ChainThinkInfo(ThinkCategoryType categoryType,
                          String thinkValue) {
        this.categoryType = categoryType;
        details.add(new ChainThinkInfoDetail(thinkValue));
    }

    /**
     * Same as the two-argument form, but also sets finished, which makes buildAgentMsg fold the
     * step and stop loading for the handled categories.
     */
    public ChainThinkInfo(ThinkCategoryType categoryType,
                          String thinkValue, boolean finished) {
        this.categoryType = categoryType;
        this.finished = finished;
        details.add(new ChainThinkInfoDetail(thinkValue));
    }

    /**
     * Returns this so several details can be added in one chained expression.
     */
    public ChainThinkInfo addDetail(ChainThinkInfoDetail detail) {
        details.add(detail);
        return this;
    }


    /**
     * Mutates this object before serialising it, through preBuildAgentMsg. Because defaults only
     * fill empty values, a second call keeps the title, keys and desc picked by the first call,
     * even if categoryFinished or finished changed in between. The output is content {des, isFold,
     * finished, chains:[{category, loading, title, detail:[{key, value, showPercent,
     * showLine}]}]}.
     */
    public ChainThinkingAgentMsg buildAgentMsg() {
        // Has to run before any field is read, because it decides title, loading, fold, desc and
        // the detail keys that are written below.
        preBuildAgentMsg();
        ChainThinkingAgentMsg thinkingAgentMsg = new ChainThinkingAgentMsg();
        JSONObject content = new JSONObject();
        content.put("des", desc);
        content.put("isFold", fold);
        content.put("finished", finished);
        JSONArray chainArray = new JSONArray();
        JSONObject chain = new JSONObject();
        // categoryType must be non-null. The switch in processThinkTitleKey already throws a
        // NullPointerException on null, before this line runs.
        chain.put("category", categoryType.getCode());
        chain.put("loading", loading);
        chain.put("title", title);
        JSONArray detailArray = new JSONArray();
        for (ChainThinkInfoDetail detail : details) {
            JSONObject detailObj = new JSONObject();
            detailObj.put("key", detail.getThinkKey());
            detailObj.put("value", detail.getThinkValue());
            detailObj.put("showPercent", detail.isShowPercent());
            detailObj.put("showLine", detail.isShowLine());
            detailArray.add(detailObj);
        }
        chain.put("detail", detailArray);
        // The chains array always holds exactly this one chain.
        chainArray.add(chain);
        content.put("chains", chainArray);
        thinkingAgentMsg.setContent(content);
        return thinkingAgentMsg;
    }

    /**
     * The order matters. Keys are picked while categoryFinished is known, then the category step
     * sets loading and showPercent, then processFinished runs last so that finished overrides
     * them.
     */
    private void preBuildAgentMsg() {
        if (details.isEmpty()) {
            details.add(new ChainThinkInfoDetail());
        }
        processThinkTitleKey();
        processCategoryFinished();
        processFinished();
    }

    /**
     * Picks the localized default title and key for the category. STATISTIC_DIMENSION and THINKING
     * get no default key, so their empty keys are set to null.
     */
    private void processThinkTitleKey() {
        String titleStr = null;
        String thinkKeyStr = null;
        switch (categoryType) {
            case INTENT:
                titleStr = ResManager.loadKDString("意图识别", "ChainThinkInfo_0", "fi-psa-assistant");
                thinkKeyStr = ResManager.loadKDString("识别用户意图：", "ChainThinkInfo_1", "fi-psa-assistant");
                break;
            case INDEX:
                titleStr = ResManager.loadKDString("指标提取", "ChainThinkInfo_2", "fi-psa-assistant");
                thinkKeyStr = ResManager.loadKDString("指标提取中...", "ChainThinkInfo_3", "fi-psa-assistant");
                break;
            case STATISTIC_DIMENSION:
                titleStr = ResManager.loadKDString("统计维度、分析方法", "ChainThinkInfo_4", "fi-psa-assistant");
                break;
            case QUERY_CONDITION:
                titleStr = ResManager.loadKDString("查询条件", "ChainThinkInfo_5", "fi-psa-assistant");
                thinkKeyStr = ResManager.loadKDString("查询条件提取中...", "ChainThinkInfo_6", "fi-psa-assistant");
                break;
            case FETCH_DATA:
                titleStr = ResManager.loadKDString("取数", "ChainThinkInfo_7", "fi-psa-assistant");
                // For FETCH_DATA the key text follows categoryFinished, but only on the first
                // build where the key is still empty.
                if (categoryFinished) {
                    thinkKeyStr = ResManager.loadKDString("取数已完成", "ChainThinkInfo_8", "fi-psa-assistant");
                } else {
                    thinkKeyStr = ResManager.loadKDString("取数中...", "ChainThinkInfo_9", "fi-psa-assistant");
                }
                break;
            case THINKING:
                if (finished) {
                    titleStr = ResManager.loadKDString("思考完成", "ChainThinkInfo_10", "fi-psa-assistant");
                } else {
                    titleStr = ResManager.loadKDString("思考中", "ChainThinkInfo_11", "fi-psa-assistant");
                }
                break;
            default:
                break;
        }
        // A title the caller set is kept. The default is used only when the title is null or
        // empty.
        if (StringUtils.isEmpty(title)) {
            title = titleStr;
        }
        for (ChainThinkInfoDetail detail : details) {
            if (StringUtils.isEmpty(detail.getThinkKey())) {
                detail.setThinkKey(thinkKeyStr);
            }
        }
    }

    /**
     * For the five tool categories, loading and every detail's showPercent simply follow
     * !categoryFinished. THINKING and any other value are left unchanged.
     */
    private void processCategoryFinished() {
        switch (categoryType) {
            case INTENT:
            case INDEX:
            case STATISTIC_DIMENSION:
            case QUERY_CONDITION:
            case FETCH_DATA:
                if (categoryFinished) {
                    this.loading = false;
                    this.details.forEach(detail -> detail.setShowPercent(false));
                } else {
                    this.loading = true;
                    this.details.forEach(detail -> detail.setShowPercent(true));
                }
                break;
            default:
                break;
        }
    }

    /**
     * For a finished tool step this forces loading false, fold true and percent hidden. For
     * example, FETCH_DATA with categoryFinished false and finished true first gets loading true
     * from the category step, and this step then sets loading false. THINKING always sets loading
     * and fold from finished and always hides percent.
     */
    private void processFinished() {
        switch (categoryType) {
            case INTENT:
            case INDEX:
            case STATISTIC_DIMENSION:
            case QUERY_CONDITION:
            case FETCH_DATA:
                if (finished) {
                    this.loading = false;
                    this.fold = true;
                    this.details.forEach(detail -> detail.setShowPercent(false));

                }
                break;
            case THINKING:
                if (finished) {
                    this.loading = false;
                    this.fold = true;
                } else {
                    this.loading = true;
                    this.fold = false;
                }
                this.details.forEach(detail -> detail.setShowPercent(false));
                break;
            default:
                break;
        }
        // finished is checked before the category, so a finished THINKING step still gets the
        // tool-completed text rather than the thinking text.
        if (StringUtils.isEmpty(desc)) {
            if (finished) {
                desc = ResManager.loadKDString("调用工具完成", "ChainThinkInfo_12", "fi-psa-assistant");
            } else if (categoryType == ThinkCategoryType.THINKING) {
                desc = ResManager.loadKDString("持续思考中", "ChainThinkInfo_13", "fi-psa-assistant");
            } else {
                desc = ResManager.loadKDString("正在调用工具", "ChainThinkInfo_14", "fi-psa-assistant");

            }

        }
    }


    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public boolean isFold() {
        return fold;
    }

    public void setFold(boolean fold) {
        this.fold = fold;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public ThinkCategoryType getCategoryType() {
        return categoryType;
    }

    public void setCategoryType(ThinkCategoryType categoryType) {
        this.categoryType = categoryType;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns the live list, so adding to it has the same effect as addDetail.
     */
    public List<ChainThinkInfoDetail> getDetails() {
        return details;
    }

    public void setDetails(List<ChainThinkInfoDetail> details) {
        this.details = details;
    }

    public boolean isCategoryFinished() {
        return categoryFinished;
    }

    public void setCategoryFinished(boolean categoryFinished) {
        this.categoryFinished = categoryFinished;
    }
}
