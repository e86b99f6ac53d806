/*
 * Factory binds an Exchange to an endpoint URI, and request sends one call there, returning a
 * string or throwing IOException.
 */
package lat.halocol.panel;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

interface Exchange {
    String request(String method, String path, Map<String, String> headers, String body,
                   String contentType, int timeout) throws IOException;

    interface Factory {
        Exchange open(URI endpoint);
    }
}
