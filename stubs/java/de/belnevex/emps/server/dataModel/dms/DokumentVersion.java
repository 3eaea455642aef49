package de.belnevex.emps.server.dataModel.dms;

import de.belnevex.base.util.DateUtil;
import de.belnevex.emps.server.base.PersistentEMPSObject;

import java.io.File;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the host application's data model: one version of a Dokument. The primary servers
 * of its Dokument's category are taken as one shared store that holds every version.
 */
public class DokumentVersion extends PersistentEMPSObject {

    private final Dokument dokument;
    private String dateiname;
    private DateUtil datum = new DateUtil();
    private String kommentar;
    private String suffix;

    DokumentVersion(final Dokument dokument, final String dateiname, final String kommentar, final String suffix) {
        this.dokument = dokument;
        this.dateiname = dateiname;
        this.kommentar = kommentar;
        this.suffix = suffix;
    }

    /** The part of the file name after its last dot, or an empty text when it has none. */
    public static String getFileExtension(final File file) {
        final String name = file.getName();
        final int punkt = name.lastIndexOf('.');
        return punkt < 0 ? "" : name.substring(punkt + 1);
    }

    /** The servers that hold this version; nurPrimaere is always met by the shared store. */
    public List<DokumentenServer> getDokumentenServer(final boolean nurBetriebsbereite, final boolean nurPrimaere) {
        return dokument.getDokumentenkategorie().getPrimaereServer(nurBetriebsbereite);
    }

    /** A fresh token for sending the file, or null once the Dokument has been removed. */
    public String requestDokumentUpload() {
        return neuesToken();
    }

    /** A fresh token for fetching the file, or null once the Dokument has been removed. */
    public String requestDokumentDownload() {
        return neuesToken();
    }

    private String neuesToken() {
        return dokument.isDeleted() || isDeleted() ? null : UUID.randomUUID().toString();
    }

    public String getDateiname() {
        return dateiname;
    }

    public void setDateiname(final String dateiname) {
        this.dateiname = dateiname;
    }

    public DateUtil getDatum() {
        return datum;
    }

    public void setDatum(final DateUtil datum) {
        this.datum = datum;
    }

    public String getKommentar() {
        return kommentar;
    }

    public void setKommentar(final String kommentar) {
        this.kommentar = kommentar;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(final String suffix) {
        this.suffix = suffix;
    }
}
