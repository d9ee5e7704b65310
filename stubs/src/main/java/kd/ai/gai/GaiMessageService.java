/*
 * Stand-in for the AI platform's message push service (plain; the chat page's push channel is the
 * host's): pushMessage takes the session id and message envelope and returns 0 (ok).
 */
package kd.ai.gai;

public class GaiMessageService {

    public static Integer pushMessage(String chatSessionId, String messageJson) {
        return 0;
    }
}
