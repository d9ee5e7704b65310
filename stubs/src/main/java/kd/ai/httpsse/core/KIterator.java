// Stand-in for the AI platform's SSE iterator type: what an SSE service returns, read item by item.
package kd.ai.httpsse.core;

import java.util.Iterator;

public interface KIterator<T> extends Iterator<T> {
}
