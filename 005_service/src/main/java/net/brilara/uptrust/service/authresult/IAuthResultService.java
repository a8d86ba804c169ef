package net.brilara.uptrust.service.authresult;

import java.util.Map;

import net.brilara.uptrust.service.MessageResult;

/**
 * Common type of the services that write an <code>Authentication-Results</code> header (DKIM, SPF).
 */
public interface IAuthResultService {

  /**
   * A verification result, carrying the host name used as authserv-id in the header.
   */
  public static class AuthResultResult extends MessageResult {
    private String hostName;

    public String getHostName() {
      return hostName;
    }

    public void setHostName(final String hostName) {
      this.hostName = hostName;
    }

    @Override
    protected Map<String, Object> getStringHelper() {
      final Map<String, Object> map = super.getStringHelper();
      map.put("hostName", getHostName());
      return map;
    }
  }
}
