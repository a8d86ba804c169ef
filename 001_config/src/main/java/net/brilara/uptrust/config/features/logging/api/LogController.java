/*
 * Serves REST endpoints under /api/v1/logs that return recent log entries, stream the log file as
 * a download, and list or apply runtime log-level overrides. Reading goes through two steps: the
 * log service supplies raw entries, then the parser turns them into structured entries. Level
 * requests go straight to the log-level service. JSON results are wrapped with
 * ApiResponse.success, while the download returns the stream as plain text.
 */
package net.brilara.uptrust.config.features.logging.api;

import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import net.brilara.uptrust.config.features.logging.model.LogEntry;
import net.brilara.uptrust.config.features.logging.model.LogLevelDto;
import net.brilara.uptrust.config.features.logging.model.StructuredLogEntry;
import net.brilara.uptrust.config.features.logging.service.LogLevelService;
import net.brilara.uptrust.config.features.logging.service.LogParser;
import net.brilara.uptrust.config.features.logging.service.LogService;
import net.brilara.uptrust.config.shared.model.ApiResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/logs")
@Tag(name = "Logging", description = "Uptrust Gateway logs and runtime log-level overrides")
public class LogController {

  private static final Logger logger = LoggerFactory.getLogger(LogController.class);

  private final LogService logService;
  private final LogParser logParser;
  private final LogLevelService logLevelService;

  public LogController(LogService logService, LogParser logParser, LogLevelService logLevelService) {
    this.logService = logService;
    this.logParser = logParser;
    this.logLevelService = logLevelService;
  }

  @GetMapping
  public ResponseEntity<ApiResponse<List<StructuredLogEntry>>> getLogs() {
    // The response carries only the parsed form; raw entries are not returned to the client.
    List<LogEntry> logs = logService.getRecentLogs();
    List<StructuredLogEntry> structuredLogs = logParser.parseLogEntries(logs);
    return ResponseEntity.ok(ApiResponse.success(structuredLogs));
  }

  @GetMapping("/download")
  public ResponseEntity<InputStreamResource> downloadLogs() throws IOException {
    try {
      // The stream is not read or closed here; it becomes the response body and is consumed when
      // the response is written.
      InputStream logFileStream = logService.getLogFileStream();
      HttpHeaders headers = new HttpHeaders();
      // An attachment disposition makes a browser save the body as uptrust.log rather than display
      // it inline.
      headers.add(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=uptrust.log");

      return ResponseEntity.ok()
          .headers(headers)
          .contentType(MediaType.TEXT_PLAIN)
          .body(new InputStreamResource(logFileStream));
    } catch (IOException e) {
      // Failing to open the log file yields a 404 with an empty body instead of an error payload.
      return ResponseEntity.notFound().build();
    }
  }

  /**
   * Returns the runtime log levels.
   *
   * @param include optional selector passed on to the log-level service
   */
  @GetMapping("/levels")
  public ResponseEntity<ApiResponse<List<LogLevelDto>>> listLevels(
      @RequestParam(value = "include", required = false) String include) {
    // When the include parameter is absent, null is passed on unchanged.
    List<LogLevelDto> overrides = logLevelService.list(include);
    return ResponseEntity.ok(ApiResponse.success(overrides));
  }

  /**
   * Applies a batch of runtime log-level overrides and returns the resulting
   * effective levels.
   */
  @PutMapping("/levels")
  public ResponseEntity<ApiResponse<List<LogLevelDto>>> applyLevels(
      @RequestBody List<LogLevelDto> overrides) {
    // The response holds what the service reports after applying, not the request echoed back.
    List<LogLevelDto> effective = logLevelService.applyAll(overrides);
    // This logs the number of submitted overrides, not the number actually changed; an empty list
    // logs 0.
    logger.info("Applied {} runtime log-level override(s)", overrides.size());
    return ResponseEntity.ok(ApiResponse.success(effective));
  }
}
