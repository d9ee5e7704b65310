/*
 * Base of the outgoing message types: each carries a type code and an agent session id. Subclasses
 * override getType to report their own code from a field of their own.
 */
package kd.fi.psa.assistant.common.pojo.msg;

import java.io.Serializable;

/**
 * @description: 所有类型的消息基类
 */
public class AgentMsg implements Serializable {

    private static final long serialVersionUID = 1L;


    /**
     * Only setType writes this base field, so subclasses that override getType ignore it.
     */
    private String type;

    private String agentSessionId;

    public String getAgentSessionId() {
        return agentSessionId;
    }

    public void setAgentSessionId(String agentSessionId) {
        this.agentSessionId = agentSessionId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
