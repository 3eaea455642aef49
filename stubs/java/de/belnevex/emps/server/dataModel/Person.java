package de.belnevex.emps.server.dataModel;

import de.belnevex.emps.server.base.PersistentEMPSObject;
import de.belnevex.emps.server.dataModel.dms.Dokument;
import de.belnevex.emps.server.dataModel.dms.Dokumentenkategorie;

/**
 * Stand-in for the host application's data model: a user who creates documents.
 */
public class Person extends PersistentEMPSObject {

    public Dokument createAndGetDokument(final String dokumentname, final String beschreibung, final String schlagworte,
            final PersistentEMPSObject referenzobjekt, final Dokumentenkategorie kategorie) {
        final Dokument dokument = new Dokument(dokumentname, beschreibung, schlagworte, referenzobjekt, kategorie);
        kategorie.getDokumente().add(dokument);
        return dokument;
    }
}
