// Stand-in for the platform's thread pools: tasks run on real executors with a copy of the caller's
// RequestContext.
package kd.bos.threads;

public class ThreadPools {
    private static final ThreadPool ONCE = new ThreadPool("once");

    public static void executeOnce(String name, Runnable task) {
        ONCE.execute(() -> {
            Thread t = Thread.currentThread();
            String old = t.getName();
            t.setName(name);
            try {
                task.run();
            } finally {
                t.setName(old);
            }
        });
    }

    public static ThreadPool newCachedThreadPool(String name, String module) {
        return new ThreadPool(name);
    }
}
