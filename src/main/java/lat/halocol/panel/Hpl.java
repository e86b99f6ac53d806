/*
 * Parses an INI-style playlist text into a verbatim prefix and a list of sections, split at
 * bracketed header lines, and keeps a separate editable list of Match entries with their Map and
 * Variant values. Match edits change only that entry list, and content() merges it back by putting
 * entries in place of the Match sections in order. The variant, playlist and metadata editors
 * instead rebuild text from the parsed sections and return a new string, leaving the object
 * unchanged. Every added line uses the newline style found in the input.
 */
package lat.halocol.panel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Hpl {
    /**
     * HEADER matches a whole line holding a bracketed name, optionally followed by a ; or #
     * comment. MAP and VARIANT capture the value of the first Map= and Variant= lines, ignoring
     * case.
     */
    private static final Pattern HEADER = Pattern.compile("(?m)^[ \\t]*\\[([^\\]\\r\\n]+)](?:[ \\t]*(?:[;#][^\\r\\n]*)?)\\r?$"), MAP = Pattern.compile("(?im)^[ \\t]*Map[ \\t]*=[ \\t]*([^\\r\\n]*)"), VARIANT = Pattern.compile("(?im)^[ \\t]*Variant[ \\t]*=[ \\t]*([^\\r\\n]*)");
    /**
     * Groups are indent, key and value; keys may not contain #, ;, =, [ or ], so comment lines and
     * headers are never read as properties, and the lazy key drops spaces before '='.
     */
    private static final Pattern PROPERTY = Pattern.compile("(?m)^([ \\t]*)([^#;=\\r\\n\\x5b\\x5d]+?)[ \\t]*=[ \\t]*([^\\r\\n]*)");
    /**
     * Filled once by the constructor in file order; each raw text runs from its header to the next
     * header.
     */
    private final List<Section> sections = new ArrayList<Section>();
    /**
     * Starts with one entry per Match section in order; the match editors reorder, replace, add
     * and remove entries here.
     */
    private final ArrayList<Entry> matches = new ArrayList<Entry>();
    private final String prefix;
    /**
     * "\r\n" if the input contains any CRLF, otherwise "\n".
     */
    private final String newline;
    Hpl(String text) {
        Matcher header = HEADER.matcher(text);
        // A leading byte order mark is skipped so a header on the first line still matches at line
        // start; the mark stays in the prefix.
        if (text.startsWith("\uFEFF")) header.region(1, text.length());
        // With no headers at all, first keeps the whole text, so it all becomes the prefix and no
        // sections exist.
        newline = text.contains("\r\n") ? "\r\n" : "\n"; String previous = null; int start = 0; String first = text;
        // Text before the first section header is kept verbatim as the prefix.
        while (header.find()) {
            // Only the text before the first header is the prefix; a header whose name is blank
            // after trimming still makes a section, so its text is written back as it was.
            if (previous == null) first = text.substring(0, header.start()); else add(previous, text.substring(start, header.start()));
            // Because each section starts where the previous one ends, prefix plus all raw texts
            // reproduces the input exactly.
            start = header.start(); previous = header.group(1).trim();
        }
        if (previous != null) add(previous, text.substring(start));
        prefix = first;
    }
    private void add(String name, String raw) {
        sections.add(new Section(name, raw));
        if (!name.equalsIgnoreCase("Match")) return;
        Matcher map = MAP.matcher(raw), variant = VARIANT.matcher(raw);
        // Missing Map or Variant lines give empty strings; for example
        // "[Match]\nVariant=CTF\nMap=Lobby\n" gives an entry with map "Lobby" and variant "CTF".
        matches.add(new Entry(raw, map.find() ? map.group(1).trim() : "", variant.find() ? variant.group(1).trim() : ""));
    }
    /**
     * Valid text needs a Match with a non-empty Map and a section named Playlist, in any case.
     */
    static boolean valid(String text) { Hpl document = new Hpl(text); return document.matches.stream().anyMatch(match -> !match.map().isEmpty()) && document.sections.stream().anyMatch(section -> section.name().equalsIgnoreCase("Playlist")); }
    List<Entry> entries() { return Collections.unmodifiableList(matches); }
    // Keys are normalized: lower case, letters and digits only.
    private static Map<String, String> properties(String raw) { Map<String, String> value = new LinkedHashMap<>(); Matcher matcher = PROPERTY.matcher(raw); while (matcher.find()) value.put(normalize(matcher.group(2)), matcher.group(3).trim()); return value; }
    /**
     * Example: " Game-Type " becomes "gametype", and "Minimum Players" becomes "minimumplayers".
     */
    static String normalize(String key) { return key.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", ""); }
    /**
     * section indexes into sections; values holds the section's properties under normalized keys,
     * and mode comes from Game Type, defaulting to Slayer.
     */
    record Variant(int section, String name, String mode, Map<String, String> values) {}
    List<Variant> variants() {
        List<Variant> value = new ArrayList<>();
        for (int index = 0; index < sections.size(); index++) {
            Section section = sections.get(index);
            // Header names such as "Custom Variant" or "custom_variant" both normalize to
            // customvariant; sections without a non-empty Name are skipped.
            if (!normalize(section.name()).equals("customvariant")) continue;
            Map<String, String> values = properties(section.raw()); String name = values.getOrDefault("name", "");
            if (!name.isEmpty()) value.add(new Variant(index, name, values.getOrDefault("gametype", "Slayer"), values));
        }
        return value;
    }
    /**
     * Returns the edited document text without changing this object. The new name must not belong
     * to another variant, or to any variant when saving as new, nor to a match that refers to a
     * different variant. Aliases map normalized keys found in the section to normalized keys of
     * values.
     */
    String editVariant(Variant target, String name, Map<String, String> values, Map<String, String> aliases, boolean saveAsNew) {
        // Also rejects a Variant whose index points at a section that is not a custom variant.
        Section source = sections.get(target.section()); if (!normalize(source.name()).equals("customvariant")) throw new IllegalArgumentException("Variante inválida.");
        for (Variant current : variants()) if ((saveAsNew || current.section() != target.section()) && current.name().equalsIgnoreCase(name)) throw new IllegalArgumentException("Ya existe una variante con ese nombre.");
        for (Entry entry : matches) if (entry.variant().equalsIgnoreCase(name) && !entry.variant().equalsIgnoreCase(target.name())) throw new IllegalArgumentException("Ese nombre ya se usa en la rotación.");
        // Copied so the caller's map is not changed; Name is written only when it differs.
        Map<String, String> edits = new LinkedHashMap<>(values); if (!name.equals(target.name())) edits.put("Name", name);
        String updated = replaceProperties(source.raw(), edits, aliases); StringBuilder builder = new StringBuilder(prefix);
        for (int index = 0; index < sections.size(); index++) {
            Section current = sections.get(index); String raw = current.raw();
            // Saving as new keeps the original section and puts the edited copy right after it.
            if (index == target.section()) { if (!saveAsNew) raw = updated; append(builder, raw); if (saveAsNew) append(builder, updated); continue; }
            // Renamed variant: matches using the old name are rewritten (and duplicated when saving as new).
            if (!name.equals(target.name()) && current.name().equalsIgnoreCase("match") && properties(raw).getOrDefault("variant", "").equalsIgnoreCase(target.name())) {
                if (saveAsNew) append(builder, raw);
                // Only the first Variant line is rewritten; any later Variant lines in that match
                // are blanked.
                append(builder, replaceProperties(raw, Map.of("Variant", name), Map.of()));
            } else append(builder, raw);
        }
        return builder.toString();
    }
    /**
     * Builds on content(), so pending match edits are kept, then adds a marked Custom Variant
     * section and a Match using 1 to 16 players and weight 100; the object itself is unchanged.
     */
    String createVariant(String name, String baseMode, String map) {
        if (variants().stream().anyMatch(variant -> variant.name().equalsIgnoreCase(name)) || matches.stream().anyMatch(entry -> entry.variant().equalsIgnoreCase(name))) throw new IllegalArgumentException("Ese nombre de variante ya existe.");
        StringBuilder builder = new StringBuilder(content());
        append(builder, "[Custom Variant]" + newline + "Name=" + name + newline + "; HaloCol Managed Variant=Yes" + newline + "Game Type=" + baseMode + newline);
        append(builder, "[Match]" + newline + "Variant=" + name + newline + "Map=" + map + newline + "Minimum Players=1" + newline + "Maximum Players=16" + newline + "Weight=100" + newline);
        return builder.toString();
    }
    // Replaces the first occurrence of each key, drops later duplicates and appends keys that were missing.
    String replaceProperties(String raw, Map<String, String> replacements, Map<String, String> aliases) {
        if (replacements.isEmpty()) return raw;
        // Maps each normalized key to the caller's spelling, which is what rewritten lines use.
        Map<String, String> wanted = new LinkedHashMap<>(); replacements.keySet().forEach(k -> wanted.put(normalize(k), k));
        HashSet<String> found = new HashSet<>(); Matcher matcher = PROPERTY.matcher(raw); StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            // Lines whose key is not wanted get no replacement, so appendReplacement and
            // appendTail copy them unchanged.
            String key = normalize(matcher.group(2)), canonical = wanted.get(aliases.getOrDefault(key, key));
            if (canonical == null) continue;
            // found stores the caller's key, so an alias hit and a direct hit count as the same
            // key. A duplicate becomes an empty string, leaving a blank line: "Map=A\nmap = B\n"
            // with Map=C gives "Map=C\n\n".
            boolean first = found.add(canonical);
            matcher.appendReplacement(result, Matcher.quoteReplacement(first ? matcher.group(1) + canonical + "=" + replacements.get(canonical) : ""));
        }
        matcher.appendTail(result); StringBuilder builder = new StringBuilder(result);
        // Missing keys are appended in replacement-map order, each on its own line.
        for (String key : replacements.keySet()) if (!found.contains(key)) append(builder, key + "=" + replacements.get(key) + newline);
        return builder.toString();
    }
    /**
     * Returns the text with fresh management markers, holding the given host token, in every
     * Playlist section.
     */
    String managedCopy(String hostToken) {
        StringBuilder builder = new StringBuilder(prefix);
        for (Section section : sections) {
            String raw = section.raw();
            if (section.name().equalsIgnoreCase("playlist")) {
                // Old marker lines are removed together with their line break, so repeated copies
                // do not stack markers.
                raw = raw.replaceAll("(?im)^[ \\t]*;[ \\t]*HaloCol Managed (?:Playlist|Server)[ \\t]*=[^\\r\\n]*(?:\\r?\\n|$)", "");
                // Markers go right after the section header line.
                int insert = raw.indexOf('\n') + 1; String metadata = "; HaloCol Managed Playlist=Yes" + newline + "; HaloCol Managed Server=" + hostToken + newline;
                // A section with no line break, such as a bare "[Playlist]" at the end, gets a
                // newline before the markers.
                raw = insert > 0 ? raw.substring(0, insert) + metadata + raw.substring(insert) : raw + newline + metadata;
            }
            append(builder, raw);
        }
        return builder.toString();
    }
    /**
     * Reads the entry's current raw text, so values set by editMatch are visible.
     */
    Map<String, String> matchSettings(int visibleIndex) { return properties(matches.get(visibleIndex).raw()); }
    void editMatch(int index, String map, int minimum, int maximum, int weight) {
        // All checks run before any change: map of 1 to 100 letters, digits, underscores, spaces,
        // dots or hyphens, not "." or ".."; 1 ≤ minimum ≤ maximum ≤ 16; weight 1 to 100.
        if (!map.matches("[\\p{L}\\p{Nd}_ .-]{1,100}") || map.equals(".") || map.equals("..") || minimum < 1 || maximum > 16 || maximum < minimum || weight < 1 || weight > 100) throw new IllegalArgumentException("Revisa el mapa, el cupo de jugadores y el peso.");
        Entry current = matches.get(index); Map<String, String> values = new LinkedHashMap<>(); values.put("Map", map); values.put("Minimum Players", Integer.toString(minimum)); values.put("Maximum Players", Integer.toString(maximum)); values.put("Weight", Integer.toString(weight));
        // The variant is kept; the stored map becomes the new value.
        matches.set(index, new Entry(replaceProperties(current.raw(), values, Map.of()), map, current.variant()));
    }
    void addMatch(String map, String variant) {
        String raw = "[Match]" + newline + "Variant=" + variant + newline + "Map=" + map + newline + "Minimum Players=1" + newline + "Maximum Players=16" + newline + "Weight=100" + newline;
        // The map is checked through editMatch; on failure the added entry is removed before
        // rethrowing, so the list is unchanged. The variant is not checked.
        matches.add(new Entry(raw, map, variant)); try { editMatch(matches.size() - 1, map, 1, 16, 100); } catch (IllegalArgumentException e) { matches.remove(matches.size() - 1); throw e; }
    }
    // Moves the match for this map and variant to the front, creating it if needed.
    void promoteMap(String map, String variant, int minimumPlayers, int maximumPlayers, Function<String, String> key) {
        String normalizedMap = key.apply(map); int existing = -1;
        // The key function decides which map names count as equal; the first entry with the same
        // variant, ignoring case, wins.
        for (int index = 0; index < matches.size(); index++) if (matches.get(index).variant().equalsIgnoreCase(variant) && key.apply(matches.get(index).map()).equals(normalizedMap)) { existing = index; break; }
        // A failing addMatch has already removed its own entry; if the player limits fail, the new
        // entry is removed here. Otherwise it moves to index 0.
        if (existing < 0) { addMatch(map, variant); int last = matches.size() - 1; try { editMatch(last, map, minimumPlayers, maximumPlayers, 100); } catch (IllegalArgumentException e) { matches.remove(last); throw e; } matches.add(0, matches.remove(last)); return; }
        // A missing or non-numeric Weight counts as 100, and the value is clamped so editMatch
        // accepts it: 250 becomes 100, and 0 becomes 1.
        int weight = 100; try { weight = Integer.parseInt(matchSettings(existing).getOrDefault("weight", "100")); } catch (NumberFormatException ignored) {}
        // Rotation keeps the cyclic order: [A,B,C,D] with existing 2 becomes [C,D,A,B].
        editMatch(existing, map, minimumPlayers, maximumPlayers, Math.max(1, Math.min(weight, 100))); Collections.rotate(matches, -existing);
    }
    void removeMatch(int index) { if (matches.size() <= 1) throw new IllegalArgumentException("La playlist debe conservar al menos una partida."); matches.remove(index); }
    /**
     * Swaps rather than shifting: from 0 to 2 in [A,B,C] gives [C,B,A].
     */
    void moveMatch(int from, int to) { Collections.swap(matches, from, to); }
    /**
     * Only the first Playlist section is read; the name is normalized, so "Max Players" finds a
     * maxplayers key.
     */
    String playlistOption(String name, String fallback) { for (Section section : sections) if (section.name().equalsIgnoreCase("playlist")) return properties(section.raw()).getOrDefault(normalize(name), fallback); return fallback; }
    /**
     * Match sections are written from their parsed text, not from the entry list.
     */
    String editPlaylist(Map<String, String> settings) { StringBuilder builder = new StringBuilder(prefix); for (Section section : sections) append(builder, section.name().equalsIgnoreCase("playlist") ? replaceProperties(section.raw(), settings, Map.of()) : section.raw()); return builder.toString(); }
    // Reads "; HaloCol <key>=<value>" comment lines of a variant section.
    Map<String, String> privateMetadata(Variant variant) { Matcher matcher = Pattern.compile("(?im)^[ \\t]*;[ \\t]*HaloCol[ \\t]+([^=\\r\\n]+?)[ \\t]*=[ \\t]*([^\\r\\n]*)").matcher(sections.get(variant.section()).raw()); Map<String,String> values = new LinkedHashMap<>(); while (matcher.find()) values.put(matcher.group(1).trim().toLowerCase(Locale.ROOT), matcher.group(2).trim()); return values; }
    String writePrivateMetadata(String variantName, Map<String, String> metadata) {
        // An unknown name throws IllegalArgumentException with no message.
        Variant variant = variants().stream().filter(value -> value.name().equalsIgnoreCase(variantName)).findFirst().orElseThrow(IllegalArgumentException::new);
        StringBuilder builder = new StringBuilder(prefix);
        for (int index = 0; index < sections.size(); index++) {
            String raw = sections.get(index).raw();
            // For each key, every existing "; HaloCol <key>=" line in the section, in any case, is
            // removed with its line break, then one new line is added at the section's end, so a
            // key is never duplicated.
            if (index == variant.section()) { StringBuilder edited = new StringBuilder(raw); for (Map.Entry<String,String> item : metadata.entrySet()) { String cleaned = Pattern.compile("(?im)^[ \\t]*;[ \\t]*HaloCol[ \\t]+" + Pattern.quote(item.getKey()) + "[ \\t]*=[^\\r\\n]*(?:\\r?\\n|$)").matcher(edited).replaceAll(""); edited.setLength(0); edited.append(cleaned); append(edited, "; HaloCol " + item.getKey() + "=" + item.getValue() + newline); } raw = edited.toString(); }
            append(builder, raw);
        }
        return builder.toString();
    }
    // Adds a line break before the text unless the builder already ends with one (or only a BOM).
    private void append(StringBuilder builder, String raw) { if (builder.length() > 0 && builder.charAt(builder.length() - 1) != '\n' && builder.charAt(builder.length() - 1) != '\uFEFF') builder.append(newline); builder.append(raw); }
    /**
     * Out-of-range positions are ignored: index 0 with direction -1 does nothing.
     */
    void move(int visibleIndex, int direction) { int target = visibleIndex + direction; if (visibleIndex >= 0 && visibleIndex < matches.size() && target >= 0 && target < matches.size()) Collections.swap(matches, visibleIndex, target); }
    // Match sections are emitted from the edited list in order; extra matches go at the end.
    String content() { StringBuilder builder = new StringBuilder(prefix); int position = 0; for (Section section : sections) if (!section.name().equalsIgnoreCase("Match")) append(builder, section.raw()); else if (position < matches.size()) append(builder, matches.get(position++).raw()); while (position < matches.size()) append(builder, matches.get(position++).raw()); return builder.toString(); }
    /**
     * raw is the full Match section text, header included.
     */
    record Entry(String raw, String map, String variant) {}
    /**
     * name is the trimmed header text; raw begins with the header line.
     */
    private record Section(String name, String raw) {}
}
