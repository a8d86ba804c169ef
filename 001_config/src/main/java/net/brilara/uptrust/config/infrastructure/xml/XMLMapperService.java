/*
 * Converts configuration between XML bytes and DTOs with Jackson's XmlMapper, and pulls SMTP and
 * IMAP proxy settings out of raw XML with regular expressions. Each call builds its own mapper, so
 * the logger is the only shared state. The SMTP/IMAP path decodes both byte arrays as UTF-8 and
 * runs the same extraction three times per document.
 */
package net.brilara.uptrust.config.infrastructure.xml;

import com.fasterxml.jackson.core.exc.StreamReadException;
import com.fasterxml.jackson.databind.DatabindException;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.dataformat.xml.ser.ToXmlGenerator;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.brilara.uptrust.config.features.general.model.UptrustDto;
import net.brilara.uptrust.config.features.general.model.Views;
import net.brilara.uptrust.config.features.smtpimap.model.SmtpImapConfigDto;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class XMLMapperService {

    private static final Logger logger = LoggerFactory.getLogger(XMLMapperService.class);

    public UptrustDto getUptrustDtoFromBytes(byte[] bytes)
			throws StreamReadException, DatabindException, IOException {
		XmlMapper xmlMapper = new XmlMapper();
		return xmlMapper.readValue(bytes, UptrustDto.class);
	}

    public byte[] getBytesFromUptrustDto(UptrustDto uptrustDto) throws IOException {
		XmlMapper xmlMapper = new XmlMapper();
		xmlMapper.enable(SerializationFeature.INDENT_OUTPUT);
		// Properties tagged only with other views are dropped from the output, while untagged
		// properties are still written under Jackson's default view inclusion.
		xmlMapper.setConfig(xmlMapper.getSerializationConfig().withView(Views.Public.class));
		xmlMapper.configure(ToXmlGenerator.Feature.WRITE_XML_DECLARATION, true);
    	String xml = xmlMapper.writeValueAsString(uptrustDto);
		// Written as UTF-8 so the bytes decode the same way the SMTP/IMAP reader decodes its
		// input.
		return xml.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A missing setting does not fail the call: it comes back as an empty string, and the DTO is
     * still built with the full decoded XML text.
     */
    public SmtpImapConfigDto getSmtpImapConfigDtoFromBytes(byte[] bytesSmtp, byte[] bytesImap) throws StreamReadException, DatabindException, IOException {
        // Convert bytes to XML strings
        String smtpXmlContent = new String(bytesSmtp, StandardCharsets.UTF_8);
        String imapXmlContent = new String(bytesImap, StandardCharsets.UTF_8);
        
        // Extract values from the proxyFor sections
        String smtpHost = extractProxyForValueFromXml(smtpXmlContent, "host");
        String smtpPort = extractProxyForValueFromXml(smtpXmlContent, "port");
        String smtpTls = extractProxyForValueFromXml(smtpXmlContent, "tls");
        
        String imapHost = extractProxyForValueFromXml(imapXmlContent, "host");
        String imapPort = extractProxyForValueFromXml(imapXmlContent, "port");
        String imapTls = extractProxyForValueFromXml(imapXmlContent, "tls");
        
        // Build the DTO with extracted values and store original XML content
        return SmtpImapConfigDto.builder()
            .smtpHost(smtpHost)
            .smtpPort(smtpPort)
            .smtpTls(smtpTls)
            .imapHost(imapHost)
            .imapPort(imapPort)
            .imapTls(imapTls)
            .smtpXmlContent(smtpXmlContent)
            .imapXmlContent(imapXmlContent)
            .build();
    }

    
    /**
     * Extract a value from proxyFor section in XML content using regex.
     * Returns an empty string if no value is found.
     */
    private String extractProxyForValueFromXml(String xmlContent, String elementName) {
        // Pattern to match <proxyFor> section and extract the specified element value
        Pattern pattern = Pattern.compile(
            "<proxyFor>.*?<" + elementName + ">([^<]*)</" + elementName + ">.*?</proxyFor>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL
        );
        
        // DOTALL lets the lazy wildcards span line breaks, and case is ignored. For example, with
        // element "port", the text "<proxyFor>\n<port> 587 </port>\n</proxyFor>" yields " 587 " in
        // group 1 and "587" after the trim. An element with attributes or child elements does not
        // match, because the pattern needs a bare opening tag and text with no "<".
        Matcher matcher = pattern.matcher(xmlContent);
        if (matcher.find()) {
            return matcher.group(1).trim();
        }
        
        // Only the first match is used, so a value in a later proxyFor section is returned only if
        // no earlier section holds it.
        logger.warn("No proxyFor.{} found in XML content", elementName);
        return "";
    }
}
