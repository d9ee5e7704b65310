/*
 * The start: does the host's part and no more. It loads a data file (or several, comma-separated) into the
 * data stand-in, sets the request context's user from its "$context" row, then runs commands, one a line,
 * from a file or standard input, and prints what comes back:
 *   chat <UserMsg JSON>                         the SSE service: PsaChat.call, every item it yields
 *   action <ActionClass> <params JSON>          the flow engine: invokeAction, the returned map, then the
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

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
        try (BufferedReader in = new BufferedReader(args.length > 1 ? new FileReader(args[1]) : new InputStreamReader(System.in))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                System.out.println("\n> " + line);
                try {
                    run(line);
                } catch (Exception e) {
                    // A platform error is what the user would be shown; anything else is a fault.
                    System.out.println("! " + e);
                    if (!(e instanceof KDException)) {
                        e.printStackTrace(System.out);
                    }
                }
            }
        }
        System.exit(0);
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

    public static void run(String line) throws Exception {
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
                String[] parts = rest.split("\\s+", 2);
                Map<String, String> params = new HashMap<>();
                JSON.parseObject(parts.length > 1 ? parts[1] : "{}").forEach((k, v) -> params.put(k, v == null ? null : v.toString()));
                Map<String, String> result = action(parts[0]).invokeAction(parts[0], params);
                System.out.println("= " + JSON.toJSONString(result));
                String key = "message_queue_" + params.get("clientId");
                String[] messages = DistributedCacheHelper.getCache().getList(key);
                for (String message : messages == null ? new String[0] : messages) {
                    System.out.println("< " + message);
                }
                DistributedCacheHelper.remove(key);
                break;
            case "form":
                form(rest.split("\\s+", 3));
                break;
            default:
                System.out.println("! unknown command " + cmd[0]);
        }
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
        AbstractFormPlugin plugin = plugins.get(parts[0]);
        if (plugin == null) {
            plugin = plugin(parts[0]);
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
