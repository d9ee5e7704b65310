/*
 * Progress message shown while the assistant reasons. It pairs a current title, description and
 * content with a previous title and content, and adds flags for folding and typing plus a list of
 * keyword maps. The default display strings are loaded through ResManager from the
 * fi-psa-assistant resources each time an instance is created. Every field, including the type
 * code, can be overwritten through setters.
 */
package kd.fi.psa.assistant.common.pojo.msg;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.psa.assistant.common.enums.AgentMsgType;

public class ThinkingAgentMsg extends AgentMsg {
    private static final long serialVersionUID = 1L;


    /**
     * Field initializers run for every new instance, so each message calls ResManager again for
     * these default texts.
     */
    private String lastTitle = ResManager.loadKDString("规划","ThinkingAgentMsg_0",
            "fi-psa-assistant", new Object[0]);

    private String title = ResManager.loadKDString("完成","ThinkingAgentMsg_1",
            "fi-psa-assistant", new Object[0]);

    private String type = AgentMsgType.thinking.getCode();

    /**
     * These boxed Booleans start as FALSE and TRUE rather than null, but their setters accept
     * null.
     */
    private Boolean folded = Boolean.FALSE;

    private Boolean showTyping = Boolean.TRUE;

    /**
     * Starts as the string "1" for every instance unless setConcatId replaces it.
     */
    private String concatId = "1";

    private String desc = ResManager.loadKDString("思考中...","ThinkingAgentMsg_2",
            "fi-psa-assistant", new Object[0]);

    public List<Map<String, String>> getKeywords() {
        return keywords;
    }

    public void setKeywords(List<Map<String, String>> keywords) {
        this.keywords = keywords;
    }

    /**
     * Although it is declared after its accessors, this field is initialized with the others at
     * construction, so getKeywords never returns null by default. setKeywords stores the given
     * list as is.
     */
    private List<Map<String, String>> keywords = new ArrayList<>(1);


    /**
     * Both payloads start as bare Objects, so neither is null by default.
     */
    private Object content = new Object();

    private Object lastContent = new Object();

    @Override
    public String getType() {
        return type;
    }

    @Override
    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }


    public String getLastTitle() {
        return lastTitle;
    }

    public void setLastTitle(String lastTitle) {
        this.lastTitle = lastTitle;
    }

    public Boolean getFolded() {
        return folded;
    }

    public void setFolded(Boolean folded) {
        this.folded = folded;
    }

    public Boolean getShowTyping() {
        return showTyping;
    }

    public void setShowTyping(Boolean showTyping) {
        this.showTyping = showTyping;
    }

    public Object getContent() {
        return content;
    }

    public void setContent(Object content) {
        this.content = content;
    }

    public String getConcatId() {
        return concatId;
    }

    public void setConcatId(String concatId) {
        this.concatId = concatId;
    }

    public Object getLastContent() {
        return lastContent;
    }

    public void setLastContent(Object lastContent) {
        this.lastContent = lastContent;
    }


}
