/*
 * Adds a new version to an existing Dokument by sending a local file to a document server.
 * setSource records the file with its name, size and extension. upload() then takes servers from
 * the primary servers of the Dokument's category, unless a list was set, and creates the
 * DokumentVersion record. It gets an upload token, checks up to three servers for readiness, and
 * posts the file with a CRC32 checksum through the FileApi, polling until the asynchronous call
 * reports back. The created record is kept so callers can reach it through getDokumentVersion
 * after a failure.
 */
package de.belnevex.dokumentenmanagement.client;

import de.belnevex.admileo.dokument.client.ApiCallback;
import de.belnevex.admileo.dokument.client.ApiClient;
import de.belnevex.admileo.dokument.client.ApiException;
import de.belnevex.admileo.dokument.client.api.FileApi;
import de.belnevex.base.multilingual.TranslatableString;
import de.belnevex.dokumentenmanagement.client.communication.exception.FileTransferAbortedException;
import de.belnevex.dokumentenmanagement.client.service.DokumentenServerService;
import de.belnevex.emps.server.dataModel.Person;
import de.belnevex.emps.server.dataModel.dms.Dokument;
import de.belnevex.emps.server.dataModel.dms.DokumentVersion;
import de.belnevex.emps.server.dataModel.dms.DokumentenServer;
import de.belnevex.emps.server.dataModel.dms.Dokumentenkategorie;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DokumentVersionUpload {
    
    private static final Logger LOG = LoggerFactory.getLogger(DokumentVersionUpload.class);
    private static final int THREAD_SLEEP = 250;
    
    /**
     * DokumentUpload sets this inside upload(), so for that subclass it is null until upload()
     * runs.
     */
    protected Dokument dokument;
    /**
     * Overwritten at the start of upload() with the Dokument's own category, so a value set
     * earlier plays no part in server choice.
     */
    protected Dokumentenkategorie kategorie;
    private FileTransferProgressListener fileTransferProgressListener;
    private String kommentar = null;
    private List<DokumentenServer> dokumentenServer = null;
    private ServerBewertung serverBewertung = null;
    /**
     * fileExtension, fileName and fileSize are filled by setSource and passed to the new version
     * record. Without setSource the record gets a null name and size 0.
     */
    private String fileExtension = null;
    private String fileName = null;
    private long fileSize = 0L;
    private File file;
    private DokumentVersion dokumentVersion;
    
    public DokumentVersionUpload(Dokument dokument){
        this();
        this.dokument = dokument;
    }
    
    protected DokumentVersionUpload() {
    }
    
    public void setServer(final ServerBewertung serverBewertung) {
        this.serverBewertung = serverBewertung;
    }
    
    public void setServer(final List<DokumentenServer> dokumentenServer) {
        this.dokumentenServer = dokumentenServer;
    }
    
    /**
     * Name, size and extension are read from the file now, while the checksum is only computed
     * during upload().
     */
    public void setSource(final File file) {
        this.file = file;
        fileExtension = DokumentVersion.getFileExtension(file);
        fileName = file.getName();
        fileSize = file.length();
    }
    
    /**
     * Called after setSource, this replaces the extension derived from the file. Called before, it
     * has no lasting effect, since setSource overwrites it.
     */
    public void setFileExtension(final String fileExtension) {
        this.fileExtension = fileExtension;
    }
    
    public void setKommentar(final String kommentar) {
        this.kommentar = kommentar;
    }
    
    public void setFileTransferProgressListener(final FileTransferProgressListener listener) {
        this.fileTransferProgressListener = listener;
    }
    
    private void notifyFileTransferProgressListener(final TranslatableString message) {
        if (fileTransferProgressListener != null) {
            fileTransferProgressListener.message(message);
        }
    }
    
    /**
     * The version record is created before any server is contacted. Any later failure leaves it in
     * place, which is why callers remove it on failure, or the Dokument when it is new.
     */
    public DokumentVersion upload(Person person) throws FileTransferAbortedException {
        kategorie = dokument.getDokumentenkategorie();
        // A list given with setServer skips server choice. An empty given list is not rejected
        // here; it fails at the connection step, after the version record exists.
        if (dokumentenServer == null) {
            notifyFileTransferProgressListener(new TranslatableString("Ermittele Dokumentenserver"));
            final List<DokumentenServer> primaereServer = kategorie.getPrimaereServer(true);
            // serverBewertung must be set on this path, as it is used without a null check.
            dokumentenServer = serverBewertung.getServer(primaereServer);
            if (dokumentenServer.isEmpty()) {
                throw new FileTransferAbortedException(new TranslatableString("Es ist kein Dokumentenserver für diese Kategorie verfügbar!").toString(),
                        new FileTransferAbortedException("No document servers available for kategory " + kategorie.getName()));
            }
        }
        
        dokumentVersion = dokument.createAndGetDokumentVersion(fileName, fileSize, person, kommentar, fileExtension);
        
        notifyFileTransferProgressListener(new TranslatableString("Prüfe Authorisierung"));
        final String securityToken = dokumentVersion.requestDokumentUpload();
        if (securityToken == null) {
            throw new FileTransferAbortedException(new TranslatableString("Authorisierung fehlgeschlagen").toString(),
                    new FileTransferAbortedException("Authorisation failed"));
        }
        
        boolean connected = false;
        
        // Fixed at three tries with no setter. The logged number counts down, so the first failed
        // try is logged as "3." and the second as "2.".
        int verbindungsversuche = 3;
        
        DokumentenServer verbundenerServer = null;
        while (!dokumentenServer.isEmpty() && !connected && verbindungsversuche > 0) {
            // Takes servers off the front and consumes the list, so a second upload() on this
            // object sees only the servers left.
            verbundenerServer = dokumentenServer.remove(0);
            notifyFileTransferProgressListener(new TranslatableString("Verbinde mit Dokumentenserver %s", verbundenerServer.getName()));
            connected = DokumentenServerService.getInstance().checkReadiness(verbundenerServer);
            if (!connected) {
                if (serverBewertung != null) {
                    serverBewertung.getScore(verbundenerServer).increaseMetrikFehler();
                }
                LOG.info("{}. connection attempt to documentserver {} ({}) failed", verbindungsversuche,
                        verbundenerServer.getId(), verbundenerServer.getName());
            }
            verbindungsversuche--;
        }
        if (!connected) {
            throw new FileTransferAbortedException(
                    new TranslatableString("Es konnte keine Verbindung zu einem Dokumentenserver hergestellt werden!").toString(),
                    new FileTransferAbortedException("Couldn't connect to a document server"));
        }
        
        notifyFileTransferProgressListener(new TranslatableString("Übertrage Dokumentdaten"));
 
        
        // Unlike the download, there is no file field because the call returns Void. e is written
        // before the volatile isDone, so the waiting thread sees it once isDone is true.
        class UploadResult{
        	private volatile boolean isDone;
        	private ApiException e;
        }
        
        final UploadResult uploadResult = new UploadResult();

        
        try {
            final String basePath =verbundenerServer.getHostname() + ":" + verbundenerServer.getPort();
            final ApiClient apiClient = new ApiClient();
            apiClient.setBasePath(basePath);
            final FileApi fileApi = new FileApi(apiClient);
            fileApi.setCustomBaseUrl(basePath);
            
            // The CRC32 of the whole file is computed here, after a server is connected, and sent
            // with the request. A read error ends in the catch below.
            final Checksum checksum = FileUtils.checksum(file, new CRC32());
            final long checksumValue = checksum.getValue();
            
            final FileApi.APIpostFileRequest apiPostFileRequest = fileApi.postFile(file, dokumentVersion.getId(), securityToken, checksumValue);
        	
        	apiPostFileRequest.executeAsync(new ApiCallback<Void>() {
        		
        		
        		@Override
        		public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
        			// bytesWritten is a running total, hence setBytes rather than addBytes. The last
        			// byte sent does not end the wait: the server's answer does, through onSuccess or
        			// onFailure.
        			if(fileTransferProgressListener != null){
        				fileTransferProgressListener.setBytes(bytesWritten);
        			}
        		}
        		
        		@Override
        		public void onSuccess(Void result, int statusCode, Map<String, List<String>> responseHeaders) {
        			uploadResult.isDone = true;
        		}
        		
        		@Override
        		public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
        			uploadResult.e = e;
        			uploadResult.isDone = true;
        		}
        		
        		@Override
        		public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
        			
        		}
        	});
        	
        	// The loop ends through a callback, or through an interruption, which aborts the upload.
        	while(!uploadResult.isDone){
        		Thread.sleep(THREAD_SLEEP);
        	}
        	if(uploadResult.e != null){
        		throw uploadResult.e;
        	}
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            throw new FileTransferAbortedException(new TranslatableString("Es ist ein Fehler beim Upload aufgetreten!").toString(), new FileTransferAbortedException(e.getMessage()));
        }
        notifyFileTransferProgressListener(new TranslatableString("Übertragung beendet"));
        
        return dokumentVersion;
    }
    
    /**
     * For DokumentUpload this is null until upload() has created the Dokument.
     */
    public Dokument getDokument() {
        return dokument;
    }

    /**
     * The version record created by upload(), or null if it failed before creating one.
     */
    public DokumentVersion getDokumentVersion() {
        return dokumentVersion;
    }
}
