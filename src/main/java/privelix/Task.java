package privelix;

/**
 * Owns one native task handle, tied to the environment it was made in. A handle of 0 means
 * released. Env.optimizebatch reads native_task.
 */
public final class Task implements java.io.Closeable {
    long native_task;

    private static native long createTask(long env);
    private static native void deleteTask(long task);

    public Task(Env env)
    {
        native_task = createTask(env.get());
    }

    @Override protected synchronized void finalize()
    {
        if(native_task != 0) {
            deleteTask(native_task);
            native_task = 0;
        }
    }

    public void dispose() { finalize(); }

    @Override
    public void close()
    {
        dispose();
    }
}
