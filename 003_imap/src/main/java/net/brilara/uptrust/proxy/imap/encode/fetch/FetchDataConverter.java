/*
 * Maps the items of an IMAP FETCH request to a mailbox FetchGroup that names which message parts
 * must be loaded. It starts from MINIMAL and adds whole-message profiles for ENVELOPE, BODY and
 * BODYSTRUCTURE. Then, for each BODY[...] section, addContent adds a profile either to the whole
 * message or to the MIME part at the section's path.
 */
package net.brilara.uptrust.proxy.imap.encode.fetch;

import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.EnumSet;

import org.apache.james.imap.api.message.BodyFetchElement;
import org.apache.james.imap.api.message.FetchData;
import org.apache.james.imap.api.message.SectionType;
import org.apache.james.mailbox.model.FetchGroup;
import org.apache.james.mailbox.model.MimePath;

public class FetchDataConverter {

    public static FetchGroup getFetchGroup(final FetchData fetch) {
        // Starting point; each matching item below reassigns result with the group returned by
        // with or addContent.
        FetchGroup result = FetchGroup.MINIMAL;

        if (fetch.contains(FetchData.Item.ENVELOPE)) {
            // The envelope is built from the message headers, so ENVELOPE needs the HEADERS
            // profile.
            result = result.with(FetchGroup.Profile.HEADERS);
        }

        if (fetch.contains(FetchData.Item.BODY) || fetch.contains(FetchData.Item.BODY_STRUCTURE)) {
            // Both BODY and BODYSTRUCTURE describe the MIME structure, so either one adds the MIME
            // descriptor.
            result = result.with(FetchGroup.Profile.MIME_DESCRIPTOR);
        }

        final Collection<BodyFetchElement> bodyElements = fetch.getBodyElements();
        // A null collection means there are no sections, and result stays as built above.
        if (bodyElements != null) {
            for (final BodyFetchElement element : bodyElements) {
                final SectionType sectionType = element.getSectionType();
                final int[] path = element.getPath();
                // A null or empty path addresses the top-level message. For example, BODY[TEXT] is
                // base, while BODY[1.2.TEXT] has path {1,2} and is not.
                final boolean isBase = path == null || path.length == 0;

                switch (sectionType) {
                    case CONTENT:
                        // BODY[] needs the full message content, while a part such as BODY[2]
                        // needs only that part's MIME content.
                        if (isBase) {
                            result = addContent(result, path, isBase, FetchGroup.Profile.FULL_CONTENT);
                        } else {
                            result = addContent(result, path, isBase, FetchGroup.Profile.MIME_CONTENT);
                        }
                        break;
                    case HEADER:
                    // All three header forms load the same HEADERS profile. The selected field
                    // names are not recorded in the group.
                    case HEADER_NOT_FIELDS:
                    case HEADER_FIELDS:
                        result = addContent(result, path, isBase, FetchGroup.Profile.HEADERS);
                        break;
                    case MIME:
                        result = addContent(result, path, isBase, FetchGroup.Profile.MIME_HEADERS);
                        break;
                    case TEXT:
                        result = addContent(result, path, isBase, FetchGroup.Profile.BODY_CONTENT);
                        break;
                    // Other section types add nothing to the group.
                    default:
                    // ignore
                }
            }
        }

        return result;
    }

    /**
     * For a base section, the profile is added to the whole message. Otherwise the group is
     * rebuilt so that the part at path has one descriptor holding the new profile plus any
     * profiles that path already had.
     */
    private static FetchGroup addContent(final FetchGroup result, final int[] path,
            final boolean isBase,
            final FetchGroup.Profile profile) {
        if (isBase) {
            return result.with(profile);
        }

        final MimePath mimePath = new MimePath(path);
        // addPartContent keeps the profiles a path was given first, so this path's profiles are
        // merged here, e.g. for BODY[2.MIME] and BODY[2] in one FETCH.
        final EnumSet<FetchGroup.Profile> profiles = EnumSet.of(profile);
        // Gathers the profiles already recorded for the same path. For BODY[2.MIME] followed by
        // BODY[2], the second call starts with {MIME_CONTENT}, picks up MIME_HEADERS and ends with
        // both.
        result.getPartContentDescriptors().stream().filter(part -> part.path().equals(mimePath))
                .forEach(part -> profiles.addAll(part.profiles()));
        // Keeps the whole-message profiles and every other part's descriptor, drops the old entry
        // for this path, then adds the merged one. The path therefore ends up with a single
        // descriptor.
        return new FetchGroup(result.profiles(), result.getPartContentDescriptors().stream()
                .filter(part -> !part.path().equals(mimePath)).collect(ImmutableSet.toImmutableSet()))
                .addPartContent(mimePath, profiles);
    }
}
