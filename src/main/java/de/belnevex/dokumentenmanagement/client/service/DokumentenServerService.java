/*
 * Reports whether a document server is healthy. getInstance lazily creates the one shared
 * instance. checkReadiness builds an API client for the server's host and port and calls the
 * health actuator endpoint. It returns true only when the reported status equals UP; an
 * ApiException is logged as a warning and yields false.
 */
package de.belnevex.dokumentenmanagement.client.service;

import de.belnevex.admileo.dokument.client.ApiClient;
import de.belnevex.admileo.dokument.client.ApiException;
import de.belnevex.admileo.dokument.client.api.ActuatorApi;
import de.belnevex.admileo.dokument.client.model.Health;
import de.belnevex.admileo.dokument.client.model.HealthState;
import de.belnevex.emps.server.dataModel.dms.DokumentenServer;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DokumentenServerService {

    private static final Logger LOG = LoggerFactory.getLogger(DokumentenServerService.class);
    private static DokumentenServerService instance;

    private DokumentenServerService() {

    }

    public static DokumentenServerService getInstance() {
        if (instance == null) {
            instance = new DokumentenServerService();
        }
        return instance;
    }

    public boolean checkReadiness(DokumentenServer dokumentenServer) {

        // A null server fails with NullPointerException before any network call.
        Objects.requireNonNull(dokumentenServer);

        boolean isReady = false;

        // Hostname and port are joined with a colon and nothing else is added, so any scheme must
        // already be part of the stored hostname.
        String basePath = dokumentenServer.getHostname() + ":" + dokumentenServer.getPort();

        ApiClient apiClient = new ApiClient();
        apiClient.setBasePath(basePath);
        ActuatorApi actuatorApi = new ActuatorApi(apiClient);
        actuatorApi.setCustomBaseUrl(basePath);

        try {
            Health health = actuatorApi.actuatorHealthGet().execute();
            HealthState status = health.getStatus();
            isReady = HealthState.UP.equals(status);
            LOG.info("dokumentenserver {} is ready", dokumentenServer.getId());
        } catch (ApiException e) {
            LOG.warn("error checking readiness for dokumentenserver {} returning false - reason {}", dokumentenServer.getId(), e.getMessage());
            isReady = false;
        }

        return isReady;
    }
}
