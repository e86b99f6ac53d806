/*
 * Checks how Address turns user text into a Central or hub address. Address.https accepts only a
 * bare HTTPS host with an optional port, and normalizes case, whitespace, a trailing slash and an
 * index.html path. Each refusal carries a fixed Spanish message. Address.profile adds the port
 * explicitly, 443 when none is given.
 */
package lat.halocol.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class AddressTest {
    @Test public void bareHttpsHostsAreAcceptedAndNormalized() {
        assertEquals("https://panel.example", Address.https(" Panel.Example ").toString());
        assertEquals("https://panel.example", Address.https("https:__panel.example").toString());
        assertEquals("https://panel.example:8443", Address.https("HTTPS://panel.example:8443/").toString());
        // An index.html path is dropped, while any other path (see /ruta below) is refused with
        // its own message.
        assertEquals("https://panel.example", Address.https("https://panel.example/index.html").toString());
    }

    @Test public void otherFormsAreRefusedWithTheirMessage() {
        // User info, ports 0 and 70000, a query and a fragment all share the HTTPS-address message
        // with the plain http scheme.
        for (String bad : new String[]{"http://x", "https://u@x", "https://x:0", "https://x:70000", "https://x?a=1", "https://x#a"})
            assertEquals(bad, "Usa la dirección HTTPS de HaloCol.", assertThrows(IllegalArgumentException.class, () -> Address.https(bad)).getMessage());
        assertEquals("Usa el dominio principal de HaloCol.", assertThrows(IllegalArgumentException.class, () -> Address.https("https://x/ruta")).getMessage());
        assertEquals("La dirección de HaloCol no es válida.", assertThrows(IllegalArgumentException.class, () -> Address.https("https://x y")).getMessage());
        assertEquals("La dirección de HaloCol no es válida.", assertThrows(IllegalArgumentException.class, () -> Address.https("")).getMessage());
    }

    @Test public void profilesAlwaysNameTheirPort() {
        assertEquals("https://hub.example:443", Address.profile("hub.example").toString());
        assertEquals("https://hub.example:9000", Address.profile("hub.example:9000").toString());
    }
}
