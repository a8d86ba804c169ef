/*
 * Lists and changes logger levels by editing the gateway's logback XML as a DOM. Each public call
 * parses the file afresh through read. applyAll validates the whole batch, edits the DOM, writes
 * it back through write and then re-lists through list. Both public methods are synchronized on
 * the service, so one request's read-modify-write of the file cannot interleave with another's.
 */
package net.brilara.uptrust.config.features.logging.service;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.brilara.uptrust.config.features.logging.model.LogLevelDto;
import net.brilara.uptrust.config.shared.exception.ConfigurationException;
import net.brilara.uptrust.config.shared.exception.ConfigurationNotFoundException;
import net.brilara.uptrust.config.shared.exception.ValidationException;
import net.brilara.uptrust.config.shared.service.ConfigPathService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Log levels of the gateway's loggers. The gateway runs with {@code conf/logback.xml}, which
 * logback scans for changes, so the levels are read from and written to its
 * {@code <logger name=".." level=".."/>} elements (and {@code <root level="..">} as "ROOT"); a
 * change takes effect at the next scan without a restart.
 */
@Service
public class LogLevelService {

  private static final Logger logger = LoggerFactory.getLogger(LogLevelService.class);
  private static final String LOGBACK_XML = "logback.xml";
  /**
   * Pseudo logger name standing for the root element. It is matched case-insensitively on input
   * and always reported as ROOT.
   */
  private static final String ROOT = "ROOT";
  /**
   * Accepted level names after trimming and upper-casing. For example " debug" becomes DEBUG and
   * passes, while "FINE" is rejected.
   */
  private static final Set<String> LEVELS = Set.of("TRACE", "DEBUG", "INFO", "WARN", "ERROR", "OFF");

  private final ConfigPathService configPathService;

  public LogLevelService(ConfigPathService configPathService) {
    this.configPathService = configPathService;
  }

  /**
   * @param include optional logger name prefix; null or blank lists every configured logger
   */
  public synchronized List<LogLevelDto> list(String include) {
    // Throws ConfigurationNotFoundException when the file is missing, which ApiExceptionHandler
    // answers with 404.
    Document doc = read();
    List<LogLevelDto> result = new ArrayList<>();
    // The root level is always listed first, before the loggers in document order.
    Element root = first(doc, "root");
    if (root != null && root.hasAttribute("level")) {
      result.add(new LogLevelDto(ROOT, root.getAttribute("level")));
    }
    // getElementsByTagName searches the whole tree, so logger elements count wherever they are
    // nested.
    NodeList loggers = doc.getElementsByTagName("logger");
    for (int i = 0; i < loggers.getLength(); i++) {
      Element e = (Element) loggers.item(i);
      // Loggers without a level attribute inherit one and are left out of the result.
      if (e.hasAttribute("level")) {
        result.add(new LogLevelDto(e.getAttribute("name"), e.getAttribute("level")));
      }
    }
    if (include == null || include.isBlank()) {
      return result;
    }
    // The prefix match is case-sensitive on the trimmed include. For example "net.brilara" keeps
    // "net.brilara.uptrust" but drops ROOT.
    return result.stream().filter(l -> l.getLogger().startsWith(include.trim())).toList();
  }

  /**
   * Sets each logger's level (adding a logger element where there is none) and returns the levels
   * now configured for the requested loggers.
   */
  public synchronized List<LogLevelDto> applyAll(List<LogLevelDto> levels) {
    // Every entry is checked before the file is read, so one bad entry rejects the whole batch and
    // leaves the file unchanged. Each bad entry adds one ENUM_VALIDATION_FAILED.
    List<String> errors = new ArrayList<>();
    for (LogLevelDto level : levels) {
      if (level == null || level.getLogger() == null || level.getLogger().isBlank() || level.getLevel() == null
          || !LEVELS.contains(level.getLevel().trim().toUpperCase(Locale.ROOT))) {
        errors.add("ENUM_VALIDATION_FAILED");
      }
    }
    if (!errors.isEmpty()) {
      throw new ValidationException("Log level", errors);
    }

    Document doc = read();
    List<String> names = new ArrayList<>();
    for (LogLevelDto level : levels) {
      String name = level.getLogger().trim();
      String value = level.getLevel().trim().toUpperCase(Locale.ROOT);
      // Normalized so the final filter matches what list reports. For example "root" in a request
      // is collected as ROOT.
      names.add(ROOT.equalsIgnoreCase(name) ? ROOT : name);
      // findLogger compares names exactly, so differently cased names get separate elements.
      Element element = ROOT.equalsIgnoreCase(name) ? first(doc, "root") : findLogger(doc, name);
      if (element == null) {
        // When the file has no root element either, one is created here.
        element = doc.createElement(ROOT.equalsIgnoreCase(name) ? "root" : "logger");
        if (!ROOT.equalsIgnoreCase(name)) {
          element.setAttribute("name", name);
        }
        // New loggers go before <root>, where logback files usually keep them.
        Node before = first(doc, "root");
        // If there is no root, before is null and the DOM appends the element at the end of the
        // document element.
        doc.getDocumentElement().insertBefore(element, before);
        // The whitespace node keeps the new element on its own line in the written file.
        doc.getDocumentElement().insertBefore(doc.createTextNode("\n  "), before);
      }
      // If the same logger appears twice in a batch, the second entry finds the element created by
      // the first, and the last level wins.
      element.setAttribute("level", value);
    }
    // One write per batch, after every entry is applied.
    write(doc);
    logger.info("Updated {} logger level(s) in {}", levels.size(), LOGBACK_XML);
    // list re-parses the written file, and the result follows its order rather than the request
    // order: ROOT first, then loggers in document order.
    return list(null).stream().filter(l -> names.contains(l.getLogger())).toList();
  }

  /**
   * Returns the first logger element with that exact name, or null.
   */
  private Element findLogger(Document doc, String name) {
    NodeList loggers = doc.getElementsByTagName("logger");
    for (int i = 0; i < loggers.getLength(); i++) {
      Element e = (Element) loggers.item(i);
      if (name.equals(e.getAttribute("name"))) {
        return e;
      }
    }
    return null;
  }

  /**
   * Returns the first element with the tag in document order, or null.
   */
  private static Element first(Document doc, String tag) {
    NodeList nodes = doc.getElementsByTagName(tag);
    return nodes.getLength() > 0 ? (Element) nodes.item(0) : null;
  }

  private Path logbackFile() {
    return configPathService.getConfigPath().resolve(LOGBACK_XML);
  }

  private Document read() {
    Path file = logbackFile();
    // Checked before parsing so that a missing file maps to 404 instead of the generic
    // ConfigurationException, which is answered with 409.
    if (!Files.isRegularFile(file)) {
      throw new ConfigurationNotFoundException("Gateway log configuration not found: " + file);
    }
    try {
      // The default factory is not namespace-aware, so tags are matched by their plain qualified
      // names.
      return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile());
    } catch (Exception e) {
      throw new ConfigurationException("Cannot read " + file, e);
    }
  }

  private void write(Document doc) {
    Path file = logbackFile();
    try {
      // The identity transformer serializes the whole DOM over the existing file.
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      // Without a declaration the file is read as UTF-8, which is what is written.
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      transformer.transform(new DOMSource(doc), new StreamResult(file.toFile()));
    } catch (TransformerException e) {
      throw new ConfigurationException("Cannot write " + file, e);
    }
  }
}
