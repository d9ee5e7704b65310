package kd.fi.psa.assistant.common.constant;

/**
 * 多语资源常量类
 */
public class ResourceConstant {

    /**
     * 智能体多语资源标识
     */
    public static final String ASSISTANT = "fi-psa-assistant";

}
