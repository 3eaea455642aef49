/*
 * Fetches the file of one DokumentVersion from a document server. download() works through a
 * server list, either given with setServer or picked by a ServerBewertung from the servers that
 * hold the version. It asks the version for a security token and takes servers off the front of
 * the list until one passes the readiness check. It then runs the FileApi call asynchronously
 * while the calling thread polls for the result. The optional progress listener receives status
 * messages and the byte count read so far.
 */
package de.belnevex.dokumentenmanagement.client;

import de.belnevex.admileo.dokument.client.ApiCallback;
import de.belnevex.admileo.dokument.client.ApiClient;
import de.belnevex.admileo.dokument.client.ApiException;
import de.belnevex.admileo.dokument.client.api.FileApi;
import de.belnevex.base.multilingual.TranslatableString;
import de.belnevex.dokumentenmanagement.client.communication.exception.FileTransferAbortedException;
import de.belnevex.dokumentenmanagement.client.service.DokumentenServerService;
import de.belnevex.emps.server.dataModel.dms.DokumentVersion;
import de.belnevex.emps.server.dataModel.dms.DokumentenServer;
import de.belnevex.emps.server.dataModel.dms.Dokumentenkategorie;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DokumentVersionDownload {

    private static final Logger LOG = LoggerFactory.getLogger(DokumentVersionDownload.class);
    /**
     * This is the default for maxVerbindungsversuche: at most this many servers are checked per
     * download() call.
     */
    private static final int MAX_VERBINDUNGSVERSUCHE = 3;
    /**
     * Poll interval in milliseconds while waiting for the asynchronous transfer to report back.
     */
    private static final int THREAD_SLEEP = 250;

    protected DokumentVersion dokumentVersion;
    protected Dokumentenkategorie kategorie;

    private FileTransferProgressListener fileTransferProgressListener;
    /**
     * When null, download() fills it from serverBewertung. Either way the list is consumed, since
     * each server tried is removed from it. A second download() on the same object therefore
     * continues with the servers left over.
     */
    private List<DokumentenServer> dokumentenServer = null;
    /**
     * This must be set whenever no server list was given, because download() then calls it without
     * a null check. When set, it also collects failed connections.
     */
    private ServerBewertung serverBewertung = null;
    private int maxVerbindungsversuche = MAX_VERBINDUNGSVERSUCHE;

    public DokumentVersionDownload(final DokumentVersion dokumentVersion) {
        this();
        this.dokumentVersion = dokumentVersion;
    }

    protected DokumentVersionDownload() {

    }

    public void setServer(final ServerBewertung serverBewertung) {
        this.serverBewertung = serverBewertung;
    }

    public void setServer(final List<DokumentenServer> dokumentenServer) {
        this.dokumentenServer = dokumentenServer;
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
     * Order: pick servers, get a token, connect, then transfer. Failed connections are recorded on
     * serverBewertung when it is set.
     */
    public File download() throws FileTransferAbortedException {
        if (dokumentenServer == null) {
            // Only servers holding this version are candidates. An empty result aborts before any
            // token is requested.
            final List<DokumentenServer> serverMitDokumentenVersion = dokumentVersion.getDokumentenServer(true, true);
            if (serverMitDokumentenVersion.isEmpty()) {
                throw new FileTransferAbortedException(new TranslatableString("Kein Dokumentenserver für das Dokument verfügbar!").toString(),
                        new FileTransferAbortedException("No document server for dokument_version " + dokumentVersion.getId() + " available"));
            }
            notifyFileTransferProgressListener(new TranslatableString("Ermittele Dokumentenserver"));
            dokumentenServer = serverBewertung.getServer(serverMitDokumentenVersion);
        }

        notifyFileTransferProgressListener(new TranslatableString("Prüfe Authorisierung"));
        // The token is fetched before any server is contacted and is sent along with the file
        // request. A null token aborts.
        final String securityToken = dokumentVersion.requestDokumentDownload();
        if (securityToken == null) {
            throw new FileTransferAbortedException(new TranslatableString("Authorisierung fehlgeschlagen!").toString(),
                    new FileTransferAbortedException("Authorisation failed"));
        }

        // Limits how many servers are checked. With the default 3 and five servers, only the first
        // three are tried. With two servers, both are tried and the loop stops on the empty list.
        // A value of 0 or less skips the loop and fails at once.
        int verbindungsversuche = maxVerbindungsversuche;
        boolean connected = false;

        DokumentenServer verbundenerServer = null;
        while (!dokumentenServer.isEmpty() && !connected && verbindungsversuche > 0) {
            verbundenerServer = dokumentenServer.remove(0);
            notifyFileTransferProgressListener(new TranslatableString("Verbinde mit Dokumentenserver " + verbundenerServer.getName()));
            connected = DokumentenServerService.getInstance().checkReadiness(verbundenerServer);
            if (!connected) {
                // The logged remaining count is the smaller of tries left and servers left. For
                // example, 3 tries and 5 servers give min(2, 4) = 2 after the first failure.
                LOG.info("Connection attempt to document server {} ({}) failed, {} remaining", verbundenerServer.getId(),
                        verbundenerServer.getName(), Math.min(verbindungsversuche - 1, dokumentenServer.size()));
                if (serverBewertung != null) {
                    serverBewertung.getScore(verbundenerServer).increaseMetrikFehler();
                }
            }
            verbindungsversuche--;
        }
        if (!connected) {
            throw new FileTransferAbortedException(new TranslatableString("Es konnte keine Verbindung zu einem Dokumentenserver hergestellt werden!").toString(),
                    new FileTransferAbortedException("Counldn't connect to a document server"));
        }

        notifyFileTransferProgressListener(new TranslatableString("Übertrage Dokumentdaten"));

        // Shared between the callback thread and this one. file and e are written before the
        // volatile isDone, so once the waiting loop reads isDone as true it also sees them.
        class DownloadResult {
            private File file;
            private volatile boolean isDone;
            private ApiException e;
        }

        final DownloadResult downloadResult = new DownloadResult();

        try {
            // The same host:port base goes to both the client and the FileApi, so the request
            // reaches the server that passed the readiness check.
            final String basePath = verbundenerServer.getHostname() + ":" + verbundenerServer.getPort();
            final ApiClient apiClient = new ApiClient();
            apiClient.setBasePath(basePath);
            final FileApi fileApi = new FileApi(apiClient);
            fileApi.setCustomBaseUrl(basePath);

            final FileApi.APIgetFileRequest request = fileApi.getFile(dokumentVersion.getId(), securityToken);

            request.executeAsync(new ApiCallback<File>() {

                @Override
                public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {

                }

                @Override
                public void onSuccess(File result, int statusCode, Map<String, List<String>> responseHeaders) {
                    downloadResult.file = result;
                    downloadResult.isDone = true;
                }

                @Override
                public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                    downloadResult.e = e;
                    downloadResult.isDone = true;
                }

                @Override
                public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
                    // The last byte read does not end the wait: the file is set only in onSuccess.
                    if (fileTransferProgressListener != null) {
                        fileTransferProgressListener.setBytes(bytesRead);
                    }
                }
            });

            // Only onSuccess or onFailure ends this wait; there is no timeout.
            while (!downloadResult.isDone) {
                Thread.sleep(THREAD_SLEEP);
            }
            if (downloadResult.e != null) {
                // Rethrowing the callback's exception routes it into the catch below, so transfer
                // errors leave as FileTransferAbortedException.
                throw downloadResult.e;
            }
        } catch (IllegalStateException | ApiException | InterruptedException e) {
            e.printStackTrace();
            throw new FileTransferAbortedException(new TranslatableString("Es ist ein Fehler beim Download aufgetreten!").toString(),
                    new FileTransferAbortedException(e.getMessage()));
        }
        notifyFileTransferProgressListener(new TranslatableString("Übertragung beendet"));

        return downloadResult.file;
    }

    /**
     * Replaces MAX_VERBINDUNGSVERSUCHE for later download() calls on this object.
     */
    public void setVerbindungsversuche(final int maxVerbindungsversuche) {
        this.maxVerbindungsversuche = maxVerbindungsversuche;
    }

}
