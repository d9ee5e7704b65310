/*
 * Writes one psa_agentlog record per call, tagging a chat session with a log type and content, and
 * swallows any failure so that logging never interrupts the caller.
 */
package kd.fi.psa.assistant.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 保存智能体日志
 */
public class AgentLogUtil {

    private static final Log log = LogFactory.getLog(AgentLogUtil.class);

    public static void addLog(String chatSessionId, String logType, String content) {
        try {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("psa_agentlog");
            // The record number is the nanosecond timer value turned into a string, so no
            // numbering lookup is needed before saving.
            dynamicObject.set("number", String.valueOf(System.nanoTime()));
            dynamicObject.set("name", logType);
            dynamicObject.set("chatsessionid", chatSessionId);
            dynamicObject.set("content_tag", content);
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        } catch (Exception e) {
            // Any failure while creating or saving the record is only logged and never rethrown,
            // so callers get no sign that an entry was lost.
            log.error("AgentLogUtil, addLog error:", e);
        }
    }

}
