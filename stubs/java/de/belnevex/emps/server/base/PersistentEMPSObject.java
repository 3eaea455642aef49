package de.belnevex.emps.server.base;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the host application's data model: an object kept in memory, with an id unique in
 * this process, that can be removed from the system.
 */
public abstract class PersistentEMPSObject {

    private static final AtomicLong NAECHSTE_ID = new AtomicLong(1);

    private final Long id = NAECHSTE_ID.getAndIncrement();
    private boolean deleted;

    public Long getId() {
        return id;
    }

    public void removeFromSystem() {
        deleted = true;
    }

    public boolean isDeleted() {
        return deleted;
    }
}
