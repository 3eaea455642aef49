package de.belnevex.base.ui;

import org.slf4j.LoggerFactory;

/**
 * Stand-in for the maker's base library: measures the time since it was created.
 */
public class PerformanceMeter {

    private final String name;
    private final long start = System.nanoTime();

    public PerformanceMeter(final String name) {
        this.name = name;
    }

    /**
     * Returns the milliseconds since creation and logs them when asked to.
     */
    public long finished(final boolean protokollieren) {
        final long millis = (System.nanoTime() - start) / 1_000_000;
        if (protokollieren) {
            LoggerFactory.getLogger(PerformanceMeter.class).info("{}: {} ms", name, millis);
        }
        return millis;
    }
}
