/*
 * Exercises upload, version upload, download, copy and their failure paths through the client.
 * Tests that store documents each build their own category, so the document lists they read hold
 * only their own entries. The static setup starts one local server, takes a port with no listener
 * for a second DokumentenServer and registers both. Tests then put those two objects into category
 * or download server lists to decide where a transfer goes. Helpers write files whose content
 * depends on their name, upload them and compare bytes. mitFortschritt builds a
 * DokumentVersionDownload directly, so listener messages and percentages can be recorded.
 */
package de.belnevex.dokumentenmanagement.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.belnevex.base.multilingual.TranslatableString;
import de.belnevex.dokumentenmanagement.client.communication.exception.FileTransferAbortedException;
import de.belnevex.emps.server.dataModel.DataServer;
import de.belnevex.emps.server.dataModel.Person;
import de.belnevex.emps.server.dataModel.dms.Dokument;
import de.belnevex.emps.server.dataModel.dms.DokumentVersion;
import de.belnevex.emps.server.dataModel.dms.DokumentenServer;
import de.belnevex.emps.server.dataModel.dms.Dokumentenkategorie;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.DokumentenServerStandIn;

/**
 * The jobs through DokumentenManagementClient, against a running and a stopped stand-in server.
 * One DataServer for the whole run, since getInstance keeps the first.
 */
class DokumentenManagementClientTest {

    @TempDir
    static Path ordner;
    static DokumentenServerStandIn standIn;
    static DokumentenServer laufend;
    static DokumentenServer gestoppt;
    static DokumentenManagementClient client;
    /**
     * Created in a static initializer, so person belongs to this same DataServer and exists before
     * starteServer runs.
     */
    static final DataServer dataServer = new DataServer();
    static final Person person = dataServer.getRechtePerson();

    @BeforeAll
    static void starteServer() throws IOException {
        // The real port is read back with getPort after start, instead of relying on the
        // constructor argument 0.
        standIn = new DokumentenServerStandIn(0, Files.createDirectory(ordner.resolve("ablage")));
        standIn.start();
        laufend = new DokumentenServer("laufend", "http://localhost", standIn.getPort());
        // freierPort returns a port whose probe socket is already closed, so nothing listens there
        // and gestoppt cannot be reached. Another process could still take the port during the
        // run.
        gestoppt = new DokumentenServer("gestoppt", "http://localhost", ServerBewertungTest.freierPort());
        dataServer.getDM().getAllDokumentenServer().addAll(List.of(laufend, gestoppt));
        // getInstance runs only after both servers are in the DataServer's list.
        client = DokumentenManagementClient.getInstance(dataServer);
    }

    @AfterAll
    static void stoppeServer() {
        standIn.stop();
    }

    /**
     * Byte i is i * 31 plus the name's hashCode, cut to 8 bits, so the content depends on the name
     * as well as the size. A size of 0 writes an empty file, as
     * leereDateiKommtMitVollemFortschrittZurueck needs.
     */
    static File datei(final String name, final int groesse) throws IOException {
        final byte[] inhalt = new byte[groesse];
        for (int i = 0; i < groesse; i++) {
            inhalt[i] = (byte) (i * 31 + name.hashCode());
        }
        return Files.write(ordner.resolve(name), inhalt).toFile();
    }

    /**
     * Takes the last entry of the category's list, not the first. In
     * gescheiterterUploadEntferntNurWasErAngelegtHat, a deleted Dokument from a failed upload
     * already sits at index 0 when the second upload runs.
     */
    static Dokument hochgeladen(final Dokumentenkategorie kategorie, final File file) throws FileTransferAbortedException {
        client.uploadDokument(file, kategorie, null, "Beschreibung", "test", "Dokument", person);
        return kategorie.getDokumente().get(kategorie.getDokumente().size() - 1);
    }

    static void assertGleicheBytes(final File erwartet, final File ist) throws IOException {
        assertArrayEquals(Files.readAllBytes(erwartet.toPath()), Files.readAllBytes(ist.toPath()));
    }

    @Test
    void testConnectionGibtZeitNurFuerLaufendenServer() {
        assertNotNull(DokumentenManagementClient.testConnection(laufend));
        assertNull(DokumentenManagementClient.testConnection(gestoppt));
    }

    @Test
    void hochgeladenesDokumentKommtGleichZurueck() throws Exception {
        final File file = datei("bericht.pdf", 5000);
        final Dokument dokument = hochgeladen(new Dokumentenkategorie("A", List.of(laufend)), file);

        // The version keeps the uploaded file's name, bericht.pdf, although the Dokument name
        // given by hochgeladen is "Dokument".
        final DokumentVersion version = dokument.getAllDokumentVersionen().get(0);
        assertEquals("bericht.pdf", version.getDateiname());
        assertGleicheBytes(file, client.downloadDokumentVersion(version));
    }

    @Test
    void neueVersionKommtMitIhrenBytesZurueck() throws Exception {
        final Dokument dokument = hochgeladen(new Dokumentenkategorie("B", List.of(laufend)), datei("v1.txt", 300));
        final File zweite = datei("v2.txt", 700);

        client.uploadDokumentVersion(zweite, dokument, "Beschreibung", "test", "Dokument", person);

        // Two versions after one version upload, with the new one at index 1, so versions keep
        // their upload order.
        assertEquals(2, dokument.getAllDokumentVersionen().size());
        assertGleicheBytes(zweite, client.downloadDokumentVersion(dokument.getAllDokumentVersionen().get(1)));
    }

    @Test
    void kopieBehaeltVersionsdatenUndBytes() throws Exception {
        final File erste = datei("plan.odt", 1000);
        final File zweite = datei("plan2.odt", 2000);
        final Dokument quelle = hochgeladen(new Dokumentenkategorie("C", List.of(laufend)), erste);
        // The second version is sent through DokumentVersionUpload with Kommentar and
        // FileExtension set explicitly, giving it values that the copy must carry over.
        final DokumentVersionUpload upload = new DokumentVersionUpload(quelle);
        upload.setServer(new ArrayList<>(List.of(laufend)));
        upload.setSource(zweite);
        upload.setKommentar("überarbeitet");
        upload.setFileExtension("entwurf");
        upload.upload(person);
        final Dokumentenkategorie ziel = new Dokumentenkategorie("Ziel", List.of(laufend));

        // ziel is new and empty, so index 0 below is the copy.
        client.kopieren(quelle, ziel, null, person);

        final List<DokumentVersion> kopien = ziel.getDokumente().get(0).getAllDokumentVersionen();
        final List<DokumentVersion> quellen = quelle.getAllDokumentVersionen();
        assertEquals(2, kopien.size());
        final File[] dateien = {erste, zweite};
        // Versions are compared pair by pair in list order, with version 0 matched to erste and
        // version 1 to zweite. The copy must therefore keep the order as well as the name, date,
        // comment, suffix and bytes.
        for (int i = 0; i < 2; i++) {
            assertEquals(quellen.get(i).getDateiname(), kopien.get(i).getDateiname());
            assertEquals(quellen.get(i).getDatum(), kopien.get(i).getDatum());
            assertEquals(quellen.get(i).getKommentar(), kopien.get(i).getKommentar());
            assertEquals(quellen.get(i).getSuffix(), kopien.get(i).getSuffix());
            assertGleicheBytes(dateien[i], client.downloadDokumentVersion(kopien.get(i)));
        }
        // The loop would also pass if both sides had lost these values, so the values set on the
        // upload are checked on the copy directly.
        assertEquals("überarbeitet", kopien.get(1).getKommentar());
        assertEquals("entwurf", kopien.get(1).getSuffix());
    }

    @Test
    void tempDirIstTmpdocsImArbeitsverzeichnis() {
        final Path tempDir = DokumentenManagementClient.getTempDir();
        // The expected path is tmpdocs resolved against the current working directory, so it
        // depends on where the tests are started. The folder must exist once getTempDir returns.
        assertEquals(Paths.get("tmpdocs").toAbsolutePath(), tempDir);
        assertTrue(Files.isDirectory(tempDir));
    }

    @Test
    void downloadBrichtMitMeldungAb() throws Exception {
        // The category has an empty server list, so this version has nowhere to be fetched from.
        // The message is compared word for word, so changing its wording breaks this test.
        final Dokument ohneServer = person.createAndGetDokument("leer", null, null, null, new Dokumentenkategorie("leer", List.of()));
        final DokumentVersion nirgends = ohneServer.createAndGetDokumentVersion("x.txt", 1, person, null, "txt");
        assertEquals("Kein Dokumentenserver für das Dokument verfügbar!",
                assertThrows(FileTransferAbortedException.class, () -> client.downloadDokumentVersion(nirgends)).getMessage());

        final Dokument entfernt = hochgeladen(new Dokumentenkategorie("D", List.of(laufend)), datei("weg.txt", 10));
        // The file was stored successfully before this line, so the failure below comes only from
        // the Dokument being marked deleted. It is reported as failed authorisation, not as a
        // transfer error.
        entfernt.removeFromSystem();
        assertEquals("Authorisierung fehlgeschlagen!", assertThrows(FileTransferAbortedException.class,
                () -> client.downloadDokumentVersion(entfernt.getAllDokumentVersionen().get(0))).getMessage());

        // Here a server is available and nothing is deleted, but no file was ever sent for this
        // version, so the failure shows up as a general download error.
        final Dokument unbekannt = person.createAndGetDokument("fehlt", null, null, null, new Dokumentenkategorie("E", List.of(laufend)));
        final DokumentVersion nichtGespeichert = unbekannt.createAndGetDokumentVersion("x.txt", 1, person, null, "txt");
        assertEquals("Es ist ein Fehler beim Download aufgetreten!",
                assertThrows(FileTransferAbortedException.class, () -> client.downloadDokumentVersion(nichtGespeichert)).getMessage());
    }

    @Test
    void gescheiterterUploadEntferntNurWasErAngelegtHat() throws Exception {
        // A mutable list that kategorie is built with. server.set below swaps its only entry
        // between gestoppt and laufend, steering later transfers without a new category.
        final List<DokumentenServer> server = new ArrayList<>(List.of(gestoppt));
        final Dokumentenkategorie kategorie = new Dokumentenkategorie("F", server);

        final FileTransferAbortedException e = assertThrows(FileTransferAbortedException.class,
                () -> hochgeladen(kategorie, datei("nie.txt", 10)));

        assertEquals("Es konnte keine Verbindung zu einem Dokumentenserver hergestellt werden!", e.getMessage());
        // The failed upload still leaves its Dokument in the list at index 0, marked deleted
        // rather than removed.
        assertTrue(kategorie.getDokumente().get(0).isDeleted());

        server.set(0, laufend);
        final File erste = datei("bleibt.txt", 100);
        final Dokument dokument = hochgeladen(kategorie, erste);
        server.set(0, gestoppt);
        // With the server stopped again, only the new version fails. Afterwards it is marked
        // deleted, while version 0 from the earlier upload still downloads intact once laufend is
        // back.
        assertThrows(FileTransferAbortedException.class,
                () -> client.uploadDokumentVersion(datei("neu.txt", 10), dokument, "Beschreibung", "test", "Dokument", person));
        assertTrue(dokument.getAllDokumentVersionen().get(1).isDeleted());
        server.set(0, laufend);
        assertGleicheBytes(erste, client.downloadDokumentVersion(dokument.getAllDokumentVersionen().get(0)));
    }

    @Test
    void uploadWartetAufDieAblehnungDesServers() throws Exception {
        // An HttpServer on a free port that reports healthy but answers every file request with
        // 400 after a one-second pause. The test passes only if upload turns that late rejection
        // into an upload error.
        final HttpServer langsam = HttpServer.create(new InetSocketAddress(0), 0);
        langsam.createContext("/actuator/health", exchange -> DokumentenServerStandIn.antworte(exchange, 200, "{\"status\":\"UP\"}"));
        langsam.createContext("/file", exchange -> {
            // The request body is read in full first, so the 400 arrives only after the client has
            // sent all its bytes.
            exchange.getRequestBody().readAllBytes();
            try {
                Thread.sleep(1000);
            } catch (final InterruptedException e) {
                // Restores the interrupt flag; the 400 is still sent.
                Thread.currentThread().interrupt();
            }
            DokumentenServerStandIn.antworte(exchange, 400, "checksum does not match");
        });
        langsam.start();
        try {
            final DokumentenServer server = new DokumentenServer("langsam", "http://localhost", langsam.getAddress().getPort());
            final DokumentVersionUpload upload = new DokumentVersionUpload(
                    person.createAndGetDokument("abgelehnt", null, null, null, new Dokumentenkategorie("J", List.of(server))));
            upload.setServer(new ArrayList<>(List.of(server)));
            upload.setSource(datei("abgelehnt.txt", 100));

            assertEquals("Es ist ein Fehler beim Upload aufgetreten!",
                    assertThrows(FileTransferAbortedException.class, () -> upload.upload(person)).getMessage());
        } finally {
            // Stops at once without waiting for open exchanges, and runs even when the assertion
            // above fails.
            langsam.stop(0);
        }
    }

    /** A direct download from the given servers, whose listener records messages and percentages. */
    static DokumentVersionDownload mitFortschritt(final DokumentVersion version, final long groesse, final List<String> meldungen,
            final List<Integer> prozente, final DokumentenServer... server) {
        final DokumentVersionDownload download = new DokumentVersionDownload(version);
        // Copied into an ArrayList because the download removes each server it has tried from the
        // list it holds, as ServerBewertungTest checks; a List.of list would reject that.
        download.setServer(new ArrayList<>(List.of(server)));
        download.setFileTransferProgressListener(new FileTransferProgressListener(groesse) {
            @Override
            public void percentComplete(final int percent) {
                prozente.add(percent);
            }

            @Override
            public void message(final TranslatableString message) {
                // Keeps the formatted text, which for connection steps includes the server's name.
                meldungen.add(message.toString());
            }
        });
        return download;
    }

    @Test
    void fortschrittMeldetSchritteUndProzente() throws Exception {
        final Dokument dokument = hochgeladen(new Dokumentenkategorie("G", List.of(laufend)), datei("gross.bin", 200_000));
        final List<String> meldungen = new ArrayList<>();
        final List<Integer> prozente = new ArrayList<>();

        // gestoppt comes first, so the download tries it and fails before laufend delivers the
        // 200,000 bytes.
        mitFortschritt(dokument.getAllDokumentVersionen().get(0), 200_000, meldungen, prozente, gestoppt, laufend).download();

        // One connect message per server, in list order, between the authorisation check and the
        // transfer. Any extra, missing or reordered step fails this assertion.
        assertEquals(List.of("Prüfe Authorisierung", "Verbinde mit Dokumentenserver gestoppt", "Verbinde mit Dokumentenserver laufend",
                "Übertrage Dokumentdaten", "Übertragung beendet"), meldungen);
        // The last report must be 100 and none may be lower than the one before it. The number of
        // reports is not checked.
        assertEquals(100, prozente.get(prozente.size() - 1));
        for (int i = 1; i < prozente.size(); i++) {
            assertTrue(prozente.get(i - 1) <= prozente.get(i));
        }
    }

    @Test
    void leereDateiKommtMitVollemFortschrittZurueck() throws Exception {
        // A zero-byte file, with 0 given to the listener as the size, must still end with a report
        // of 100. If no percentage were reported at all, get(-1) would throw and the test would
        // fail too.
        final File leer = datei("leer.txt", 0);
        final Dokument dokument = hochgeladen(new Dokumentenkategorie("K", List.of(laufend)), leer);
        final List<Integer> prozente = new ArrayList<>();

        assertGleicheBytes(leer, mitFortschritt(dokument.getAllDokumentVersionen().get(0), 0, new ArrayList<>(), prozente, laufend).download());
        assertEquals(100, prozente.get(prozente.size() - 1));
    }
}
