package de.belnevex.emps.server.dataModel;

import de.belnevex.emps.server.dataModel.dms.DokumentenServer;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host application's data model: holds all known document servers.
 */
public class DataModel {

    private final List<DokumentenServer> dokumentenServer = new ArrayList<>();

    /** The list itself, so that servers are registered by adding them to it. */
    public List<DokumentenServer> getAllDokumentenServer() {
        return dokumentenServer;
    }
}
