package net.brilara.uptrust.config.features.keysource.model.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.List;

import net.brilara.uptrust.config.features.keysource.model.KeySourceConfigEnvDto;

/**
 * A class to serialize a list of {@link KeySourceConfigEnvDto} as a JSON object of property names and values.
 */
public class KeySourceConfigEnvWrapperDtoSerializer extends JsonSerializer<List<KeySourceConfigEnvDto>> {

    @Override
    public void serialize(List<KeySourceConfigEnvDto> value, JsonGenerator gen, SerializerProvider serializers)
            throws IOException {
        // This writes the bare form without an "env" wrapper, which the deserializer reads back
        // into the same entries in list order.
        gen.writeStartObject();
        for (KeySourceConfigEnvDto entry : value) {
            gen.writeStringField(entry.getPropertyName(), entry.getPropertyValue());
        }
        gen.writeEndObject();
    }

}
