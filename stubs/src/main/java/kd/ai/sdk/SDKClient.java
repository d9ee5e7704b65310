/*
 * Stand-in for the AI platform's SDK client (the host is not rebuilt here): hands out the flow
 * engine and the prompt service stand-ins.
 */
package kd.ai.sdk;

public class SDKClient {

    private static final AgentService AGENT_SERVICE = new AgentService();
    private static final PromptService PROMPT_SERVICE = new PromptService();

    public static SDKClient create() {
        return new SDKClient();
    }

    public AgentService getAgentService() {
        return AGENT_SERVICE;
    }

    public PromptService getPromptService() {
        return PROMPT_SERVICE;
    }
}
