package de.belnevex.dokumentenmanagement.client;

import de.belnevex.base.util.DateUtil;
import de.belnevex.emps.server.dataModel.dms.DokumentenServer;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.LocalDate;
import java.util.LinkedList;

/** 
 * Diese Klasse ist die zentrale Logik der Serverauswahl und der erreichten Bewertung
 * Dabei gibt es verschiedene Gewichtungsmetriken, die mit verschiedenen Methoden berechnet werden
 */
public class ServerScore implements Comparable<ServerScore>{
    
    /** Ein positiver Wert wenn der Dokumentenservermanager laut letzter Messung erreichbar sind
     * Da dieser Wert im direkten Bezug steht zu den anderen Metriken so steht dieser im Verhätnis zum
     * durchschnittlichen Maximalgewicht der anderen Metriken
     */
    public static final int GEWICHTUNG_ERREICHBARKEIT = 10000;
    
    /** Ein negativer Wert, der abgezogen wird von der Bewertung, wenn es eine entsprechende Anzahl an Fehlern gab */
    public static final int GEWICHTUNG_FEHLER = 1000;
    
    /** Gewichtung der Entfernung */
    public static final int GEWICHTUNG_ENTFERNUNG = 100;
        
    /** Der Durchschnittliche Wert der Verbindungszeiten wird mit dieser Gewichtung verrechnet */
    public static final int GEWICHTUNG_VERBINDUNGSZEIT = 100;
    
    /** Werden diese Anzahl an Samples betrachtet um den Wert der durchschnittlichen Zeit zu bekommen */
    private static int metrikVerbindungszeitenSamples = 10;
    
    
    /** 
     * Mit diesem Wert ergibt sich das berechnete Maximum der Verbindungszeit
     */
    private static int metrikVerbindungszeitenMaxValue = 30000;
    
	/**
	 * Score = reachability (+10000, -10000 or 0) + errors (0 or -1000) + connection time (0 to
	 * -100) + distance (0 to 32). Reachability therefore outweighs all other metrics.
	 */
	private final DokumentenServer dokumentenServer;
	private LocalDate letzterTest;
	
	private Boolean metrikErreichbarkeit;	
	private Integer metrikFehler;

	private Integer metrikEntfernung;
	private final LinkedList<Integer> metrikVerbindungszeiten;
	
	public ServerScore(DokumentenServer dokumentenServer) {
		this.dokumentenServer = dokumentenServer;
		this.letzterTest = null;

		this.metrikErreichbarkeit = null;
		this.metrikFehler = 0;
		this.metrikEntfernung = null;
		this.metrikVerbindungszeiten = new LinkedList<>();
	}

	/**
	 * Gibt die aktuelle Bewertung als Integer wieder die sich aus den einzelnen Metriken zusammensetzt.
	 * Durch die einzelnen Gewichtungen sind die einzelnen Werte vergleichbar. 
	 * Ein Server 1, welcher nicht erreichbar ist, aber sehr wenig Latenz, wird abgewertet gegenüber einem Server2, der erreichbar ist, selbst aber höhere Verbindungszeiten hat. 
	 * 
	 * @return
	 * Die Summe der Bewertungen für Erreichbarkeit, Fehler, Verbindungszeiten und Entfernung.
	 * 
	 * Die Zahlen haben keine eigentliche Einheit, da Zeitwerte, Fehler und Entfernung nicht vergleichbar sind.
	 */
 	public Integer getScore() {
		Integer score = 0;
		score += calculateErreichbarkeit();
		score += calculateFehler();
		score += calculateVerbindungszeiten();
		score += calculateEntfernung();
		return score;
	}

 	public DokumentenServer getDokumentenServer() {
		return this.dokumentenServer;
	}
	
	/**
	 * Es wird ein Durchschnittswert berechnet mit den vorhandenen Messwerten
	 * @return
	 * Perfekt Verbindungszeiten ergeben einen sehr kleinen Wert, sehr schlechte Verbindungszeiten den Wert der Gewichtung Durch Verbindungszeiten. 
	 * Es ergeben sich also Zahlen, deren Betrag höher, je langsamer die Verbindungen sind
	 */
	public Integer calculateVerbindungszeiten() {
		// No samples yet count as the worst regular value, -100.
		if (metrikVerbindungszeiten.isEmpty()) {
			return -GEWICHTUNG_VERBINDUNGSZEIT;
		}
		
		Integer sum = 0;
		for (Integer zeit : metrikVerbindungszeiten) {
			sum += zeit;
		}
		
		// Integer average over at most 10 samples. Example: average 3000 ms gives -(3000 * 100 /
		// 30000) = -10; 30000 ms gives -100, and longer averages go below -100.
		sum = sum / metrikVerbindungszeiten.size();
		return -(sum * GEWICHTUNG_VERBINDUNGSZEIT / metrikVerbindungszeitenMaxValue);
	}
	
	/**
	 * Gibt die Bewertung der Erreichbarkeit des Dokumentenmanagmentservers zurück
	 */
	public Integer calculateErreichbarkeit() {
		// Null means not measured yet and is neutral; false subtracts as much as true adds.
		if(metrikErreichbarkeit==null) {
			return 0;			
		}
		else if(metrikErreichbarkeit.equals(true)) {
			return GEWICHTUNG_ERREICHBARKEIT;
		}
		else {
			return -GEWICHTUNG_ERREICHBARKEIT;
		}		
	}	
	
	@Deprecated
	public boolean isBewertet() {
		// True once a test date has been set.
		if(letzterTest!=null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @return
	 * Die höchste Anzahl gleicher führender Bits zwischen der Serveradresse und einer lokalen IPv4-Adresse
	 */
	public Integer calculateEntfernung() {
		metrikEntfernung = 0;
		try {
			InetAddress ziel = InetAddress.getByName(dokumentenServer.getHostname());
			if(ziel instanceof Inet4Address) {
				String localHost = InetAddress.getLocalHost().getHostName();
				for(InetAddress lokal : InetAddress.getAllByName(localHost)) {
					if(lokal instanceof Inet4Address) {
						Inet4Address lokalAdress = (Inet4Address) lokal;
						if(!lokal.isLoopbackAddress()) {
							int bits = compareInet4Addresses((Inet4Address)ziel, lokalAdress);
							if(metrikEntfernung < bits) {
								metrikEntfernung = bits;
							}
						}
					}
				}
			} else {
                return metrikEntfernung;
			}			
		} catch (UnknownHostException e1) {
		}
		return metrikEntfernung;
	}

	public Integer calculateFehler() {
		// tanh stays below 1, so the rounded factor is 0 or 1: up to 5 errors cost nothing, from 6
		// errors on the penalty is a flat -1000.
		return -GEWICHTUNG_FEHLER * (int) Math.round(Math.tanh(0.1*metrikFehler));
	}
	
	
	@Override
	public String toString() {
		return getScore().toString();		
	}
	
	/**
	 * Keeps a sliding window of the 10 most recent samples; the oldest is dropped first.
	 */
	public void addMetrikVerbindungszeit(int milliseconds) {
		this.metrikVerbindungszeiten.add(milliseconds);
		
		if(metrikVerbindungszeiten.size() > metrikVerbindungszeitenSamples) {
			metrikVerbindungszeiten.removeFirst();
		}
	}
	
	public void setMetrikErreichbar(Boolean b) {
		this.metrikErreichbarkeit = b;
	}
	
	public void increaseMetrikFehler() {
		metrikFehler++;
	}	

	@Override
	public int compareTo(ServerScore o) {		
		// Compares freshly computed scores, so the result can change between calls.
		return this.getScore().compareTo(o.getScore());
	}

	/**
	 * 			
	 * @param address1
	 * @param address2
	 * @return
	 * Anzahl der führenden Bits, die in beiden Adressen den gleichen Wert haben
	 */
	private int compareInet4Addresses(Inet4Address address1, Inet4Address address2) {
		byte[] b1 = address1.getAddress();
		byte[] b2 = address2.getAddress();
		int gleicheBits = 0;
		for(int i=0;i<4;i++) {
			// diff >> j is nonzero when any bit at position j or above differs. The higher bits
			// were already found equal, so this stops at the first differing bit. A negative byte
			// stays negative after the shift, so its top bit is caught too.
			byte diff = (byte) (b1[i]^b2[i]);
			for(int j=7;j>=0;j--) {
				if(diff>>j!=0) {
					// Bit ist nicht Null
					return gleicheBits;
				}
				gleicheBits++;
			}
		}
		return gleicheBits;
	}

	public DateUtil getLetzterTest()
	{
		return DateUtil.fromLocalDate(letzterTest);
	}
	
	public void setLetzterTest(DateUtil date)
	{
		// Only the calendar date is kept; the time of day is dropped. Null clears the stored test
		// date.
		letzterTest = date==null ? null : date.toLocalDate();
	}


}
