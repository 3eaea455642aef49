/*
 * Turns the server argument into DokumentenServer objects held in one DataServer and probes each
 * one. It then drives DokumentenManagementClient through an upload, version uploads, downloads and
 * a copy, and prints one line per step. Files are described by path, length and CRC32, so the line
 * printed for a download can be matched against the line printed for its upload. The process ends
 * through System.exit, with status 0 on success and 1 on a failed transfer.
 */
package de.belnevex.dokumentenmanagement.client.example;

import de.belnevex.dokumentenmanagement.client.DokumentenManagementClient;
import de.belnevex.dokumentenmanagement.client.communication.exception.FileTransferAbortedException;
import de.belnevex.emps.server.dataModel.DataServer;
import de.belnevex.emps.server.dataModel.Person;
import de.belnevex.emps.server.dataModel.dms.Dokument;
import de.belnevex.emps.server.dataModel.dms.DokumentVersion;
import de.belnevex.emps.server.dataModel.dms.DokumentenServer;
import de.belnevex.emps.server.dataModel.dms.Dokumentenkategorie;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import org.apache.commons.io.FileUtils;

/**
 * Runs every job of the library against running document servers.
 *
 * Arguments: SERVER[,SERVER...] FILE [FILE...], each server as scheme, host and port, such as
 * http://localhost:8081. The first file becomes a new Dokument, each further file a new version of
 * it; the Dokument is then copied into a second category.
 */
public class DokumentenManagementBeispiel {

    public static void main(final String[] args) throws IOException {
        final DataServer dataServer = new DataServer();
        final List<DokumentenServer> server = new ArrayList<>();
        for (final String adresse : args[0].split(",")) {
            final int doppelpunkt = adresse.lastIndexOf(':');
            final DokumentenServer dokumentenServer = new DokumentenServer(adresse, adresse.substring(0, doppelpunkt),
                    Integer.parseInt(adresse.substring(doppelpunkt + 1)));
            // The server goes into the DataServer's list before getInstance below receives that
            // DataServer. The local list is the one both categories are built from.
            dataServer.getDM().getAllDokumentenServer().add(dokumentenServer);
            server.add(dokumentenServer);
        }
        // Both categories share the same server list, and zielkategorie starts empty so that the
        // copy made by kopieren is its only Dokument.
        final Dokumentenkategorie kategorie = new Dokumentenkategorie("Beispiele", server);
        final Dokumentenkategorie zielkategorie = new Dokumentenkategorie("Kopien", server);
        final Person person = dataServer.getRechtePerson();
        final DokumentenManagementClient client = DokumentenManagementClient.getInstance(dataServer);

        for (final DokumentenServer dokumentenServer : server) {
            // A null result is only printed and does not stop the run, so the upload below is
            // attempted even when no server answered.
            final Long zeit = DokumentenManagementClient.testConnection(dokumentenServer);
            System.out.println("testConnection " + dokumentenServer.getName() + ": " + (zeit == null ? "null, not ready" : zeit + " ms"));
        }
        try {
            final File erste = new File(args[1]);
            // kategorie was created empty just above, so after this upload index 0 is the new
            // Dokument.
            client.uploadDokument(erste, kategorie, null, "Beispiel", "beispiel", erste.getName(), person);
            final Dokument dokument = kategorie.getDokumente().get(0);
            System.out.println("uploadDokument " + beschreibe(erste) + ": Dokument " + dokument.getId());
            // Index 2 skips the server list and the first file. For example, with four arguments,
            // args[2] and args[3] become the second and third version.
            for (int i = 2; i < args.length; i++) {
                client.uploadDokumentVersion(new File(args[i]), dokument, "Beispiel", "beispiel", dokument.getDokumentname(), person);
                System.out.println("uploadDokumentVersion " + beschreibe(new File(args[i])));
            }
            // Downloading every version right after the uploads lets the printed length and CRC32
            // be compared with the upload lines above.
            downloadAll(client, dokument);

            // The copy lands in zielkategorie, and its versions are then downloaded through the
            // copy's own DokumentVersion objects, not the source's.
            client.kopieren(dokument, zielkategorie, null, person);
            final Dokument kopie = zielkategorie.getDokumente().get(0);
            System.out.println("kopieren: Dokument " + kopie.getId() + " in " + zielkategorie.getName());
            downloadAll(client, kopie);
        } catch (final FileTransferAbortedException e) {
            // Status 1 tells a calling script that a transfer failed. An IOException from
            // beschreibe is not caught here and leaves main through its throws clause.
            System.out.println("Transfer failed: " + e.getMessage() + " (" + e.getCause().getMessage() + ")");
            System.exit(1);
        }
        System.exit(0);
    }

    /**
     * Versions are taken in the order getAllDokumentVersionen returns them, each downloaded to a
     * local file and printed with its id, name, suffix and date. The first failing download ends
     * the loop and goes to main's catch.
     */
    private static void downloadAll(final DokumentenManagementClient client, final Dokument dokument)
            throws FileTransferAbortedException, IOException {
        for (final DokumentVersion version : dokument.getAllDokumentVersionen()) {
            final File datei = client.downloadDokumentVersion(version);
            System.out.println("  version " + version.getId() + " " + version.getDateiname() + " (" + version.getSuffix() + ", "
                    + version.getDatum() + "): " + beschreibe(datei));
        }
    }

    /**
     * FileUtils.checksum reads the whole file to compute the CRC32, so each call costs one full
     * read. For a missing file, File.length gives 0, but checksum throws an IOException.
     */
    private static String beschreibe(final File datei) throws IOException {
        return datei + ", " + datei.length() + " bytes, CRC32 " + FileUtils.checksum(datei, new CRC32()).getValue();
    }
}
