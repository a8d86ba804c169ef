package net.brilara.uptrust.service.authresult.config;

import org.apache.james.jdkim.api.PublicKeyRecordRetriever;

/**
 * The configuration for service {@link DkimService}
 *
 */
public class DkimServiceConfiguration extends AuthResultServiceConfiguration{
  private PublicKeyRecordRetriever retriever;
  /**
   * This defaults to false, so the sender's DKIM headers are kept unless removal is requested.
   */
  private boolean removeDkimHeader;

  public DkimServiceConfiguration() {
    // Empty as it is the configuration
  }

  public DkimServiceConfiguration(final DkimServiceConfiguration config) {
    // The base constructor already copies hostName and insertHeader.
    super(config);
    setHostName(config.getHostName());
    setRemoveOriginalDkimHeader(config.isRemoveOriginalDkimHeader());
    // Only the reference is copied, so the original and the copy share one retriever.
    setRetriever(config.getRetriever());
  }

  /**
   * @return the retriever
   */
  public PublicKeyRecordRetriever getRetriever() {
    return retriever;
  }

  /**
   * @param retriever the retriever to set
   */
  public void setRetriever(final PublicKeyRecordRetriever retriever) {
    this.retriever = retriever;
  }

  /**
   * @return true if the original DKIM header shall be removed.
   */
  public boolean isRemoveOriginalDkimHeader() {
    return removeDkimHeader;
  }

  /**
   * @param removeDkimHeader the removeDkimHeader to set
   */
  public void setRemoveOriginalDkimHeader(final boolean removeDkimHeader) {
    this.removeDkimHeader = removeDkimHeader;
  }
}
