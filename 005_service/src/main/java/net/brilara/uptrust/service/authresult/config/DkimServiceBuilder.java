package net.brilara.uptrust.service.authresult.config;

import net.brilara.uptrust.service.authresult.impl.DkimService;

import org.apache.commons.configuration2.ImmutableConfiguration;
import org.apache.james.jdkim.api.PublicKeyRecordRetriever;

/**
 * This builder is return by the factory methods of {@link DkimServiceBuilder} and allows the configuration of the service.
 *
 * @see DkimService
 * @see DkimServiceConfiguration
 */
public class DkimServiceBuilder extends AAuthResultServiceBuilder<DkimService, DkimServiceConfiguration, DkimServiceBuilder> {

  // PUBLIC API

  /**
   * Builds this object instance as empty configuration.
   *
   * @return the new builder
   */
  public static final DkimServiceBuilder empty() {
    return new DkimServiceBuilder();
  }

  /**
   * Builds this object instance based on a {@link ImmutableConfiguration} instance.
   *
   * @param config the {@link ImmutableConfiguration}
   * @return the new builder
   */
  public static final DkimServiceBuilder from(final ImmutableConfiguration config) {
    // The given configuration is not evaluated yet.
    return DkimServiceBuilder.empty();
  }

  // INSTANCE IMPLEMENTATION

  /**
   * Constructor
   */
  private DkimServiceBuilder() {
    // Each builder starts from its own fresh configuration, so builders never share settings.
    super(new DkimServiceConfiguration());
  }

  /*
   * (non-Javadoc)
   * @see net.brilara.uptrust.service.authresult.config.AAuthResultServiceBuilder#build()
   */
  @Override
  public DkimService build() {
    // The service receives a copy of the configuration, so later changes to this builder leave it
    // unaffected.
    return new DkimService(getConfig());
  }

  /*
   * (non-Javadoc)
   * @see net.brilara.uptrust.service.authresult.config.AAuthResultServiceBuilder#getConfig()
   */
  @Override
  public DkimServiceConfiguration getConfig() {
    // A new copy is returned on every call, so changes made to it do not reach this builder.
    return new DkimServiceConfiguration(config);
  }

  /**
   * @param retriever the retriever.
   * @return this builder
   */
  public DkimServiceBuilder withRetriever(final PublicKeyRecordRetriever retriever) {
    // The retriever is stored by reference and is shared with every configuration copied from this
    // builder.
    config.setRetriever(retriever);
    return this;
  }

  /**
   * @param remove if the original sender DKIM header shall be removed.
   * @return this builder
   */
  public DkimServiceBuilder removeOrgDkimHeader(final boolean remove) {
    config.setRemoveOriginalDkimHeader(remove);
    return this;
  }
}
