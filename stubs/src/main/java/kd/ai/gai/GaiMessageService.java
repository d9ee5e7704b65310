/*
 * Stand-in for the AI platform's message push service (plain; the chat page's push channel is the
 * host's): pushMessage records the session id and message envelope and returns 0 (ok).
 */
package kd.ai.gai;

import java.util.ArrayList;
import java.util.List;

public class GaiMessageService {

    private static final int KEEP = 1000;
    private static final List<String[]> MESSAGES = new ArrayList<>();

    public static Integer pushMessage(String chatSessionId, String messageJson) {
        synchronized (MESSAGES) {
            MESSAGES.add(new String[]{chatSessionId, messageJson});
            if (MESSAGES.size() > KEEP) {
                MESSAGES.remove(0);
            }
        }
        return 0;
    }

    /** Host-side: the last pushed messages as {chatSessionId, envelope JSON}, oldest first. */
    public static List<String[]> getMessages() {
        synchronized (MESSAGES) {
            return new ArrayList<>(MESSAGES);
        }
    }
}
