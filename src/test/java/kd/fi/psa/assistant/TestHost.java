package kd.fi.psa.assistant;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import example.Main;
import kd.bos.context.RequestContext;
import kd.fi.psa.assistant.business.sse.PsaChat;

/** The host's part for the tests: a data file of the tests' own, the request context, the page's output. */
public final class TestHost {
    private TestHost() {
    }

    public static void load(String... resources) throws Exception {
        String[] paths = new String[resources.length];
        for (int i = 0; i < resources.length; i++) {
            paths[i] = Paths.get(TestHost.class.getResource("/" + resources[i]).toURI()).toString();
        }
        Main.load(paths);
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
