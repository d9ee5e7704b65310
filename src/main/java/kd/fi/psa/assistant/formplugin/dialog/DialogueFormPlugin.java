/*
 * Hosts a chat page in an iframe and acts as its message bridge. The page sends custom events
 * whose JSON holds a content map with a msgType. customEvent routes each type to a query or
 * action, then replies through postMessage tagged with that same msgType. Privacy-agreement checks
 * decide whether the iframe or the "content" container is shown, and agreement and tip dialogs
 * open inside that container. closedCallBack re-runs the check using the entrance source that the
 * "entrance" message saved in the page cache.
 */
package kd.fi.psa.assistant.formplugin.dialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.IFrameMessage;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.IFrame;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.psa.assistant.business.helper.ChatHistoryHelper;
import kd.fi.psa.assistant.business.helper.GaiProcessHelper;
import kd.fi.psa.assistant.business.helper.HomePageHelper;
import kd.fi.psa.assistant.business.subscribe.service.IndexSubscriptionService;
import kd.fi.psa.assistant.common.enums.H5EntranceEnum;
import kd.fi.psa.assistant.common.utils.PrivacyUtil;

public class DialogueFormPlugin extends AbstractBillPlugIn {

    private static final Log log = LogFactory.getLog(DialogueFormPlugin.class);
    private static final String IFRAMEAP = "iframeap";
    /**
     * Key of the container that holds every dialog and tip form; it is separate from the "content"
     * key read from the event arguments.
     */
    private static final String FLEXCONTENT = "content";
    private static final String LABELAP = "labelap";
    /**
     * Relative page path loaded into the iframe in initialize.
     */
    private static final String URL = "kingdee/psa/psa_diagnosis_chat/default.html#/supervise/panel-new";
    private static final String USERINFO = "userinfo";
    private static final String HISTORY = "history";
    private static final String CHAT_LIST = "chatlist";
    private static final String MODIFY_HISTORY = "modifyhistory";
    private static final String DELETE_HISTORY = "deletehistory";
    private static final String PRIVACY = "privacy";
    private static final String H5_ENTRANCE = "entrance";
    private static final String INFO = "info";
    private static final String ID = "id";
    private static final String AVATAR = "avatar";
    private static final String TITLE = "title";
    private static final String DESCRIPTION = "description";
    private static final String SKILLS = "skills";
    private static final String POSITION = "position";
    private static final String COSMIC = "cosmic";
    private static final String ISDEFAULT = "isdefault";
    private static final String BASE_URL = "supervise.";
    private static final String HOME_PAGE = BASE_URL + "homePage.";
    /**
     * Resolves to "supervise.homePage.agents", which does not start with the
     * "supervise.homePage.detail" prefix, so it reaches the switch.
     */
    private static final String AGENTS = HOME_PAGE + "agents";

    @Override
    public void initialize() {
        super.initialize();
        // The source is set at initialization, so the page loads before any custom event can
        // arrive from it.
        IFrame iframe = this.getControl(IFRAMEAP);
        iframe.setSrc(URL);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The label is hidden again after every data bind.
        this.getView().setVisible(Boolean.FALSE, LABELAP);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        // Empty arguments end handling without a reply, so the page receives no message.
        if (StringUtils.isEmpty(e.getEventArgs())) {
            log.warn("customEvent() end. error: getEventArgs() is empty");
            return;
        }
        // Expects a shape like {"content": {"msgType": ..., other parameters}}; LinkedHashMap
        // keeps the order of the keys for the log line.
        Map<String, Object> argMap = (Map<String, Object>) SerializationUtils.fromJsonString(e.getEventArgs(), LinkedHashMap.class);
        log.info("customEvent argMap : " + argMap.toString());
        Object content = argMap.get("content");
        if (content == null) {
            log.error("customEvent() end. error: content is null");
            return;
        }
        // The whole content map, not just msgType, is handed to the handlers as their parameters.
        Map<String, Object> contentMap = (Map<String, Object>) content;
        String msgType = (String) contentMap.get("msgType");
        if (StringUtils.isEmpty(msgType)) {
            log.error("customEvent() end. error: mgsType is empty");
            return;
        }
        // 返回订阅相关
        if (msgType.startsWith("indexsubscription.")) {
            // A type such as "indexsubscription.x" yields sub-method "x", while the reply still
            // carries the full original msgType.
            String subMethod = msgType.substring("indexsubscription.".length());
            Object result = IndexSubscriptionService.dispatch(subMethod, contentMap);
            postMessage(result, msgType);
            return;
        }
        // 返回统计细节相关的数据
        if (msgType.startsWith("supervise.homePage.detail")) {
            Object result = HomePageHelper.getHomePageDetailData(contentMap, null, null);
            postMessage(result, msgType);
            return;
        }
        // Exact-match dispatch; unknown types fall to default and still get an empty-list reply.
        switch (msgType) {
            // 返回agent信息
            case INFO:
                // Loads the gai_process record whose number comes from
                // GaiProcessHelper.modifyWorkflow(); if none is found, no reply is posted.
                DynamicObject agent = BusinessDataServiceHelper.loadSingle("gai_process", new QFilter("number", "=", GaiProcessHelper.modifyWorkflow()).toArray());
                if (Objects.isNull(agent)) {
                    log.error("agent is null");
                    return;
                }
                List<Map<String, Object>> emps = new ArrayList<>(1);
                Map<String, Object> empMap = new HashMap<>(2);
                // A fresh random id is generated on every request, so the page gets a different id
                // each time.
                empMap.put(ID, UUID.randomUUID().toString());
                empMap.put(AVATAR, "");
                empMap.put(TITLE, agent.getString("name"));
                empMap.put(POSITION, "");
                empMap.put(COSMIC, false);
                empMap.put(ISDEFAULT, false);
                empMap.put(DESCRIPTION, Collections.emptyList());

                List<Map<String, Object>> agentList = new ArrayList<>(1);
                Map<String, Object> agentMap = new HashMap<>(8);
                // The agent's primary key serves as both skillType and skillId.
                agentMap.put("skillType", agent.getPkValue());
                agentMap.put("skill", agent.getString("name"));
                agentMap.put("skillId", agent.getPkValue());
                agentMap.put("img", "");
                agentMap.put("des", agent.getString("servicedesc"));
                agentMap.put("bgcolor", "linear-gradient(93deg, #ECF7FF 9%, #EAF6FF 73%)");

                List<Map<String, Object>> recommendList = new ArrayList<>(1);
                // Every enabled psa_questionsset row becomes one {id, intro} recommendation; with
                // no rows the recommend list stays empty.
                DynamicObjectCollection query = QueryServiceHelper.query("psa_questionsset", "id,question,acceptparam", new QFilter("enable", "=", "1").toArray());
                for (int i = 0; i < query.size(); i++) {
                    DynamicObject question = query.get(i);
                    Map<String, Object> recommend = new HashMap<>(2);
                    recommend.put("id", question.getString("id"));
                    recommend.put("intro", question.getString("question"));
                    recommendList.add(recommend);
                }
                agentMap.put("recommend", recommendList);
                agentList.add(agentMap);

                empMap.put(SKILLS, agentList);
                emps.add(empMap);
                // The reply nests as follows: a one-element list of employees, whose skills hold
                // one agent, whose recommend holds the questions.
                postMessage(emps, msgType);
                break;
            // 返回用户信息
            case USERINFO:
                // The reply carries userid, avatar, name and the name of the request context's
                // organization.
                long currentUserId = UserServiceHelper.getCurrentUserId();
                List<Long> userId = new ArrayList<>(1);
                userId.add(currentUserId);
                Map<Long, String> userAvatarPath = UserServiceHelper.getUserAvatarPath(userId, true);
                String avatar = userAvatarPath.get(RequestContext.get().getCurrUserId());
                String userName = RequestContext.get().getUserName();
                Map<String, Object> userMap = new HashMap<>(3);
                userMap.put("userid", currentUserId);
                userMap.put("avatar", avatar);
                userMap.put("name", userName);
                DynamicObject bosOrg = QueryServiceHelper.queryOne("bos_org", "name", new QFilter(ID, "=", RequestContext.get().getOrgId()).toArray());
                userMap.put("org", bosOrg.getString("name"));
                postMessage(userMap, msgType);
                break;
            // 主动请求隐私协议
            case PRIVACY:
                // 打开隐私协议界面
                this.getView().setVisible(Boolean.TRUE, FLEXCONTENT);
                // Closing this dialog returns action closefsp, which re-runs the privacy check.
                this.openDialog("gai_privacy_agreement", "userAgreement", "closefsp");
                break;
            // 加载H5智能助手入口
            case H5_ENTRANCE:
                // 没有点入口，来源为空
                String h5Entrance = (String) Optional.ofNullable(contentMap.get("sourceType")).orElseGet(() -> "");
                // Cached because closedCallBack runs in a later request and needs the source; a
                // missing sourceType is stored as "".
                this.getView().getPageCache().put(H5_ENTRANCE, h5Entrance);
                contentViewUpdate(h5Entrance);
                break;
            // 获取最近历史对话
            case HISTORY:
                // An absent name becomes "" before the recent-history query.
                String name = (String) Optional.ofNullable(contentMap.get("name")).orElseGet(() -> "");
                List<Map<String, Object>> dynamicObjects = ChatHistoryHelper.queryRecentChatHistory(name);
                postMessage(dynamicObjects, msgType);
                break;
            // 查看历史对话消息
            case CHAT_LIST:
                String number = (String) Optional.ofNullable(contentMap.get("number")).orElseGet(() -> "");
                List<Map<String, Object>> list = ChatHistoryHelper.queryChatHistory(number);
                postMessage(list, msgType);
                break;
            // 修改历史对话名称
            case MODIFY_HISTORY:
                String modifyName = (String) Optional.ofNullable(contentMap.get("name")).orElseGet(() -> "");
                String modifyNumber = (String) Optional.ofNullable(contentMap.get("number")).orElseGet(() -> "");
                // Each rejected input shows a tip and returns without posting, so the page gets no
                // reply; for example, a 26-character name is refused and 25 characters pass.
                if (StringUtils.isEmpty(modifyName)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请输入历史对话名字。", "DialogueFormPlugin_0", "fi-psa-assistant", new Object[0]));
                    return;
                }
                if (modifyName.length() > 25) {
                    this.getView().showTipNotification(ResManager.loadKDString("历史对话名字长度不能超过25。", "DialogueFormPlugin_1", "fi-psa-assistant", new Object[0]));
                    return;
                }
                if (StringUtils.isEmpty(modifyNumber)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择历史对话。", "DialogueFormPlugin_2", "fi-psa-assistant", new Object[0]));
                    return;
                }
                // The page receives only the boolean outcome of the rename.
                boolean success = ChatHistoryHelper.modifyHistory(modifyNumber, modifyName);
                postMessage(success, msgType);
                break;
            // 删除历史对话
            case DELETE_HISTORY:
                // Unlike rename, deletion does no validation and passes "" when number is absent.
                String delnumber = (String) Optional.ofNullable(contentMap.get("number")).orElseGet(() -> "");
                boolean delsuccess = ChatHistoryHelper.deleteHistory(delnumber);
                postMessage(delsuccess, msgType);
                break;
            case AGENTS:
                // Replies with the fixed string "reportHistory" rather than queried data.
                postMessage("reportHistory", msgType);
                break;
            default:
                postMessage(Collections.emptyList(), msgType);
                break;
        }
    }

    /**
     * Shows exactly one of the two areas: once agreement holds, the iframe is visible and the
     * container hidden; otherwise the container shows the dialog or tip opened by the check.
     */
    private void contentViewUpdate(String h5Entrance) {
        Boolean agreePrivacy = isAgreePrivacy(h5Entrance);
        this.getView().setVisible(!agreePrivacy, FLEXCONTENT);
        this.getView().setVisible(agreePrivacy, IFRAMEAP);
    }

    public void postMessage(Object content, String msgType) {
        IFrame iframe = this.getControl(IFRAMEAP);
        IFrameMessage message = new IFrameMessage();
        message.setType(msgType);
        // The message targets any origin; its type echoes the request so the page can pair it with
        // its request.
        message.setOrigin("*");
        message.setContent(content);
        iframe.postMessage(message);
    }

    /**
     * Checks flags in order: error, admin unsigned, non-admin with admin unsigned, user unsigned.
     * The first match opens UI in the container and returns false, and only when none matches does
     * it return true. For example, isAdmin=false, adminAgree=true and userAgree=true skips every
     * branch and returns true.
     */
    private Boolean isAgreePrivacy(String entrance) {

        Map<String, Boolean> agreePrivacy = PrivacyUtil.isAgreePrivacy();
        // Reads the map keys error, isAdmin, adminAgree and userAgree as Boolean values.
        if (agreePrivacy.get("error")) {
            String msg = ResManager.loadKDString("请求GPT开发平台协议出错", "DialogueFormPlugin_3", "fi-psa-assistant", new Object[0]);
            this.getView().showErrorNotification(msg);
            return Boolean.FALSE;
        }
        // 是管理员，但是未签署租户侧服务协议
        if (agreePrivacy.get("isAdmin") && !agreePrivacy.get("adminAgree")) {
            // The tenant agreement closes with action tenantclosefsp.
            this.openDialog("gai_privacy_agreement", "tenantAgreement", "tenantclosefsp");
            return Boolean.FALSE;
        }
        // 不是管理员，且管理员未签署服务协议
        if (!agreePrivacy.get("isAdmin") && !agreePrivacy.get("adminAgree")) {
            String msg = ResManager.loadKDString("您的企业还未签署苍穹GPT服务协议，请联系管理员进行签署。", "DialogueFormPlugin_4", "fi-psa-assistant", new Object[0]);
            // The tip is opened without a button and without a close callback, so the view stays
            // on it.
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("psa_privacy_tip");
            fsp.getOpenStyle().setShowType(ShowType.InContainer);
            fsp.getOpenStyle().setTargetKey(FLEXCONTENT);
            fsp.setCustomParam("htmlTip", msg);
            fsp.setCustomParam("nobtn", "true");
            this.getView().showForm(fsp);
            return Boolean.FALSE;
        }
        // 当前用户是否签署过协议
        if (agreePrivacy.get("adminAgree") && !agreePrivacy.get("userAgree")) {
            // Only the cosmic-app entrance, compared case-insensitively, tries automatic signing;
            // other sources go straight to the tip.
            boolean isFromCosmicApp = StringUtils.equalsIgnoreCase(H5EntranceEnum.COSMICAPP.getCode(), entrance);
            if (isFromCosmicApp) {
                // 自动签署协议
                Boolean autoAgreeResult = autoAgreePrivacy();
                if (autoAgreeResult) {
                    return Boolean.TRUE;
                }
                // 自动签署出错提示
                this.openDialog("psa_privacy_tip", "", "pricacytipfsp");
                return Boolean.FALSE;
            } else {
                // 引导用户签署协议
                this.openDialog("psa_privacy_tip", "", "pricacytipfsp");
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * Returns true when automatic signing succeeds; on failure it opens the privacy tip itself
     * before returning false.
     */
    private Boolean autoAgreePrivacy() {
        boolean autoAgreeSuccess = PrivacyUtil.autoAgreePrivacy();
        if (autoAgreeSuccess) {
            return Boolean.TRUE;
        }
        this.openDialog("psa_privacy_tip", "", "pricacytipfsp");
        return Boolean.FALSE;
    }

    /**
     * Opens the form at full size in the container with its close button hidden, so it can only be
     * left through its own action. The actionId chosen here is what closedCallBack branches on.
     */
    public void openDialog(String dialogType, String agreeType, String actionId) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(dialogType);
        fsp.getOpenStyle().setShowType(ShowType.InContainer);
        fsp.getOpenStyle().setTargetKey(FLEXCONTENT);
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("100%");
        styleCss.setWidth("100%");
        fsp.getOpenStyle().setInlineStyleCss(styleCss);
        // agreementType tells the opened form which agreement to present, and htmlTip is always
        // the same read-before-use notice.
        fsp.setCustomParam("agreementType", agreeType);
        fsp.setCustomParam("htmlTip", ResManager.loadKDString("为了给你提供更好的服务，请先阅读并同意隐私政策。", "DialogueFormPlugin_5", "fi-psa-assistant", new Object[0]));
        fsp.setCloseCallBack(new CloseCallBack(this, actionId));
        fsp.setShowClose(false);
        this.getView().showForm(fsp);
    }

    /**
     * Drives the dialog chain. A tip closing with pricacytipfsp opens the user agreement; that
     * agreement closing with closefsp re-runs the check; a tenant agreement closing with
     * tenantclosefsp also re-checks, first showing a tip when nothing was returned.
     */
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        // Null return data is treated as "", so the tenant branch's emptiness check covers both
        // cases.
        String returnData = (String) Optional.ofNullable(evt.getReturnData()).orElseGet(() -> "");
        if ("closefsp".equals(actionId)) {
            String h5Entrance = this.getView().getPageCache().get(H5_ENTRANCE);
            contentViewUpdate(h5Entrance);
        } else if ("tenantclosefsp".equals(actionId)) {
            if (StringUtils.isEmpty(returnData)) {
                this.getView().showTipNotification(ResManager.loadKDString("为了给你提供更好的服务，请先阅读并同意服务政策。", "DialogueFormPlugin_6", "fi-psa-assistant", new Object[0]));
            }
            String h5Entrance = this.getView().getPageCache().get(H5_ENTRANCE);
            contentViewUpdate(h5Entrance);
        } else if ("pricacytipfsp".equals(actionId)) {
            this.openDialog("gai_privacy_agreement", "userAgreement", "closefsp");
        }
    }
}
