/*
 * Captures a SetHome 6.2.3 plugin's data directory into a JSON manifest, then serves per-owner
 * homes and a status receipt built from that manifest. source() checks the live plugin and builds
 * a Source. capture() serializes work per manifest path and calls captureLocked, which confirms
 * the plugin JAR's hash and identity, checks every data file against an allowed set, records each
 * file raw with its SHA-256, and parses YAML into homes through the recursive readLocations. The
 * manifest is written atomically only when its content changed, and publish then swaps in snapshot
 * and receipt. With no source, a saved complete manifest is re-verified and republished instead,
 * and any failure only replaces receipt with a blocked one.
 */
package com.evlelio.minecraftaccess;

import com.evlelio.minecraftaccess.lib.gson.JsonArray;
import com.evlelio.minecraftaccess.lib.gson.JsonElement;
import com.evlelio.minecraftaccess.lib.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

final class SetHomeMigration {
    /**
     * Describes the loaded plugin: directory is its data folder and jar its code location, both
     * absolute and normalized; name, main and version are later compared with plugin.yml inside
     * candidate JARs.
     */
    record Source(Path directory, Path jar, String name, String main, String version) {
    }

    /**
     * Keys a location section may hold; readLocations requires all but world_uuid.
     */
    private static final Set<String> COORDINATES = Set.of("world", "world_uuid", "x", "y", "z", "yaw", "pitch");
    /**
     * Maps capitalized location keys to their lowercase form; keys not listed pass through
     * unchanged, so a section holding both "X" and "x" collides as a duplicate.
     */
    private static final Map<String, String> OFFICIAL_COORDINATES = Map.of("World", "world", "X", "x", "Y", "y", "Z",
            "z", "Yaw", "yaw", "Pitch", "pitch");
    /**
     * Backup files are recorded raw in the manifest but never parsed for homes.
     */
    private static final Set<String> BACKUPS = Set.of("config.yml.v5.backup", "Homes.yml.v5.backup");
    /**
     * Relative path of a marker file that is accepted only in one exact shape and adds no homes.
     */
    private static final String CONVERSION_MARKER = "homes/converted.yml";
    private static final String SUPPORTED_MAIN = "com.downthepark.sethome.SetHome";
    private final Path manifestPath;
    private final String website;
    private final String server;
    private final String environment;
    /**
     * Both fields are replaced whole and never mutated in place, so a reader sees either the old
     * or the new object; snapshot stays null until the first publish.
     */
    private volatile JsonObject snapshot;
    private volatile JsonObject receipt = blocked("Waiting for SetHome capture.");

    SetHomeMigration(Path data, String website, String server, String environment) {
        // The normalized string form of this path also serves as the capture lock key.
        this.manifestPath = data.resolve("migrations").resolve("sethome.json");
        this.website = website;
        this.server = server;
        this.environment = environment;
    }

    /**
     * Throws CaptureFailure unless the name, version, declared main class and actual runtime class
     * all match the supported plugin; the JAR path is taken from the class's code source location.
     */
    static Source source(Plugin plugin) throws Exception {
        Path jar = Path.of(plugin.getClass().getProtectionDomain().getCodeSource().getLocation().toURI())
                .toAbsolutePath().normalize();
        Path directory = plugin.getDataFolder().toPath().toAbsolutePath().normalize();
        if (!"SetHome".equals(plugin.getName()) || !"6.2.3".equals(plugin.getDescription().getVersion())
                || !SUPPORTED_MAIN.equals(plugin.getDescription().getMain())
                || !SUPPORTED_MAIN.equals(plugin.getClass().getName())) {
            throw new CaptureFailure("unsupported_plugin",
                    "Only the original SetHome 6.2.3 plugin can be migrated automatically.");
        }
        return new Source(directory, jar, plugin.getName(),
                plugin.getDescription().getMain(), plugin.getDescription().getVersion());
    }

    void capture(Source source, BooleanSupplier active) throws Exception {
        // Interned strings are one shared object per distinct path, so instances with the same
        // manifest path lock the same monitor; checking active inside the lock lets a capture that
        // was cancelled while waiting do nothing.
        synchronized (manifestPath.toAbsolutePath().normalize().toString().intern()) {
            if (!active.getAsBoolean()) {
                return;
            }
            // Every exception, CaptureFailure included, becomes a blocked receipt here; snapshot
            // keeps whatever the last publish set.
            try {
                captureLocked(source);
            } catch (Exception error) {
                blockFailure(error);
            }
        }
    }

    /**
     * Returns the hex SHA-256 of the JAR as it sits in the plugins directory. A JAR loaded
     * straight from plugins is hashed directly; otherwise it must sit in plugins/.paper-remapped,
     * whose index.json maps hashes to file names, and the single hash naming the loaded file must
     * match exactly one JAR in plugins whose identity also matches.
     */
    private static String originalJarHash(Source source) throws Exception {
        Path plugins = source.directory().getParent();
        Path loaded = source.jar();
        // Symlinks are refused and JARs above 8388608 bytes are not read into memory.
        if (Files.isSymbolicLink(plugins) || Files.isSymbolicLink(loaded)
                || !Files.isRegularFile(loaded, LinkOption.NOFOLLOW_LINKS)
                || Files.size(loaded) > 8388608L) {
            throw new CaptureFailure("unsafe_plugin_jar", "The loaded SetHome JAR cannot be inspected safely.");
        }
        requireJarIdentity(loaded, source);
        if (loaded.getParent().equals(plugins)) {
            return hash(Files.readAllBytes(loaded));
        }
        Path remapped = plugins.resolve(".paper-remapped");
        if (!loaded.getParent().equals(remapped) || Files.isSymbolicLink(remapped)) {
            throw new CaptureFailure("unsupported_plugin_location",
                    "The loaded SetHome JAR is outside the supported plugin locations.");
        }
        // The index is read with a 1048576-byte cap, and more than 2000 hash entries are refused.
        JsonObject index = HomesModule.readObject(remapped.resolve("index.json"), 1048576L);
        if (!index.has("hashes") || !index.get("hashes").isJsonObject()
                || index.getAsJsonObject("hashes").size() > 2000) {
            throw new CaptureFailure("remap_index_invalid", "Paper's original SetHome JAR index is incomplete.");
        }
        String expectedHash = null;
        for (var entry : index.getAsJsonObject("hashes").entrySet()) {
            if (!entry.getValue().isJsonPrimitive() || !entry.getValue().getAsJsonPrimitive().isString()
                    || !entry.getValue().getAsString().equals(loaded.getFileName().toString())) {
                continue;
            }
            // A second entry naming the same file, or a key that is not 64 lowercase hex digits,
            // makes the match ambiguous.
            if (expectedHash != null || !entry.getKey().matches("[a-f0-9]{64}")) {
                throw new CaptureFailure("remap_index_ambiguous", "Paper's original SetHome JAR identity is ambiguous.");
            }
            expectedHash = entry.getKey();
        }
        // No index entry names the loaded file yet.
        if (expectedHash == null) {
            throw new CaptureFailure("remap_index_pending",
                    "Paper has not saved the original SetHome JAR identity yet; capture will retry.");
        }
        Path original = null;
        try (Stream<Path> entries = Files.list(plugins)) {
            // Taking 2001 entries is enough to detect more than 2000 without listing the whole
            // directory.
            List<Path> candidates = entries.limit(2001).toList();
            if (candidates.size() > 2000) {
                throw new CaptureFailure("plugin_directory_limit",
                        "The plugin directory exceeds the automatic capture budget.");
            }
            for (Path candidate : candidates) {
                if (!candidate.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar")
                        || !Files.isRegularFile(candidate, LinkOption.NOFOLLOW_LINKS)
                        || Files.size(candidate) > 8388608L) {
                    continue;
                }
                // Identity is checked only for hash matches, and before the duplicate check, so a
                // matching JAR with a wrong plugin.yml fails with identity errors first.
                if (hash(Files.readAllBytes(candidate)).equals(expectedHash)) {
                    requireJarIdentity(candidate, source);
                    if (original != null) {
                        throw new CaptureFailure("duplicate_plugin_jar",
                                "Multiple original SetHome JARs match the loaded plugin; retirement needs review.");
                    }
                    original = candidate;
                }
            }
        }
        if (original == null) {
            throw new CaptureFailure("original_plugin_missing",
                    "The original SetHome JAR could not be matched to Paper's loaded copy.");
        }
        return expectedHash;
    }

    /**
     * Opens the JAR without signature verification. It requires plugin.yml with a declared size
     * from 1 to 65536 and a class file for source.main(), then parses plugin.yml and requires its
     * name, main and version to equal the Source's.
     */
    private static void requireJarIdentity(Path path, Source source) throws Exception {
        try (JarFile jar = new JarFile(path.toFile(), false)) {
            JarEntry description = jar.getJarEntry("plugin.yml");
            if (description == null || description.getSize() < 1
                    || description.getSize() > 65536
                    || jar.getJarEntry(source.main().replace('.', '/') + ".class") == null) {
                throw new CaptureFailure("plugin_identity_missing",
                        "The SetHome JAR has no supported plugin identity.");
            }
            byte[] bytes;
            try (InputStream input = jar.getInputStream(description)) {
                // Reading one byte past the limit catches an entry whose real content is larger
                // than its declared size.
                bytes = input.readNBytes(65537);
            }
            if (bytes.length > 65536) {
                throw new CaptureFailure("plugin_identity_limit",
                        "The SetHome plugin identity exceeds its size limit.");
            }
            PluginDescriptionFile actual = new PluginDescriptionFile(new ByteArrayInputStream(bytes));
            if (!source.name().equals(actual.getName()) || !source.main().equals(actual.getMain())
                    || !source.version().equals(actual.getVersion())) {
                throw new CaptureFailure("plugin_identity_changed",
                        "The original and loaded SetHome plugin identities differ.");
            }
        }
    }

    /**
     * A saved manifest must first match this instance's binding. A null source means the plugin is
     * not loaded: the saved manifest is republished only if its status is complete and every file
     * hash still verifies.
     */
    private void captureLocked(Source source) throws Exception {
        JsonObject previous = null;
        if (Files.exists(manifestPath, LinkOption.NOFOLLOW_LINKS)) {
            previous = HomesModule.readObject(manifestPath, 16777216L);
            requireBinding(previous);
        }
        if (source == null) {
            if (previous == null) {
                block("No legacy SetHome data has been captured.");
                return;
            }
            if (!"complete".equals(HomesModule.text(previous, "status"))) {
                block("Saved legacy capture is incomplete.");
                return;
            }
            verifySnapshot(previous);
            publish(previous);
            return;
        }
        if (Files.isSymbolicLink(source.directory()) || !Files.isDirectory(source.directory(), LinkOption.NOFOLLOW_LINKS)) {
            throw new CaptureFailure("data_directory_unavailable", "SetHome data directory is unavailable.");
        }
        String originalJarHash = originalJarHash(source);
        // Every entry must be a real homes directory or a regular file named config.yml, Homes.yml
        // or a backup; config.yml is allowed here but is not added to paths, so it is never
        // captured.
        try (Stream<Path> entries = Files.list(source.directory())) {
            for (Path entry : entries.toList()) {
                String name = entry.getFileName().toString();
                if ((!name.equals("homes") || !Files.isDirectory(entry, LinkOption.NOFOLLOW_LINKS))
                        && ((!name.equals("config.yml") && !name.equals("Homes.yml") && !BACKUPS.contains(name))
                        || !Files.isRegularFile(entry, LinkOption.NOFOLLOW_LINKS))) {
                    throw new CaptureFailure("unknown_data_file",
                            "An unrecognized SetHome data file must be reviewed before retirement.");
                }
            }
        }
        List<Path> paths = new ArrayList<>();
        Path old = source.directory().resolve("Homes.yml");
        if (Files.exists(old, LinkOption.NOFOLLOW_LINKS)) {
            paths.add(old);
        }
        for (String backup : BACKUPS) {
            Path path = source.directory().resolve(backup);
            if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
                paths.add(path);
            }
        }
        Path homesDirectory = source.directory().resolve("homes");
        if (Files.exists(homesDirectory, LinkOption.NOFOLLOW_LINKS)) {
            if (!Files.isDirectory(homesDirectory, LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException("Legacy homes directory is not a regular directory.");
            }
            try (Stream<Path> stream = Files.list(homesDirectory)) {
                paths.addAll(stream.toList());
            }
        }
        // Sorting by relative path keeps the files array order stable across directory listings,
        // which the later equality test against the previous manifest depends on.
        paths.sort(Comparator.comparing(path -> source.directory().relativize(path).toString()));
        if (paths.size() > 2000) {
            throw new IOException("More than 2000 legacy home files require a larger migration budget.");
        }
        JsonObject captured = new JsonObject();
        captured.addProperty("schema", 1);
        captured.addProperty("status", "complete");
        captured.addProperty("website_base_url", website);
        captured.addProperty("server_key", server);
        captured.addProperty("environment", environment);
        // captured_at is kept from the previous manifest so the first capture time stays fixed; a
        // zero, negative or future value (for example after the clock moved back) is rejected.
        long now = System.currentTimeMillis() / 1000L;
        long first = previous == null ? now : previous.get("captured_at").getAsLong();
        if (first <= 0L || first > now) {
            throw new IOException("Legacy ownership cutoff is invalid.");
        }
        captured.addProperty("captured_at", first);
        JsonObject identity = new JsonObject();
        identity.addProperty("name", source.name());
        identity.addProperty("main", source.main());
        identity.addProperty("version", source.version());
        identity.addProperty("sha256", originalJarHash);
        captured.add("plugin", identity);
        JsonArray files = new JsonArray();
        JsonObject homes = new JsonObject();
        long total = 0L;
        int count = 0;
        for (Path path : paths) {
            // Backslashes become slashes so a Windows separator still matches the patterns, e.g.
            // homes\<uuid>.yml becomes homes/<uuid>.yml.
            String relative = source.directory().relativize(path).toString().replace('\\', '/');
            // Allowed are Homes.yml, the backups, the conversion marker and homes/<lowercase
            // canonical uuid>.yml; anything else in the homes directory aborts the capture.
            if (!relative.equals("Homes.yml") && !BACKUPS.contains(relative) && !relative.equals(CONVERSION_MARKER)
                    && !relative.matches("homes/[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-"
                    + "[0-9a-f]{12}\\.yml")) {
                throw new CaptureFailure("unknown_home_file", "An unrecognized file exists in SetHome's homes directory.");
            }
            // Each file may be at most 1048576 bytes, and the running total across files is capped
            // at 10485760.
            if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) || Files.size(path) > 1048576L) {
                throw new CaptureFailure("unsafe_home_file", "A legacy home file is unsafe or exceeds its size limit.");
            }
            byte[] raw = Files.readAllBytes(path);
            total += raw.length;
            if (total > 10485760L) {
                throw new IOException("Legacy data exceeds the automatic capture budget.");
            }
            // The raw record is added before any parsing, so backups appear in files even though
            // they contribute no homes.
            JsonObject file = new JsonObject();
            file.addProperty("path", relative);
            file.addProperty("sha256", hash(raw));
            file.addProperty("raw_base64", Base64.getEncoder().encodeToString(raw));
            files.add(file);
            if (BACKUPS.contains(relative)) {
                continue;
            }
            YamlConfiguration yaml = new YamlConfiguration();
            String yamlText = new String(raw, StandardCharsets.UTF_8);
            // Strip serialized Location type tags so sections load as plain maps
            yamlText = yamlText.replaceAll("(?m)^([ \\t]*)==:[ \\t]*['\"]?org\\.bukkit\\.Location"
                    + "['\"]?[ \\t]*(?:\\r?\\n|$)", "");
            // Only whole lines holding just that type key are removed, e.g. a line "  ==:
            // org.bukkit.Location" is dropped and its sibling world, x and y keys stay as a plain
            // section.
            yaml.loadFromString(yamlText);
            // The marker must hold exactly the key v6, whose only key Dot1ToDot2 is boolean true.
            if (relative.equals(CONVERSION_MARKER)) {
                ConfigurationSection version = yaml.getConfigurationSection("v6");
                if (!yaml.getKeys(false).equals(Set.of("v6")) || version == null
                        || !version.getKeys(false).equals(Set.of("Dot1ToDot2"))
                        || !Boolean.TRUE.equals(version.get("Dot1ToDot2"))) {
                    throw new CaptureFailure("conversion_marker_invalid",
                            "The SetHome conversion marker has an unsupported format.");
                }
                continue;
            }
            // Owners sit either at the top level or under a single Homes key; each owner key must
            // be a canonical UUID, and homes merge into any object already built for that owner
            // from another file.
            if (relative.equals("Homes.yml")) {
                ConfigurationSection owners = yaml;
                if (yaml.getKeys(false).equals(Set.of("Homes"))) {
                    owners = yaml.getConfigurationSection("Homes");
                    if (owners == null) {
                        throw new CaptureFailure("legacy_owner_format", "The old SetHome owner list is unsupported.");
                    }
                }
                for (String key : owners.getKeys(false)) {
                    String uuid = canonicalUuid(key);
                    ConfigurationSection section = owners.getConfigurationSection(key);
                    if (section == null) {
                        throw new IOException("Unrecognized legacy owner record.");
                    }
                    JsonObject existing = homes.has(uuid) ? homes.getAsJsonObject(uuid) : new JsonObject();
                    readLocations(section, "home", existing, 0);
                    homes.add(uuid, existing);
                }
            } else {
                // The file-name pattern already guarantees that the first 36 characters form a
                // lowercase UUID; the whole file holds that owner's homes.
                String uuid = canonicalUuid(path.getFileName().toString().substring(0, 36));
                JsonObject existing = homes.has(uuid) ? homes.getAsJsonObject(uuid) : new JsonObject();
                readLocations(yaml, "home", existing, 0);
                homes.add(uuid, existing);
            }
        }
        // imported_homes counts named homes summed over all owners.
        for (var entry : homes.entrySet()) {
            count += entry.getValue().getAsJsonObject().size();
        }
        captured.add("files", files);
        captured.add("homes", homes);
        captured.addProperty("source_files", files.size());
        captured.addProperty("imported_homes", count);
        // An unchanged capture is not rewritten; publish reads the manifest back from disk, so it
        // hashes exactly the stored bytes.
        if (previous == null || !previous.equals(captured)) {
            HomesModule.atomicWrite(manifestPath, captured);
        }
        publish(captured);
    }

    /**
     * A section holding any coordinate key is one location stored under name; otherwise each child
     * must be a section, named by its lowercased key. For example, an owner section {Base: {World:
     * w, X: 1, Y: 2, Z: 3, Yaw: 0, Pitch: 0}} yields result {"base": {...}}. Nesting deeper than
     * 4, or a result already over 100 entries, throws.
     */
    private static void readLocations(ConfigurationSection section, String name, JsonObject result, int depth)
            throws IOException {
        if (depth > 4 || result.size() > 100) {
            throw new IOException("Legacy home nesting or count is unsupported.");
        }
        Set<String> keys = section.getKeys(false);
        if (keys.isEmpty()) {
            return;
        }
        // Normalized coordinate name -> key as written in the file
        Map<String, String> coordinates = new HashMap<>();
        for (String key : keys) {
            String normalized = OFFICIAL_COORDINATES.getOrDefault(key, key);
            // Normalization can make two keys collide, e.g. "X" and "x" both become "x".
            if (coordinates.put(normalized, key) != null) {
                throw new CaptureFailure("duplicate_coordinates",
                        "Legacy home coordinates contain duplicate fields.");
            }
        }
        if (coordinates.keySet().stream().anyMatch(COORDINATES::contains)) {
            // Every key must be a coordinate key and all six required ones must be present;
            // world_uuid alone is optional.
            if (!COORDINATES.containsAll(coordinates.keySet())
                    || !coordinates.keySet().containsAll(Set.of("world", "x", "y", "z", "yaw", "pitch"))) {
                throw new CaptureFailure("unsupported_coordinates",
                        "Legacy location contains unrecognized or missing fields.");
            }
            String world = section.getString(coordinates.get("world"));
            if (world == null || world.isBlank() || world.length() > 128
                    || world.chars().anyMatch(Character::isISOControl)) {
                throw new IOException("Legacy world name is invalid.");
            }
            JsonObject home = new JsonObject();
            home.addProperty("world", world);
            if (coordinates.containsKey("world_uuid")) {
                home.addProperty("world_uuid", canonicalUuid(section.getString(coordinates.get("world_uuid"))));
            }
            for (String coordinate : List.of("x", "y", "z", "yaw", "pitch")) {
                Object raw = section.get(coordinates.get(coordinate));
                // Values must already be numbers in the parsed YAML; a quoted string such as "1.0"
                // is rejected.
                if (!(raw instanceof Number number)) {
                    throw new IOException("Legacy coordinate is not numeric.");
                }
                double value = number.doubleValue();
                // Rejects NaN, infinities and any absolute value above 30000000.
                if (!Double.isFinite(value) || Math.abs(value) > 30000000D) {
                    throw new IOException("Legacy coordinate is out of range.");
                }
                home.addProperty(coordinate, value);
            }
            // The same home seen twice, e.g. in Homes.yml and a per-owner file, is accepted only
            // when both locations are equal.
            if (result.has(name) && !result.get(name).equals(home)) {
                throw new IOException("Conflicting legacy home locations require review.");
            }
            result.add(name, home);
            return;
        }
        for (String key : keys) {
            ConfigurationSection child = section.getConfigurationSection(key);
            if (child == null) {
                throw new IOException("Unrecognized data in legacy home record.");
            }
            String childName = key.toLowerCase(Locale.ROOT);
            // These aliases inherit the parent's name, so {"Homes": {"main": {...}}} read with
            // name "home" ends up stored as "home".
            if (Set.of("homes", "home", "main", "default", "0").contains(childName)) {
                childName = name;
            }
            // After lowering, a name must be 1 to 24 characters from a-z, 0-9, underscore or
            // hyphen.
            if (!childName.matches("[a-z0-9_-]{1,24}")) {
                throw new IOException("Legacy home name is unsupported.");
            }
            readLocations(child, childName, result, depth + 1);
        }
    }

    /**
     * A manifest with another schema or another website, server or environment is refused rather
     * than reused.
     */
    private void requireBinding(JsonObject value) throws IOException {
        if (HomesModule.integer(value, "schema", 0) != 1
                || !website.equals(HomesModule.text(value, "website_base_url"))
                || !server.equals(HomesModule.text(value, "server_key"))
                || !environment.equals(HomesModule.text(value, "environment"))) {
            throw new IOException("Legacy snapshot belongs to a different server or environment.");
        }
    }

    /**
     * Checks structure, the file count and each file's decoded bytes against its stored SHA-256; a
     * missing member, a wrong JSON type or bad base64 surfaces as a RuntimeException and is
     * rethrown as IOException. The homes object is not re-derived from the files.
     */
    private void verifySnapshot(JsonObject value) throws IOException {
        try {
            if (!value.get("files").isJsonArray() || !value.get("homes").isJsonObject()
                    || !value.get("plugin").isJsonObject()) {
                throw new IOException("Legacy snapshot is incomplete.");
            }
            if (value.getAsJsonArray("files").size() != value.get("source_files").getAsInt()) {
                throw new IOException("Legacy file count differs.");
            }
            for (JsonElement element : value.getAsJsonArray("files")) {
                JsonObject file = element.getAsJsonObject();
                byte[] raw = Base64.getDecoder().decode(HomesModule.text(file, "raw_base64"));
                if (!hash(raw).equals(HomesModule.text(file, "sha256"))) {
                    throw new IOException("Legacy raw data hash differs.");
                }
            }
        } catch (RuntimeException error) {
            throw new IOException("Legacy snapshot cannot be read.", error);
        }
    }

    /**
     * The receipt carries the hash of the manifest bytes as stored plus summary counts; snapshot
     * is set before receipt, so a complete receipt implies the snapshot is already visible.
     */
    private void publish(JsonObject captured) throws IOException {
        byte[] bytes = Files.readAllBytes(manifestPath);
        if (bytes.length > 16777216) {
            throw new IOException("Legacy manifest exceeds deployment size budget.");
        }
        JsonObject value = new JsonObject();
        value.addProperty("schema", 1);
        value.addProperty("status", "complete");
        value.addProperty("jar_sha256", HomesModule.text(captured.getAsJsonObject("plugin"), "sha256"));
        value.addProperty("manifest_sha256", hash(bytes));
        value.addProperty("source_files", captured.get("source_files").getAsInt());
        value.addProperty("imported_homes", captured.get("imported_homes").getAsInt());
        value.addProperty("captured_at", captured.get("captured_at").getAsLong());
        snapshot = captured.deepCopy();
        receipt = value;
    }

    /**
     * Returns a copy of the owner's homes keyed by home name, or null with no snapshot or no
     * entry; UUID.toString gives the lowercase form used as keys.
     */
    JsonObject home(UUID uuid) {
        JsonObject current = snapshot;
        if (current == null) {
            return null;
        }
        JsonObject homes = current.getAsJsonObject("homes");
        return homes.has(uuid.toString()) ? homes.getAsJsonObject(uuid.toString()).deepCopy() : null;
    }

    /**
     * Returns 0 while no snapshot has been published.
     */
    long capturedAt() {
        JsonObject current = snapshot;
        return current == null ? 0L : current.get("captured_at").getAsLong();
    }

    /**
     * A copy keeps callers from mutating the shared receipt.
     */
    JsonObject receipt() {
        return receipt.deepCopy();
    }

    /**
     * Replaces only the receipt; an already published snapshot stays readable.
     */
    void block(String reason) {
        receipt = blocked(reason);
    }

    /**
     * A CaptureFailure keeps its own code and message; any other exception gets a fixed generic
     * code and text, so its message is never exposed.
     */
    void blockFailure(Exception error) {
        if (error instanceof CaptureFailure known) {
            receipt = blocked(known.code, known.getMessage());
        } else {
            receipt = blocked("capture_read_failed",
                    "Legacy capture could not be read or saved safely. Original SetHome files were preserved.");
        }
    }

    private static JsonObject blocked(String reason) {
        return blocked("capture_blocked", reason);
    }

    /**
     * Control characters become spaces and the message is cut to 240 characters.
     */
    private static JsonObject blocked(String code, String reason) {
        String summary = reason.replaceAll("[\\p{Cntrl}]", " ");
        if (summary.length() > 240) {
            summary = summary.substring(0, 240);
        }
        JsonObject value = new JsonObject();
        value.addProperty("schema", 1);
        value.addProperty("status", "blocked");
        value.addProperty("reason_code", code);
        value.addProperty("message", summary);
        return value;
    }

    /**
     * An IOException subtype carrying a machine-readable code, which blockFailure detects by type.
     */
    private static final class CaptureFailure extends IOException {
        private final String code;

        CaptureFailure(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * The input must survive a parse and print round trip unchanged, so an uppercase or
     * non-canonical UUID fails; e.g. an uppercase key prints back in lowercase, differs, and
     * throws IOException.
     */
    private static String canonicalUuid(String value) throws IOException {
        try {
            String uuid = UUID.fromString(value).toString();
            if (!uuid.equals(value)) {
                throw new IllegalArgumentException();
            }
            return uuid;
        } catch (RuntimeException error) {
            throw new IOException("Legacy owner UUID is invalid.");
        }
    }

    /**
     * Returns lowercase hex of the SHA-256 digest; a missing algorithm is rethrown as an unchecked
     * exception.
     */
    private static String hash(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }
}
