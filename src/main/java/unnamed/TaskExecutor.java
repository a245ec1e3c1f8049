/*
 * Lazily creates one process-wide holder of four single-thread executors and hands each out by
 * purpose. Work sent to the same getter runs one job at a time in submission order; jobs on
 * different getters may overlap.
 */
package unnamed;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The app's worker threads. Each executor is a single thread, so the jobs given to one run in
 * order; the four are separate so a long job on one does not hold up the others.
 */
public class TaskExecutor {
    private static TaskExecutor instance;

    private final Executor executor = Executors.newSingleThreadExecutor();
    private final Executor dataExecutor = Executors.newSingleThreadExecutor();
    private final Executor taskExecutor = Executors.newSingleThreadExecutor();
    private final Executor backgroundExecutor = Executors.newSingleThreadExecutor();

    /**
     * synchronized so two threads calling at once cannot each create an instance and hand out
     * different executors.
     */
    public static synchronized TaskExecutor getInstance() {
        if (instance == null) {
            instance = new TaskExecutor();
        }
        return instance;
    }

    /**
     * General work: loading the library, groups, themes and searches.
     */
    public Executor getExecutor() {
        return executor;
    }

    /**
     * Playlists, videos and the searchable songs.
     */
    public Executor getDataExecutor() {
        return dataExecutor;
    }

    /**
     * Sorting the video list.
     */
    public Executor getTaskExecutor() {
        return taskExecutor;
    }

    /**
     * Short jobs such as copying a list before playing it.
     */
    public Executor getBackgroundExecutor() {
        return backgroundExecutor;
    }
}
