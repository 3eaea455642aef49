package de.belnevex.emps.server.dataModel.dms;

import de.belnevex.emps.server.base.PersistentEMPSObject;

/**
 * Stand-in for the host application's data model: the address of one document server. The host
 * name carries the scheme, such as http://localhost, since the client joins it to the port as is.
 */
public class DokumentenServer extends PersistentEMPSObject {

    private final String name;
    private final String hostname;
    private final int port;
    private boolean betriebsbereit = true;

    public DokumentenServer(final String name, final String hostname, final int port) {
        this.name = name;
        this.hostname = hostname;
        this.port = port;
    }

    public String getName() {
        return name;
    }

    public String getHostname() {
        return hostname;
    }

    public int getPort() {
        return port;
    }

    /** Whether the server is in operation, as set by an administrator. */
    public boolean isBetriebsbereit() {
        return betriebsbereit;
    }

    public void setBetriebsbereit(final boolean betriebsbereit) {
        this.betriebsbereit = betriebsbereit;
    }
}
