package net.brilara.uptrust.service.authresult.config;

/**
 * The base configuration for authentication result services.
 *
 */
public class AuthResultServiceConfiguration {
  private String hostName;
  /**
   * The result header is inserted by default unless it is switched off.
   */
  private boolean insertHeader = true;

  public AuthResultServiceConfiguration() {
    // Empty as it is the configuration
  }

  /**
   * This copies field by field, and a null argument throws NullPointerException.
   */
  public AuthResultServiceConfiguration(final AuthResultServiceConfiguration config) {
    hostName = config.getHostName();
    insertHeader = config.isInsertHeader();
  }

  /**
   * @return the hostName
   */
  public String getHostName() {
    return hostName;
  }

  /**
   * @param hostName the hostName to set
   */
  public void setHostName(final String hostName) {
    this.hostName = hostName;
  }

  /**
   * @return the insertHeader
   */
  public boolean isInsertHeader() {
    return insertHeader;
  }

  /**
   * @param insertHeader the insertHeader to set
   */
  public void setInsertHeader(final boolean insertHeader) {
    this.insertHeader = insertHeader;
  }
}
