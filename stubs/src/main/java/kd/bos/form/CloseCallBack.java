// Stand-in for the platform's close callback of a child form: the plugin to call back and the action id.
package kd.bos.form;

public class CloseCallBack {
    private final Object plugin;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    // Host side: the plugin whose closedCallBack is to be played.
    public Object getPlugin() {
        return plugin;
    }

    // Host side.
    public String getActionId() {
        return actionId;
    }
}
