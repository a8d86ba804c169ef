/*
 * Marks a message with its security status, either as a prefix on the subject or as an HTML part
 * placed next to the original content. decorate first applies the configured directive and
 * location. It then reduces the requested decorations to at most one per group (cryptography,
 * encryption, signature), keeping the lowest priority number, which puts failures ahead of
 * successes. A decryption failure, or under the EXISTING directive a lack of any protection,
 * leaves the message untouched. The chosen decorations come from DecorationFactory and are written
 * into the message, with errors stored on the result rather than thrown.
 */
package net.brilara.uptrust.service.decorator;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import net.brilara.cryptography.util.MessageUtil;
import net.brilara.uptrust.service.BoundaryMultipart;
import net.brilara.uptrust.service.decoration.DecorationFactory;
import net.brilara.uptrust.service.decoration.IDecoration;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DecoratorService implements IDecoratorService {
  /**
   * Stateful stream filter that passes every value outside its group but only the first value
   * inside it; because the stream is sorted first, that value is the group member with the lowest
   * priority number. found is never reset, so each instance serves a single stream.
   */
  private static final class FoundFilter implements Predicate<EDecoration> {
    private final Set<EDecoration> decos;
    private boolean found;

    private FoundFilter(final Set<EDecoration> decos) {
      super();
      this.decos = decos;
    }

    @Override
    public boolean test(EDecoration t) {
      if (!decos.contains(t)) {
        return true;
      }
      if (found) {
        return false;
      }
      found = true;
      return true;
    }
  }

  private static final Logger LOG =
                                  LoggerFactory.getLogger(DecoratorService.class);
  /**
   * A lower number wins when several values of one group are requested. The groups use the
   * separate ranges 0-2, 10-13 and 20-24, so the combined ORDERING also places all cryptography
   * values first, then encryption, then signature.
   */
  private static final Map<EDecoration, Integer> CRYPTO_PRIO =
                                                             createCryptoPrio();
  private static final Map<EDecoration, Integer> SIGNED_PRIO =
                                                             createSignedPrio();
  private static final Map<EDecoration, Integer> ENCRYPTED_PRIO =
                                                                createEncryptedPrio();
  private static final Map<EDecoration, Integer> ORDERING = createOrdering();
  /**
   * Everything except the three values for absent protection counts as existing protection,
   * including failure and unknown states.
   */
  private static final Set<EDecoration> PROTECTION_EXISTING =
                                                            createProtectionExisting();
  private static final Set<EDecoration> DECRYPTION_FAILED =
                                                          createDecryptionFailed();
  private final DecoratorServiceConfiguration config;

  private static final Map<EDecoration, Integer> createCryptoPrio() {
    final EnumMap<EDecoration, Integer> map =
                                            new EnumMap<>(EDecoration.class);
    map.put(EDecoration.SMIME, 0);
    map.put(EDecoration.PGP, 1);
    map.put(EDecoration.NO_CRYPTOGRAPHY, 2);
    return map;
  }

  private static final Map<EDecoration, Integer> createEncryptedPrio() {
    final EnumMap<EDecoration, Integer> map =
                                            new EnumMap<>(EDecoration.class);
    map.put(EDecoration.ENCRYPTED_FAILURE, 10);
    map.put(EDecoration.ENCRYPTED_UNKNOWN, 11);
    map.put(EDecoration.ENCRYPTED, 12);
    map.put(EDecoration.NOT_ENCRYPTED, 13);
    return map;
  }

  private static final Map<EDecoration, Integer> createSignedPrio() {
    final EnumMap<EDecoration, Integer> map =
                                            new EnumMap<>(EDecoration.class);
    map.put(EDecoration.SIGNED_FAILURE, 20);
    map.put(EDecoration.SIGNED_MISMATCH, 21);
    map.put(EDecoration.SIGNED_UNVERIFIED, 22);
    map.put(EDecoration.SIGNED, 23);
    map.put(EDecoration.NOT_SIGNED, 24);
    return map;
  }

  private static final Map<EDecoration, Integer> createOrdering() {
    final EnumMap<EDecoration, Integer> map =
                                            new EnumMap<>(EDecoration.class);
    map.putAll(CRYPTO_PRIO);
    map.putAll(ENCRYPTED_PRIO);
    map.putAll(SIGNED_PRIO);
    return map;
  }

  private static final Set<EDecoration> createProtectionExisting() {
    return EnumSet.complementOf(EnumSet.of(EDecoration.NO_CRYPTOGRAPHY,
                                           EDecoration.NOT_ENCRYPTED,
                                           EDecoration.NOT_SIGNED));
  }

  private static final Set<EDecoration> createDecryptionFailed() {
    return EnumSet.of(EDecoration.ENCRYPTED_UNKNOWN,
                      EDecoration.ENCRYPTED_FAILURE);
  }

  protected DecoratorService(final DecoratorServiceConfiguration config) {
    this.config = config;
    // Rejects a null configuration, since decorate reads it on every call.
    if (config == null) {
      throw new IllegalArgumentException("Configuration must not be null.");
    }
  }

  @Override
  public DecorationResult decorate(MimeMessage msg,
                                   Iterable<EDecoration> decorations) {
    final DecorationResult result = new DecorationResult();
    result.setMessage(msg);
    // Missing input is reported through the result rather than thrown, and the message is left
    // unchanged.
    if (msg == null || decorations == null) {
      final String errorMsg = "No " + (msg == null ? "message" : "decorations")
          + " given. Cannot decorate.";
      LOG.debug(errorMsg);
      result.setException(new IllegalArgumentException(errorMsg));
      return result;
    }
    // Either setting alone disables decoration; the result is returned with no location and no
    // decorations.
    if (config.getDecorationDirective() == DecoratorServiceConfiguration.EShowDecorationsDirective.NEVER
        || config.getDecorationLocation() == DecoratorServiceConfiguration.EDecorationLocation.NOWHERE) {
      LOG.debug("Decoration disabled via configuration.");
      return result;
    }
    LOG.debug("Decorations requested: {}", decorations);
    final List<EDecoration> decos = prepareDecorations(decorations);
    LOG.debug("Decorations prepared: {}", decos);
    if (decos.isEmpty()) {
      LOG.debug("After preparing decorations, none was left, so no decoration will happen.");
      return result;
    }
    // ENCRYPTED_FAILURE and ENCRYPTED_UNKNOWN hold the two lowest encryption priorities, so a
    // request containing either one keeps it and takes this exit, unless NO_CRYPTOGRAPHY was also
    // requested and collapsed the list first.
    if (isDecryptionFailed(decos)) {
      LOG.debug("Decryption of message failed, so do not change message, as recommended by RFC standard.");
      return result;
    }
    // Example: with EXISTING, a prepared list of [NO_CRYPTOGRAPHY] has no protection value, so
    // nothing is added, while [PGP, NOT_ENCRYPTED, SIGNED] passes because PGP and SIGNED count.
    if (config.getDecorationDirective() == DecoratorServiceConfiguration.EShowDecorationsDirective.EXISTING
        && !isProtectionExisting(decos)) {
      LOG.debug("Configured to only display decorations on existing protection, but there was none.");
      return result;
    }
    // The location must be set before decorateMsg, which switches on it.
    result.setLocation(config.getDecorationLocation());
    result.getDecorations().addAll(createDecorations(decos));
    decorateMsg(result);
    return result;
  }

  private boolean isProtectionExisting(final List<EDecoration> decos) {
    return decos.stream().anyMatch(PROTECTION_EXISTING::contains);
  }

  private boolean isDecryptionFailed(final List<EDecoration> decos) {
    return decos.stream().anyMatch(DECRYPTION_FAILED::contains);
  }

  private List<EDecoration> prepareDecorations(final Iterable<EDecoration> decos) {
    Stream<EDecoration> stream =
                               StreamSupport.stream(decos.spliterator(), false);
    // Every requested value needs an entry in ORDERING for this comparison to work.
    stream = stream.sorted((a, b) -> ORDERING.get(a).compareTo(ORDERING.get(b)));
    // Example: [SIGNED, PGP, NOT_ENCRYPTED, SIGNED_FAILURE] sorts to [PGP(1), NOT_ENCRYPTED(13),
    // SIGNED_FAILURE(20), SIGNED(23)], and the signature filter then drops SIGNED, leaving [PGP,
    // NOT_ENCRYPTED, SIGNED_FAILURE].
    stream = stream.filter(new FoundFilter(CRYPTO_PRIO.keySet()))
                   .filter(new FoundFilter(ENCRYPTED_PRIO.keySet()))
                   .filter(new FoundFilter(SIGNED_PRIO.keySet()));
    final List<EDecoration> preparedDecos = stream.collect(Collectors.toList());
    // When NO_CRYPTOGRAPHY survives, every other value is discarded, so [NO_CRYPTOGRAPHY,
    // NOT_SIGNED] becomes just [NO_CRYPTOGRAPHY].
    if (preparedDecos.contains(EDecoration.NO_CRYPTOGRAPHY)) {
      return Collections.singletonList(EDecoration.NO_CRYPTOGRAPHY);
    }
    return preparedDecos;
  }

  private List<IDecoration> createDecorations(final List<EDecoration> decos) {
    // Factory instances are shared, so the same IDecoration objects appear in every result.
    final DecorationFactory factory = DecorationFactory.get();
    return decos.stream().map(factory::create).collect(Collectors.toList());
  }

  private void decorateMsg(final DecorationResult result) {
    // NOWHERE does not reach this switch, because decorate returns early for it.
    switch (result.getLocation()) {
    case BODY:
      decorateBody(result);
      break;
    case SUBJECT:
      decorateSubject(result);
      break;
    default:
      break;
    }
  }

  private void decorateSubject(final DecorationResult result) {
    final StringBuilder builder = new StringBuilder(128);
    builder.append('[');
    for (IDecoration deco : result.getDecorations()) {
      builder.append(deco.buildText());
      builder.append(',');
    }
    // Removes the trailing comma; the list is never empty here because decorate returns earlier
    // when no decorations remain.
    builder.deleteCharAt(builder.length() - 1);
    builder.append(']');
    builder.append(' ');
    // Example: a single NO_CRYPTOGRAPHY decoration and the subject "Hello" give "[No Protection]
    // Hello", while a null subject leaves only the bracketed prefix and a space.
    final MimeMessage source = result.getMessage();
    try {
      final String subject = source.getSubject();
      if (subject != null) {
        builder.append(subject);
      }
    } catch (MessagingException e) {
      LOG.error("Could not get subject of message with ID \""
          + result.getMessageId() + "\". Error message: " + e.getMessage(), e);
      result.setException(e);
      return;
    }
    try {
      // Passing UTF-8 lets decoration or subject text outside ASCII be encoded in the header.
      source.setSubject(builder.toString(), "UTF-8");
    } catch (MessagingException e) {
      LOG.error("Could not set subject of message with ID \""
          + result.getMessageId() + "\". Error message: " + e.getMessage(), e);
      result.setException(e);
      return;
    }
  }

  private void decorateBody(final DecorationResult result) {
    try {
      final MimeMessage source = result.getMessage();
      final MimeBodyPart decorationPart = createDecorationPart(result.getDecorations());
      final MimeBodyPart contentPart = createContentPart(source);
      // The decoration part is passed first and the original content second.
      final BoundaryMultipart multi = new BoundaryMultipart(decorationPart, contentPart);
      // The boundary is the MD5 hex of the message ID, so the same message ID always yields the
      // same boundary.
      multi.setBoundary(DigestUtils.md5Hex(result.getMessageId()));
      source.setContent(multi);
      // Clears any disposition header the message had, since its content is now the new multipart.
      source.setDisposition(null);
      source.saveChanges();
      // saveChanges() assigns a new Message-ID, so restore the original one
      source.setHeader("Message-ID", result.getMessageId());
    } catch (MessagingException | IOException e) {
      // The error is only recorded on the result; steps that already ran before the failure stay
      // applied to the message.
      LOG.error("Could not decorate message with ID \""
          + result.getMessageId() + "\". Error message: " + e.getMessage(), e);
      result.setException(e);
    }
  }

  private MimeBodyPart createDecorationPart(Collection<IDecoration> decos) throws MessagingException {
    final StringBuilder builder = new StringBuilder(1000);
    builder.append("<!DOCTYPE html><html><head><title>Security Status</title></head><body>\n");
    for (IDecoration deco : decos) {
      builder.append(deco.buildHtml());
    }
    // The decorations are joined without separators and closed by a horizontal rule.
    builder.append("\n<hr>");
    builder.append("</body></html>");
    final MimeBodyPart part = new MimeBodyPart();
    part.setText(builder.toString(), "UTF-8", "html");
    part.setDescription("Security Status as HTML.");
    return part;
  }

  private MimeBodyPart createContentPart(final MimeMessage source) throws IOException,
                                                                    MessagingException {
    final MimeBodyPart part = new MimeBodyPart();
    // MessageUtil.movePart receives the source message and the new empty part, which is then used
    // as the original content inside the multipart.
    MessageUtil.movePart(source, part);
    // Keeps the source's own description when it has one; otherwise a fixed label is used.
    part.setDescription(source.getDescription() != null
        ? source.getDescription()
        : "Actual Content from Message.", "UTF-8");
    return part;
  }
}
