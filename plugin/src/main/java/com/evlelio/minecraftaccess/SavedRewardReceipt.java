/*
 * Checks after a save that a player's data file on disk holds exactly the staged reward, or in
 * clean mode holds no delivery marker at all, then flushes that file to storage. forceAndVerify
 * and forceAndVerifyClean both route to verifySaved. verifySaved finds the primary world's
 * player-data directory, reads the gzip file through a byte-capped stream, and decodes it with
 * NbtReader into nested maps, lists and boxed values. findString and containsString then walk that
 * tree, and verifyCustomItem compares custom metadata and the display name, which jsonText or
 * nbtText rebuilds. Every mismatch or limit breach is an IOException, and the file and its
 * directory are forced only after all checks pass.
 */
package com.evlelio.minecraftaccess;

import com.evlelio.minecraftaccess.lib.gson.JsonElement;
import com.evlelio.minecraftaccess.lib.gson.JsonObject;
import com.evlelio.minecraftaccess.lib.gson.JsonParser;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

final class SavedRewardReceipt {
    /**
     * Cap on the compressed file size, checked on the channel before any decompression: 8 * 1024 *
     * 1024 is 8,388,608 bytes.
     */
    private static final long MAX_FILE_BYTES = 8 * 1024 * 1024;
    /**
     * Cap on decompressed bytes, enforced by LimitedInputStream; at 16,777,216 bytes it is twice
     * the file cap.
     */
    private static final int MAX_EXPANDED_BYTES = 16 * 1024 * 1024;
    /**
     * Shared cap: NbtReader counts every decoded value against it, and boundedLength uses it as
     * the largest allowed list or array length.
     */
    private static final int MAX_NODES = 200_000;

    private SavedRewardReceipt() {
    }

    /**
     * Requires the saved inventory to hold expectedAmount items marked with claimId under
     * claimKey, each also carrying rewardId and the given material; a null customItem skips the
     * custom metadata checks.
     */
    static void forceAndVerify(
            Player player,
            String claimKey,
            String rewardKey,
            String claimId,
            String rewardId,
            String material,
            int expectedAmount,
            CustomItems.Snapshot customItem) throws IOException {
        verifySaved(player, claimKey, rewardKey, claimId, rewardId, material, expectedAmount, false, customItem);
    }

    /**
     * Clean mode passes empty reward fields and a zero amount, which verifySaved never reads in
     * this mode, and only requires that no compound anywhere in the saved data maps claimKey to
     * claimId.
     */
    static void forceAndVerifyClean(Player player, String claimKey, String claimId) throws IOException {
        verifySaved(player, claimKey, "", claimId, "", "", 0, true, null);
    }

    /**
     * Reports every failure by throwing, so a normal return means all checks held and both the
     * file and its directory were forced.
     */
    private static void verifySaved(
            Player player,
            String claimKey,
            String rewardKey,
            String claimId,
            String rewardId,
            String material,
            int expectedAmount,
            boolean clean,
            CustomItems.Snapshot customItem) throws IOException {
        // The first loaded world is taken as the primary one; with no world loaded there is no
        // folder in which to look for player data.
        if (Bukkit.getWorlds().isEmpty()) {
            throw new IOException("Primary player-data world is unavailable.");
        }
        // Resolved to its real path so that the later startsWith check compares against a root
        // with no links in it.
        Path primaryWorld = Bukkit.getWorlds().get(0).getWorldFolder().toPath().toRealPath();
        Path directory = playerDataDirectory(primaryWorld);
        Path file = directory.resolve(player.getUniqueId() + ".dat");
        // Rejects a linked directory or file, anything that is not a regular file, and a directory
        // whose real path leaves the world folder.
        if (Files.isSymbolicLink(directory)
                || Files.isSymbolicLink(file)
                || !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
                || !directory.toRealPath().startsWith(primaryWorld)) {
            throw new IOException("Unsupported player-data storage location.");
        }
        // The same channel is read and then forced, so the flush applies to the exact file that
        // was verified.
        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.READ)) {
            // An empty file is rejected here before the gzip reader sees it.
            if (channel.size() < 1 || channel.size() > MAX_FILE_BYTES) {
                throw new IOException("Player-data receipt exceeds its size limit.");
            }
            // The limit wraps the decompressing stream, so it counts expanded bytes: a small file
            // that inflates past 16 MiB fails partway through decoding.
            try (InputStream expanded = new LimitedInputStream(
                    new GZIPInputStream(Channels.newInputStream(channel)),
                    MAX_EXPANDED_BYTES)) {
                DataInputStream input = new DataInputStream(expanded);
                NbtReader reader = new NbtReader(input);
                // The root's type byte and name are read here because NbtReader.value reads only
                // payloads.
                int type = input.readUnsignedByte();
                if (type != 10) {
                    throw new IOException("Player-data root is not a compound.");
                }
                // The root name is read and thrown away; only the payload matters.
                input.readUTF();
                Object decoded = reader.value(type, 0);
                // After the root compound's end marker the stream must be exhausted, so any bytes
                // appended after it fail the check.
                if (input.read() != -1) {
                    throw new IOException("Unexpected trailing player data.");
                }
                if (!(decoded instanceof Map<?, ?> root)) {
                    throw new IOException("Player-data root is invalid.");
                }
                Object inventory = root.get("Inventory");
                if (!(inventory instanceof List<?> items)) {
                    throw new IOException("Unsupported player inventory format.");
                }
                if (clean) {
                    // Searches the whole tree, including the inventory, the ender chest and every
                    // other section.
                    if (containsString(root, claimKey, claimId, 0)) {
                        throw new IOException("Saved player data still contains delivery markers.");
                    }
                } else {
                    // Sums every stack tagged with claimId; for example, stacks of 32 and 16 give
                    // 48, which must equal expectedAmount.
                    int total = 0;
                    for (Object candidate : items) {
                        if (!(candidate instanceof Map<?, ?> item)) {
                            throw new IOException("Invalid saved inventory item.");
                        }
                        // findString searches the whole item, so the marker may sit in nested
                        // metadata; items with no marker, or with another claim, are skipped.
                        if (!claimId.equals(findString(item, claimKey, 0))) {
                            continue;
                        }
                        // Once a stack carries this claim, every other identity must match, and a
                        // mismatch aborts the check instead of skipping the stack.
                        if (!rewardId.equals(findString(item, rewardKey, 0))) {
                            throw new IOException("Saved reward identity differs.");
                        }
                        // Compared in namespaced lowercase: a material of DIAMOND_SWORD must be
                        // saved as minecraft:diamond_sword.
                        if (!(item.get("id") instanceof String itemId)
                                || !itemId.equals("minecraft:" + material.toLowerCase(Locale.ROOT))) {
                            throw new IOException("Saved reward material differs.");
                        }
                        if (customItem != null) {
                            verifyCustomItem(item, claimKey, rewardKey, claimId, rewardId, customItem);
                        }
                        // The lowercase count key is tried first, then the capitalized Count key.
                        Object countValue = item.containsKey("count") ? item.get("count") : item.get("Count");
                        // Component-encoded stacks omit the count when it is one.
                        if (countValue == null && item.get("components") instanceof Map) {
                            countValue = 1;
                        }
                        // Each stack must hold 1 to 64, even if the total would still match.
                        if (!(countValue instanceof Number count)
                                || count.intValue() < 1
                                || count.intValue() > 64) {
                            throw new IOException("Saved reward amount is invalid.");
                        }
                        // Only slots 0 to 35 are accepted, and a stack with no numeric Slot fails
                        // as well.
                        if (!(item.get("Slot") instanceof Number slot)
                                || slot.intValue() < 0
                                || slot.intValue() > 35) {
                            throw new IOException("Saved reward moved outside storage slots.");
                        }
                        total += count.intValue();
                    }
                    // Also rejects the save if any ender chest entry carries the claim, even when
                    // the inventory total matches.
                    if (total != expectedAmount
                            || containsString(root.get("EnderItems"), claimKey, claimId, 0)) {
                        throw new IOException("Saved player data does not contain the exact staged reward.");
                    }
                    // Custom rewards get a stricter sweep: every top-level section other than
                    // Inventory must be free of the claim marker.
                    if (customItem != null) {
                        for (Map.Entry<?, ?> entry : root.entrySet()) {
                            if (!entry.getKey().equals("Inventory")
                                    && containsString(entry.getValue(), claimKey, claimId, 0)) {
                                throw new IOException("Saved custom reward moved outside storage inventory.");
                            }
                        }
                    }
                }
                // Forced while the channel is still open; closing the stream closes the channel.
                channel.force(true);
            }
        }
        // Forcing the directory makes its entry for the file durable, not just the file's
        // contents.
        try (FileChannel parent = FileChannel.open(directory, StandardOpenOption.READ)) {
            parent.force(true);
        }
    }

    /**
     * Prefers players/data when it exists and otherwise falls back to playerdata; each candidate
     * must be a plain directory directly under the world folder, not reached through a link.
     */
    private static Path playerDataDirectory(Path primaryWorld) throws IOException {
        Path players = primaryWorld.resolve("players");
        Path modern = players.resolve("data");
        // Links are rejected before the existence check, so a link named players or data is never
        // followed.
        if (Files.isSymbolicLink(players) || Files.isSymbolicLink(modern)) {
            throw new IOException("Unsupported player-data storage location.");
        }
        if (Files.exists(modern, LinkOption.NOFOLLOW_LINKS)) {
            // Both levels must be plain directories whose real parents are the expected ones,
            // which rejects layouts that resolve somewhere else.
            if (!Files.isDirectory(players, LinkOption.NOFOLLOW_LINKS)
                    || !Files.isDirectory(modern, LinkOption.NOFOLLOW_LINKS)
                    || !players.toRealPath().getParent().equals(primaryWorld)
                    || !modern.toRealPath().getParent().equals(players.toRealPath())) {
                throw new IOException("Unsupported modern player-data storage location.");
            }
            return modern;
        }
        Path legacy = primaryWorld.resolve("playerdata");
        if (Files.isSymbolicLink(legacy)
                || !Files.isDirectory(legacy, LinkOption.NOFOLLOW_LINKS)
                || !legacy.toRealPath().getParent().equals(primaryWorld)) {
            throw new IOException("Player-data receipt is unavailable in players/data or playerdata.");
        }
        return legacy;
    }

    /**
     * Reads either a components map or an older tag compound, takes the metadata holder, model and
     * name from whichever is present, and compares them with the expected snapshot.
     */
    private static void verifyCustomItem(
            Map<?, ?> item,
            String claimKey,
            String rewardKey,
            String claimId,
            String rewardId,
            CustomItems.Snapshot expected) throws IOException {
        Map<?, ?> holder;
        Object model;
        Object name;
        boolean legacy;
        if (item.get("components") instanceof Map<?, ?> components) {
            // A stack that has both encodings cannot be read one way, so it is rejected instead of
            // picking one.
            if (item.containsKey("tag")) {
                throw new IOException("Ambiguous saved custom item encoding.");
            }
            holder = compound(components.get("minecraft:custom_data"));
            model = components.get("minecraft:custom_model_data");
            name = components.get("minecraft:custom_name");
            legacy = false;
        } else {
            // In the tag form the plugin values, model and display name all sit under the tag
            // compound; a missing tag or display compound fails inside compound.
            holder = compound(item.get("tag"));
            model = holder.get("CustomModelData");
            name = compound(holder.get("display")).get("Name");
            legacy = true;
        }
        Map<?, ?> pdc = compound(holder.get("PublicBukkitValues"));
        // Each identity value must be a String equal to the expected one, and the schema must
        // decode as an Integer, so an int tag passes but a byte or short tag does not.
        if (!claimId.equals(pdc.get(claimKey))
                || !rewardId.equals(pdc.get(rewardKey))
                || !expected.id().equals(pdc.get(CustomItems.ITEM_ID.toString()))
                || !expected.definitionRevision().equals(pdc.get(CustomItems.ITEM_DEFINITION.toString()))
                || !(pdc.get(CustomItems.ITEM_SCHEMA.toString()) instanceof Integer schema)
                || schema != expected.schema()) {
            throw new IOException("Saved custom item identity differs.");
        }
        if (!modelMatches(model, expected.model())) {
            throw new IOException("Saved custom item model differs.");
        }
        String text;
        // A component string equal to the expected name is taken as plain text; any other string,
        // and every tag-form name, is parsed as JSON before the comparison.
        if (name instanceof String string) {
            // Legacy names and non-matching strings are stored as JSON text components.
            if (legacy || !string.equals(expected.name())) {
                // The raw JSON is capped at 2048 characters before parsing; the extracted text is
                // capped separately at 128.
                if (string.length() > 2048) {
                    throw new IOException("Saved custom item name exceeds its limit.");
                }
                try {
                    text = jsonText(JsonParser.parseString(string), 0);
                } catch (RuntimeException exception) {
                    throw new IOException("Saved custom item name is invalid.", exception);
                }
            } else {
                text = string;
            }
        } else {
            // Names that are not strings are decoded from their NBT structure; a missing name
            // reaches nbtText as null and fails as not literal text.
            text = nbtText(name, 0);
        }
        if (!text.equals(expected.name())) {
            throw new IOException("Saved custom item name differs.");
        }
    }

    /**
     * Turns a missing or wrongly typed metadata node into a failure, so callers can chain lookups
     * without null checks.
     */
    private static Map<?, ?> compound(Object value) throws IOException {
        if (value instanceof Map<?, ?> map) {
            return map;
        }
        throw new IOException("Saved custom item metadata is incomplete.");
    }

    /**
     * Accepts a bare Integer equal to expected, or a compound whose floats list holds exactly one
     * finite Float equal to expected, with any flags, strings or colors lists empty; so both 7 and
     * {floats:[7.0f]} match 7.
     */
    private static boolean modelMatches(Object value, int expected) {
        if (value instanceof Integer integer) {
            return integer == expected;
        }
        // Any key outside the four known lists fails allMatch, so extra model data is rejected.
        if (!(value instanceof Map<?, ?> model)
                || !model.keySet().stream().allMatch(key -> Set.of(
                        "floats", "flags", "strings", "colors").contains(key))
                || !(model.get("floats") instanceof List<?> floats)
                || floats.size() != 1
                || !(floats.get(0) instanceof Float number)
                || !Float.isFinite(number)
                || number != expected) {
            return false;
        }
        for (String key : List.of("flags", "strings", "colors")) {
            if (model.containsKey(key)
                    && (!(model.get(key) instanceof List<?> values) || !values.isEmpty())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Flattens a JSON text component into its literal text: a string is kept as is, an array is
     * concatenated, and an object gives its text followed by its extra; any other value fails.
     */
    private static String jsonText(JsonElement value, int depth) throws IOException {
        if (depth > 16) {
            throw new IOException("Saved custom item name is too deeply nested.");
        }
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
            return boundedText(value.getAsString());
        }
        StringBuilder text = new StringBuilder();
        if (value.isJsonArray()) {
            for (JsonElement child : value.getAsJsonArray()) {
                text.append(jsonText(child, depth + 1));
            }
        } else if (value.isJsonObject()) {
            JsonObject component = value.getAsJsonObject();
            // Only the text, extra and type keys are allowed, text must be a string, and type, if
            // present, must be text; for example, {"text":"Gem","extra":["s"]} yields Gems.
            if (!Set.of("text", "extra", "type").containsAll(component.keySet())
                    || !component.has("text")
                    || !component.get("text").isJsonPrimitive()
                    || !component.get("text").getAsJsonPrimitive().isString()
                    || component.has("type") && !component.get("type").getAsString().equals("text")) {
                throw new IOException("Saved custom item has an unexpected text component.");
            }
            text.append(component.get("text").getAsString());
            if (component.has("extra")) {
                if (!component.get("extra").isJsonArray()) {
                    throw new IOException("Saved custom item name extras are invalid.");
                }
                for (JsonElement child : component.getAsJsonArray("extra")) {
                    text.append(jsonText(child, depth + 1));
                }
            }
        } else {
            throw new IOException("Saved custom item name is not literal text.");
        }
        // The 128-character cap applies to every partial result, so an overlong name fails at the
        // first level that exceeds it.
        return boundedText(text.toString());
    }

    /**
     * NBT counterpart of jsonText, working over the decoded maps and lists with the same 16-level
     * depth cap and the same allowed keys.
     */
    private static String nbtText(Object value, int depth) throws IOException {
        if (depth > 16) {
            throw new IOException("Saved custom item name is too deeply nested.");
        }
        if (value instanceof String text) {
            return boundedText(text);
        }
        StringBuilder builder = new StringBuilder();
        if (value instanceof List<?> list) {
            for (Object child : list) {
                builder.append(nbtText(child, depth + 1));
            }
        } else if (value instanceof Map<?, ?> component) {
            // A compound with a single empty key wraps its actual value.
            if (component.size() == 1 && component.containsKey("")) {
                return nbtText(component.get(""), depth + 1);
            }
            if (!Set.of("text", "extra", "type").containsAll(component.keySet())
                    || !(component.get("text") instanceof String literal)
                    || component.containsKey("type") && !component.get("type").equals("text")) {
                throw new IOException("Saved custom item has an unexpected NBT text component.");
            }
            builder.append(literal);
            if (component.containsKey("extra")) {
                if (!(component.get("extra") instanceof List<?> children)) {
                    throw new IOException("Saved custom item name extras are invalid.");
                }
                for (Object child : children) {
                    builder.append(nbtText(child, depth + 1));
                }
            }
        } else {
            throw new IOException("Saved custom item name is not literal NBT text.");
        }
        return boundedText(builder.toString());
    }

    private static String boundedText(String text) throws IOException {
        if (text.length() > 128) {
            throw new IOException("Saved custom item name exceeds its limit.");
        }
        return text;
    }

    /**
     * True if any compound in the tree maps key to exactly expected; scalars and null give false,
     * and nesting deeper than 64 levels throws instead of returning an answer.
     */
    private static boolean containsString(Object node, String key, String expected, int depth) throws IOException {
        if (depth > 64) {
            throw new IOException("Player-data nesting exceeds its limit.");
        }
        if (node instanceof Map<?, ?> compound) {
            if (expected.equals(compound.get(key))) {
                return true;
            }
            for (Object child : compound.values()) {
                if (containsString(child, key, expected, depth + 1)) {
                    return true;
                }
            }
        } else if (node instanceof List<?> list) {
            for (Object child : list) {
                if (containsString(child, key, expected, depth + 1)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Depth-first search for the first String stored under key; a compound's own entry wins over
     * its children, and HashMap order decides among the children, so with several matches the one
     * returned is not fixed.
     */
    private static String findString(Object node, String key, int depth) throws IOException {
        if (depth > 64) {
            throw new IOException("Player-data nesting exceeds its limit.");
        }
        if (node instanceof Map<?, ?> compound) {
            Object exact = compound.get(key);
            if (exact instanceof String value) {
                return value;
            }
            for (Object child : compound.values()) {
                String found = findString(child, key, depth + 1);
                if (found != null) {
                    return found;
                }
            }
        } else if (node instanceof List<?> list) {
            for (Object child : list) {
                String found = findString(child, key, depth + 1);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Decodes tag payloads into Java values: boxed numbers, strings, lists, and compounds as
     * HashMaps; nodes counts values across the whole read, not per call.
     */
    private static final class NbtReader {
        private final DataInputStream input;
        private int nodes;

        NbtReader(DataInputStream input) {
            this.input = input;
        }

        Object value(int type, int depth) throws IOException {
            // Every value, including each list element, counts as one node, so 200,001 values fail
            // even in a shallow tree.
            if (depth > 64 || ++nodes > MAX_NODES) {
                throw new IOException("Player-data structure exceeds its limit.");
            }
            // Array tags are skipped and decode to null.
            return switch (type) {
                case 1 -> input.readByte();
                case 2 -> input.readShort();
                case 3 -> input.readInt();
                case 4 -> input.readLong();
                case 5 -> input.readFloat();
                case 6 -> input.readDouble();
                case 7 -> {
                    skipArray(1);
                    yield null;
                }
                case 8 -> input.readUTF();
                case 9 -> {
                    int childType = input.readUnsignedByte();
                    int size = boundedLength();
                    // A list whose element type is 0 is allowed only when it is empty.
                    if (childType == 0 && size != 0) {
                        throw new IOException("Invalid player-data list.");
                    }
                    // The initial capacity is capped at 4096, so a large declared size does not
                    // allocate memory before its elements are read.
                    List<Object> list = new ArrayList<>(Math.min(size, 4096));
                    for (int index = 0; index < size; index++) {
                        list.add(value(childType, depth + 1));
                    }
                    yield list;
                }
                case 10 -> {
                    Map<String, Object> compound = new HashMap<>();
                    int childType;
                    // A compound ends at a zero type byte, and each entry before it is a type, a
                    // name and a payload.
                    while ((childType = input.readUnsignedByte()) != 0) {
                        String name = input.readUTF();
                        // Duplicate names are rejected so that a later entry cannot silently
                        // replace an earlier one.
                        if (compound.containsKey(name)) {
                            throw new IOException("Duplicate player-data key.");
                        }
                        compound.put(name, value(childType, depth + 1));
                    }
                    yield compound;
                }
                case 11 -> {
                    skipArray(4);
                    yield null;
                }
                case 12 -> {
                    skipArray(8);
                    yield null;
                }
                default -> throw new IOException("Unknown player-data tag.");
            };
        }

        /**
         * Lengths are signed ints, so negative values and anything above MAX_NODES fail before
         * use.
         */
        private int boundedLength() throws IOException {
            int length = input.readInt();
            if (length < 0 || length > MAX_NODES) {
                throw new IOException("Player-data array exceeds its limit.");
            }
            return length;
        }

        private void skipArray(int width) throws IOException {
            int length = boundedLength();
            // With widths of 1, 4 and 8, at most 1,600,000 bytes are skipped; skipNBytes throws
            // EOFException if the stream ends first.
            input.skipNBytes((long) length * width);
        }
    }

    private static final class LimitedInputStream extends FilterInputStream {
        private final long limit;
        private long bytes;

        LimitedInputStream(InputStream input, long limit) {
            super(input);
            this.limit = limit;
        }

        /**
         * Negative results, such as -1 at end of stream, are ignored, so reaching the end is never
         * counted.
         */
        private void consumed(long count) throws IOException {
            if (count <= 0) {
                return;
            }
            bytes += count;
            if (bytes > limit) {
                throw new IOException("Expanded player data exceeds its limit.");
            }
        }

        @Override
        public int read() throws IOException {
            int result = in.read();
            if (result != -1) {
                consumed(1);
            }
            return result;
        }

        @Override
        public int read(byte[] data, int offset, int length) throws IOException {
            int result = in.read(data, offset, length);
            consumed(result);
            return result;
        }

        @Override
        public long skip(long length) throws IOException {
            // Skipped bytes count too, because skipping still decompresses them.
            long result = in.skip(length);
            consumed(result);
            return result;
        }
    }
}
