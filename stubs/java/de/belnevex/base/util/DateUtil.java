package de.belnevex.base.util;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * Stand-in for the maker's base library: a point in time, the current one by default.
 */
public class DateUtil {

    private final LocalDateTime zeit;

    public DateUtil() {
        this(LocalDateTime.now());
    }

    private DateUtil(final LocalDateTime zeit) {
        this.zeit = zeit;
    }

    /** The start of the given day, or null for null. */
    public static DateUtil fromLocalDate(final LocalDate datum) {
        return datum == null ? null : new DateUtil(datum.atStartOfDay());
    }

    public LocalDate toLocalDate() {
        return zeit.toLocalDate();
    }

    /** Whole minutes from von to bis. */
    public static long differenzInMinuten(final DateUtil von, final DateUtil bis) {
        return Duration.between(von.zeit, bis.zeit).toMinutes();
    }

    @Override
    public String toString() {
        return zeit.toString();
    }
}
