/*
 * Holds the upstream SMTP server's host, port and transport security as fixed values. They can
 * only be made through the nested builder, because the constructor is private. The builder starts
 * from localhost, port 25 and STARTTLS.
 */
package net.brilara.uptrust.proxy.smtp.proxy;

import net.brilara.uptrust.proxy.base.proxy.ETransportSecurity;

public class SmtpProxyConfiguration {

	private final String host;
	private final int port;
	private final ETransportSecurity transportSecurity;

	/**
	 * Each setter returns the builder, so calls can be chained. Each build makes a new
	 * configuration from the values set so far, so one builder can be used again.
	 */
	public static final class SmtpProxyConfigurationBuilder {
		public static final int DEFAULT_SMTP_PORT = 25;

		private String host = "localhost";
		private int port = DEFAULT_SMTP_PORT;
		private ETransportSecurity transportSecurity = ETransportSecurity.START_TLS;

		public static SmtpProxyConfigurationBuilder builder() {
			return new SmtpProxyConfigurationBuilder();
		}

		public SmtpProxyConfigurationBuilder host(final String host) {
			this.host = host;
			return this;
		}

		public SmtpProxyConfigurationBuilder port(final int port) {
			this.port = port;
			return this;
		}

		public SmtpProxyConfigurationBuilder transportSecurity(final ETransportSecurity transportSecurity) {
			this.transportSecurity = transportSecurity;
			return this;
		}

		public SmtpProxyConfiguration build() {
			return new SmtpProxyConfiguration(this.host, this.port, this.transportSecurity);
		}
	}

	/**
	 * No checks are done here, so a null host or any port value is passed through unchanged.
	 */
	private SmtpProxyConfiguration(final String host, final int port, final ETransportSecurity transportSecurity) {
		this.host = host;
		this.port = port;
		this.transportSecurity = transportSecurity;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}
	
	public ETransportSecurity getTransportSecurity() {
		return transportSecurity;
	}
}
