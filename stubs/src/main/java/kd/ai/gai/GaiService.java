/*
 * Stand-in for the AI platform's chat service (plain; the flow engine is the host's): stopChat
 * records the session id of {"sessionId": ...} as stopped and returns a short text.
 */
package kd.ai.gai;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

public class GaiService {

    private static final List<String> STOPPED = new ArrayList<>();

    public static String stopChat(String paramJson) {
        String sessionId = JSON.parseObject(paramJson).getString("sessionId");
        synchronized (STOPPED) {
            STOPPED.add(sessionId);
        }
        return "stopped " + sessionId;
    }

    /** Host-side: the session ids stopChat was asked to stop, oldest first. */
    public static List<String> getStopped() {
        synchronized (STOPPED) {
            return new ArrayList<>(STOPPED);
        }
    }
}
