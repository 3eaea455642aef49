package de.belnevex.base.util;

/**
 * Stand-in for the maker's base library: a named daemon thread that runs doInThread once, then
 * doInThreadUntilStop after every interval until it is interrupted.
 */
public class ControlleableThread extends Thread {

    private final Threadable threadable;
    private final long intervallMillis;

    public ControlleableThread(final String name, final Threadable threadable, final long intervallMillis) {
        super(name);
        setDaemon(true);
        this.threadable = threadable;
        this.intervallMillis = intervallMillis;
    }

    @Override
    public void run() {
        threadable.doInThread();
        try {
            while (!isInterrupted()) {
                Thread.sleep(intervallMillis);
                threadable.doInThreadUntilStop();
            }
        } catch (final InterruptedException e) {
            // stopped
        }
    }
}
