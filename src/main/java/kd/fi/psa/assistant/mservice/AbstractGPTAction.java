/*
 * Adapts the IGPTAction entry point to a single abstract action method that subclasses implement.
 */
package kd.fi.psa.assistant.mservice;

import java.util.Map;

import kd.bos.form.gpt.IGPTAction;

public abstract class AbstractGPTAction implements IGPTAction {
    /**
     * It is final, so every call passes its arguments unchanged to action and returns that
     * method's map.
     */
    @Override
    public final Map<String, String> invokeAction(String action, Map<String, String> inputParam) {
        return action(action, inputParam);
    }

    public abstract Map<String, String> action(String action, Map<String, String> inputParam);
}
