/*
 * Tests Hpl, which parses playlist text into a playlist section, custom variants and match entries
 * and produces edited text. Some edits change the document in place and are read back through
 * entries, matchSettings and content. Others return new text that is wrapped in a new Hpl to
 * inspect. The sample text covers comments, one custom variant and three matches, and the tests
 * check round-tripping, BOM and CRLF handling, validation, variant editing, property rewriting,
 * managed markers, match edits and moves, and private metadata.
 */
package lat.halocol.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

public class HplTest {
    /**
     * The first match's Weight of 250 is above the 101 that editMatch refuses; promoteMap brings
     * it down to 100.
     */
    private static final String TEXT = "; cabecera\n[Playlist] ; lista\nShuffle=On\n\n[Custom Variant]\nName=Duelo\nGame Type=Slayer\n"
        + "Score To Win=50\n\n[Match]\nVariant=Duelo\nMap=Lockout\nWeight=250\n\n[Match]\nVariant=Duelo\nMap=Midship\n\n"
        + "[Match]\nVariant=Oddball\nMap=Zanzibar\n";

    private static List<String> maps(Hpl document) {
        return document.entries().stream().map(Hpl.Entry::map).collect(Collectors.toList());
    }

    @Test public void parsingKeepsThePrefixAndReadsHeadersWithCommentsBomAndCrlf() {
        Hpl document = new Hpl(TEXT);
        assertEquals(List.of("Lockout", "Midship", "Zanzibar"), maps(document));
        assertEquals("On", document.playlistOption("Shuffle", "Off"));
        // content returns the parsed text unchanged, comments included.
        assertEquals(TEXT, document.content());
        String windows = "\uFEFF" + TEXT.replace("\n", "\r\n");
        Hpl crlf = new Hpl(windows);
        assertEquals(3, crlf.entries().size());
        // A BOM and CRLF line endings are kept on round-trip, and addMatch writes its new match
        // with the document's CRLF endings. The new match gets Minimum Players 1, Maximum Players
        // 16 and Weight 100 after its Variant and Map.
        assertEquals(windows, crlf.content());
        crlf.addMatch("Relic", "Duelo");
        assertTrue(crlf.content().endsWith("[Match]\r\nVariant=Duelo\r\nMap=Relic\r\nMinimum Players=1\r\nMaximum Players=16\r\nWeight=100\r\n"));
    }

    @Test public void validNeedsAPlaylistAndAMatchWithAMap() {
        assertTrue(Hpl.valid(TEXT));
        // Valid text needs both a [Playlist] section and a [Match] that has a Map line; a match
        // with only a Variant fails.
        assertFalse(Hpl.valid("[Playlist]\n[Match]\nVariant=Duelo\n"));
        assertFalse(Hpl.valid("[Match]\nMap=Lockout\n"));
        assertFalse(Hpl.valid("Map=Lockout"));
    }

    @Test public void variantsNeedANameAndDefaultToSlayer() {
        // The appended variant without a Name is dropped, while the [CustomVariant] spelling
        // without a space is still read, so two variants remain. A missing Game Type gives Slayer,
        // and values are keyed lower-case without spaces.
        List<Hpl.Variant> variants = new Hpl(TEXT + "\n[Custom Variant]\nGame Type=Oddball\n\n[CustomVariant]\nName=Libre\n").variants();
        assertEquals(2, variants.size());
        assertEquals("Slayer", variants.get(0).mode());
        assertEquals("50", variants.get(0).values().get("scoretowin"));
        assertEquals("Libre", variants.get(1).name());
        assertEquals("Slayer", variants.get(1).mode());
    }

    @Test public void editVariantRenamesItsMatchesSavesAsNewAndRefusesTakenNames() {
        Hpl document = new Hpl(TEXT);
        Hpl.Variant duelo = document.variants().get(0);
        // Renaming also rewrites the Variant of both matches that used Duelo, and the new Score To
        // Win is read back as 25.
        Hpl renamed = new Hpl(document.editVariant(duelo, "Duelo Pro", Map.of("Score To Win", "25"), Map.of(), false));
        assertEquals("Duelo Pro", renamed.variants().get(0).name());
        assertEquals("25", renamed.variants().get(0).values().get("scoretowin"));
        assertEquals(List.of("Duelo Pro", "Duelo Pro", "Oddball"), renamed.entries().stream().map(Hpl.Entry::variant).collect(Collectors.toList()));
        // Saving as new keeps Duelo and adds the copy, and each match of the variant is duplicated
        // right after its original, so the two Duelo matches become four.
        Hpl copy = new Hpl(document.editVariant(duelo, "Duelo Copia", Map.of(), Map.of(), true));
        assertEquals(List.of("Duelo", "Duelo Copia"), copy.variants().stream().map(Hpl.Variant::name).collect(Collectors.toList()));
        assertEquals(List.of("Lockout", "Lockout", "Midship", "Midship", "Zanzibar"), maps(copy));
        // Taken names are compared without case. ODDBALL is refused although Oddball appears only
        // as a match's Variant value and not as a custom variant.
        assertThrows(IllegalArgumentException.class, () -> document.editVariant(duelo, "duelo", Map.of(), Map.of(), true));
        assertThrows(IllegalArgumentException.class, () -> document.editVariant(duelo, "ODDBALL", Map.of(), Map.of(), false));
    }

    @Test public void createVariantAddsAManagedVariantAndItsMatch() {
        // The created variant comes after Duelo at index 1, carries the managed-variant metadata
        // and adds a fourth match on the given map.
        Hpl created = new Hpl(new Hpl(TEXT).createVariant("Rey", "King of the Hill", "Relic"));
        Hpl.Variant rey = created.variants().get(1);
        assertEquals("King of the Hill", rey.mode());
        assertEquals("yes", created.privateMetadata(rey).get("managed variant").toLowerCase());
        assertEquals("Relic", created.entries().get(3).map());
        assertThrows(IllegalArgumentException.class, () -> new Hpl(TEXT).createVariant("oddball", "Slayer", "Relic"));
    }

    @Test public void replacePropertiesKeepsTheFirstOfDuplicatesResolvesAliasesAndAppendsMissingKeys() {
        Hpl document = new Hpl(TEXT);
        String raw = "[Custom Variant]\nName=X\nKills To Win=10\nScore To Win=20\n";
        // killstowin is mapped to scoretowin, so the first matching line, Kills To Win=10, is
        // rewritten as Score To Win=30 and the later Score To Win=20 is removed. Time Limit is
        // missing, so it is appended after a blank line.
        String out = document.replaceProperties(raw, Map.of("Score To Win", "30", "Time Limit", "5"), Map.of("killstowin", "scoretowin"));
        assertEquals("[Custom Variant]\nName=X\nScore To Win=30\n\nTime Limit=5\n", out);
        assertEquals(raw, document.replaceProperties(raw, Map.of(), Map.of()));
    }

    @Test public void managedCopyDoesNotStackItsMarkers() {
        // A second managedCopy of an already managed copy yields the same text, with the server
        // marker present once.
        String once = new Hpl(TEXT).managedCopy("LOCAL");
        String twice = new Hpl(once).managedCopy("LOCAL");
        assertEquals(once, twice);
        assertEquals(1, twice.split("HaloCol Managed Server=LOCAL", -1).length - 1);
        // For a bare [Playlist] the playlist and server markers are added as comment lines after
        // the header.
        assertTrue(new Hpl("[Playlist]").managedCopy("A").endsWith("[Playlist]\n; HaloCol Managed Playlist=Yes\n; HaloCol Managed Server=A\n"));
    }

    @Test public void editMatchAndAddMatchRefuseBadValuesAndLeaveTheListAsItWas() {
        Hpl document = new Hpl(TEXT);
        // A map of "..", a minimum above the maximum (9 over 4), a weight of 101 and a map with a
        // slash are each refused, and the content stays exactly as parsed.
        assertThrows(IllegalArgumentException.class, () -> document.editMatch(0, "..", 1, 16, 100));
        assertThrows(IllegalArgumentException.class, () -> document.editMatch(0, "Lockout", 9, 4, 100));
        assertThrows(IllegalArgumentException.class, () -> document.editMatch(0, "Lockout", 1, 16, 101));
        assertThrows(IllegalArgumentException.class, () -> document.addMatch("a/b", "Duelo"));
        assertEquals(TEXT, document.content());
        document.editMatch(1, "Relic", 2, 8, 50);
        // matchSettings returns lower-case keys without spaces, and the edited match keeps its
        // Variant while taking the new map and limits.
        assertEquals(Map.of("variant", "Duelo", "map", "Relic", "minimumplayers", "2", "maximumplayers", "8", "weight", "50"), document.matchSettings(1));
    }

    @Test public void promoteMapMovesAnExistingMatchToTheFrontOrAddsIt() {
        Hpl existing = new Hpl(TEXT);
        // Midship is matched without case, moved to the front under the given spelling and given
        // maximum 12; the others end up as Zanzibar then Lockout.
        existing.promoteMap("midship", "duelo", 2, 12, String::toLowerCase);
        assertEquals(List.of("midship", "Zanzibar", "Lockout"), maps(existing));
        assertEquals("12", existing.matchSettings(0).get("maximumplayers"));
        Hpl clamped = new Hpl(TEXT);
        // Promoting Lockout, whose weight is 250, reads back with weight 100.
        clamped.promoteMap("Lockout", "Duelo", 1, 16, String::toLowerCase);
        assertEquals("100", clamped.matchSettings(0).get("weight"));
        Hpl added = new Hpl(TEXT);
        // A map with no match yet is added at the front with the given minimum players.
        added.promoteMap("Relic", "Oddball", 4, 8, String::toLowerCase);
        assertEquals(List.of("Relic", "Lockout", "Midship", "Zanzibar"), maps(added));
        assertEquals("4", added.matchSettings(0).get("minimumplayers"));
    }

    @Test public void theLastMatchStaysAndMovesOutOfRangeAreIgnored() {
        Hpl single = new Hpl("[Playlist]\n[Match]\nMap=Lockout\n");
        // Removing the only match is refused.
        assertThrows(IllegalArgumentException.class, () -> single.removeMatch(0));
        Hpl document = new Hpl(TEXT);
        // Moving the first entry up and the last entry down are out of range and leave the order
        // unchanged; moving the last entry up swaps it with the one before.
        document.move(0, -1);
        document.move(2, 1);
        assertEquals(List.of("Lockout", "Midship", "Zanzibar"), maps(document));
        document.move(2, -1);
        assertEquals(List.of("Lockout", "Zanzibar", "Midship"), maps(document));
    }

    @Test public void editPlaylistChangesOnlyThePlaylistSection() {
        // Shuffle is changed and Postgame Delay added in the playlist section only. playlistOption
        // finds keys without regard to case, and the variant's Score To Win is untouched.
        String edited = new Hpl(TEXT).editPlaylist(Map.of("Shuffle", "Off", "Postgame Delay", "10"));
        Hpl document = new Hpl(edited);
        assertEquals("Off", document.playlistOption("shuffle", ""));
        assertEquals("10", document.playlistOption("Postgame Delay", ""));
        assertEquals("50", document.variants().get(0).values().get("scoretowin"));
    }

    @Test public void privateMetadataIsReadAndRewrittenPerKey() {
        Hpl document = new Hpl(TEXT);
        // The variant is found by name without case. The second write replaces the same key rather
        // than adding another, and the read map has lower-case keys.
        String once = document.writePrivateMetadata("duelo", Map.of("Instant Respawn", "On"));
        Hpl twice = new Hpl(new Hpl(once).writePrivateMetadata("Duelo", Map.of("Instant Respawn", "Off")));
        assertEquals(Map.of("instant respawn", "Off"), twice.privateMetadata(twice.variants().get(0)));
        assertEquals("50", twice.variants().get(0).values().get("scoretowin"));
        // A variant name that matches no variant is refused even with empty metadata.
        assertThrows(IllegalArgumentException.class, () -> document.writePrivateMetadata("Nadie", Map.of()));
    }
}
