/*
 * Checks how ServerBewertung ranks and excludes servers, how its background test scores a
 * reachable and an unreachable server, and how a download with a ServerBewertung caps its attempts
 * and records errors. ruhend builds servers whose scores change only through the calls a test
 * makes itself, and freierPort gives a port with no listener. Because the background scoring runs
 * on another thread, the reachability test polls until both scores have changed.
 */
package de.belnevex.dokumentenmanagement.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.belnevex.dokumentenmanagement.client.communication.exception.FileTransferAbortedException;
import de.belnevex.emps.server.dataModel.DataServer;
import de.belnevex.emps.server.dataModel.Person;
import de.belnevex.emps.server.dataModel.dms.DokumentVersion;
import de.belnevex.emps.server.dataModel.dms.DokumentenServer;
import de.belnevex.emps.server.dataModel.dms.Dokumentenkategorie;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.DokumentenServerStandIn;

class ServerBewertungTest {

    @TempDir
    Path ablage;

    static int freierPort() throws IOException {
        // Binding port 0 lets the system pick a free port, and try-with-resources closes the
        // socket right away, so nothing listens on the returned port.
        // DokumentenManagementClientTest uses it as well.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Not in operation, so that the background test leaves its score alone. */
    static DokumentenServer ruhend(final String name) {
        final DokumentenServer server = new DokumentenServer(name, "http://localhost", 1);
        server.setBetriebsbereit(false);
        return server;
    }

    @Test
    void getServerSortiertBesteZuerstOhneAusgeschlossene() {
        final ServerBewertung bewertung = new ServerBewertung(new DataServer());
        final DokumentenServer gut = ruhend("gut");
        final DokumentenServer offen = ruhend("offen");
        final DokumentenServer schlecht = ruhend("schlecht");
        final DokumentenServer ausgeschlossen = ruhend("ausgeschlossen");
        // gut is set reachable, schlecht unreachable and offen not at all. The ranking is
        // therefore gut, offen, schlecht, and ausgeschlossen is left out although it is reachable.
        bewertung.getScore(gut).setMetrikErreichbar(true);
        bewertung.getScore(schlecht).setMetrikErreichbar(false);
        bewertung.getScore(ausgeschlossen).setMetrikErreichbar(true);
        bewertung.excludeServer(ausgeschlossen);
        final List<DokumentenServer> verfuegbar = List.of(schlecht, ausgeschlossen, offen, gut);

        assertEquals(List.of(gut, offen, schlecht), bewertung.getServer(verfuegbar));
        // getServer returns a new list and leaves the given one in its original order.
        assertEquals(List.of(schlecht, ausgeschlossen, offen, gut), verfuegbar);
        // excludeServer also drops the server's score, so getScore gives null afterwards.
        assertNull(bewertung.getScore(ausgeschlossen));
    }

    @Test
    void hintergrundtestMarktErreichbareUndUnerreichbareServer() throws Exception {
        final DokumentenServerStandIn standIn = new DokumentenServerStandIn(0, ablage);
        standIn.start();
        try {
            final DataServer dataServer = new DataServer();
            final DokumentenServer laufend = new DokumentenServer("laufend", "http://localhost", standIn.getPort());
            final DokumentenServer gestoppt = new DokumentenServer("gestoppt", "http://localhost", freierPort());
            dataServer.getDM().getAllDokumentenServer().addAll(List.of(laufend, gestoppt));

            final ServerBewertung bewertung = new ServerBewertung(dataServer);

            // Polls up to 100 times, 100 ms apart, which is about ten seconds, until neither score
            // is 0. If time runs out, the assertions below fail on the remaining 0.
            for (int i = 0; i < 100 && (bewertung.getScore(laufend).calculateErreichbarkeit() == 0
                    || bewertung.getScore(gestoppt).calculateErreichbarkeit() == 0); i++) {
                Thread.sleep(100);
            }
            // A reachable server gets plus the full reachability weight, and an unreachable one
            // its negative.
            assertEquals(ServerScore.GEWICHTUNG_ERREICHBARKEIT, bewertung.getScore(laufend).calculateErreichbarkeit());
            assertEquals(-ServerScore.GEWICHTUNG_ERREICHBARKEIT, bewertung.getScore(gestoppt).calculateErreichbarkeit());
        } finally {
            standIn.stop();
        }
    }

    @Test
    void downloadVersuchtNurSovieleServerUndZaehltIhreFehler() throws Exception {
        final Person person = new Person();
        final DokumentenServer gestoppt = new DokumentenServer("gestoppt", "http://localhost", freierPort());
        final DokumentenServer unversucht = ruhend("unversucht");
        final DokumentVersion version = person.createAndGetDokument("d", null, null, null, new Dokumentenkategorie("k", List.of()))
                .createAndGetDokumentVersion("d.txt", 1, person, null, "txt");
        // Six entries of the same stopped server, then one server not in operation. With the
        // attempts capped at 6, the download gives up after the sixth failure, and each tried
        // entry is removed, leaving only unversucht.
        final List<DokumentenServer> server = new ArrayList<>(Collections.nCopies(6, gestoppt));
        server.add(unversucht);
        final ServerBewertung bewertung = new ServerBewertung(new DataServer());
        final DokumentVersionDownload download = new DokumentVersionDownload(version);
        download.setServer(server);
        // The list decides which servers are tried, and this ServerBewertung receives the errors
        // from those attempts.
        download.setServer(bewertung);
        download.setVerbindungsversuche(6);

        assertEquals("Es konnte keine Verbindung zu einem Dokumentenserver hergestellt werden!",
                assertThrows(FileTransferAbortedException.class, download::download).getMessage());
        assertEquals(List.of(unversucht), server);
        // Six failures on one server reach the sixth error, the first one that costs, so the error
        // part is exactly minus GEWICHTUNG_FEHLER, as ServerScoreTest also shows.
        assertEquals(-ServerScore.GEWICHTUNG_FEHLER, bewertung.getScore(gestoppt).calculateFehler());
    }
}
