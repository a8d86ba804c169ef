// Stand-in for the mail-crypto library: an OpenPGP secret key ring file (armored or binary); saved in the format read.
package net.brilara.cryptography.key.source;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collections;

import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPSecretKeyRingCollection;

public class SecretKeyRingKeySource extends AResourceKeySource<PGPSecretKeyRingCollection> {
	private boolean armored = true;

	public SecretKeyRingKeySource(final File file) {
		super(file);
	}

	public SecretKeyRingKeySource(final URL url) {
		super(url);
	}

	@Override
	protected PGPSecretKeyRingCollection read(final InputStream in) throws Exception {
		final byte[] data = in.readAllBytes();
		if (PgpUtil.isBlank(data)) {
			return empty();
		}
		armored = PgpUtil.isArmored(data);
		return PgpUtil.loadSecretKeys(new ByteArrayInputStream(data));
	}

	@Override
	protected PGPSecretKeyRingCollection empty() throws Exception {
		return new PGPSecretKeyRingCollection(Collections.emptyList());
	}

	@Override
	protected void write(final PGPSecretKeyRingCollection store, final OutputStream out) throws Exception {
		PgpUtil.write(store.getEncoded(), armored, out);
	}
}
