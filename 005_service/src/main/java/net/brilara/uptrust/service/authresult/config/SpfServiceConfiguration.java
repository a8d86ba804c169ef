package net.brilara.uptrust.service.authresult.config;

/**
 * The configuration for service {@link SpfService}
 *
 */
public class SpfServiceConfiguration extends AuthResultServiceConfiguration {
  public SpfServiceConfiguration() {
    // Empty as it is the configuration
  }

  public SpfServiceConfiguration(final SpfServiceConfiguration config) {
    // There are no SPF-specific fields, so copying the base settings makes a full copy.
    super(config);
  }
}
