/*
 * JPA entity that also serves as the JSON body for SMTP/IMAP settings, mapping one row that holds
 * host, port and TLS values for IMAP, SMTP and an SMTP MTA, plus stored XML content for IMAP and
 * SMTP; Lombok generates accessors, equals/hashCode, builder and both constructors.
 */
package net.brilara.uptrust.config.features.smtpimap.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Entity
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "CONFIG_SMTP_IMAP_CONFIG")
public class SmtpImapConfigDto {
  
  /**
   * The persistence provider assigns a UUID on first save, and JsonIgnore keeps it out of both
   * request and response bodies.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.UUID)
  @JsonIgnore
  private String id;
  
  // IMAP Configuration
  @Column(name = "IMAP_HOST")
  private String imapHost;

  @Column(name = "IMAP_PORT")
  private String imapPort;

  @Column(name = "IMAP_TLS")
  private String imapTls;

  /**
   * Lob maps the XML to a large-object column so long documents fit.
   */
  @Lob
  @Column(name = "IMAP_XML_CONTENT")
  private String imapXmlContent;
  
  // SMTP Configuration
  @Column(name = "SMTP_HOST")
  private String smtpHost;

  @Column(name = "SMTP_PORT")
  private String smtpPort;

  @Column(name = "SMTP_TLS")
  private String smtpTls;
  
  // SMTP MTA Configuration
  @Column(name = "SMTP_MTA_HOST")
  private String smtpMtaHost;

  @Column(name = "SMTP_MTA_PORT")
  private String smtpMtaPort;

  @Column(name = "SMTP_MTA_TLS")
  private String smtpMtaTls;
  
  @Lob
  @Column(name = "SMTP_XML_CONTENT")
  private String smtpXmlContent;

}
