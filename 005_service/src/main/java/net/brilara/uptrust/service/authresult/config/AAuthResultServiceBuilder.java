package net.brilara.uptrust.service.authresult.config;

import net.brilara.uptrust.service.authresult.IAuthResultService;

/**
 * Abstract base class for specialized builders.
 *
 * @param <SERVICE> the type of the service to build
 * @param <CONFIG> the type of the configuration
 * @param <SELF> the type of the builder
 */
public abstract class AAuthResultServiceBuilder<SERVICE extends IAuthResultService, CONFIG extends AuthResultServiceConfiguration, SELF extends AAuthResultServiceBuilder<SERVICE, CONFIG, SELF>> {
  /**
   * All builder setters change this one instance. The subclasses hand out copies of it from
   * getConfig(), so a built service does not see later builder calls.
   */
  protected final CONFIG config;

  protected AAuthResultServiceBuilder(final CONFIG config) {
    this.config = config;
  }

  /**
   * Build the instance of {@link SERVICE}
   *
   * @return the instance of {@link SERVICE}
   */
  public abstract SERVICE build();

  /**
   * @return the configuration
   */
  public abstract CONFIG getConfig();

  /**
   * @param hostName the host name of this service
   * @return this builder
   */
  @SuppressWarnings("unchecked")
  public SELF hostName(final String hostName) {
    config.setHostName(hostName);
    // This unchecked cast only holds if the subclass passes itself as SELF, as DkimServiceBuilder
    // and SpfServiceBuilder do.
    return (SELF)this;
  }

  /**
   * @param insertHeader boolean if the verification result header shall be inserted.
   * @return this builder
   */
  @SuppressWarnings("unchecked")
  public SELF insertHeader(final boolean insertHeader) {
    config.setInsertHeader(insertHeader);
    return (SELF)this;
  }
}
