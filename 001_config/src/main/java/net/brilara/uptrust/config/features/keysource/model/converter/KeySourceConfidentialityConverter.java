/*
 * Spring converter that turns text into a key source confidentiality value, ignoring case.
 */
package net.brilara.uptrust.config.features.keysource.model.converter;

import net.brilara.uptrust.config.features.keysource.model.KeySourceDto;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class KeySourceConfidentialityConverter implements Converter<String, KeySourceDto.KeySourceConfidentiality> {

    @Override
    public KeySourceDto.KeySourceConfidentiality convert(String source) {
        if (source == null || source.isEmpty()) {
            return null;
        }
        // Upper-casing lets lower- or mixed-case text match the constant name. Text that matches
        // no constant makes valueOf throw IllegalArgumentException.
        return KeySourceDto.KeySourceConfidentiality.valueOf(source.toUpperCase());
    }

}
