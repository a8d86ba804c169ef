/*
 * Represents a header section for size purposes. An empty header list counts as a bare CRLF, two
 * bytes, but noBody() drops that size to zero for an empty list.
 */
package net.brilara.uptrust.proxy.imap.encode.fetch;

import java.util.List;

import org.apache.james.mailbox.model.Header;

public class HeaderBodyElement extends MimeBodyElement {
    public HeaderBodyElement(String name, List<Header> headers) {
        super(name, headers);
    }
    
    public void noBody() {
        if (headers.isEmpty()) {
            this.size = 0;
        }
    }

    @Override
    protected long calculateSize(List<Header> headers) {
        if (headers.isEmpty()) {
            // Special implementation for no headers: just CRLF.
            return "\r\n".length();
        }
        
        return super.calculateSize(headers);
    }
}
