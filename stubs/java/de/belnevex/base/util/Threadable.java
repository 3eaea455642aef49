package de.belnevex.base.util;

/**
 * Stand-in for the maker's base library: the work of a ControlleableThread.
 */
public interface Threadable {

    /** Runs once when the thread starts. */
    void doInThread();

    /** Runs after every interval until the thread is stopped. */
    void doInThreadUntilStop();
}
