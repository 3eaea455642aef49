package de.belnevex.emps.server.dataModel.dms;

import de.belnevex.base.util.DateUtil;
import de.belnevex.emps.server.base.PersistentEMPSObject;
import de.belnevex.emps.server.dataModel.Person;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host application's data model: a document of a category and its versions.
 */
public class Dokument extends PersistentEMPSObject {

    private final String dokumentname;
    private final String beschreibung;
    private final String schlagworte;
    private final Dokumentenkategorie dokumentenkategorie;
    private final List<DokumentVersion> dokumentVersionen = new ArrayList<>();
    private DateUtil erstellungsDatum = new DateUtil();
    private Boolean isVersionierungAktiv = Boolean.TRUE;

    public Dokument(final String dokumentname, final String beschreibung, final String schlagworte,
            final PersistentEMPSObject referenzobjekt, final Dokumentenkategorie dokumentenkategorie) {
        this.dokumentname = dokumentname;
        this.beschreibung = beschreibung;
        this.schlagworte = schlagworte;
        this.dokumentenkategorie = dokumentenkategorie;
    }

    /** Records a new version dated now; its file is sent to a server afterwards. */
    public DokumentVersion createAndGetDokumentVersion(final String dateiname, final long dateigroesse, final Person person,
            final String kommentar, final String suffix) {
        final DokumentVersion version = new DokumentVersion(this, dateiname, kommentar, suffix);
        dokumentVersionen.add(version);
        return version;
    }

    public List<DokumentVersion> getAllDokumentVersionen() {
        return new ArrayList<>(dokumentVersionen);
    }

    public Dokumentenkategorie getDokumentenkategorie() {
        return dokumentenkategorie;
    }

    public String getDokumentname() {
        return dokumentname;
    }

    public String getBeschreibung() {
        return beschreibung;
    }

    public String getSchlagworte() {
        return schlagworte;
    }

    public DateUtil getErstellungsDatum() {
        return erstellungsDatum;
    }

    public void setErstellungsdatum(final DateUtil erstellungsDatum) {
        this.erstellungsDatum = erstellungsDatum;
    }

    public Boolean getIsVersionierungAktiv() {
        return isVersionierungAktiv;
    }

    public void setIsVersionierungAktiv(final Boolean isVersionierungAktiv) {
        this.isVersionierungAktiv = isVersionierungAktiv;
    }
}
