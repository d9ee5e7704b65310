// Stand-in for the AI platform's SSE service interface: call(message) returns the stream of reply items.
package kd.ai.httpsse.service;

import kd.ai.httpsse.core.KIterator;

public interface SSEService {
    KIterator<String> call(String message);
}
