/*
 * Stand-in for the AI platform's flow engine (plain; the flow with its LLM nodes is the host's and
 * is not rebuilt). runFlow prints the request it got as one "[flow] ..." line, records it, runs the
 * steps the host gave for it (the example runs the actions itself, as the engine would) and yields no
 * message.
 */
package kd.ai.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import kd.ai.sdk.model.agent.RunFlowRequest;

public class AgentService {

    private static final int KEEP = 100;
    private static final List<RunFlowRequest> REQUESTS = new ArrayList<>();
    private static volatile Consumer<RunFlowRequest> steps;

    public Iterable<AgentMessage> runFlow(RunFlowRequest request) {
        System.out.println("[flow] traceId=" + request.getTraceId() + " sessionId=" + request.getSessionId()
                + " flowNumber=" + request.getFlowNumber() + " query=" + request.getQuery()
                + " params=" + request.getParams());
        synchronized (REQUESTS) {
            REQUESTS.add(request);
            if (REQUESTS.size() > KEEP) {
                REQUESTS.remove(0);
            }
        }
        if (steps != null) {
            steps.accept(request);
        }
        return Collections.emptyList();
    }

    /** Host-side: what the flow's nodes do for each request (null: nothing). */
    public static void setSteps(Consumer<RunFlowRequest> flowSteps) {
        steps = flowSteps;
    }

    /** Host-side: the last requests runFlow got (oldest first, at most 100). */
    public static List<RunFlowRequest> getRequests() {
        synchronized (REQUESTS) {
            return new ArrayList<>(REQUESTS);
        }
    }
}
