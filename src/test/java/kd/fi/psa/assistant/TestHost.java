package kd.fi.psa.assistant;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import example.Main;
import kd.bos.context.RequestContext;
import kd.bos.orm.DataStore;
import kd.fi.psa.assistant.business.sse.PsaChat;

/** The host's part for the tests: a data file of the tests' own, the request context, the page's output. */
public final class TestHost {
    private TestHost() {
    }

    public static void load(String... resources) throws Exception {
        StringBuilder json = new StringBuilder();
        for (String resource : resources) {
            try (InputStream in = TestHost.class.getResourceAsStream("/" + resource)) {
                String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
                json.append(json.length() == 0 ? text.substring(0, text.length() - 1) : "," + text.substring(1, text.length() - 1));
            }
        }
        DataStore.loadJson(json.append('}').toString());
        RequestContext.set(Main.context());
    }

    /** Runs the chat service as the SSE host does and returns every streamed item. */
    public static List<String> chat(String userMsgJson) {
        List<String> items = new ArrayList<>();
        for (Iterator<String> it = new PsaChat().call(userMsgJson); it.hasNext(); ) {
            items.add(it.next());
        }
        return items;
    }

    /** What the runnable prints: the page stand-in's output. */
    public static String page(Runnable runnable) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            runnable.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }
}
