/*
 * Maps the JSON body of one health check result for HealthCheckClient.
 */
package net.brilara.uptrust.config.core.lifecycle.health;

public record HealthCheckResponse(
        String componentName,
        String escapedComponentName,
        String status,
        String cause
) {}
