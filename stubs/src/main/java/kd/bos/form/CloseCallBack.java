// Stand-in for the platform's close callback of a child form: the action id (the plugin to call back is the
// host's to know).
package kd.bos.form;

public class CloseCallBack {
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.actionId = actionId;
    }

    // Host side.
    public String getActionId() {
        return actionId;
    }
}
