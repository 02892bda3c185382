/* Small working replacement of the maker's torn.util.Timeout, written from this project's callers. */
package torn.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/** Runs the task once on the event thread, the given time after the last start(). */
public class Timeout {
    private final Timer timer;

    public Timeout(int milliseconds, final Runnable task) {
        timer = new Timer(milliseconds, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                task.run();
            }
        });
        timer.setRepeats(false);
    }

    /** Starts the countdown, or starts it over if it is already running. */
    public void start() {
        timer.restart();
    }

    public void stop() {
        timer.stop();
    }

    public int getMilliseconds() {
        return timer.getInitialDelay();
    }

    /** Takes effect from the next start(). */
    public void setMilliseconds(int milliseconds) {
        timer.setInitialDelay(milliseconds);
        timer.setDelay(milliseconds);
    }
}
