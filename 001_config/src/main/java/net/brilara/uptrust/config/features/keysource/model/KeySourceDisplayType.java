/*
 * Lists the key source kinds shown to users. Each kind is bound to one lowercase token that
 * Jackson reads and writes in place of the constant name, so LDAPSMIME appears as "ldap-smime".
 */
package net.brilara.uptrust.config.features.keysource.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.xml.bind.annotation.XmlValue;

public enum KeySourceDisplayType {

  @JsonProperty(value = "pkcs7")
  PKCS7("pkcs7"),

  @JsonProperty(value = "pkcs12")
  PKCS12("pkcs12"),

  @JsonProperty(value = "bks")
  BKS("bks"),

  @JsonProperty(value = "gnupg")
  GNUPG("gnupg"),

  @JsonProperty(value = "keybox")
  KEYBOX("keybox"),

  @JsonProperty(value = "ldap-smime")
  LDAPSMIME("ldap-smime"),

  @JsonProperty(value = "ldap-pgp")
  LDAPPGP("ldap-pgp"),

  @JsonProperty(value = "globaldirectory")
  GLOBALDIRECTORY("globaldirectory"),

  @JsonProperty(value = "keyserver")
  KEYSERVER("keyserver");


  private final String value;

  KeySourceDisplayType(String v) {
    value = v;
  }

  @XmlValue
  public String value() {
    return value;
  }
}
