/*
 * Stand-in for the AI platform's prompt (LLM) service (plain; the model is the host's and is not
 * rebuilt). createCompletionStream records the request and yields one think chunk, then reply
 * chunks made of the request's input and its variables as given, all with errCode "0".
 */
package kd.ai.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.ai.sdk.model.prompt.PromptMessage;
import kd.ai.sdk.model.prompt.PromptRequest;

public class PromptService {

    private static final int KEEP = 100;
    private static final List<PromptRequest> REQUESTS = new ArrayList<>();

    public Iterable<PromptMessage> createCompletionStream(PromptRequest request) {
        synchronized (REQUESTS) {
            REQUESTS.add(request);
            if (REQUESTS.size() > KEEP) {
                REQUESTS.remove(0);
            }
        }
        List<PromptMessage> chunks = new ArrayList<>();
        chunks.add(new PromptMessage("0", null, "prompt " + request.getPromptNumber(), ""));
        // The first chunk with empty think text ends the thinking, even when the input is empty.
        chunks.add(new PromptMessage("0", null, "", request.getInput() == null ? "" : request.getInput()));
        if (request.getVarParams() != null) {
            for (Map.Entry<String, String> var : request.getVarParams().entrySet()) {
                chunks.add(new PromptMessage("0", null, "", "\n" + var.getKey() + ": " + var.getValue()));
            }
        }
        return chunks;
    }

    /** Host-side: the last requests createCompletionStream got (oldest first, at most 100). */
    public static List<PromptRequest> getRequests() {
        synchronized (REQUESTS) {
            return new ArrayList<>(REQUESTS);
        }
    }
}
