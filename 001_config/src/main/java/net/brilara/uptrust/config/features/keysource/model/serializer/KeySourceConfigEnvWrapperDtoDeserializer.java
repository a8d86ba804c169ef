/*
 * Jackson deserializer that reads a JSON object, or the object under its "env" field, into a list
 * of property name and value entries. Each field becomes one entry, in document order, and its
 * value is taken as text, so nested structure is lost. The serializer below writes such a list
 * back as a flat object without the "env" wrapper.
 */
package net.brilara.uptrust.config.features.keysource.model.serializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.brilara.uptrust.config.features.keysource.model.KeySourceConfigEnvDto;

/**
 * Reads a JSON object of property names and values, optionally wrapped in an "env" field, into a list of
 * {@link KeySourceConfigEnvDto}.
 */
public class KeySourceConfigEnvWrapperDtoDeserializer extends JsonDeserializer<List<KeySourceConfigEnvDto>> {

    @Override
    public List<KeySourceConfigEnvDto> deserialize(JsonParser p, DeserializationContext ctxt)
            throws IOException, JsonProcessingException {
        JsonNode node = p.getCodec().readTree(p);
        List<KeySourceConfigEnvDto> entries = new ArrayList<>();
        // Any top-level field named env is taken as the wrapper, so an unwrapped object with its
        // own env property has only that property's contents read.
        if (node.has("env")) {
            node = node.get("env");
        }
        // A node that is not an object, such as an array, a string or a non-object env value,
        // yields an empty list rather than an error.
        if (node.isObject()) {
            Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                String propertyName = field.getKey();
                // asText turns numbers and booleans into their text and JSON null into "null", and
                // it turns nested objects or arrays into an empty string.
                String propertyValue = field.getValue().asText();
                entries.add(KeySourceConfigEnvDto.builder()
                    .propertyName(propertyName)
                    .propertyValue(propertyValue)
                    .build());
            }
        }
        return entries;
    }

}
