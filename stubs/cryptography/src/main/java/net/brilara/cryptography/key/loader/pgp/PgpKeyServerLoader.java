// Stand-in for the mail-crypto library: loads OpenPGP encryption keys from an HKP key server
// (GET /pks/lookup?op=get&options=mr&search=<address>; hkp:// and hkps:// are HTTP and HTTPS).
package net.brilara.cryptography.key.loader.pgp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.brilara.cryptography.key.loader.AKeyLoader;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.util.MessageUtil;
import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRing;

public class PgpKeyServerLoader extends AKeyLoader<PgpEncryptionKey, String> {
	private static final int HKP_PORT = 11371;
	private final String url;
	private int timeout = 20000;
	private boolean encodeSearchParam = true;
	private volatile HttpClient client;

	public PgpKeyServerLoader(final String url) {
		super(PgpEncryptionKey.class);
		this.url = url;
	}

	/** Connect and request timeout in milliseconds. */
	public void setTimeout(final int timeout) {
		this.timeout = timeout;
		this.client = null;
	}

	/** Whether the address is URL-encoded in the query (default true). */
	public void setEncodeSearchParam(final boolean encodeSearchParam) {
		this.encodeSearchParam = encodeSearchParam;
	}

	@Override
	protected PgpEncryptionKey load(final String forId) throws Exception {
		final String email = MessageUtil.toEmail(forId);
		final String search = encodeSearchParam ? URLEncoder.encode(email, StandardCharsets.UTF_8) : email;
		final URI uri = URI.create(baseUrl() + "/pks/lookup?op=get&options=mr&search=" + search);
		final HttpRequest request = HttpRequest.newBuilder(uri).timeout(Duration.ofMillis(timeout)).GET().build();
		final HttpResponse<byte[]> response = client().send(request, HttpResponse.BodyHandlers.ofByteArray());
		if (response.statusCode() == 404) {
			return null;
		}
		if (response.statusCode() != 200) {
			throw new IOException("Key server " + uri + " answered " + response.statusCode());
		}
		if (PgpUtil.isBlank(response.body())) {
			return null;
		}
		final List<PGPPublicKeyRing> all = new ArrayList<>();
		for (final Iterator<PGPPublicKeyRing> it = PgpUtil.loadPublicKeys(new ByteArrayInputStream(response.body()))
				.getKeyRings(); it.hasNext();) {
			all.add(it.next());
		}
		final List<PGPPublicKeyRing> matching = all.stream().filter(r -> PgpUtil.hasEmail(r.getPublicKey(), email))
				.toList();
		return PgpEncryptionKey.bestOf(matching);
	}

	/** The server URL with http(s) for hkp(s), the HKP port for hkp without a port, and no trailing slash. */
	private String baseUrl() {
		String base = url.trim();
		while (base.endsWith("/")) {
			base = base.substring(0, base.length() - 1);
		}
		if (base.startsWith("hkps://")) {
			return "https://" + base.substring("hkps://".length());
		}
		if (base.startsWith("hkp://")) {
			final URI uri = URI.create(base);
			return "http://" + uri.getHost() + ":" + (uri.getPort() != -1 ? uri.getPort() : HKP_PORT)
					+ (uri.getRawPath() == null ? "" : uri.getRawPath());
		}
		return base;
	}

	private HttpClient client() {
		HttpClient current = client;
		if (current == null) {
			current = HttpClient.newBuilder().connectTimeout(Duration.ofMillis(timeout))
					.followRedirects(HttpClient.Redirect.NORMAL).build();
			client = current;
		}
		return current;
	}
}
