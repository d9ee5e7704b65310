/*
 * The start: does the host's part and no more. It loads a data file (or several, comma-separated) into the
 * data stand-in, sets the request context's user from its "$context" row, then runs commands, one a line,
 * from a file or standard input, and prints what comes back:
 *   chat <UserMsg JSON>                         the SSE service: PsaChat.call, every item it yields; the
 *     action ... (indented lines after it)      steps of the flow the chat starts, run inside it
 *   action <ActionClass> [name] <params JSON>   the flow engine: invokeAction, the returned map, then the
 *                                               messages queued for the params' clientId
 *   form <PluginClass> <event> [args]           the form engine: one plugin per class with its view
 *   # comment
 */
package example;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.EventObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.sdk.AgentService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.form.FormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.DataStore;
import kd.fi.psa.assistant.business.sse.PsaChat;
import kd.fi.psa.assistant.common.helper.DistributedCacheHelper;
import kd.fi.psa.assistant.mservice.AbstractGPTAction;

public class Main {
    private static final String ROOT = "kd.fi.psa.assistant.";
    private static final String[] ACTION_PACKAGES = {"classification", "indexclear", "paramclear", "fecthindex", "render",
            "trace", "trend", "blood"};
    private static final String[] FORM_PACKAGES = {"formplugin.dialog.", "formplugin.chart."};
    private static final Map<String, AbstractFormPlugin> plugins = new HashMap<>();

    public static void main(String[] args) throws Exception {
        load((args.length > 0 ? args[0] : "example/data.json").split(","));
        RequestContext.set(context());
        List<String> lines = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(args.length > 1 ? new FileReader(args[1]) : new InputStreamReader(System.in))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                    lines.add(line);
                }
            }
        }
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            List<String> steps = new ArrayList<>();
            while (i + 1 < lines.size() && Character.isWhitespace(lines.get(i + 1).charAt(0))) {
                steps.add(lines.get(++i).trim());
            }
            // The flow a chat line starts runs its indented steps with the flow's session, input and params; a
            // value "${key}" is the output of that name of an earlier step (the flow hands outputs on by name).
            AgentService.setSteps(steps.isEmpty() ? null : request -> {
                Map<String, String> outputs = new HashMap<>(request.getParams());
                outputs.put("chatSessionId", request.getSessionId());
                outputs.put("input", request.getQuery());
                for (String step : steps) {
                    int json = indexOfJson(step);
                    JSONObject params = JSON.parseObject(json < 0 ? "{}" : step.substring(json));
                    params.replaceAll((k, v) -> v instanceof String && ((String) v).matches("\\$\\{\\w+}")
                            ? outputs.get(((String) v).substring(2, ((String) v).length() - 1)) : v);
                    request.getParams().forEach(params::putIfAbsent);
                    params.putIfAbsent("chatSessionId", request.getSessionId());
                    System.out.println("\n>   " + step);
                    Map<String, String> result = execute("action " + (json < 0 ? step.substring(7) : step.substring(7, json)) + params.toJSONString(), true);
                    if (result != null) {
                        outputs.putAll(result);
                    }
                }
            });
            System.out.println("\n> " + line);
            execute(line, false);
        }
        System.exit(0);
    }

    private static Map<String, String> execute(String line, boolean inFlow) {
        try {
            return run(line.trim(), inFlow);
        } catch (Exception e) {
            // A platform error is what the user would be shown; anything else is a fault.
            System.out.println("! " + e);
            if (!(e instanceof KDException)) {
                e.printStackTrace(System.out);
            }
            return null;
        }
    }

    /** Loads one data file, or several merged (the rows of an entity that stands in more than one are joined). */
    public static void load(String... paths) throws Exception {
        JSONObject data = new JSONObject(true);
        for (String path : paths) {
            JSON.parseObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)).forEach((entity, rows) ->
                    ((JSONArray) data.computeIfAbsent(entity, k -> new JSONArray())).addAll((JSONArray) rows));
        }
        DataStore.loadJson(data.toJSONString());
    }

    public static RequestContext context() {
        DynamicObject row = DataStore.rows("$context").isEmpty() ? new DynamicObject() : DataStore.rows("$context").get(0);
        RequestContext ctx = new RequestContext();
        ctx.setCurrUserId(row.getLong("user"));
        ctx.setUserName(row.getString("username"));
        ctx.setOrgId(row.getLong("org"));
        ctx.setTenantCode(row.getString("tenant"));
        ctx.setTraceId("trace-example");
        ctx.setGlobalSessionId("session-example");
        return ctx;
    }

    /** Runs one command (an action's returned map, else null); an action inside a chat's flow leaves its messages to the chat's stream. */
    public static Map<String, String> run(String line, boolean inFlow) throws Exception {
        String[] cmd = line.split("\\s+", 2);
        String rest = cmd.length > 1 ? cmd[1] : "";
        switch (cmd[0]) {
            case "chat":
                Iterator<String> it = new PsaChat().call(rest);
                while (it.hasNext()) {
                    System.out.println("< " + it.next());
                }
                break;
            case "action":
                // <ActionClass> [action name, else the class name] <params JSON>
                int json = indexOfJson(rest);
                String[] names = (json < 0 ? rest : rest.substring(0, json)).trim().split("\\s+");
                Map<String, String> params = new HashMap<>();
                JSON.parseObject(json < 0 ? "{}" : rest.substring(json)).forEach((k, v) -> params.put(k, v == null ? null : v.toString()));
                Map<String, String> result = action(names[0]).invokeAction(names[names.length - 1], params);
                System.out.println("= " + JSON.toJSONString(result));
                if (inFlow) {
                    return result;
                }
                String key = "message_queue_" + params.get("clientId");
                String[] messages = DistributedCacheHelper.getCache().getList(key);
                for (String message : messages == null ? new String[0] : messages) {
                    System.out.println("< " + message);
                }
                DistributedCacheHelper.remove(key);
                return result;
            case "form":
                form(rest.split("\\s+", 3));
                break;
            default:
                System.out.println("! unknown command " + cmd[0]);
        }
        return null;
    }

    private static AbstractGPTAction action(String name) throws Exception {
        for (String pkg : ACTION_PACKAGES) {
            try {
                return (AbstractGPTAction) Class.forName(ROOT + "business.workflow.actions." + pkg + "." + name).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        throw new ClassNotFoundException(name);
    }

    private static void form(String[] parts) throws Exception {
        String event = parts.length > 1 ? parts[1] : "";
        String args = parts.length > 2 ? parts[2] : "";
        AbstractFormPlugin plugin = "open".equals(event) ? null : plugins.get(parts[0]);
        if (plugin == null) {
            plugin = plugin(parts[0]);
            // "open" opens the form anew with its show parameters' custom params.
            Map<String, Object> custom = "open".equals(event) && !args.isEmpty() ? JSON.parseObject(args) : new HashMap<>();
            plugin.setView(new FormView(parts[0], custom));
            plugin.registerListener(new EventObject(plugin));
            plugins.put(parts[0], plugin);
        }
        FormView view = (FormView) plugin.getView();
        switch (event) {
            case "open":
                break;
            case "initialize":
                plugin.initialize();
                break;
            case "beforeBindData":
                plugin.beforeBindData(new EventObject(view));
                break;
            case "afterBindData":
                plugin.afterBindData(new EventObject(view));
                break;
            case "customEvent":
                // [key eventName] eventArgs
                int json = Math.max(0, indexOfJson(args));
                String[] names = args.substring(0, json).trim().split("\\s+");
                plugin.customEvent(new CustomEventArgs(plugin, names.length > 0 ? names[0] : "", names.length > 1 ? names[1] : "", args.substring(json)));
                break;
            case "click":
                plugin.click(new EventObject(view.getControl(args.trim())));
                break;
            case "closedCallBack":
                String[] cb = args.split("\\s+", 2);
                plugin.closedCallBack(new ClosedCallBackEvent(view, cb[0], cb.length > 1 ? cb[1] : null));
                break;
            default:
                System.out.println("! unknown form event " + event);
        }
    }

    private static int indexOfJson(String s) {
        int brace = s.indexOf('{');
        int bracket = s.indexOf('[');
        return brace < 0 ? bracket : bracket < 0 ? brace : Math.min(brace, bracket);
    }

    private static AbstractFormPlugin plugin(String name) throws Exception {
        for (String pkg : FORM_PACKAGES) {
            try {
                return (AbstractFormPlugin) Class.forName(ROOT + pkg + name).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        throw new ClassNotFoundException(name);
    }
}
