// Stand-in for the platform's thread pool: a real cached executor; each task runs with a copy of the
// submitting thread's RequestContext.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

public class ThreadPool {
    private final ExecutorService executor;

    // Idle threads end after two seconds, so a finished run does not keep the process alive for long.
    ThreadPool(String name) {
        AtomicInteger count = new AtomicInteger();
        executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 2, TimeUnit.SECONDS, new SynchronousQueue<>(),
                r -> new Thread(r, name + "-" + count.incrementAndGet()));
    }

    public <T> Future<T> submit(Callable<T> task) {
        RequestContext ctx = RequestContext.get().copy();
        return executor.submit(() -> {
            RequestContext.setThreadContext(ctx);
            try {
                return task.call();
            } finally {
                RequestContext.setThreadContext(null);
            }
        });
    }

    void execute(Runnable task) {
        RequestContext ctx = RequestContext.get().copy();
        executor.execute(() -> {
            RequestContext.setThreadContext(ctx);
            try {
                task.run();
            } finally {
                RequestContext.setThreadContext(null);
            }
        });
    }
}
