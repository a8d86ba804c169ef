package net.brilara.uptrust.config.features.general.model;

/**
 * Jackson Views for selective serialization.
 * Used to control field inclusion in different contexts.
 */
public class Views {
    /** Public view */
    public static class Public {}
    
    /** Internal view, includes everything of the public view */
    public static class Internal extends Public {}
}
