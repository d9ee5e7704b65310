// Stand-in for the AI platform's workflow action node: the engine calls invokeAction with the node's
// parameters and passes the returned map on.
package kd.bos.form.gpt;

import java.util.Map;

public interface IGPTAction {
    Map<String, String> invokeAction(String action, Map<String, String> params);
}
