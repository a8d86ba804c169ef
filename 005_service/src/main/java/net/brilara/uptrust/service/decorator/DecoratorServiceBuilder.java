/*
 * Builds DecoratorService instances around a DecoratorServiceConfiguration that the builder fills
 * through fluent setters. from reads the directive and location keys from an
 * ImmutableConfiguration with EnumConverter, passing the DecorationDefaults values to get, and
 * applies both results to an empty builder. build hands the service a copy of the configuration,
 * so later setter calls on the same builder leave services already built unchanged.
 */
package net.brilara.uptrust.service.decorator;

import net.brilara.uptrust.service.config.converter.EnumConverter;
import net.brilara.uptrust.service.config.defaults.DecorationDefaults;

import org.apache.commons.configuration2.ImmutableConfiguration;

public class DecoratorServiceBuilder {
    private static final String SHOW_DECORATIONS_DIRECTIVE_KEY = "insertProtectionIndicators";
    private static final String DECORATION_LOCATION_KEY = "protectionIndicatorLocation";

    /**
     * Starts with the DecorationDefaults directive and location set by the configuration's field
     * initializers. Both setters write into this one instance until build copies it.
     */
    private final DecoratorServiceConfiguration config = new DecoratorServiceConfiguration();

    public static final DecoratorServiceBuilder empty() {
        return new DecoratorServiceBuilder();
    }

    public static final DecoratorServiceBuilder from(final ImmutableConfiguration config) {
        final DecoratorServiceConfiguration.EShowDecorationsDirective decoDirective = new EnumConverter<>(
                DecoratorServiceConfiguration.EShowDecorationsDirective.class)
                        .from(config, SHOW_DECORATIONS_DIRECTIVE_KEY)
                        .get(DecorationDefaults.DIRECTIVE);
        final DecoratorServiceConfiguration.EDecorationLocation decoLocation = new EnumConverter<>(
                DecoratorServiceConfiguration.EDecorationLocation.class).from(config, DECORATION_LOCATION_KEY)
                        .get(DecorationDefaults.LOCATION);
        return DecoratorServiceBuilder.empty()
                .directive(decoDirective)
                .location(decoLocation);
    }

    private DecoratorServiceBuilder() {
    }

    public DecoratorService build() {
        return new DecoratorService(new DecoratorServiceConfiguration(this.config));
    }

    /**
     * Stores the value as given, null included, with no check.
     */
    public DecoratorServiceBuilder location(final DecoratorServiceConfiguration.EDecorationLocation location) {
        this.config.setDecorationLocation(location);
        return this;
    }

    public DecoratorServiceBuilder directive(final DecoratorServiceConfiguration.EShowDecorationsDirective directive) {
        this.config.setDecorationDirective(directive);
        return this;
    }
}
