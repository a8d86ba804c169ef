/*
 * Message content with no bytes: size is zero, and each call to getInputStream returns a new
 * stream that is already at its end.
 */
package net.brilara.uptrust.proxy.imap.encode.fetch;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.james.mailbox.model.Content;

public class EmptyContent implements Content {

    private static final byte[] EMPTY_ARRAY = new byte[0];

    @Override
    public long size() {
        return 0;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return new ByteArrayInputStream(EMPTY_ARRAY);
    }

}
