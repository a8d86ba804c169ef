package net.brilara.uptrust.config.infrastructure.xml;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.dataformat.xml.ser.ToXmlGenerator;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import net.brilara.uptrust.config.features.general.model.UptrustDto;
import net.brilara.uptrust.config.features.general.model.Views;

import org.springframework.stereotype.Service;

/**
 * Central service taking care of converting between XML data and {@link UptrustDto} objects.
 */
@Service
public class UptrustXmlService {

    /**
     * Separate mappers keep the write settings below (view, null omission, indentation,
     * declaration) out of parsing.
     */
    private final XmlMapper readMapper = new XmlMapper();
    private final XmlMapper writeMapper = new XmlMapper();

    /**
     * Instantiates the XML service.
     */
    public UptrustXmlService() {
        // Set Jackson XML config for writing
        writeMapper.enable(SerializationFeature.INDENT_OUTPUT);
        // Only properties visible in the Public view are written; those marked for other views are
        // left out of exported XML.
        writeMapper.setConfig(writeMapper.getSerializationConfig().withView(Views.Public.class));
        // Null fields are omitted rather than written as empty elements.
        writeMapper.setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL);
        writeMapper.configure(ToXmlGenerator.Feature.WRITE_XML_DECLARATION, true);
    }

    /**
     * Parses the contents of an uploaded XML with {@link XmlMapper} to an {@link UptrustDto}.
     *
     * @param bytes the Input XML
     * @return UptrustDto
     * @throws IOException Parsing errors
     */
    public UptrustDto getUptrustDtoFromBytes(byte[] bytes) throws IOException {
        return readMapper.readValue(bytes, UptrustDto.class);
    }

    /**
     * Converts an object of {@link UptrustDto} to a byte array representation.
     *
     * @param uptrustDto The object to be converted
     * @return The XML byte array data
     * @throws IOException Exception of a converting error while mapping the dto to XML data
     */
    public byte[] getBytesFromUptrustDto(UptrustDto uptrustDto) throws IOException {
        String xml = writeMapper.writeValueAsString(uptrustDto);
        // Encoded as UTF-8 regardless of the platform default charset.
        return xml.getBytes(StandardCharsets.UTF_8);
    }
}
