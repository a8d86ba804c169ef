/*
 * Builds a DomainListEntryDto from a JSON value that is either a bare string, taken as the domain,
 * or an object with optional uuid and domain fields; any other object fields are ignored.
 */
package net.brilara.uptrust.config.features.domainlist.model;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

/**
 * Custom deserializer for {@link DomainListEntryDto}.
 * Accepts both a plain string and an object.
 *
 * @see DomainListEntryDto
 */
public class DomainListEntryDtoDeserializer extends JsonDeserializer<DomainListEntryDto> {

    @Override
    public DomainListEntryDto deserialize(JsonParser p, DeserializationContext ctxt)
            throws IOException, JsonProcessingException {

        JsonNode node = p.getCodec().readTree(p);

        String uuid = null;
        // Empty instead of null when no domain is given, so the entry always gets a non-null
        // domain.
        String domain = "";

        // A JSON string such as "x" gives an entry with domain "x" and a null uuid.
        if (node.isTextual()) {
            domain = node.asText();
        } else {
            if (node.has("uuid")) {
                uuid = node.get("uuid").asText();
            }
            if (node.has("domain")) {
                domain = node.get("domain").asText();
            }
            // A text field with an empty name overrides the domain
            if (node.has("") && node.get("").isTextual()) {
                // This check comes last, so a text value under an empty key wins over the domain
                // field; a non-text value there is ignored.
                domain = node.get("").asText();
            }
        }

        return new DomainListEntryDto(uuid, domain);
    }
}
