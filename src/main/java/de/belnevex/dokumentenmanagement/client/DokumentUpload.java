/*
 * Uploads the first version of a new Dokument. The constructor only stores the metadata. upload()
 * creates the Dokument through the uploading Person and then hands over to the inherited version
 * upload, which works on that Dokument.
 */
package de.belnevex.dokumentenmanagement.client;

import de.belnevex.dokumentenmanagement.client.communication.exception.FileTransferAbortedException;
import de.belnevex.emps.server.base.PersistentEMPSObject;
import de.belnevex.emps.server.dataModel.Person;
import de.belnevex.emps.server.dataModel.dms.DokumentVersion;
import de.belnevex.emps.server.dataModel.dms.Dokumentenkategorie;

public class DokumentUpload extends DokumentVersionUpload {
	
	private final String dokumentenname;
	private final String beschreibung;
	private final String keywords;
	private final PersistentEMPSObject referenzobjekt;
	
	public DokumentUpload(String dokumentenname, String beschreibung, String keywords, PersistentEMPSObject referenzobjekt, Dokumentenkategorie kategorie){
		this.dokumentenname = dokumentenname;
		this.beschreibung = beschreibung;
		this.keywords = keywords;
		this.referenzobjekt = referenzobjekt;
		// This value is overwritten at the start of super.upload() with the category of the
		// created Dokument.
		this.kategorie = kategorie;
	}

	@Override
	public DokumentVersion upload(Person person) throws FileTransferAbortedException {
		// This must run before super.upload(), which reads dokument at once. If the transfer
		// aborts later, the caller removes this Dokument again.
		this.dokument = person.createAndGetDokument(dokumentenname, beschreibung, keywords, referenzobjekt, kategorie);
		return super.upload(person);
	}
	
}
