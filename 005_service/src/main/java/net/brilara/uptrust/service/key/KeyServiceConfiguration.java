package net.brilara.uptrust.service.key;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.uptrust.service.key.manager.factory.IKeyManagerFactory;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Helper model class to configure the {@link KeyService}. It is being used by
 * {@link KeyServiceBuilder}.
 */
public class KeyServiceConfiguration {

    /**
     * Plain mutable holder; every field may stay null.
     */
    private IKeyManagerFactory factory;

    private Map<Pair<String, ECryptographyType>, String> domainMap;
    private String fallbackEmail;
    private Predicate<String> useFallbackPredicate;

    public KeyServiceConfiguration() {
        // default constructor
    }

    /**
     * Copies the domain map into a new HashMap, so adding or removing entries in one copy leaves
     * the other unchanged. Factory and predicate are shared, and a null map stays null.
     */
    public KeyServiceConfiguration(final KeyServiceConfiguration config) {
        setFactory(config.getFactory());
        setFallbackEmail(config.getFallbackEmail());
        setUseFallbackPredicate(config.getUseFallbackPredicate());
        if (config.getDomainMap() != null) {
            setDomainMap(new HashMap<>(config.getDomainMap()));
        }
    }

    /**
     * @return the {@link IKeyManagerFactory}
     */
    public IKeyManagerFactory getFactory() {
        return factory;
    }

    /**
     * @param factory the {@link IKeyManagerFactory} to set
     */
    public void setFactory(final IKeyManagerFactory factory) {
        this.factory = factory;
    }

    /**
     * @return the domain-key mapping
     */
    public Map<Pair<String, ECryptographyType>, String> getDomainMap() {
        return domainMap;
    }

    /**
     * @param domainMap the domain-key mapping to set
     */
    public void setDomainMap(final Map<Pair<String, ECryptographyType>, String> domainMap) {
        // Stored by reference, so later changes to the caller's map show through here.
        this.domainMap = domainMap;
    }

    /**
     * @return the key email address used for fallback scenarios
     */
    public String getFallbackEmail() {
        return fallbackEmail;
    }

    /**
     * @param fallbackEmail the key email address to use for fallback scenarios
     */
    public void setFallbackEmail(final String fallbackEmail) {
        this.fallbackEmail = fallbackEmail;
    }

    /**
     * @return to decide which email should be handled with the fallback key
     */
    public Predicate<String> getUseFallbackPredicate() {
        return useFallbackPredicate;
    }

    /**
     * @param useFallbackPredicate to decide which email should be handled with the fallback key
     * @see #getUseFallbackPredicate()
     */
    public void setUseFallbackPredicate(final Predicate<String> useFallbackPredicate) {
        this.useFallbackPredicate = useFallbackPredicate;
    }

}
