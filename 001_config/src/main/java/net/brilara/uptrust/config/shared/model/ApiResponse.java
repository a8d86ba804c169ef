/*
 * Wraps each API reply in one envelope: static success and error factories fill the data, error
 * text, a status string, an unapplied-changes flag and an optional server status through one
 * private constructor, and getters expose them for JSON. Null fields are left out of the
 * serialized output, so a success omits error and usually the server status, while an error omits
 * data unless error(String, T) supplies it. The boolean flag is a primitive and so is always
 * written.
 */
package net.brilara.uptrust.config.shared.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.v3.oas.annotations.media.Schema;

import net.brilara.uptrust.config.core.lifecycle.UptrustServerStatus;

@Schema(description = "Standard API response wrapper")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ApiResponse<T> {
  
  @Schema(description = "The response data payload. Contains the actual response data for successful requests, null for errors.")
  private T data;
  
  @Schema(description = "Error message for failed requests. Null for successful requests.", 
          example = "Configuration not found")
  private String error;
  
  @Schema(description = "Response status indicator", 
          allowableValues = {"success", "error"}, 
          example = "success")
  private String status;
  
  @Schema(description = "Indicates whether there are configuration changes that haven't been applied yet", 
          example = "false")
  private boolean hasUnappliedChanges;
  
  @Schema(description = "Current status of the Uptrust server", 
          example = "RUNNING")
  private UptrustServerStatus uptrustServerStatus;
  
  private ApiResponse(T data, String error, String status, boolean hasUnappliedChanges, UptrustServerStatus uptrustServerStatus) {
      this.data = data;
      this.error = error;
      this.status = status;
      this.hasUnappliedChanges = hasUnappliedChanges;
      this.uptrustServerStatus = uptrustServerStatus;
  }
  
  public static <T> ApiResponse<T> success(T data, boolean hasUnappliedChanges) {
      return new ApiResponse<>(data, null, "success", hasUnappliedChanges, null);
  }
  
  public static <T> ApiResponse<T> success(T data, boolean hasUnappliedChanges, UptrustServerStatus uptrustServerStatus) {
      return new ApiResponse<>(data, null, "success", hasUnappliedChanges, uptrustServerStatus);
  }
  
  /**
   * Delegates with hasUnappliedChanges false and no server status, so the serialized output
   * carries no uptrustServerStatus key.
   */
  public static <T> ApiResponse<T> success(T data) {
      return success(data, false);
  }
  
  public static <T> ApiResponse<T> success(T data, UptrustServerStatus uptrustServerStatus) {
      return success(data, false, uptrustServerStatus);
  }
  
  public static <T> ApiResponse<T> error(String error) {
      return new ApiResponse<>(null, error, "error", false, null);
  }
  
  public static <T> ApiResponse<T> error(String error, boolean hasUnappliedChanges) {
      return new ApiResponse<>(null, error, "error", hasUnappliedChanges, null);
  }
  
  public static <T> ApiResponse<T> error(String error, UptrustServerStatus uptrustServerStatus) {
      return new ApiResponse<>(null, error, "error", false, uptrustServerStatus);
  }
  
  /**
   * The only error factory that keeps a payload; error("bad input", details) yields status "error"
   * with both error and data present.
   */
  public static <T> ApiResponse<T> error(String error, T data) {
      return new ApiResponse<>(data, error, "error", false, null);
  }
  
  public T getData() {
      return data;
  }
  
  public String getError() {
      return error;
  }
  
  public String getStatus() {
      return status;
  }
  
  /**
   * Jackson derives the property name hasUnappliedChanges from this get-prefixed getter, matching
   * the field and schema name.
   */
  public boolean getHasUnappliedChanges() {
      return hasUnappliedChanges;
  }
  
  public UptrustServerStatus getUptrustServerStatus() {
      return uptrustServerStatus;
  }
}
