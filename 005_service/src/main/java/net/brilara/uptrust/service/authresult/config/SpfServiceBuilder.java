package net.brilara.uptrust.service.authresult.config;

import net.brilara.uptrust.service.authresult.impl.SpfService;

import org.apache.commons.configuration2.ImmutableConfiguration;

/**
 * This builder is return by the factory methods of {@link SpfServiceBuilder} and allows the configuration of the service.
 *
 * @see SpfService
 * @see SpfServiceConfiguration
 */
public class SpfServiceBuilder extends AAuthResultServiceBuilder<SpfService, SpfServiceConfiguration, SpfServiceBuilder> {

  // PUBLIC API

  /**
   * Builds this object instance as empty configuration.
   *
   * @return the new builder
   */
  public static final SpfServiceBuilder empty() {
    return new SpfServiceBuilder();
  }

  /**
   * Builds this object instance based on a {@link ImmutableConfiguration} instance.
   *
   * @param config the {@link ImmutableConfiguration}
   * @return the new builder
   */
  public static final SpfServiceBuilder from(final ImmutableConfiguration config) {
    // The given configuration is not evaluated yet.
    return SpfServiceBuilder.empty();
  }

  // INSTANCE IMPLEMENTATION

  /**
   * Constructor
   */
  private SpfServiceBuilder() {
    // Each builder starts from its own fresh SPF configuration.
    super(new SpfServiceConfiguration());
  }

  /*
   * (non-Javadoc)
   * @see net.brilara.uptrust.service.authresult.config.AAuthResultServiceBuilder#build()
   */
  @Override
  public SpfService build() {
    // The service receives a copy of the configuration, so later changes to this builder leave it
    // unaffected.
    return new SpfService(getConfig());
  }

  /*
   * (non-Javadoc)
   * @see net.brilara.uptrust.service.authresult.config.AAuthResultServiceBuilder#getConfig()
   */
  @Override
  public SpfServiceConfiguration getConfig() {
    // A new copy is returned on every call, so changes made to it do not reach this builder.
    return new SpfServiceConfiguration(config);
  }
}
