package lat.halocol.panel;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

final class Address {
    private Address() {
    }

    static URI https(String input) throws IllegalArgumentException {
        String raw = input == null ? "" : input.trim().replaceFirst("(?i)^https:_+", "https://");
        if (!raw.contains("://")) raw = "https://" + raw;
        try {
            URI uri = new URI(raw);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || uri.getRawUserInfo() != null || uri.getPort() == 0
                    || uri.getPort() > 65535 || uri.getRawQuery() != null || uri.getRawFragment() != null) {
                throw new IllegalArgumentException("Usa la dirección HTTPS de HaloCol.");
            }
            String path = uri.getRawPath();
            if (!path.isEmpty() && !path.equals("/") && !path.equals("/index.html")) {
                throw new IllegalArgumentException("Usa el dominio principal de HaloCol.");
            }
            // The host is lowercased, and the port stays -1 when none was given.
            return new URI("https", null, uri.getHost().toLowerCase(Locale.ROOT), uri.getPort(), null, null, null);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("La dirección de HaloCol no es válida.");
        }
    }

    static URI profile(String input) {
        URI base = https(input);
        if (base.getPort() != -1) return base;
        return URI.create(base.toASCIIString() + ":443");
    }
}
