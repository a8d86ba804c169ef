/*
 * Checks and normalizes host strings: isValid accepts an IP literal or a domain name, with IPv6
 * allowed inside square brackets, and normalize trims and strips such brackets so later checks and
 * callers see the bare address.
 */
package net.brilara.uptrust.config.shared.validation;

import com.google.common.net.InetAddresses;

import org.apache.james.core.Domain;

/**
 * Validates host values from configuration layers.
 */
public final class HostFormatValidator {

    public static boolean isValid(String value) {
        if (value == null) {
            return false;
        }

        String trimmed = value.trim();
        if (trimmed.startsWith("[") || trimmed.endsWith("]")) {
            if (!trimmed.startsWith("[") || !trimmed.endsWith("]")) {
                return false;
            }
            String unbracketed = trimmed.substring(1, trimmed.length() - 1);
            if (!unbracketed.contains(":") || !InetAddresses.isInetAddress(unbracketed)) {
                return false;
            }
        }

        String host = normalize(value);
        if (host.isEmpty() || containsWhitespace(host)) {
            return false;
        }
        if (InetAddresses.isInetAddress(host)) {
            return true;
        }

        // Anything that is not an IP literal must parse as a domain; Domain.of signals rejection
        // with IllegalArgumentException, which maps to false.
        try {
            Domain.of(host);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static String normalize(String value) {
        if (value == null) {
            return null;
        }

        String host = value.trim();
        if (host.length() > 2 && host.startsWith("[") && host.endsWith("]")) {
            String unbracketed = host.substring(1, host.length() - 1);
            if (unbracketed.contains(":") && InetAddresses.isInetAddress(unbracketed)) {
                return unbracketed;
            }
        }

        return host;
    }

    private static boolean containsWhitespace(String value) {
        return value.chars().anyMatch(Character::isWhitespace);
    }

    private HostFormatValidator() {
    }
}
