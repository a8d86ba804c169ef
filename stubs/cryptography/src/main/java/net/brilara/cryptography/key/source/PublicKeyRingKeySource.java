// Stand-in for the mail-crypto library: an OpenPGP public key ring file (armored or binary); saved in the format read.
package net.brilara.cryptography.key.source;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collections;

import net.brilara.cryptography.util.PgpUtil;
import net.brilara.thirdparty.org.bouncycastle.openpgp.PGPPublicKeyRingCollection;

public class PublicKeyRingKeySource extends AResourceKeySource<PGPPublicKeyRingCollection> {
	private boolean armored = true;

	public PublicKeyRingKeySource(final File file) {
		super(file);
	}

	public PublicKeyRingKeySource(final URL url) {
		super(url);
	}

	@Override
	protected PGPPublicKeyRingCollection read(final InputStream in) throws Exception {
		final byte[] data = in.readAllBytes();
		if (PgpUtil.isBlank(data)) {
			return empty();
		}
		armored = PgpUtil.isArmored(data);
		return PgpUtil.loadPublicKeys(new ByteArrayInputStream(data));
	}

	@Override
	protected PGPPublicKeyRingCollection empty() throws Exception {
		return new PGPPublicKeyRingCollection(Collections.emptyList());
	}

	@Override
	protected void write(final PGPPublicKeyRingCollection store, final OutputStream out) throws Exception {
		PgpUtil.write(store.getEncoded(), armored, out);
	}
}
