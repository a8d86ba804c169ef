/*
 * Builds a KeyService from a hierarchical configuration or from chained with-calls. from() first
 * makes an UptrustKeyManagerFactory from the keysources section. It then reads the domain emails,
 * registers fallback key sources and then collected key sources on that same factory. Last, it
 * feeds the factory, domains and fallback email into an empty builder. Every with-method writes
 * into one mutable KeyServiceConfiguration, and build() hands the KeyService a copy of it.
 */
package net.brilara.uptrust.service.key;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import net.brilara.cryptography.enums.EConfidentiality;
import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.key.pgp.PgpEncryptionKey;
import net.brilara.cryptography.key.smime.SmimeEncryptionKey;
import net.brilara.uptrust.service.config.converter.EnumConverter;
import net.brilara.uptrust.service.key.collected.PgpCollectedKeySourceCreator;
import net.brilara.uptrust.service.key.collected.SmimeCollectedKeySourceCreator;
import net.brilara.uptrust.service.key.fallback.PgpFallbackKeySourceCreator;
import net.brilara.uptrust.service.key.fallback.SmimeFallbackKeySourceCreator;
import net.brilara.uptrust.service.key.manager.factory.IKeyManagerFactory;
import net.brilara.uptrust.service.key.manager.factory.UptrustKeyManagerFactory;
import net.brilara.uptrust.service.key.source.factory.IKeySourceFactory.KeySource;
import net.brilara.uptrust.service.key.source.factory.IKeySourceFactory.SourceData;
import net.brilara.uptrust.service.password.IPasswordDecoderSupplier;

import org.apache.commons.configuration2.BaseHierarchicalConfiguration;
import org.apache.commons.configuration2.ImmutableHierarchicalConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builder to create the {@link KeyService}.
 *
 * @see KeyService
 */
public class KeyServiceBuilder {

    private static final Logger LOG = LoggerFactory.getLogger(KeyServiceBuilder.class);

    private static final String KEY_SOURCES_KEY = "keysources";
    private static final String KEY_SOURCE_KEY = "keysource";
    private static final String DOMAIN_KEYS_KEY = "domainkeys";
    private static final String FALLBACK_KEYS_KEY = "fallbackkeys";
    private static final String COLLECTED_KEYS_KEY = "collectedkeys";
    private static final String EMAIL_KEY = "email";
    /**
     * Attribute keys in the configuration's bracket syntax, read relative to each selected
     * element, for example the type and enabled attributes on an email or fallbackkeys element.
     */
    private static final String CRYPTOGRAPHY_KEY = "[@type]";
    private static final String ENABLED_KEY = "[@enabled]";

    /** The configuration of the built {@link KeyService}. */
    private final KeyServiceConfiguration config;

    /**
     * Creates an empty {@link KeyServiceBuilder}. Use {@link KeyServiceBuilder#build()} to finally
     * create the built {@link KeyService}.
     *
     * @return an empty {@link KeyServiceBuilder}
     */
    public static final KeyServiceBuilder empty() {
        return new KeyServiceBuilder();
    }

    /**
     * Configures the {@link KeyServiceBuilder} from a configuration root item.
     *
     * @param config the configuration root item
     * @param passwordSupplier the source to supply key passwords
     * @return an {@link KeyServiceBuilder} with all the given attributes set
     */
    public static final KeyServiceBuilder from(
            final ImmutableHierarchicalConfiguration config, final IPasswordDecoderSupplier passwordSupplier) {
        // Each section is read only when the configuration has at least one key under it;
        // otherwise an empty BaseHierarchicalConfiguration is passed, so the helpers never receive
        // null and simply find no entries.
        final UptrustKeyManagerFactory factory = new UptrustKeyManagerFactory(
                config.getKeys(KEY_SOURCES_KEY).hasNext()
                ? config.immutableConfigurationAt(KEY_SOURCES_KEY)
                : new BaseHierarchicalConfiguration(),
                passwordSupplier);
        final Iterable<Pair<String, ECryptographyType>> domains = domainsFromConfig(
                config.getKeys(DOMAIN_KEYS_KEY).hasNext()
                ? config.immutableConfigurationAt(DOMAIN_KEYS_KEY)
                : new BaseHierarchicalConfiguration());
        // This default is kept only when there is no fallbackkeys section; if the section exists
        // but has enabled="false", fallbacksFromConfig returns null and the fallback email becomes
        // null.
        String email = "__fallback@uptrust.email";
        if (config.getKeys(FALLBACK_KEYS_KEY).hasNext()) {
            email = fallbacksFromConfig(config.immutableConfigurationAt(FALLBACK_KEYS_KEY), factory, passwordSupplier);
        }
        // Runs after the fallback sources are added, so the storer checks in collectedFromConfig
        // see the factory with both the keysources and the fallback sources already registered.
        collectedFromConfig(
                config.getKeys(COLLECTED_KEYS_KEY).hasNext()
                ? config.immutableConfigurationAt(COLLECTED_KEYS_KEY)
                : new BaseHierarchicalConfiguration(),
                factory);
        // The fallback predicate is not set here, so a builder made by from() leaves it null
        // unless useFallbackForEmail is called afterwards.
        return empty().withFactory(factory).withDomainSpecificEmails(domains).withFallbackEmail(email);
    }

    /**
     * Creates the list of domain emails with cryptographies.
     *
     * @param configs the domains of the configuration
     * @return the list of email and cryptography pairs
     */
    private static final Iterable<Pair<String, ECryptographyType>> domainsFromConfig(
            final ImmutableHierarchicalConfiguration configs) {
        // The size of the domainkeys section is only a capacity hint; the list holds one pair per
        // email element.
        final List<Pair<String, ECryptographyType>> pairs = new ArrayList<>(configs.size());
        for (final ImmutableHierarchicalConfiguration config : configs.immutableConfigurationsAt(EMAIL_KEY)) {
            // A null key reads the text value of the email element itself rather than of a child.
            final String email = config.getString(null);
            // When the type attribute yields no value, NONE is used, which
            // withDomainSpecificEmails expands to every cryptography type for that email's domain.
            final ECryptographyType cryptoType = new EnumConverter<>(ECryptographyType.class).from(config, CRYPTOGRAPHY_KEY)
                    .get(ECryptographyType.NONE);
            pairs.add(Pair.of(email, cryptoType));
        }
        return pairs;
    }

    /**
     * Registers one fallback key source per keysource element and returns the fallback email, or
     * null when the section is disabled. The enabled attribute defaults to true and the email
     * defaults to the same address that from() uses. A keysource without an id gets the
     * cryptography's string form plus "-fallback", so a PGP source without an id becomes
     * "PGP-fallback" if the enum prints its name. Any failure is logged and that source is
     * skipped, so the other sources and the returned email are not affected.
     */
    private static final String fallbacksFromConfig(final ImmutableHierarchicalConfiguration config,
            final UptrustKeyManagerFactory factory, final IPasswordDecoderSupplier passwordSupplier) {
        if (!config.getBoolean(ENABLED_KEY, true)) {
            return null;
        }
        final String email = config.getString(EMAIL_KEY, "__fallback@uptrust.email");
        LOG.info("Creating fallback key sources for email: {}", email);
        for (final ImmutableHierarchicalConfiguration keySourceConfig : config.immutableConfigurationsAt(KEY_SOURCE_KEY)) {
            final SourceData data = SourceData.createFromConfig(keySourceConfig);
            final String id = data.id() == null
                    ? data.cryptography() + "-fallback"
                    : data.id();
            try {
                factory.addKeySource(
                        createFallbackKeySource(data.cryptography(), id, email, data.config(), passwordSupplier));
            } catch (final Exception e) {
                LOG.error("Could not create fallback key source for ID \"" + id + "\".", e);
            }
        }
        return email;
    }

    /**
     * Registers at most one collected key source per cryptography type. Entries go into an EnumMap
     * keyed by cryptography, so a later keysource with the same type replaces an earlier one.
     * Entries with no cryptography are logged and dropped. PGP and SMIME always get a default
     * entry if none was configured. A type is then dropped again when the factory already offers a
     * storer for its key class with String ids. Each remaining entry is created, and failures are
     * logged per source.
     */
    private static final void collectedFromConfig(final ImmutableHierarchicalConfiguration config,
            final UptrustKeyManagerFactory factory) {
        // prepare cryptographies-sourceData map
        final Map<ECryptographyType, SourceData> dataMap = new EnumMap<>(ECryptographyType.class);
        for (final ImmutableHierarchicalConfiguration keySourceConfig : config.immutableConfigurationsAt(KEY_SOURCE_KEY)) {
            final SourceData data = SourceData.createFromConfig(keySourceConfig);
            if (data.cryptography() == null) {
                LOG.error("Could not create collected key source for ID \"" + data.id()
                        + "\": missing cryptography.");
                continue;
            }
            // set default id if necessary
            dataMap.put(
                    data.cryptography(),
                    data.id() != null
                            ? data
                            : new SourceData(
                                    data.cryptography() + "-collected",
                                    data.sourceType(),
                                    data.cryptography(),
                                    data.confidentiality(),
                                    data.readOnly(),
                                    data.config()));
        }

        // check if defaults need to be added
        final Function<? super ECryptographyType, ? extends SourceData> computeFunc =
                (crypto) -> new SourceData(
                        crypto + "-collected", null, crypto, EConfidentiality.PUBLIC, true, null);
        // Defaults have a null config. Only their id and cryptography matter, because
        // createCollectedKeySource rebuilds the SourceData with fixed values anyway.
        dataMap.computeIfAbsent(ECryptographyType.PGP, computeFunc);
        dataMap.computeIfAbsent(ECryptographyType.SMIME, computeFunc);

        // check cryptography support
        if (factory.getStorer(PgpEncryptionKey.class, String.class).isPresent()) {
            // An existing storer for PGP keys means collected PGP keys already have a place, so
            // neither a configured nor a default collected PGP source is created.
            dataMap.remove(ECryptographyType.PGP);
        }
        if (factory.getStorer(SmimeEncryptionKey.class, String.class).isPresent()) {
            dataMap.remove(ECryptographyType.SMIME);
        }

        // create collected sources
        for (final SourceData data : dataMap.values()) {
            try {
                // Only cryptography, id and config are passed on. A configured type other than PGP
                // or SMIME reaches the default branch of the switch, throws ConfigurationException
                // and is logged here.
                factory.addKeySource(createCollectedKeySource(data.cryptography(), data.id(), data.config()));
            } catch (final Exception e) {
                LOG.error("Could not create collected key source for ID \"" + data.id() + "\".", e);
            }
        }
    }

    /**
     * Dispatches on the cryptography to the SMIME or PGP creator; every other value is rejected
     * with a ConfigurationException, which fallbacksFromConfig catches and logs.
     */
    private static final KeySource createFallbackKeySource(final ECryptographyType crypto, final String id,
            final String email, final ImmutableHierarchicalConfiguration config, final IPasswordDecoderSupplier passwordSupplier)
            throws GeneralSecurityException, ConfigurationException, IOException {
        final KeySource source;
        switch (crypto) {
        case SMIME:
            source = createSmimeFallbackKeySource(config, id, email, passwordSupplier);
            break;
        case PGP:
            source = createPgpFallbackKeySource(config, id, email, passwordSupplier);
            break;
        default:
            throw new ConfigurationException("Unknown or missing cryptography defined: " + crypto);
        }
        return source;
    }

    private static final KeySource createSmimeFallbackKeySource(final ImmutableHierarchicalConfiguration config,
            final String id, final String email, final IPasswordDecoderSupplier passwordSupplier)
            throws GeneralSecurityException, ConfigurationException, IOException {
        // Fallback sources are always a writable keystore holding PRIVATE keys; the source type,
        // confidentiality and read-only values from the configuration are not used, only its id
        // and config.
        final SourceData data = new SourceData(id, "keystore", ECryptographyType.SMIME, EConfidentiality.PRIVATE, false, config);
        return new SmimeFallbackKeySourceCreator(passwordSupplier).create(data, email);
    }

    private static final KeySource createPgpFallbackKeySource(final ImmutableHierarchicalConfiguration config,
            final String id, final String email, final IPasswordDecoderSupplier passwordSupplier)
            throws GeneralSecurityException, ConfigurationException, IOException {
        // Same fixed keystore, PRIVATE and writable settings as the SMIME fallback, handed to the
        // PGP creator along with the fallback email.
        final SourceData data = new SourceData(id, "keystore", ECryptographyType.PGP, EConfidentiality.PRIVATE, false, config);
        return new PgpFallbackKeySourceCreator(passwordSupplier).create(data, email);
    }

    /**
     * Same dispatch as createFallbackKeySource, but for collected sources, which take no email or
     * password supplier.
     */
    private static final KeySource createCollectedKeySource(
            final ECryptographyType crypto, final String id, final ImmutableHierarchicalConfiguration config)
            throws GeneralSecurityException, ConfigurationException, IOException {
        final KeySource source;
        switch (crypto) {
        case SMIME:
            source = createSmimeCollectedKeySource(config, id);
            break;
        case PGP:
            source = createPgpCollectedKeySource(config, id);
            break;
        default:
            throw new ConfigurationException("Unknown or missing cryptography defined: " + crypto);
        }
        return source;
    }

    private static final KeySource createSmimeCollectedKeySource(
            final ImmutableHierarchicalConfiguration config, final String id)
            throws GeneralSecurityException, ConfigurationException, IOException {
        // Collected sources are always a read-only keystore of PUBLIC keys, whatever the
        // configured entry said.
        final SourceData data = new SourceData(id, "keystore", ECryptographyType.SMIME, EConfidentiality.PUBLIC, true, config);
        return new SmimeCollectedKeySourceCreator().create(data);
    }

    private static final KeySource createPgpCollectedKeySource(
            final ImmutableHierarchicalConfiguration config, final String id)
            throws GeneralSecurityException, ConfigurationException, IOException {
        // Same fixed PUBLIC, read-only keystore settings as the SMIME collected source.
        final SourceData data = new SourceData(id, "keystore", ECryptographyType.PGP, EConfidentiality.PUBLIC, true, config);
        return new PgpCollectedKeySourceCreator().create(data);
    }

    /**
     * Private, so builders come only from empty() or from(); each builder starts with a
     * configuration whose fields are all null.
     */
    private KeyServiceBuilder() {
        this.config = new KeyServiceConfiguration();
    }

    /**
     * Creates the actual service object.
     *
     * @return the created {@link KeyService}
     */
    public KeyService build() {
        // Because the service gets a copy, later with-calls on this builder do not change the
        // domain map of a service already built; the factory and predicate objects are still
        // shared.
        return new KeyService(getConfig());
    }

    /**
     * @return the configuration of this builder
     */
    public KeyServiceConfiguration getConfig() {
        // The copy constructor copies the domain map into a new HashMap but keeps the same factory
        // and predicate references.
        return new KeyServiceConfiguration(config);
    }

    /**
     * Sets a {@link IKeyManagerFactory} to the {@link KeyService}.
     *
     * @param factory the factory to set
     * @return the modified builder
     */
    public KeyServiceBuilder withFactory(final IKeyManagerFactory factory) {
        config.setFactory(factory);
        return this;
    }

    /**
     * Bundles key to email address for a specific domain.
     *
     * @param domainMap the filled map
     * @return the modified builder
     */
    public KeyServiceBuilder withDomainMap(final Map<Pair<String, ECryptographyType>, String> domainMap) {
        // Replaces any earlier domain map, including one set by withDomainSpecificEmails or
        // withDomainEmails, and stores the given map as is; only build() and getConfig() copy it.
        config.setDomainMap(domainMap);
        return this;
    }

    /**
     * Convenience method to use domain-specific emails per type of cryptography.
     *
     * @param pairs email and cryptography pair list to use the email's domain for; when the
     *        cryptography type is {@link ECryptographyType#NONE}, all known types of cryptography
     *        will be mapped to the email's domain
     * @return the modified builder
     * @see #withDomainMap(Map)
     */
    public KeyServiceBuilder withDomainSpecificEmails(final Iterable<Pair<String, ECryptographyType>> pairs) {
        final Map<Pair<String, ECryptographyType>, String> map = new HashMap<>();
        for (final Pair<String, ECryptographyType> pair : pairs) {
            final String email = pair.getLeft();
            final ECryptographyType crypto = pair.getRight();
            final int index = email.indexOf('@');
            if (index == -1) {
                continue;
            }
            final String domain = email.substring(index + 1);
            if (crypto == ECryptographyType.NONE) {
                for (final ECryptographyType type : ECryptographyType.values()) {
                    map.put(Pair.of(domain, type), email);
                }
            } else {
                map.put(Pair.of(domain, crypto), email);
            }
        }
        return withDomainMap(map);
    }

    /**
     * Convenience method to use domain-specific emails among all types of cryptography.
     *
     * @param emails domain emails to map all types of cryptography to
     * @return the modified builder
     * @see #withDomainMap(Map)
     */
    public KeyServiceBuilder withDomainEmails(final Iterable<String> emails) {
        // Same result as passing every email with type NONE: each domain is mapped for all
        // cryptography types, and a later email with the same domain overwrites the earlier one.
        final Map<Pair<String, ECryptographyType>, String> map = new HashMap<>();
        for (final String email : emails) {
            final int index = email.indexOf('@');
            if (index == -1) {
                continue;
            }
            final String domain = email.substring(index + 1);
            for (final ECryptographyType type : ECryptographyType.values()) {
                map.put(Pair.of(domain, type), email);
            }
        }
        return withDomainMap(map);
    }

    /**
     * Sets a fallback key email address to the {@link KeyService}.
     *
     * @param email the key email address to set
     * @return the modified builder
     */
    public KeyServiceBuilder withFallbackEmail(final String email) {
        config.setFallbackEmail(email);
        return this;
    }

    /**
     * Declares which kinds of emails be handled with the fallback key.
     *
     * @param useFallbackPredicate to decide which email should be handled with the fallback key
     * @return the modified builder
     */
    public KeyServiceBuilder useFallbackForEmail(final Predicate<String> useFallbackPredicate) {
        // Stored as given; KeyServiceConfiguration applies no default when it is null.
        config.setUseFallbackPredicate(useFallbackPredicate);
        return this;
    }

}
