/*
 * Checks the reachability, error and connection-time parts of ServerScore on their own. It also
 * checks that reachability decides compareTo, even against ten errors and a connection time of
 * 60000.
 */
package de.belnevex.dokumentenmanagement.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.belnevex.emps.server.dataModel.dms.DokumentenServer;

import org.junit.jupiter.api.Test;

class ServerScoreTest {

    static ServerScore score() {
        return new ServerScore(new DokumentenServer("s", "http://localhost", 1));
    }

    @Test
    void erreichbarkeitWiegtFehlerUndVerbindungszeitAuf() {
        final ServerScore erreichbar = score();
        erreichbar.setMetrikErreichbar(true);
        for (int i = 0; i < 10; i++) {
            erreichbar.increaseMetrikFehler();
        }
        erreichbar.addMetrikVerbindungszeit(60000);
        final ServerScore unerreichbar = score();
        unerreichbar.setMetrikErreichbar(false);
        unerreichbar.addMetrikVerbindungszeit(0);

        assertTrue(erreichbar.compareTo(unerreichbar) > 0);
        // A fresh score with no reachability set also ranks below the reachable one.
        assertTrue(erreichbar.compareTo(score()) > 0);
    }

    @Test
    void fehlerKostenErstAbDemSechsten() {
        final ServerScore score = score();
        for (int i = 0; i < 5; i++) {
            score.increaseMetrikFehler();
        }
        // Five errors still cost nothing, and the sixth costs the full GEWICHTUNG_FEHLER.
        assertEquals(0, score.calculateFehler());
        score.increaseMetrikFehler();
        assertEquals(-ServerScore.GEWICHTUNG_FEHLER, score.calculateFehler());
    }

    @Test
    void verbindungszeitMitteltDieLetztenZehnUndOhneMessungDenSchlechtestenWert() {
        final ServerScore score = score();
        // With no measurement at all, the time part is the full negative weight.
        assertEquals(-ServerScore.GEWICHTUNG_VERBINDUNGSZEIT, score.calculateVerbindungszeiten());

        // The entry of 30000 is pushed out by the ten entries of 3000 that follow, so only the
        // last ten count. Their mean of 3000 gives -10.
        score.addMetrikVerbindungszeit(30000);
        for (int i = 0; i < 10; i++) {
            score.addMetrikVerbindungszeit(3000);
        }
        assertEquals(-10, score.calculateVerbindungszeiten());
    }
}
