package de.belnevex.emps.server.dataModel.dms;

import de.belnevex.emps.server.base.PersistentEMPSObject;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Stand-in for the host application's data model: a category of documents and the servers that
 * store them.
 */
public class Dokumentenkategorie extends PersistentEMPSObject {

    private final String name;
    private final List<DokumentenServer> primaereServer;
    private final List<Dokument> dokumente = new ArrayList<>();

    public Dokumentenkategorie(final String name, final List<DokumentenServer> primaereServer) {
        this.name = name;
        this.primaereServer = primaereServer;
    }

    public String getName() {
        return name;
    }

    /** The list itself; Person adds each Dokument it creates in this category. */
    public List<Dokument> getDokumente() {
        return dokumente;
    }

    /** A new list; with nurBetriebsbereite only the servers in operation and not deleted. */
    public List<DokumentenServer> getPrimaereServer(final boolean nurBetriebsbereite) {
        return primaereServer.stream()
                .filter(s -> !nurBetriebsbereite || (s.isBetriebsbereit() && !s.isDeleted()))
                .collect(Collectors.toList());
    }
}
