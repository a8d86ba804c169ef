/*
 * Constants holding the default decorator settings: the EXISTING show-decorations directive and
 * the BODY decoration location.
 */
package net.brilara.uptrust.service.config.defaults;

import net.brilara.uptrust.service.decorator.DecoratorServiceConfiguration;

public final class DecorationDefaults {
	public static final DecoratorServiceConfiguration.EShowDecorationsDirective DIRECTIVE = DecoratorServiceConfiguration.EShowDecorationsDirective.EXISTING;
	public static final DecoratorServiceConfiguration.EDecorationLocation LOCATION = DecoratorServiceConfiguration.EDecorationLocation.BODY;
	
	/**
	 * Do not instantiate.
	 */
	private DecorationDefaults() {}
}
