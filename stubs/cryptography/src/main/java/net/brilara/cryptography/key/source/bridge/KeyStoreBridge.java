// Stand-in for the mail-crypto library: S/MIME key lookups in and changes to a java.security.KeyStore. Private
// keys are protected with the store password of a KeyStoreKeySource.
package net.brilara.cryptography.key.source.bridge;

import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.ICryptographyKey;
import net.brilara.cryptography.key.smime.SmimeDecryptionKey;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.cryptography.key.smime.SmimeSignKey;
import net.brilara.cryptography.key.source.IKeySource;
import net.brilara.cryptography.key.source.KeyStoreKeySource;
import net.brilara.cryptography.key.source.P7bKeyStoreKeySource;
import net.brilara.cryptography.util.MessageUtil;
import net.brilara.cryptography.util.SmimeUtil;
import net.brilara.thirdparty.org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import net.brilara.thirdparty.org.bouncycastle.cms.RecipientId;

public final class KeyStoreBridge {
	private KeyStoreBridge() {
	}

	/** The certificate (of a certificate or key entry) for an e-mail address: by alias or by the certificate's address. */
	public static ILoaderBridge<KeyStore, SmimeEncryptionKey, String> getLoaderBridgeForEncryption() {
		return (source, email) -> {
			final KeyStore keyStore = source.getSource();
			final List<SmimeEncryptionKey> candidates = new ArrayList<>();
			for (final String alias : aliasesFor(keyStore, email, false)) {
				candidates.add(new SmimeEncryptionKey((X509Certificate) keyStore.getCertificate(alias)));
			}
			return best(candidates);
		};
	}

	/** The private key whose certificate matches the recipient id. */
	public static ILoaderBridge<KeyStore, SmimeDecryptionKey, RecipientId> getLoaderBridgeForDecryption() {
		return (source, rid) -> {
			final KeyStore keyStore = source.getSource();
			for (final String alias : keyAliasesFor(keyStore, rid)) {
				final Key key = keyStore.getKey(alias, password(source));
				final X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
				if (key instanceof final PrivateKey privateKey) {
					return new SmimeDecryptionKey(privateKey, cert);
				}
				return new SmimeDecryptionKey(null, cert, EKeyValidity.INVALID);
			}
			return null;
		};
	}

	/** The private key and chain of a key entry for an e-mail address. */
	public static ILoaderBridge<KeyStore, SmimeSignKey, String> getLoaderBridgeForSigning() {
		return (source, email) -> {
			final KeyStore keyStore = source.getSource();
			final List<SmimeSignKey> candidates = new ArrayList<>();
			for (final String alias : aliasesFor(keyStore, email, true)) {
				final Key key = keyStore.getKey(alias, password(source));
				final X509Certificate[] chain = chain(keyStore, alias);
				candidates.add(key instanceof final PrivateKey privateKey ? new SmimeSignKey(privateKey, chain)
						: new SmimeSignKey(null, chain, EKeyValidity.INVALID));
			}
			return best(candidates);
		};
	}

	/** Stores the certificate under the e-mail address (replacing a certificate entry of that alias). */
	public static IStorerBridge<KeyStore, SmimeEncryptionKey, String> getStorerBridgeForEncryption() {
		return new IStorerBridge<>() {
			@Override
			public void store(final IKeySource<KeyStore> source, final String email, final SmimeEncryptionKey key)
					throws Exception {
				final KeyStore keyStore = source.getSource();
				final String alias = MessageUtil.toEmail(email);
				if (keyStore.isCertificateEntry(alias)) {
					keyStore.deleteEntry(alias);
				}
				keyStore.setCertificateEntry(P7bKeyStoreKeySource.uniqueAlias(keyStore, alias), key.getKey());
			}

			@Override
			public void remove(final IKeySource<KeyStore> source, final String email) throws Exception {
				final KeyStore keyStore = source.getSource();
				for (final String alias : aliasesFor(keyStore, email, false)) {
					if (keyStore.isCertificateEntry(alias)) {
						keyStore.deleteEntry(alias);
					}
				}
			}
		};
	}

	/** Stores the private key with its certificate (replacing the entries that match the recipient id). */
	public static IStorerBridge<KeyStore, SmimeDecryptionKey, RecipientId> getStorerBridgeForDecryption() {
		return new IStorerBridge<>() {
			@Override
			public void store(final IKeySource<KeyStore> source, final RecipientId rid, final SmimeDecryptionKey key)
					throws Exception {
				remove(source, rid);
				final KeyStore keyStore = source.getSource();
				final X509Certificate cert = key.getCertificate();
				keyStore.setKeyEntry(P7bKeyStoreKeySource.alias(keyStore, cert), key.getKey(), password(source),
						new Certificate[] { cert });
			}

			@Override
			public void remove(final IKeySource<KeyStore> source, final RecipientId rid) throws Exception {
				final KeyStore keyStore = source.getSource();
				for (final String alias : keyAliasesFor(keyStore, rid)) {
					keyStore.deleteEntry(alias);
				}
			}
		};
	}

	/** Stores the private key with its chain under the e-mail address (replacing a key entry of that alias). */
	public static IStorerBridge<KeyStore, SmimeSignKey, String> getStorerBridgeForSigning() {
		return new IStorerBridge<>() {
			@Override
			public void store(final IKeySource<KeyStore> source, final String email, final SmimeSignKey key)
					throws Exception {
				final KeyStore keyStore = source.getSource();
				final String alias = MessageUtil.toEmail(email);
				if (keyStore.isKeyEntry(alias)) {
					keyStore.deleteEntry(alias);
				}
				keyStore.setKeyEntry(P7bKeyStoreKeySource.uniqueAlias(keyStore, alias), key.getKey(), password(source),
						key.getCertificateChain());
			}

			@Override
			public void remove(final IKeySource<KeyStore> source, final String email) throws Exception {
				final KeyStore keyStore = source.getSource();
				for (final String alias : aliasesFor(keyStore, email, true)) {
					keyStore.deleteEntry(alias);
				}
			}
		};
	}

	private static char[] password(final IKeySource<KeyStore> source) {
		final char[] password = source instanceof final KeyStoreKeySource keyStoreSource ? keyStoreSource.getPassword()
				: null;
		return password != null ? password : new char[0];
	}

	/** Aliases whose name is the address or whose certificate names it; only key entries if asked. */
	private static List<String> aliasesFor(final KeyStore keyStore, final String email, final boolean keyEntries)
			throws Exception {
		final String address = MessageUtil.toEmail(email);
		final List<String> found = new ArrayList<>();
		for (final String alias : Collections.list(keyStore.aliases())) {
			if (keyEntries && !keyStore.isKeyEntry(alias)) {
				continue;
			}
			final Certificate cert = keyStore.getCertificate(alias);
			if (cert instanceof final X509Certificate x509
					&& (alias.equalsIgnoreCase(address) || SmimeUtil.hasEmail(x509, address))) {
				found.add(alias);
			}
		}
		return found;
	}

	/** Aliases of key entries whose certificate matches the recipient id. */
	private static List<String> keyAliasesFor(final KeyStore keyStore, final RecipientId rid) throws Exception {
		final List<String> found = new ArrayList<>();
		for (final String alias : Collections.list(keyStore.aliases())) {
			if (keyStore.isKeyEntry(alias) && keyStore.getCertificate(alias) instanceof final X509Certificate cert
					&& rid.match(new JcaX509CertificateHolder(cert))) {
				found.add(alias);
			}
		}
		return found;
	}

	private static X509Certificate[] chain(final KeyStore keyStore, final String alias) throws Exception {
		final Certificate[] chain = keyStore.getCertificateChain(alias);
		if (chain == null || chain.length == 0) {
			return new X509Certificate[] { (X509Certificate) keyStore.getCertificate(alias) };
		}
		return Arrays.copyOf(chain, chain.length, X509Certificate[].class);
	}

	/** The best candidate: lowest validity ordinal, then the latest start of validity. */
	private static <K extends ICryptographyKey<?>> K best(final List<K> candidates) {
		return candidates.stream().min(Comparator.<K>comparingInt(k -> k.getKeyValidity().ordinal())
				.thenComparing(k -> notBefore(k), Comparator.reverseOrder())).orElse(null);
	}

	private static long notBefore(final ICryptographyKey<?> key) {
		final X509Certificate cert = key instanceof final SmimeEncryptionKey e ? e.getKey()
				: key instanceof final SmimeSignKey s ? s.getCertificate() : null;
		return cert == null ? 0 : cert.getNotBefore().getTime();
	}
}
