/*
 * Entry point for document transfers on a client. One shared instance holds a ServerBewertung
 * built from the DataServer, so connection failures counted by any transfer affect server choice
 * for all later ones. Uploads of new Dokuments and new versions remove the records they created
 * when the transfer aborts. kopieren copies a Dokument by downloading each version to a local file
 * and uploading it to a newly created Dokument.
 */
package de.belnevex.dokumentenmanagement.client;

import de.belnevex.base.ui.PerformanceMeter;
import de.belnevex.dokumentenmanagement.client.communication.exception.FileTransferAbortedException;
import de.belnevex.dokumentenmanagement.client.service.DokumentenServerService;
import de.belnevex.emps.server.base.PersistentEMPSObject;
import de.belnevex.emps.server.dataModel.DataServer;
import de.belnevex.emps.server.dataModel.Person;
import de.belnevex.emps.server.dataModel.dms.Dokument;
import de.belnevex.emps.server.dataModel.dms.DokumentVersion;
import de.belnevex.emps.server.dataModel.dms.DokumentenServer;
import de.belnevex.emps.server.dataModel.dms.Dokumentenkategorie;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DokumentenManagementClient {

    private static final Logger LOG = LoggerFactory.getLogger(DokumentenManagementClient.class);
    private static DokumentenManagementClient instance;
    private static Path tempDir;
    private final ServerBewertung serverBewertung;
    private final DataServer dataServer;

    /**
     * Creates the single instance on first use. The DataServer argument is used only on that first
     * call and ignored afterwards.
     */
    public static DokumentenManagementClient getInstance(final DataServer dataServer) {
        if (instance == null) {
            instance = new DokumentenManagementClient(dataServer);
        }
        return instance;
    }

    private DokumentenManagementClient(final DataServer dataServer) {
        this.dataServer = dataServer;
        this.serverBewertung = new ServerBewertung(dataServer);
    }

    /**
     * On the first call, builds a tmpdocs folder under the absolute working directory and creates
     * it with any missing parents. Later calls return the cached path.
     */
    public static Path getTempDir() {
        if (tempDir == null) {
            final Path workingDir = Paths.get("");
            tempDir = Paths.get(workingDir.toAbsolutePath().toString() + File.separator + "tmpdocs");
            tempDir.toFile().mkdirs();
        }
        return tempDir;
    }

   

    /**
     * Returns the PerformanceMeter result when the server passes the readiness check, or null when
     * it does not.
     */
    public static Long testConnection(final DokumentenServer dokumentenServer) {
        final PerformanceMeter performanceMeter = new PerformanceMeter("Verbindungstest Dokumentenserver");
        Long ret = null;
        boolean connected = DokumentenServerService.getInstance().checkReadiness(dokumentenServer);
        if (connected) {
            ret = performanceMeter.finished(false);
        }
        return ret;
    }

    public File downloadDokumentVersion(final DokumentVersion dokumentVersion) throws FileTransferAbortedException {
    	DokumentVersionDownload download = new DokumentVersionDownload(dokumentVersion);
    	download.setServer(serverBewertung);
    	return download.download();
    }

    public void uploadDokument(final File file, final Dokumentenkategorie kategorie, final PersistentEMPSObject referenzobjekt,
            final String beschreibung, final String keywords, final String dokumentenname, final Person loginPerson) throws FileTransferAbortedException {
    	DokumentUpload upload = new DokumentUpload(dokumentenname, beschreibung, keywords, referenzobjekt, kategorie);
        upload.setServer(serverBewertung);
    	upload.setSource(file);
    	try{
    		upload.upload(loginPerson);
    	}catch(FileTransferAbortedException e){
    		// The whole new Dokument is removed, because its only version failed to arrive.
    		upload.getDokument().removeFromSystem();
    		throw e;
    	}
    }

    public void uploadDokumentVersion(final File file, final Dokument dokument,
            final String beschreibung, final String keywords, final String dokumentenname, final Person loginPerson) throws FileTransferAbortedException {
    	DokumentVersionUpload upload = new DokumentVersionUpload(dokument);
        upload.setServer(serverBewertung);
    	upload.setSource(file);
    	try{
    		upload.upload(loginPerson);
    	}catch(FileTransferAbortedException e){
    		// Removes only the new version; the Dokument and its earlier versions stay.
    		if (upload.getDokumentVersion() != null) {
    			upload.getDokumentVersion().removeFromSystem();
    		}
    		throw e;
    	}
    }

    public void kopieren(final Dokument quellDokument, final Dokumentenkategorie zielkategorie, final PersistentEMPSObject zielreferenzobjekt, final Person loginPerson) {

        // The copy is created by the DataServer's rights person; loginPerson is passed only to the
        // version uploads.
        final Dokument dokument = dataServer.getRechtePerson().createAndGetDokument(quellDokument.getDokumentname(), quellDokument.getBeschreibung(),
                quellDokument.getSchlagworte(), zielreferenzobjekt, zielkategorie);
        dokument.setErstellungsdatum(quellDokument.getErstellungsDatum());
        dokument.setIsVersionierungAktiv(quellDokument.getIsVersionierungAktiv());

        // Kopiere DokumentVersionen
        final List<DokumentVersion> allDokumentVersionen = quellDokument.getAllDokumentVersionen();

        // Each version is copied on its own. A failed download or upload is logged and skipped, so
        // the copy can end with fewer versions than the source.
        for (final DokumentVersion quellversion : allDokumentVersionen) {
            File file = null;
            try {
                file = downloadDokumentVersion(quellversion);
                final DokumentVersionUpload dokumentVersionUpload = new DokumentVersionUpload(dokument);
                dokumentVersionUpload.setServer(serverBewertung);
                dokumentVersionUpload.setSource(file); 
                final DokumentVersion zielversion = dokumentVersionUpload.upload(loginPerson);
                // upload() took the name and extension from the downloaded file. The source
                // version's file name, date, comment and suffix are copied over afterwards.
                zielversion.setDateiname(quellversion.getDateiname());
                zielversion.setDatum(quellversion.getDatum());
                zielversion.setKommentar(quellversion.getKommentar());
                zielversion.setSuffix(quellversion.getSuffix());
            } catch (final FileTransferAbortedException e) {
                LOG.error("kopieren - caught exception", e);
            } finally {
                // The downloaded file is deleted whether or not the upload worked. A failed
                // download leaves file null, so there is nothing to delete.
                if (file != null) {
                    deleteTempFiles(file.toPath());
                }
            }
        }
    }

    /**
     * Delete errors are only logged, so a leftover file never stops the copy loop.
     */
    private void deleteTempFiles(final Path pathWithFile) {
        try {
            if (pathWithFile != null) {
                Files.delete(pathWithFile);
            }
        } catch (final IOException e) {
            LOG.error("deleteTempFiles - caught exception", e);
        }
    }
}
