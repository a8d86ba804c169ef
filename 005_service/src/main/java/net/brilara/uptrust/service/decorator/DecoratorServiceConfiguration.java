/*
 * Holds the two decoration settings, a directive and a location, each starting at its
 * DecorationDefaults value. The copy constructor reads both through the getters and writes them
 * through the setters, which lets DecoratorServiceBuilder give each built service its own
 * instance.
 */
package net.brilara.uptrust.service.decorator;

import net.brilara.uptrust.service.config.defaults.DecorationDefaults;

public class DecoratorServiceConfiguration {
    public static enum EShowDecorationsDirective {
        ALWAYS,
        EXISTING,
        NEVER
    }

    public static enum EDecorationLocation {
        BODY,
        SUBJECT,
        NOWHERE
    }

    private EShowDecorationsDirective decorationDirective = DecorationDefaults.DIRECTIVE;
    private EDecorationLocation decorationLocation = DecorationDefaults.LOCATION;

    public DecoratorServiceConfiguration() {
    }

    /**
     * Copies field by field, so a null argument throws NullPointerException at the first getter
     * call.
     */
    public DecoratorServiceConfiguration(final DecoratorServiceConfiguration config) {
        this.setDecorationLocation(config.getDecorationLocation());
        this.setDecorationDirective(config.getDecorationDirective());
    }

    public EDecorationLocation getDecorationLocation() {
        return this.decorationLocation;
    }

    public void setDecorationLocation(final EDecorationLocation decorationLocation) {
        this.decorationLocation = decorationLocation;
    }

    public EShowDecorationsDirective getDecorationDirective() {
        return this.decorationDirective;
    }

    public void setDecorationDirective(final EShowDecorationsDirective decorationDirective) {
        this.decorationDirective = decorationDirective;
    }
}
