package net.brilara.uptrust.proxy.imap.encode.fetch;

import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.james.mailbox.model.Header;
import org.apache.james.mailbox.model.Headers;

/**
 * Simple pojo which holds {@link Header}s.
 */
public final class HeadersImpl implements Headers {

    private List<Header> headers;

    public HeadersImpl(Collection<Header> headers) {
        // Copied into a new list, so later changes to the caller's collection do not affect this
        // instance.
        this.headers = new ArrayList<>(headers);
    }
    
    public HeadersImpl(MimeMessage msg) throws IOException {
        this.headers = ResultUtils.createHeaders(msg);
    }

    /**
     * Get the InputStream which holds the headers. The style is the same which is used to produce
     * MIME messages.
     * 
     * @return in the InputStream
     * @throws IOException
     */
    @Override
    public InputStream getInputStream() throws IOException {
        // No headers means no bytes at all, not even the blank separator line. This matches size()
        // returning 0.
        if (headers.isEmpty()) {
            return new ByteArrayInputStream(new byte[0]);
        }
        byte[] linefeed = { '\r', '\n' };

        // Room for each header plus its CRLF, plus the final separator CRLF: 2n + 1 streams.
        Vector<InputStream> vector = new Vector<>((headers.size() * 2) + 1);
        for (Iterator<Header> it = headers.iterator(); it.hasNext();) {
            vector.add(it.next().getInputStream());
            vector.add(new ByteArrayInputStream(linefeed));
        }
        // add an extra linefeed to split headers and body
        vector.add(new ByteArrayInputStream(linefeed));

        return new SequenceInputStream(vector.elements());
    }

    /**
     * Return the size in bytes of the headers
     * 
     * @return size
     */
    @Override
    public long size() {
        // This must equal the bytes produced by getInputStream(). Example: headers of 10 and 20
        // bytes give 12 + 22 + 2 = 36.
        long size = 0;
        for (Header header : headers) {
            // add 2 bytes here (for CRLF)
            size = size + header.size() + 2;
        }
        if (size == 0) {
            return size;
        }
        // add 2 bytes here. The last CRLF is used to split headers and body
        return size + 2;
    }

    /**
     * @return the headers
     */
    @Override
    public Iterator<Header> headers() {
        return headers.iterator();
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "HeadersImpl [headers=" + headers + "]";
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 19;
        int result = 39;
        // Based only on the header list, which keeps it consistent with equals().
        return prime * result + headers.hashCode();
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof HeadersImpl) {
            return headers.equals(((HeadersImpl) obj).headers);
        }
        return false;
    }

}
