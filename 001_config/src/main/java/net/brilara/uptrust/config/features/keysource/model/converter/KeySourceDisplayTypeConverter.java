/*
 * Spring converter that turns text into a key source display type, ignoring case and hyphens.
 */
package net.brilara.uptrust.config.features.keysource.model.converter;

import net.brilara.uptrust.config.features.keysource.model.KeySourceDisplayType;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

/**
 * Converter to convert a key source display type.
 */
@Component
public class KeySourceDisplayTypeConverter implements Converter<String, KeySourceDisplayType> {

    @Override
    public KeySourceDisplayType convert(String source) {
        if (source == null || source.isEmpty()) {
            return null;
        }
        // Hyphens are dropped after upper-casing, so "a-b" is looked up as "AB". Underscores are
        // kept, and text that matches no constant makes valueOf throw IllegalArgumentException.
        return KeySourceDisplayType.valueOf(source.toUpperCase().replace("-", ""));
    }

}
