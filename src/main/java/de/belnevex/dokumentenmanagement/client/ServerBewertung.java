/*
 * Keeps one ServerScore per document server, refreshes those scores from a background thread, and
 * ranks candidate servers by score. The constructor fills the map from the data server's server
 * list and then starts the test thread, so the thread always sees a filled map. Each run walks the
 * map, drops deleted servers, and tests only those that are due, not excluded and ready for
 * operation. The test result updates the server's reachability and connection-time metrics. The
 * map and the exclusion list are shared between that thread and callers of getScore, getServer and
 * excludeServer, hence the concurrent collections.
 */
package de.belnevex.dokumentenmanagement.client;

import de.belnevex.base.util.ControlleableThread;
import de.belnevex.base.util.DateUtil;
import de.belnevex.base.util.Threadable;
import de.belnevex.emps.server.dataModel.DataServer;
import de.belnevex.emps.server.dataModel.dms.DokumentenServer;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServerBewertung {
    private final ConcurrentHashMap<DokumentenServer, ServerScore> bewertungsMap;
    private final List<DokumentenServer> excludedServers = new CopyOnWriteArrayList<>();

    /** Dieser Thread testet in regelmäßigen Abständen den Servern ob diese erreichbar sind und misst die Antwortzeit */
    private final ControlleableThread serverTest;
    
    /**
     * Minutes; a server is retested only when strictly more than 30 minutes have passed since its
     * last recorded test, or when it was never tested.
     */
    private static final int TEST_INTERVALL = 30;

    private class ServerTest implements Threadable {
    	
        @Override
        public void doInThread() {
        	testAllServers();
        }
        
    	@Override
    	public void doInThreadUntilStop() {
            testAllServers();    		
    	}
    	
    	private void testAllServers() {
    	    DateUtil now = new DateUtil();
    		// The ConcurrentHashMap iterator tolerates entries added concurrently by getScore, and
    		// i.remove() deletes the entry from the map itself.
    		Iterator<ServerScore> i = bewertungsMap.values().iterator();
    		
    		while (i.hasNext()) {
                ServerScore serverScore = i.next();
    			
                //Wenn das Intervall wieder überschritten ist, dann ist ein erneuter Test notwendig
                if(serverScore.getLetzterTest() == null || DateUtil.differenzInMinuten(serverScore.getLetzterTest(), now) > TEST_INTERVALL) {

                    DokumentenServer dokumentenServer = serverScore.getDokumentenServer();

                    // A deleted server loses its entry here; a later getScore call for it would
                    // create a fresh, unscored entry again.
                    if (dokumentenServer.isDeleted()) {
                        i.remove();
                        continue;
                    }

                    // Excluded and non-ready servers keep their old timestamp, so they stay due
                    // and are checked again on every run.
                    if(excludedServers.contains(dokumentenServer)) {
                        continue;
                    }

                    if (!dokumentenServer.isBetriebsbereit()) {
                        continue;
                    }

                    testDokumentenServer(dokumentenServer);
                    // The timestamp is set only after a real test, using the run's shared start
                    // time.
                    serverScore.setLetzterTest(now);
                }
    		}
    	}
        
        private void testDokumentenServer(DokumentenServer dokumentenServer) {        
            // A null result counts as unreachable; any other result counts as reachable and is
            // stored as a connection time sample.
            Long result = DokumentenManagementClient.testConnection(dokumentenServer);
            ServerScore serverScore = getScore(dokumentenServer);
            if(result==null) {
                serverScore.setMetrikErreichbar(false);
            }
            else {
                serverScore.setMetrikErreichbar(true);
                serverScore.addMetrikVerbindungszeit(result.intValue());
            }
        }
    }

    public ServerBewertung(DataServer dataServer) {
        bewertungsMap = new ConcurrentHashMap<>();
        for(DokumentenServer dokumentenServer: dataServer.getDM().getAllDokumentenServer()) {
            bewertungsMap.put(dokumentenServer, new ServerScore(dokumentenServer));
        }
        //Der Test wird alle 5 Minuten ausgeführt
        serverTest = new ControlleableThread("Dokumentenservertest", new ServerTest(), 5 * 60 * 1000);
        serverTest.start();
    }

    /**
     * Returns null for excluded servers; otherwise an unknown server gets a new ServerScore with
     * no metrics, which adds it to the map the test thread walks.
     */
    public ServerScore getScore(DokumentenServer dokumentenServer) {
        if (this.excludedServers.contains(dokumentenServer)) {
            return null;
        }
    	return bewertungsMap.computeIfAbsent(dokumentenServer, ServerScore::new);
    }
    
    public int getNumberOfServers() {
        if(bewertungsMap!=null) {
            return bewertungsMap.size();
        }
        else {
            return 0;
        }
    }
    
    public Collection<ServerScore> getValues() {
    	return bewertungsMap.values();
    }
    
    public List<DokumentenServer> getServer(List<DokumentenServer> verfuegbareServer){
    	LinkedList<DokumentenServer> ret = new LinkedList<>(verfuegbareServer);
		ret.removeAll(excludedServers);
    	// Reversed order puts the highest score first, e.g. a reachable server (+10000) ahead of
    	// an unreachable one (-10000). Each comparison recomputes both scores through
    	// ServerScore.getScore.
    	Collections.sort(ret, Collections.reverseOrder(new BewertungenComparator()));
    	return ret;
    }
    
    private class BewertungenComparator implements Comparator<DokumentenServer> {

		@Override
		public int compare(DokumentenServer o1, DokumentenServer o2) {			
			return getScore(o1).compareTo(getScore(o2));
		}
    }

    /**
     * Nothing in this class removes a server from this list again.
     */
    public void excludeServer(DokumentenServer dokumentenServer) {
        this.excludedServers.add(dokumentenServer);
    }
}
