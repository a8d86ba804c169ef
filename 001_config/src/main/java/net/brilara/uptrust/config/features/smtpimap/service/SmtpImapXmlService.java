/*
 * Reads and rewrites the proxyFor host, port and tls values inside stored SMTP and IMAP server
 * XML. Reading parses with Jackson into private DTOs and picks the first server that has a
 * proxyFor. Writing does not parse: it finds each smtpserver or imapserver element with a regular
 * expression and edits only the text inside its proxyFor, or inserts a new proxyFor after the
 * first closing bind tag. Every other character of the input is copied unchanged, and written
 * values are XML-escaped.
 */
package net.brilara.uptrust.config.features.smtpimap.service;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;

import org.springframework.stereotype.Service;

/**
 * Service for extracting and updating SMTP/IMAP XML configuration
 * Uses Jackson XmlMapper for parsing
 */
@Service
public class SmtpImapXmlService {

    private final XmlMapper xmlMapper = new XmlMapper();

    @Data
    @JacksonXmlRootElement(localName = "smtpservers")
    private static class SmtpServersDto {
        /**
         * Without a wrapper, each repeated smtpserver element directly under the smtpservers root
         * becomes one list entry.
         */
        @JacksonXmlElementWrapper(useWrapping = false)
        @JacksonXmlProperty(localName = "smtpserver")
        private List<ServerDto> servers;
    }

    @Data
    @JacksonXmlRootElement(localName = "imapservers")
    private static class ImapServersDto {
        @JacksonXmlElementWrapper(useWrapping = false)
        @JacksonXmlProperty(localName = "imapserver")
        private List<ServerDto> servers;
    }

    /**
     * Unknown elements and attributes of a server are skipped while parsing, so only the fields
     * below are read.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @Data
    private static class ServerDto {
        /**
         * Kept as a Boolean so a missing attribute stays null; extractConfigs treats null the same
         * as false.
         */
        @JacksonXmlProperty(isAttribute = true, localName = "mta-submission")
        private Boolean mtaSubmission;

        @JacksonXmlProperty(isAttribute = true)
        private Boolean enabled;

        @JacksonXmlProperty
        private String jmxName;

        @JacksonXmlProperty
        private String bind;

        @JacksonXmlProperty
        private ProxyForDto proxyFor;
    }

    @Data
    private static class ProxyForDto {
        @JacksonXmlProperty
        private String host;

        /**
         * Port and TLS keep the raw element text; they are not converted to numbers or booleans.
         */
        @JacksonXmlProperty
        private String port;

        @JacksonXmlProperty
        private String tls;
    }

    /**
     * Data class for proxy configuration
     */
    @Data
    public static class ProxyForConfig {
        private String host;
        private String port;
        private String tls;

        /**
         * Safe constructor that handles null values
         */
        public ProxyForConfig(String host, String port, String tls) {
            // Replacing null with an empty string keeps every getter non-null;
            // ProxyForConfig(null, "25", null) holds host "" and tls "".
            this.host = host != null ? host : "";
            this.port = port != null ? port : "";
            this.tls = tls != null ? tls : "";
        }
    }

    /**
     * Enum for Server types in SMTP configuration
     */
    public enum ServerType {
        MTA_SUBMISSION,
        REGULAR
    }

    /**
     * Extract SMTP proxy values using Jackson XML parsing
     */
    public Map<ServerType, ProxyForConfig> extractProxyForValuesFromSmtp(String xmlContent) {
        try {
            // Malformed XML raises IOException from Jackson, which is rethrown as
            // IllegalArgumentException with the cause attached.
            SmtpServersDto root = xmlMapper.readValue(xmlContent, SmtpServersDto.class);
            return extractConfigs(root.getServers());
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to parse SMTP XML", e);
        }
    }

    /**
     * Extract IMAP proxy values using Jackson XML parsing
     */
    public ProxyForConfig extractProxyForValuesFromImap(String xmlContent) {
        try {
            ImapServersDto root = xmlMapper.readValue(xmlContent, ImapServersDto.class);

            // Extract from first IMAP server
            if (root.getServers() != null && !root.getServers().isEmpty()) {
                // Only the first imapserver is read; if it has no proxyFor, the all-empty config
                // is returned even when a later server has one.
                ProxyForDto pf = root.getServers().get(0).getProxyFor();
                if (pf != null) {
                    return new ProxyForConfig(pf.getHost(), pf.getPort(), pf.getTls());
                }
            }

            // Return empty config if no proxyFor found
            return new ProxyForConfig("", "", "");
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to parse IMAP XML", e);
        }
    }

    /**
     * Extract proxy configurations from parsed SMTP servers
     */
    private Map<ServerType, ProxyForConfig> extractConfigs(List<ServerDto> servers) {
        Map<ServerType, ProxyForConfig> result = new HashMap<>();

        // The map can lack either key, so callers must handle an absent MTA_SUBMISSION or REGULAR
        // entry.
        if (servers == null) return result;

        for (ServerDto server : servers) {
            // Example: servers [regular without proxyFor, regular with A, mta-submission true with
            // B, regular with C] give REGULAR to A and MTA_SUBMISSION to B; a server without
            // proxyFor claims no slot, and C is skipped because REGULAR is already set.
            ServerType type = Boolean.TRUE.equals(server.getMtaSubmission()) ?
                    ServerType.MTA_SUBMISSION : ServerType.REGULAR;

            // Only take first occurrence of each type
            if (!result.containsKey(type) && server.getProxyFor() != null) {
                ProxyForDto pf = server.getProxyFor();
                result.put(type, new ProxyForConfig(pf.getHost(), pf.getPort(), pf.getTls()));
            }
        }

        return result;
    }

    /**
     * Update SMTP proxy values for multiple server types
     */
    public String updateSmtpProxyForValues(String xmlContent,
                                          ProxyForConfig mtaConfig,
                                          ProxyForConfig regularConfig) {
        // Requiring whitespace before any attributes keeps the smtpservers root tag from matching;
        // the lazy body with DOTALL spans lines and stops at the first closing smtpserver tag.
        Pattern serverPattern = Pattern.compile(
                "(<smtpserver(?:\\s[^>]*)?>)(.*?)(</smtpserver>)",
                Pattern.CASE_INSENSITIVE | Pattern.DOTALL
        );

        Matcher matcher = serverPattern.matcher(xmlContent);
        StringBuffer result = new StringBuffer();

        while (matcher.find()) {
            String openingTag = matcher.group(1);
            String content = matcher.group(2);
            String closingTag = matcher.group(3);

            // A plain text check on the opening tag: only the exact text mta-submission="true"
            // with double quotes selects mtaConfig, and every other server gets regularConfig.
            boolean isMta = openingTag.contains("mta-submission=\"true\"");
            ProxyForConfig config = isMta ? mtaConfig : regularConfig;

            String updatedContent = updateProxyForInServerContent(content, config);
            String updatedServerTag = openingTag + updatedContent + closingTag;

            // quoteReplacement keeps $ and backslash in the rebuilt element literal;
            // appendReplacement also copies the text between matches unchanged.
            matcher.appendReplacement(result, Matcher.quoteReplacement(updatedServerTag));
        }

        // appendTail adds everything after the last match, so input with no smtpserver element
        // comes back unchanged.
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Update IMAP proxy values
     */
    public String updateImapProxyForValues(String xmlContent, ProxyForConfig config) {
        return updateProxyForInAllServers(xmlContent, config, "imapserver");
    }

    /**
     * Update proxyFor section within server content
     */
    private String updateProxyForInServerContent(String serverContent, ProxyForConfig config) {
        // The check is case-sensitive and accepts only these two spellings; a server with neither
        // gets a new proxyFor block.
        if (serverContent.contains("<proxyFor>") || serverContent.contains("<proxyfor>")) {
            // Update existing proxyFor
            serverContent = updateProxyForValue(serverContent, "host", config.getHost());
            serverContent = updateProxyForValue(serverContent, "port", config.getPort());
            serverContent = updateProxyForValue(serverContent, "tls", config.getTls());
        } else {
            // Add new proxyFor after bind
            serverContent = addProxyForAfterBind(serverContent, config);
        }

        return serverContent;
    }

    /**
     * Update a single value within proxyFor
     */
    private String updateProxyForValue(String content, String element, String value) {
        // Only the text between the named child's tags inside proxyFor is replaced: host "mx"
        // turns <proxyFor><host>old</host><port>25</port></proxyFor> into
        // <proxyFor><host>mx</host><port>25</port></proxyFor>. A missing child is not added.
        Pattern pattern = Pattern.compile(
                "(<proxyFor>.*?<" + element + ">)[^<]*(</" + element + ">.*?</proxyFor>)",
                Pattern.CASE_INSENSITIVE | Pattern.DOTALL
        );
        // The value is XML-escaped first and then quoted for the replacement, so "a&b" is written
        // as a&amp;b.
        return pattern.matcher(content).replaceAll("$1" + Matcher.quoteReplacement(escapeXml(value)) + "$2");
    }

    /**
     * Add proxyFor section after bind tag
     */
    private String addProxyForAfterBind(String content, ProxyForConfig config) {
        String proxyForXml = "\n        <proxyFor>\n" +
                "            <host>" + escapeXml(config.getHost()) + "</host>\n" +
                "            <port>" + escapeXml(config.getPort()) + "</port>\n" +
                "            <tls>" + escapeXml(config.getTls()) + "</tls>\n" +
                "        </proxyFor>";

        // Only the first closing bind tag is used; when the server has none, nothing matches and
        // the content comes back without a proxyFor.
        return content.replaceFirst("(</bind>)", "$1" + proxyForXml);
    }

    /**
     * Update proxyFor in all servers (for IMAP)
     */
    private String updateProxyForInAllServers(String xml, ProxyForConfig config, String serverTag) {
        // Matches elements the same way as updateSmtpProxyForValues, with the name taken from
        // serverTag, but applies the one config to every match.
        Pattern serverPattern = Pattern.compile(
                "(<" + serverTag + "(?:\\s[^>]*)?>)(.*?)(</" + serverTag + ">)",
                Pattern.CASE_INSENSITIVE | Pattern.DOTALL
        );

        Matcher matcher = serverPattern.matcher(xml);
        StringBuffer result = new StringBuffer();

        while (matcher.find()) {
            String openingTag = matcher.group(1);
            String content = matcher.group(2);
            String closingTag = matcher.group(3);

            String updatedContent = updateProxyForInServerContent(content, config);
            String updatedServerTag = openingTag + updatedContent + closingTag;

            matcher.appendReplacement(result, Matcher.quoteReplacement(updatedServerTag));
        }

        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Escape XML special characters
     */
    private String escapeXml(String value) {
        if (value == null) return "";
        // "&" is replaced first so the entities added afterwards are not escaped twice: "<"
        // becomes "&lt;", not "&amp;lt;".
        return value.replace("&", "&amp;")
                   .replace("<", "&lt;")
                   .replace(">", "&gt;")
                   .replace("\"", "&quot;")
                   .replace("'", "&apos;");
    }
}
