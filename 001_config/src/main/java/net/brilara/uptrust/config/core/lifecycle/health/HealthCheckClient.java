/*
 * Asks the managed server's health endpoint over HTTP whether its application lifecycle check
 * reports healthy. The constructor fixes the full URL and one shared HttpClient. Each isHealthy
 * call sends a GET and treats any status other than 200 as unhealthy. Otherwise it parses the body
 * into HealthCheckResponse and compares its status field.
 */
package net.brilara.uptrust.config.core.lifecycle.health;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class HealthCheckClient {
    private static final Logger logger = LoggerFactory.getLogger(HealthCheckClient.class);
    private final String healthCheckUrl;
    private final HttpClient httpClient;
    private final ObjectMapper objectMapper;

    /**
     * Kept percent-encoded because URI.create rejects a raw space in the path.
     */
    private static final String ENCODED_ENDPOINT = "/checks/Guice%20application%20lifecycle";

    public HealthCheckClient(@Value("${james.healthcheck.url}") String healthCheckUrl) {
        // The property is joined as-is, so a base value ending in a slash yields a double slash
        // before checks.
        this.healthCheckUrl = healthCheckUrl + ENCODED_ENDPOINT;
        this.objectMapper = new ObjectMapper();
        this.httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    }

    /**
     * Checks if the Uptrust server is healthy by calling the health check endpoint.
     *
     * @return true if the server is healthy, false otherwise
     * @throws Exception if the health check fails due to network issues or invalid
     *                   response
     */
    public boolean isHealthy() throws Exception {
        logger.debug("Performing health check on Uptrust server at {}", healthCheckUrl);

        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(healthCheckUrl))
            .timeout(Duration.ofSeconds(5))
            .build();

        try {
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

            if (response.statusCode() != 200) {
                logger.warn("Health check failed with status code: {}", response.statusCode());
                return false;
            }

            // A default ObjectMapper fails on JSON properties the record does not declare, and
            // that exception reaches the caller.
            HealthCheckResponse healthCheck = objectMapper.readValue(
                response.body(), HealthCheckResponse.class);

            // Exact, case-sensitive match; a missing status field gives null here and counts as
            // unhealthy.
            boolean isHealthy = "healthy".equals(healthCheck.status());
            if (!isHealthy) {
                logger.warn("Health check response indicated unhealthy status: {}", healthCheck.status());
            }

            return isHealthy;
        } catch (Exception e) {
            logger.debug("Health check request failed", e);
            // Network errors, the five-second timeouts and parse failures are rethrown, so the
            // caller decides whether to keep polling.
            throw e;
        }
    }
}
