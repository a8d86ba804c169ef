package net.brilara.uptrust.proxy.imap.encode.fetch;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.james.imap.api.ImapConstants;
import org.apache.james.imap.message.response.FetchResponse.BodyElement;
import org.apache.james.mailbox.model.Header;

/**
 * A body element made of header lines: each header ends in CRLF, and one more CRLF ends the block
 * unless the size is 0.
 */
public class MimeBodyElement implements BodyElement {
    private final String name;
    protected final List<Header> headers;
    protected long size;

    public MimeBodyElement(String name, List<Header> headers) {
        this.name = name;
        this.headers = headers;
        this.size = calculateSize(headers);
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * No headers give 0; otherwise each header plus CRLF, plus the closing CRLF.
     */
    protected long calculateSize(List<Header> headers) {
        if (headers.isEmpty()) {
            return 0;
        }
        long count = 0;
        for (Header header : headers) {
            count += header.size() + ImapConstants.LINE_END.length();
        }
        return count + ImapConstants.LINE_END.length();
    }

    @Override
    public long size() {
        return size;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Header header : headers) {
            out.write((header.getName() + ": " + header.getValue() + ImapConstants.LINE_END).getBytes(ISO_8859_1));
        }
        // The closing CRLF only when the size counts it, as noBody() may set it to 0.
        if (size > 0) {
            out.write(ImapConstants.LINE_END.getBytes(ISO_8859_1));
        }
        return new ByteArrayInputStream(out.toByteArray());
    }
}
