package torn.editor.common;

import java.util.HashSet;

import javax.swing.SwingUtilities;

/**
 * Runs tasks once on the event thread after the current event. A task asked for again while it
 * is still pending is not queued a second time.
 */
public final class PendingTasks {

    /**
     * Shared by all callers. Tasks are told apart by their equals and hashCode.
     */
    private static final HashSet pending = new HashSet();

    private PendingTasks() { }

    public static void invokeLater(final Runnable task) {
        synchronized (pending) {
            // Already pending: the queued run covers this request too.
            if (!pending.add(task)) return;
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Taken off before it runs, so the task may ask to run again.
                synchronized (pending) {
                    pending.remove(task);
                }
                task.run();
            }
        });
    }

    /**
     * True from the request until just before the task runs.
     */
    public static boolean isPending(Runnable task) {
        synchronized (pending) {
            return pending.contains(task);
        }
    }

}
