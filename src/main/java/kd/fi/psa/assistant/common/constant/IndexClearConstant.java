/*
 * String constants for indicator semantic cleaning: identifiers such as indicator, indicator-query
 * and IndexClear, plus key prefixes for chain thinking, chat answers, agent messages, message
 * queues and per-session finish and stop flags. Each prefix ends with an underscore, so any suffix
 * appended to it stays separated.
 */
package kd.fi.psa.assistant.common.constant;

/**
 * 指标语义清洗常量
 *
 */
public class IndexClearConstant {
    public static final String INDICATOR = "indicator";

    public static final String INDICATOR_QUERY = "indicator-query";

    public static final String WF_CWZDFX = "wf_cwzdfx_";

    public static final String INDEXCLEAR="IndexClear";

    /**
     * 思考信息key的前缀
     */
    public static final String THINKING_INFO_KEY = "chain_thinking_";

    /**
     * 回答信息key的前缀
     */
    public static final String CHAT_ANSWER_KEY = "chat_answer_";

    /**
     * 保存智能体消息的key前缀
     */
    public static final String SAVE_AGENT_MSG = "save_agent_msg_";

    /**
     * 发送开始消息的key前缀
     */
    public static final String SEND_STARTED_PREFIX = "send_started_msg_";

    /**
     * 传递消息用的队列key前缀
     */
    public static final String MESSAGE_QUEUE_KEY_PREFIX = "message_queue_";

    /**
     * 标识某个会话id的完成状态Key
     */
    public static final String FINISH_CHAT_PREFIX = "finish_chat_";

    /**
     * 标识某个会话id的停止状态的Key
     */
    public static final String STOP_CHAT_PREFIX = "stop_chat_";
}
