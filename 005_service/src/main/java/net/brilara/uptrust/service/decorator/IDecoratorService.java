/*
 * Declares the decoration contract: a caller passes a MimeMessage and the decorations to apply,
 * and gets back a DecorationResult that carries the decoration objects and the location they were
 * placed in. EDecoration lists the possible decorations and maps each cryptography type to its own
 * constant. The varargs decorate overload turns its array into a list and delegates to the
 * Iterable form, which implementations supply.
 */
package net.brilara.uptrust.service.decorator;

import jakarta.mail.internet.MimeMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.uptrust.service.MessageResult;
import net.brilara.uptrust.service.decoration.IDecoration;

public interface IDecoratorService {
    public static enum EDecoration {
        PGP,
        SMIME,
        NO_CRYPTOGRAPHY,
        SIGNED,
        NOT_SIGNED,
        SIGNED_UNVERIFIED,
        SIGNED_MISMATCH,
        SIGNED_FAILURE,
        ENCRYPTED,
        NOT_ENCRYPTED,
        ENCRYPTED_UNKNOWN,
        ENCRYPTED_FAILURE;

        /**
         * Maps only PGP, SMIME and NONE. Any other constant throws IllegalArgumentException, and a
         * null argument throws NullPointerException at the switch.
         */
        public static final EDecoration fromCryptography(final ECryptographyType cryptography) {
            final EDecoration decoration;
            switch (cryptography) {
                case PGP:
                    decoration = PGP;
                    break;
                case SMIME:
                    decoration = SMIME;
                    break;
                case NONE:
                    decoration = NO_CRYPTOGRAPHY;
                    break;
                default:
                    throw new IllegalArgumentException("Unknown cryptography encountered: " + cryptography);
            }
            return decoration;
        }
    }

    public static class DecorationResult extends MessageResult {
        private final List<IDecoration> decorations = new ArrayList<>();
        /**
         * Stays NOWHERE until an implementation calls setLocation.
         */
        private DecoratorServiceConfiguration.EDecorationLocation location = DecoratorServiceConfiguration.EDecorationLocation.NOWHERE;

        public List<IDecoration> getDecorations() {
            return this.decorations;
        }

        public DecoratorServiceConfiguration.EDecorationLocation getLocation() {
            return this.location;
        }

        public void setLocation(final DecoratorServiceConfiguration.EDecorationLocation location) {
            this.location = location;
        }

        /**
         * Adds location and decorations to the map returned by the superclass, so both appear next
         * to the inherited entries.
         */
        @Override
        protected Map<String, Object> getStringHelper() {
            final Map<String, Object> map = super.getStringHelper();
            map.put("location", this.getLocation());
            map.put("decorations", this.getDecorations());
            return map;
        }
    }

    public DecorationResult decorate(final MimeMessage message,
            final Iterable<EDecoration> decorations);

    public default DecorationResult decorate(final MimeMessage msg, final EDecoration... decorations) {
        // A null array is forwarded as a null Iterable, not as an empty list. Otherwise
        // Arrays.asList gives a fixed-size list backed by the array.
        return this.decorate(msg, (null == decorations ? null : Arrays.asList(decorations)));
    }
}
