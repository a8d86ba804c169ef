/*
 * Builds a DomainKeyDto from a JSON value that is either a bare string, taken as the email, or an
 * object with optional uuid, email and type fields.
 */
package net.brilara.uptrust.config.features.domainkey.model;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

/**
 * Custom deserializer for {@link DomainKeyDto}.
 * Accepts both a plain string and an object.
 *
 * @see DomainKeyDto
 */
public class DomainKeyDtoDeserializer extends JsonDeserializer<DomainKeyDto> {

    @Override
    public DomainKeyDto deserialize(JsonParser p, DeserializationContext ctxt)
            throws IOException, JsonProcessingException {

        // Reads the whole value as a tree so its shape can be checked before a branch is chosen.
        JsonNode node = p.getCodec().readTree(p);

        String uuid = null;
        // Defaults to an empty string instead of null, so an object with no email still gives a
        // non-null email, which validation then reports as required.
        String email = "";
        DomainKeyDto.DomainKeyType type = null;

        if (node.isTextual()) {
            email = node.asText();
        } else {
            if (node.has("uuid")) {
                uuid = node.get("uuid").asText();
            }
            if (node.has("email")) {
                email = node.get("email").asText();
            }
            if (node.has("type")) {
                JsonNode typeNode = node.get("type");
                if (!typeNode.isNull()) {
                    String typeValue = typeNode.asText();
                    // An explicit null and an empty string both mean no type; any other text must
                    // match an enum constant name exactly, or valueOf throws
                    // IllegalArgumentException.
                    type = typeValue.isEmpty() ? null : DomainKeyDto.DomainKeyType.valueOf(typeValue);
                }
            }
            // A text field with an empty name overrides the email
            if (node.has("") && node.get("").isTextual()) {
                // This check comes after the email field, so its value wins when both are present.
                email = node.get("").asText();
            }
        }

        return new DomainKeyDto(uuid, email, type);
    }
}
