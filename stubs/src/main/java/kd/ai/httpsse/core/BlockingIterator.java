// Stand-in for the AI platform's blocking SSE iterator: put() queues items from any thread; the reader's
// hasNext() waits until an item comes, finish() is called, or the time-out (ms) passes with nothing new.
package kd.ai.httpsse.core;

import java.util.NoSuchElementException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class BlockingIterator<T> implements KIterator<T> {
    private static final Object END = new Object();
    private final LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<>();
    private final long timeout;
    private Object pending;
    private boolean ended;

    public BlockingIterator(long timeoutMillis) {
        this.timeout = timeoutMillis;
    }

    public void put(T item) {
        queue.add(item);
    }

    public void finish() {
        queue.add(END);
    }

    @Override
    public boolean hasNext() {
        if (pending != null) {
            return true;
        }
        if (ended) {
            return false;
        }
        try {
            Object item = queue.poll(timeout, TimeUnit.MILLISECONDS);
            if (item == null || item == END) {
                ended = true;
                return false;
            }
            pending = item;
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            ended = true;
            return false;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        T item = (T) pending;
        pending = null;
        return item;
    }
}
