/*
 * Assembles the chain of IMAP request processors used by the proxy. Each processor receives the
 * next one as a constructor argument, so the chain is built from the bottom, at
 * UnknownRequestProcessor, upward, and the topmost ImapResponseMessageProcessor is returned. When
 * the service is enabled, the chain also contains APPEND, FETCH, SELECT/EXAMINE, AUTHENTICATE and
 * LOGIN processors. These are wired to mail handlers built from the "incomingMail" and
 * "outgoingMail" sub-configurations and from the service's license, crypto, validation,
 * extraction, decorator and key services. When the service is disabled, a shorter chain without
 * those processors is returned.
 */
package net.brilara.uptrust.proxy.imap;

import jakarta.mail.internet.MimeMessage;

import java.util.function.Predicate;

import net.brilara.uptrust.proxy.base.handler.incoming.IncomingMailHandler;
import net.brilara.uptrust.proxy.base.handler.incoming.IncomingMailHandlerBuilder;
import net.brilara.uptrust.proxy.imap.processor.AuthenticateProxyProcessor;
import net.brilara.uptrust.proxy.imap.processor.CapabilityProxyProcessor;
import net.brilara.uptrust.proxy.imap.processor.GeneralProxyProcessor;
import net.brilara.uptrust.proxy.imap.processor.IdleProxyProcessor;
import net.brilara.uptrust.proxy.imap.processor.LoginProxyProcessor;
import net.brilara.uptrust.proxy.imap.processor.LogoutProxyProcessor;
import net.brilara.uptrust.proxy.imap.processor.append.AppendMailHandler;
import net.brilara.uptrust.proxy.imap.processor.append.AppendMailHandlerBuilder;
import net.brilara.uptrust.proxy.imap.processor.append.AppendProxyProcessor;
import net.brilara.uptrust.proxy.imap.processor.fetch.FetchProxyProcessor;
import net.brilara.uptrust.proxy.imap.processor.folder.ExamineProxyProcessor;
import net.brilara.uptrust.proxy.imap.processor.folder.SelectProxyProcessor;
import net.brilara.uptrust.proxy.imap.processor.folder.encryption.FolderStateCache;
import net.brilara.uptrust.proxy.imap.processor.folder.encryption.OnFolderAccessEncryption;
import net.brilara.uptrust.proxy.imap.processor.folder.encryption.stateless.StatelessOnFolderExamineEncryptionMethod;
import net.brilara.uptrust.proxy.imap.processor.folder.encryption.stateless.StatelessOnFolderSelectEncryptionMethod;
import net.brilara.uptrust.service.IUptrustService;
import net.brilara.uptrust.service.cryptography.IDecryptionService;

import org.apache.commons.configuration2.BaseHierarchicalConfiguration;
import org.apache.commons.configuration2.ImmutableConfiguration;
import org.apache.james.imap.api.message.response.StatusResponseFactory;
import org.apache.james.imap.api.process.ImapProcessor;
import org.apache.james.imap.message.response.UnpooledStatusResponseFactory;
import org.apache.james.imap.processor.StartTLSProcessor;
import org.apache.james.imap.processor.base.ImapResponseMessageProcessor;
import org.apache.james.imap.processor.base.UnknownRequestProcessor;
import org.slf4j.LoggerFactory;

public class ProxyImapProcessorFactory {
	/**
	 * Sub-configuration key for the handler used by FETCH and by the SELECT/EXAMINE choice; a
	 * missing key yields an empty configuration.
	 */
	private static final String INCOMING_MAIL_HANDLER_KEY = "incomingMail";
	/**
	 * Sub-configuration key for the handler used by APPEND.
	 */
	private static final String OUTGOING_MAIL_HANDLER_KEY = "outgoingMail";

	/**
	 * The disabled flag is checked once, and the processor returned keeps that choice. Both
	 * branches log at info level.
	 */
	public static final ImapProcessor createProcessor(final IUptrustService service) {
		LoggerFactory.getLogger(ProxyImapProcessorFactory.class).info("Creating proxy processor for IMAP.");
		if (service.isDisabled()) {
			LoggerFactory.getLogger(ProxyImapProcessorFactory.class).info("Uptrust is disabled.");
			return createDisabledProcessor();
		}
		return createProxyProcessor(service);
	}

	/**
	 * @return the master IMAP processor
	 */
	private static final ImapProcessor createProxyProcessor(final IUptrustService service) {
		// Prepare the proxy functions
		final IncomingMailHandler incomingMailHandler = buildIncomingMailHandler(service);
		// Both handlers are built before the chain because the processors take them as constructor
		// arguments. The incoming handler's config also decides which SELECT/EXAMINE variant is
		// used.
		final AppendMailHandler appendMailHandler = buildAppendMailHandler(service);

		// Prepare the chain from bottom to top.
		final StatusResponseFactory statusResponseFactory = new UnpooledStatusResponseFactory();
		// Bottom of the chain, with no next processor. Every other link sits above it through
		// GeneralProxyProcessor.
		final UnknownRequestProcessor unknownRequestImapProcessor = new UnknownRequestProcessor(statusResponseFactory);
		final GeneralProxyProcessor proxyGeneralProcessor = new GeneralProxyProcessor(statusResponseFactory,
				unknownRequestImapProcessor);
		final AppendProxyProcessor proxyAppendProcessor = new AppendProxyProcessor(service.getSession(),
				appendMailHandler, statusResponseFactory, proxyGeneralProcessor);
		// FETCH is placed directly above APPEND, so the lower part of the chain runs FETCH,
		// APPEND, general, unknown.
		final FetchProxyProcessor proxyFetchProcessor = new FetchProxyProcessor(service.getSession(),
				incomingMailHandler, statusResponseFactory, proxyAppendProcessor);
		// the SELECT and EXAMINE processors will depend on whether on-folder-access
		// encryption is configured.
		final ImapProcessor proxySelectExamineProcessor = createSelectExamineProcessors(
				incomingMailHandler.getConfig().isOnFolderAccessProtection(), proxyFetchProcessor, proxyAppendProcessor, proxyGeneralProcessor, statusResponseFactory, proxyFetchProcessor);
		// END SELECT and EXAMINE
		final CapabilityProxyProcessor proxyCapabilityProcessor = new CapabilityProxyProcessor(statusResponseFactory,
				proxySelectExamineProcessor);
		// Above SELECT/EXAMINE, the chain reads upward as capability, idle, authenticate, login
		// and logout. Each constructor takes the link below it, so this order of statements is the
		// order of the chain.
		final IdleProxyProcessor proxyIdleProcessor = new IdleProxyProcessor(statusResponseFactory,
				proxyCapabilityProcessor);
		final AuthenticateProxyProcessor proxyAuthProcessor = new AuthenticateProxyProcessor(statusResponseFactory,
				proxyIdleProcessor);
		final LoginProxyProcessor proxyLoginProcessor = new LoginProxyProcessor(statusResponseFactory,
				proxyAuthProcessor);
		final LogoutProxyProcessor proxyLogoutProcessor = new LogoutProxyProcessor(statusResponseFactory,
				proxyLoginProcessor);
		// STARTTLS is the highest command processor, and it is wrapped only by
		// ImapResponseMessageProcessor. The full enabled chain from top to bottom is: response
		// message, STARTTLS, logout, login, authenticate, idle, capability, SELECT, EXAMINE,
		// FETCH, APPEND, general, unknown.
		final StartTLSProcessor startTlsProcessor = new StartTLSProcessor(proxyLogoutProcessor, statusResponseFactory);
		// create the imap response message processor as the uppermost processor
		return new ImapResponseMessageProcessor(startTlsProcessor);
	}

	/**
	 * @return the master IMAP processor
	 */
	private static final ImapProcessor createDisabledProcessor() {
		// Prepare the chain from bottom to top.
		final StatusResponseFactory statusResponseFactory = new UnpooledStatusResponseFactory();
		// The disabled chain from top to bottom is: response message, STARTTLS, logout, idle,
		// capability, general, unknown. No mail handlers are built, so the service's configuration
		// and sub-services are never read here.
		final UnknownRequestProcessor unknownRequestImapProcessor = new UnknownRequestProcessor(statusResponseFactory);
		final GeneralProxyProcessor proxyGeneralProcessor = new GeneralProxyProcessor(statusResponseFactory,
				unknownRequestImapProcessor);
		final CapabilityProxyProcessor proxyCapabilityProcessor = new CapabilityProxyProcessor(statusResponseFactory,
				proxyGeneralProcessor);
		final IdleProxyProcessor proxyIdleProcessor = new IdleProxyProcessor(statusResponseFactory,
				proxyCapabilityProcessor);
		final LogoutProxyProcessor proxyLogoutProcessor = new LogoutProxyProcessor(statusResponseFactory,
				proxyIdleProcessor);
		final StartTLSProcessor startTlsProcessor = new StartTLSProcessor(proxyLogoutProcessor, statusResponseFactory);
		// create the imap response message processor as the uppermost processor
		return new ImapResponseMessageProcessor(startTlsProcessor);
	}

	/**
	 * Creates the SELECT and EXAMINE processors
	 */
	private static final ImapProcessor createSelectExamineProcessors(final boolean onAccessEncryption,
			final FetchProxyProcessor fetchProcessor, final AppendProxyProcessor appendProcessor,
			final GeneralProxyProcessor generalProcessor, final StatusResponseFactory statusResponseFactory , final ImapProcessor nextProcessor) {
		// In both branches, SELECT is built on top of EXAMINE, which is built on nextProcessor.
		// The caller passes the FETCH processor both as fetchProcessor and as nextProcessor, so
		// here it serves the encryptor and also acts as the next link below EXAMINE.
		if (onAccessEncryption) {
			final var encryptor = new OnFolderAccessEncryption(fetchProcessor, appendProcessor, generalProcessor);
			// One encryptor and one FolderStateCache are shared by the SELECT and EXAMINE access
			// methods, and each cache is set before its processor is constructed.
			final var cache = new FolderStateCache();
			final var examineAccessMethod = new StatelessOnFolderExamineEncryptionMethod(encryptor);
			examineAccessMethod.setCache(cache);
			final var examineProcessor = new ExamineProxyProcessor(examineAccessMethod, statusResponseFactory, nextProcessor);
			final var selectAccessMethod = new StatelessOnFolderSelectEncryptionMethod(encryptor);
			selectAccessMethod.setCache(cache);
			return new SelectProxyProcessor(selectAccessMethod, statusResponseFactory, examineProcessor);
		} else {
			// Without on-access encryption, the same SELECT-over-EXAMINE layering is built using
			// the constructors that take no access method.
			final var examineProcessor = new ExamineProxyProcessor(statusResponseFactory, nextProcessor);
			return new SelectProxyProcessor(statusResponseFactory, examineProcessor);
		}
	}

	private static final IncomingMailHandler buildIncomingMailHandler(final IUptrustService service) {
		// The builder receives the "incomingMail" sub-configuration, or an empty one, along with
		// the license, decryption, validation, extraction, decorator and key services taken from
		// the service.
		return IncomingMailHandlerBuilder.from(configurationAtOrEmpty(service, INCOMING_MAIL_HANDLER_KEY))
				.checkLicenseWith(service.getLicenseService()).decryptWith(service.getDecryptionService())
				.validateWith(service.getValidationService()).extractWith(service.getExtractionService())
				.decorateWith(service.getDecoratorService()).keyService(service.getKeyService()).build();
	}

	private static final AppendMailHandler buildAppendMailHandler(final IUptrustService service) {
		// Encryption detection uses the decryption service's predicate. Crypto detection defers to
		// the service's determineCryptography method.
		return AppendMailHandlerBuilder.from(configurationAtOrEmpty(service, OUTGOING_MAIL_HANDLER_KEY))
				.checkLicenseWith(service.getLicenseService()).encryptWith(service.getEncryptionService())
				.detectCrypto(service::determineCryptography)
				.detectEncryption(getDetectEncPred(service.getDecryptionService())).build();
	}

	/**
	 * Returns the sub configuration at the given key, or an empty configuration if
	 * there is none.
	 */
	private static final ImmutableConfiguration configurationAtOrEmpty(final IUptrustService service,
			final String key) {
		// The configuration is only descended into when at least one key exists under the given
		// prefix. Otherwise a new empty BaseHierarchicalConfiguration is returned, so the builders
		// always receive a configuration object.
		return service.getConfig().getKeys(key).hasNext() ? service.getConfig().configurationAt(key)
				: new BaseHierarchicalConfiguration();
	}

	/**
	 * Without a decryption service no message is considered encrypted.
	 */
	private static final Predicate<MimeMessage> getDetectEncPred(final IDecryptionService service) {
		// For example, with a null decryption service, every appended message is treated as not
		// encrypted.
		return service == null ? (msg -> false) : service::isEncrypted;
	}
}
