package net.brilara.uptrust.config.features.setupwizard.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import net.brilara.uptrust.config.features.general.model.IncomingMailDto;
import net.brilara.uptrust.config.features.general.model.OutgoingMailDto;
import net.brilara.uptrust.config.features.keysource.model.KeySourceDto;
import net.brilara.uptrust.config.features.smtpimap.model.SmtpImapConfigDto;

/**
 * Data Transfer Object for the Setup Wizard.
 * Composition of existing DTOs from general, smtpimap, and keysource domains.
 * 
 * The collected configuration is automatically saved, validated, and applied,
 * restarting the gateway.
 * 
 * Supports multipart/form-data for keystore/keybox file uploads.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SetupWizardDto {

    /**
     * Mail server configuration (SMTP/IMAP).
     */
    private SmtpImapConfigDto smtpImapConfig;
    
    /**
     * Outgoing mail configuration (protection settings).
     */
    private OutgoingMailDto outgoingMail;
    
    /**
     * Incoming mail configuration (server-side protection handling).
     */
    private IncomingMailDto incomingMail;
    
    /**
     * Public keysource configuration.
     * Optional - only provided if user wants to configure public keysource in wizard.
     */
    private KeySourceDto publicKeysource;
    
    /**
     * Private keysource configuration.
     * Optional - only provided if user wants to configure private keysource in wizard.
     */
    private KeySourceDto privateKeysource;
}
