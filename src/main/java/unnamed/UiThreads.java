package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Central class to manage worker threads.
 */
public final class UiThreads {
    // main thread handler.
	public static final Handler mainHandler = 
			new Handler(Looper.getMainLooper());

    public static final UiThreads instance = new UiThreads();
	
    // thread pool to execute async tasks
    private final ExecutorService executor;

    protected UiThreads() {
        final UiThreadFactory threadFactory = new UiThreadFactory();
        // Tasks queue only once the 5 core threads are busy; extra threads up to 32 start only
        // after 512 tasks are waiting, and beyond that execute rejects the task.
        final BlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(512);

        // create executor with core thread pool of size 5.
        // idle threads above the core size are kept for 2 minutes.
        executor = new ThreadPoolExecutor(5, 32, 2, TimeUnit.MINUTES,
                queue, threadFactory);
    }

    /**
     * Returns true if running in main thread.
     */
    public static boolean isOnMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    // assure running on main thread

    public static void postToUi(final Runnable r) {
        mainHandler.post(r);
    }

    /**
     * With allowDirect on the main thread the action runs before this returns; otherwise it runs
     * later, after queued messages.
     */
    public static void runOnUi(final Runnable action, final boolean allowDirect) {
        // run at once if allowed and already on the main thread, otherwise post
        if (allowDirect && isOnMainThread()) {
            action.run();
        } else {
            mainHandler.post(action);
        }
    }

    // assure running on main thread

    public static void postToUiDelayed(final Runnable r, final long delay) {
        mainHandler.postDelayed(r, delay);
    }

    /**
     * Schedules specified Runnable for asynchronous execution.
     * Runnable will be executed in background thread.
     * @param r Runnable to execute.
     */
    public final void executeInBackground(Runnable r) {
        executor.execute(r);
    }

    /**
     * Off the main thread this blocks the caller until the action finishes; on the main thread it
     * returns at once.
     */
    public final void runOrExecute(final Runnable action) {

        // run directly off the main thread, otherwise hand over to the executor
        if (!isOnMainThread()) {
            action.run();
        } else {
            executeInBackground(action);
        }
    }

}
