/*
 * Replaces an online player's skin texture in place and confirms that the change held. At
 * construction it picks a transport: the Paper profile API, found by reflection, or, failing that,
 * a ProtocolLib packet path for Spigot. On the server thread, apply checks that the request is
 * still current and asks the transport for a Prepared object holding both the new and the original
 * profile. It installs the new one, then two ticks later calls matches and reports a single
 * ApplyResult to the callback. Native members are resolved once per transport through
 * uniqueMethod, uniqueConstructor and uniqueField, and each fails unless exactly one candidate
 * fits.
 */
package com.evlelio.minecraftaccess;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.utility.MinecraftReflection;
import com.comphenix.protocol.wrappers.WrappedGameProfile;
import com.comphenix.protocol.wrappers.WrappedSignedProperty;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

final class JavaSkinApplyEngine {
    /**
     * applied is true only on the path where the delayed check confirms the profile; every other
     * outcome carries false and a message meant for the player.
     */
    record ApplyResult(boolean applied, String message) {}

    private final EvleLioAccessPlugin plugin;
    private final Transport transport;
    /**
     * Stays empty unless the Spigot fallback could not be set up; once set, it keeps available
     * false for the engine's whole lifetime.
     */
    private String failure = "";
    /**
     * Set only by close and never cleared, so a closed engine refuses all later and pending work.
     */
    private boolean closed;

    JavaSkinApplyEngine(EvleLioAccessPlugin plugin) {
        this.plugin = plugin;
        Transport selected = null;
        try {
            // Paper is tried first; a missing class or method makes the constructor throw, which
            // leaves selected null and moves on to ProtocolLib.
            selected = new PaperTransport();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
            // No Paper profile API; the ProtocolLib transport is tried below.
        }
        if (selected == null) {
            // Reached only when Paper failed; if ProtocolLib is absent or unsupported, transport
            // stays null and failure holds the reason.
            if (Bukkit.getPluginManager().isPluginEnabled("ProtocolLib")) {
                try {
                    selected = new SpigotTransport();
                } catch (ReflectiveOperationException | RuntimeException | LinkageError unsupported) {
                    failure = "The installed ProtocolLib does not support this server's skin refresh packets. Update ProtocolLib and restart.";
                }
            } else {
                failure = "Spigot skin refresh requires ProtocolLib. Install the supported ProtocolLib build and restart.";
            }
        }
        this.transport = selected;
    }

    boolean available() {
        // transport.available is evaluated on every call, so ProtocolLib being disabled or closed
        // later also makes the engine unavailable.
        return !closed && transport != null && failure.isEmpty() && transport.available();
    }

    String message() {
        // Checks run in the same order as in available, so the text names the first reason
        // available would return false.
        if (closed) {
            return "Skin application is stopped.";
        }
        if (!failure.isEmpty()) {
            return failure;
        }
        if (transport == null || !transport.available()) {
            return "The skin packet transport is unavailable. Restart after updating the server dependencies.";
        }
        return transport instanceof PaperTransport
                ? "9000INC native Paper skin engine is ready."
                : "9000INC native Spigot skin engine is ready.";
    }

    /**
     * Apart from the exception thrown off the server thread, each path ends in one callback, given
     * either at once or from the task scheduled two ticks later.
     */
    void apply(Player player, SkinTexture texture, java.util.function.BooleanSupplier stillCurrent,
            java.util.function.Consumer<ApplyResult> callback) {
        if (!Bukkit.isPrimaryThread()) {
            throw new IllegalStateException("Skin application must run on the server thread.");
        }
        // Checked before anything else so that a stale request touches neither the transport nor
        // the profile.
        if (!current(player, stillCurrent)) {
            callback.accept(new ApplyResult(false, "The verified skin request changed."));
            return;
        }
        if (!available()) {
            callback.accept(new ApplyResult(false, message()));
            return;
        }
        // These player states are rejected before preparing, so the profile is never changed for
        // them.
        if (player.isDead() || player.isSleeping() || player.isInsideVehicle()
                || !player.getPassengers().isEmpty()) {
            callback.accept(new ApplyResult(false,
                    "Skin is saved. Leave the vehicle or bed, or finish respawning, then retry."));
            return;
        }

        Prepared prepared;
        try {
            // Neither transport's prepare assigns the profile the player uses; that happens only
            // inside apply, so a failure here leaves the player unchanged.
            prepared = transport.prepare(player, texture);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unsupported) {
            callback.accept(new ApplyResult(false,
                    "This player's native skin refresh could not be prepared. The profile was kept; reconnect before retrying."));
            return;
        }
        // Checked again so that a request superseded while preparing is not applied.
        if (!current(player, stillCurrent)) {
            callback.accept(new ApplyResult(false, "The verified skin request changed."));
            return;
        }

        try {
            prepared.apply();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            try {
                // Restore runs only if the request is still current and the new texture is already
                // installed; otherwise the profile is left as it is.
                if (current(player, stillCurrent) && prepared.matches()) {
                    prepared.restore();
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                // Restoring is best effort; the failure is reported below either way.
            }
            callback.accept(new ApplyResult(false,
                    "The skin refresh could not finish. Reconnect before retrying; no application was confirmed."));
            return;
        }
        // The new profile stays in place here; the caller is only told the request no longer
        // applies.
        if (!current(player, stillCurrent)) {
            callback.accept(new ApplyResult(false, "The verified skin request changed."));
            return;
        }

        // Confirmation is delayed by two ticks, so a profile change made by something else in the
        // meantime is reported as unconfirmed rather than as success.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!current(player, stillCurrent)) {
                callback.accept(new ApplyResult(false, "The verified skin request changed."));
                return;
            }
            boolean matched;
            try {
                matched = prepared.matches();
            } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
                callback.accept(new ApplyResult(false, "The applied player profile could not be confirmed."));
                return;
            }
            callback.accept(matched
                    ? new ApplyResult(true, "Skin applied by the 9000INC engine.")
                    : new ApplyResult(false,
                            "Another plugin changed the player profile; this skin was not confirmed."));
        }, 2L);
    }

    private boolean current(Player player, java.util.function.BooleanSupplier stillCurrent) {
        // The identity comparison with Bukkit.getPlayer rejects a Player object kept from an
        // earlier connection, since a reconnect yields a different instance for the same UUID.
        return !closed && plugin.isEnabled() && player != null && player.isOnline()
                && Bukkit.getPlayer(player.getUniqueId()) == player && stillCurrent.getAsBoolean();
    }

    /**
     * Scheduled confirmations are not cancelled; when they run they fail the current check and
     * report that the request changed.
     */
    void close() {
        closed = true;
    }

    private interface Transport {
        boolean available();

        Prepared prepare(Player player, SkinTexture texture) throws ReflectiveOperationException;
    }

    /**
     * One attempt's state: apply installs the new profile, matches checks that exactly one
     * textures property equals the requested value and signature, and restore puts back the
     * profile captured at prepare time.
     */
    private interface Prepared {
        void apply() throws ReflectiveOperationException;

        boolean matches() throws ReflectiveOperationException;

        void restore() throws ReflectiveOperationException;
    }

    private static final class PaperTransport implements Transport {
        private final Class<?> profileType;
        private final Constructor<?> property;
        private final Method getProfile;
        private final Method setProfile;
        private final Method setProperty;
        private final Method getProperties;
        private final Method profileId;
        private final Method profileName;
        private final Method getName;
        private final Method getValue;
        private final Method getSignature;

        /**
         * Members are looked up by exact name and signature; any missing one throws, which the
         * engine constructor catches before it falls back to ProtocolLib.
         */
        PaperTransport() throws ReflectiveOperationException {
            profileType = Class.forName("com.destroystokyo.paper.profile.PlayerProfile");
            Class<?> propertyType = Class.forName("com.destroystokyo.paper.profile.ProfileProperty");
            // Arguments are name, value and signature, matching the three strings passed in
            // prepare.
            property = propertyType.getConstructor(String.class, String.class, String.class);
            getProfile = Player.class.getMethod("getPlayerProfile");
            setProfile = Player.class.getMethod("setPlayerProfile", profileType);
            setProperty = profileType.getMethod("setProperty", propertyType);
            getProperties = profileType.getMethod("getProperties");
            profileId = profileType.getMethod("getId");
            profileName = profileType.getMethod("getName");
            getName = propertyType.getMethod("getName");
            getValue = propertyType.getMethod("getValue");
            getSignature = propertyType.getMethod("getSignature");
        }

        @Override
        public boolean available() {
            // Construction already proved the API exists, so there is nothing further to check.
            return true;
        }

        @Override
        public Prepared prepare(Player player, SkinTexture texture) throws ReflectiveOperationException {
            // original is kept for restore; selected is the profile that is edited and then
            // installed by apply.
            Object original = getProfile.invoke(player);
            Object selected = getProfile.invoke(player);
            if (!profileType.isInstance(original) || !profileType.isInstance(selected)) {
                throw new IllegalStateException("Unsupported Paper profile.");
            }
            // Refuses to edit a profile whose UUID or name differs from the player's, so a texture
            // is never attached to another identity.
            if (!player.getUniqueId().equals(profileId.invoke(selected))
                    || !player.getName().equals(profileName.invoke(selected))) {
                throw new IllegalStateException("Player profile identity differs.");
            }
            // An empty requested signature is passed as null, which stores an unsigned texture.
            setProperty.invoke(selected, property.newInstance(
                    "textures",
                    texture.value(),
                    texture.signature().isEmpty() ? null : texture.signature()));
            return new Prepared() {
                @Override
                public void apply() throws ReflectiveOperationException {
                    setProfile.invoke(player, selected);
                }

                @Override
                public boolean matches() throws ReflectiveOperationException {
                    Object profile = getProfile.invoke(player);
                    if (!player.getUniqueId().equals(profileId.invoke(profile))
                            || !player.getName().equals(profileName.invoke(profile))) {
                        return false;
                    }
                    Object properties = getProperties.invoke(profile);
                    // A getProperties result that is not a Collection is treated as a mismatch
                    // rather than an error.
                    if (!(properties instanceof Collection<?> values)) {
                        return false;
                    }
                    int found = 0;
                    for (Object value : values) {
                        if (!"textures".equals(getName.invoke(value))) {
                            continue;
                        }
                        // A stored null signature becomes "" through Objects.toString, so a
                        // request with signature "" matches an unsigned property; any textures
                        // entry with a different value fails the whole check at once.
                        if (!texture.value().equals(getValue.invoke(value))
                                || !texture.signature()
                                        .equals(Objects.toString(getSignature.invoke(value), ""))) {
                            return false;
                        }
                        found++;
                    }
                    // Exactly one entry is required: two identical textures entries give found 2,
                    // and none gives 0, and both return false.
                    return found == 1;
                }

                @Override
                public void restore() throws ReflectiveOperationException {
                    setProfile.invoke(player, original);
                }
            };
        }
    }

    private static final class SpigotTransport implements Transport {
        private final ProtocolManager manager;
        private final Constructor<?> removeConstructor;
        private final Constructor<?> respawnConstructor;
        private final Constructor<?> healthConstructor;
        private final Constructor<?> experienceConstructor;
        private final Constructor<?> heldSlotConstructor;
        private final Constructor<?> abilitiesConstructor;
        private final Constructor<?> effectConstructor;
        private final Method initializing;
        private final Method spawn;
        private final Method teleport;
        private final Method abilitiesGetter;
        private final Method effectsGetter;
        private final Method sendLevelInfo;
        private final Object playerList;
        private final Field profileField;
        private final Field connectionField;

        /**
         * Packet classes come from ProtocolLib's PacketType; constructors and methods are matched
         * by shape (static or not, parameter count and types, return type) rather than by name,
         * and each must match one candidate.
         */
        SpigotTransport() throws ReflectiveOperationException {
            manager = ProtocolLibrary.getProtocolManager();
            if (manager == null || manager.isClosed()) {
                throw new IllegalStateException("ProtocolLib is unavailable.");
            }
            Class<?> remove = packetClass(PacketType.Play.Server.PLAYER_INFO_REMOVE);
            Class<?> info = packetClass(PacketType.Play.Server.PLAYER_INFO);
            Class<?> respawn = packetClass(PacketType.Play.Server.RESPAWN);
            removeConstructor = remove.getConstructor(List.class);
            // A static factory on the player-info packet that takes a Collection of player handles
            // and returns the packet.
            initializing = uniqueMethod(info, method -> Modifier.isStatic(method.getModifiers())
                    && method.getReturnType() == info
                    && method.getParameterCount() == 1
                    && Collection.class.isAssignableFrom(method.getParameterTypes()[0]));
            // Two parameters: a non-primitive spawn-info value, then a byte; prepare passes 3 as
            // the byte.
            respawnConstructor = uniqueConstructor(respawn, constructor -> constructor.getParameterCount() == 2
                    && constructor.getParameterTypes()[1] == byte.class
                    && !constructor.getParameterTypes()[0].isPrimitive());
            // Arguments are health, food level and saturation, in the order used in prepare.
            healthConstructor = packetClass(PacketType.Play.Server.UPDATE_HEALTH)
                    .getConstructor(float.class, int.class, float.class);
            // Arguments are the experience bar, total experience and level.
            experienceConstructor = packetClass(PacketType.Play.Server.EXPERIENCE)
                    .getConstructor(float.class, int.class, int.class);
            heldSlotConstructor = packetClass(PacketType.Play.Server.HELD_ITEM_SLOT).getConstructor(int.class);

            Class<?> playerClass = MinecraftReflection.getEntityPlayerClass();
            Class<?> worldClass = MinecraftReflection.getWorldServerClass();
            Class<?> connectionClass = MinecraftReflection.getPlayerConnectionClass();
            // The only non-static field of the game-profile type anywhere in the native player
            // class hierarchy; apply and restore write it directly.
            profileField = uniqueField(playerClass, MinecraftReflection.getGameProfileClass());
            connectionField = uniqueField(playerClass, connectionClass);
            // A native player instance method that takes the world and returns the respawn
            // constructor's first parameter type; its result builds the respawn packet.
            spawn = uniqueMethod(playerClass, method -> !Modifier.isStatic(method.getModifiers())
                    && method.getReturnType() == respawnConstructor.getParameterTypes()[0]
                    && method.getParameterCount() == 1
                    && method.getParameterTypes()[0].isAssignableFrom(worldClass));
            teleport = connectionClass.getMethod("teleport", Location.class);
            // The native server handle, found through the server object's getHandle; sendLevelInfo
            // is looked up on its class.
            playerList = Bukkit.getServer().getClass().getMethod("getHandle").invoke(Bukkit.getServer());
            if (playerList == null) {
                throw new IllegalStateException("The native player list is unavailable.");
            }
            // The single void instance method taking exactly (native player, native world).
            sendLevelInfo = uniqueMethod(playerList.getClass(), method -> !Modifier.isStatic(method.getModifiers())
                    && method.getReturnType() == void.class
                    && method.getParameterCount() == 2
                    && method.getParameterTypes()[0] == playerClass
                    && method.getParameterTypes()[1] == worldClass);
            abilitiesConstructor = resolveAbilities(playerClass);
            // The getter must return exactly the type the chosen abilities constructor accepts.
            Class<?> abilitiesType = abilitiesConstructor.getParameterTypes()[0];
            abilitiesGetter = uniqueMethod(playerClass, method -> !Modifier.isStatic(method.getModifiers())
                    && method.getParameterCount() == 0
                    && method.getReturnType() == abilitiesType);
            // Accepts (int entity id, effect) or (int entity id, effect, boolean); effects passes
            // false for the boolean.
            effectConstructor = uniqueConstructor(packetClass(PacketType.Play.Server.ENTITY_EFFECT),
                    value -> (value.getParameterCount() == 2 || value.getParameterCount() == 3)
                            && value.getParameterTypes()[0] == int.class
                            && !value.getParameterTypes()[1].isPrimitive()
                            && (value.getParameterCount() == 2 || value.getParameterTypes()[2] == boolean.class));
            Class<?> effectType = effectConstructor.getParameterTypes()[1];
            // Chosen by its generic return type naming the effect type, so it must be a collection
            // of native effects.
            effectsGetter = uniqueMethod(playerClass, method -> !Modifier.isStatic(method.getModifiers())
                    && method.getParameterCount() == 0
                    && Collection.class.isAssignableFrom(method.getReturnType())
                    && method.getGenericReturnType().getTypeName().contains(effectType.getName()));
        }

        @Override
        public boolean available() {
            // Checked on every call, since ProtocolLib can be disabled or its manager closed after
            // construction.
            return Bukkit.getPluginManager().isPluginEnabled("ProtocolLib") && !manager.isClosed();
        }

        @Override
        public Prepared prepare(Player player, SkinTexture texture) throws ReflectiveOperationException {
            Object handle = player.getClass().getMethod("getHandle").invoke(player);
            Object world = player.getWorld().getClass().getMethod("getHandle").invoke(player.getWorld());
            Object original = profileField.get(handle);
            WrappedGameProfile current = WrappedGameProfile.fromHandle(original);
            if (!player.getUniqueId().equals(current.getUUID()) || !player.getName().equals(current.getName())) {
                throw new IllegalStateException("Player profile identity differs.");
            }
            // A new profile with the same UUID and name and a copy of all properties, with
            // textures replaced, so original stays unchanged for restore.
            WrappedGameProfile selected = new WrappedGameProfile(current.getUUID(), current.getName());
            selected.getProperties().putAll(current.getProperties());
            selected.getProperties().removeAll("textures");
            selected.getProperties().put("textures", new WrappedSignedProperty(
                    "textures", texture.value(), texture.signature().isEmpty() ? null : texture.signature()));

            Object respawn = respawnConstructor.newInstance(spawn.invoke(handle, world), (byte) 3);
            Object remove = removeConstructor.newInstance(List.of(player.getUniqueId()));
            initializing.invoke(null, List.of(handle));
            Object connection = connectionField.get(handle);
            // Cloned so that later movement does not alter the position the player is teleported
            // back to.
            Location location = player.getLocation().clone();
            // With health scaling on, the value is health / max(1, maxHealth) * scale: health 10,
            // max 20, scale 40 gives 10 / 20 * 40 = 20.
            Object health = healthConstructor.newInstance((float) (player.isHealthScaled()
                    ? player.getHealth() / Math.max(1.0D, player.getMaxHealth()) * player.getHealthScale()
                    : player.getHealth()), player.getFoodLevel(), player.getSaturation());
            Object experience = experienceConstructor.newInstance(player.getExp(), player.getTotalExperience(),
                    player.getLevel());
            Object heldSlot = heldSlotConstructor.newInstance(player.getInventory().getHeldItemSlot());
            Object abilities = abilitiesConstructor.newInstance(abilitiesGetter.invoke(handle));
            List<Object> effects = effects(handle, player);
            // Trackers other than the player who are online and can see them; these are re-sent
            // the entity after each refresh.
            List<Player> observers = manager.getEntityTrackers(player).stream()
                    .filter(viewer -> viewer != player && viewer.isOnline() && viewer.canSee(player))
                    .toList();

            // Every packet except player info is built here, so apply and restore both resend the
            // same snapshot of location, health, experience, slot and effects.
            return new Prepared() {
                @Override
                public void apply() throws ReflectiveOperationException {
                    // Writes the profile field directly, then refreshes clients so they see it.
                    profileField.set(handle, selected.getHandle());
                    refresh();
                }

                private void refresh() throws ReflectiveOperationException {
                    // Built anew on each refresh so that it carries whichever profile is in the
                    // field: the new one after apply, the original after restore.
                    Object info = initializing.invoke(null, List.of(handle));
                    for (Player viewer : Bukkit.getOnlinePlayers()) {
                        // The player and each viewer who can see them get a remove followed by a
                        // fresh info entry.
                        if (viewer == player || viewer.canSee(player)) {
                            send(viewer, remove);
                            send(viewer, info);
                        }
                    }
                    // The player then gets respawn, a teleport back to the saved location,
                    // abilities, level info, health, experience, effects, inventory and held slot;
                    // observers are re-tracked last.
                    send(player, respawn);
                    teleport.invoke(connection, location);
                    send(player, abilities);
                    sendLevelInfo.invoke(playerList, handle, world);
                    send(player, health);
                    send(player, experience);
                    for (Object effect : effects) {
                        send(player, effect);
                    }
                    player.updateInventory();
                    send(player, heldSlot);
                    manager.updateEntity(player, observers);
                }

                @Override
                public boolean matches() throws ReflectiveOperationException {
                    // Reads the native field directly, so a change made to it since apply shows up
                    // as a mismatch.
                    WrappedGameProfile actual = WrappedGameProfile.fromHandle(profileField.get(handle));
                    Collection<WrappedSignedProperty> values = actual.getProperties().get("textures");
                    // Same rule as the Paper check: exactly one textures property whose value
                    // equals the request and whose signature, with null read as "", also equals
                    // it.
                    return player.getUniqueId().equals(actual.getUUID())
                            && player.getName().equals(actual.getName())
                            && values.size() == 1
                            && values.stream().allMatch(value -> texture.value().equals(value.getValue())
                                    && texture.signature().equals(Objects.toString(value.getSignature(), "")));
                }

                @Override
                public void restore() throws ReflectiveOperationException {
                    // Puts back the object captured at prepare time and resends the same packet
                    // sequence.
                    profileField.set(handle, original);
                    refresh();
                }
            };
        }

        /**
         * Keeps public one-argument constructors with a non-primitive parameter whose type is
         * returned by exactly one no-argument instance method of the player; exactly one such
         * constructor must remain.
         */
        private Constructor<?> resolveAbilities(Class<?> playerClass) throws ReflectiveOperationException {
            Class<?> packet = packetClass(PacketType.Play.Server.ABILITIES);
            List<Constructor<?>> matches = new java.util.ArrayList<>();
            for (Constructor<?> constructor : packet.getConstructors()) {
                if (constructor.getParameterCount() != 1 || constructor.getParameterTypes()[0].isPrimitive()) {
                    continue;
                }
                Class<?> valueType = constructor.getParameterTypes()[0];
                List<Method> methods = methods(playerClass).stream()
                        .filter(method -> !Modifier.isStatic(method.getModifiers())
                                && method.getParameterCount() == 0
                                && method.getReturnType() == valueType)
                        .toList();
                if (methods.size() == 1) {
                    matches.add(constructor);
                }
            }
            if (matches.size() != 1) {
                throw new NoSuchMethodException("Player abilities packet is missing or ambiguous.");
            }
            return matches.get(0);
        }

        private List<Object> effects(Object handle, Player player) throws ReflectiveOperationException {
            // The Bukkit view is used only to skip the native lookup when the player has no
            // effects.
            if (player.getActivePotionEffects().isEmpty()) {
                return List.of();
            }
            Constructor<?> constructor = effectConstructor;
            Class<?> effectType = constructor.getParameterTypes()[1];
            List<Object> result = new java.util.ArrayList<>();
            for (Object effect : (Collection<?>) effectsGetter.invoke(handle)) {
                // Any element of the wrong type makes prepare throw, which apply reports as a
                // preparation failure.
                if (!effectType.isInstance(effect)) {
                    throw new IllegalStateException("Invalid native potion effect.");
                }
                result.add(constructor.getParameterCount() == 2
                        ? constructor.newInstance(player.getEntityId(), effect)
                        : constructor.newInstance(player.getEntityId(), effect, false));
            }
            return result;
        }

        private void send(Player receiver, Object packet) {
            // Wraps the native packet object so ProtocolLib can send it to that one receiver.
            manager.sendServerPacket(receiver, PacketContainer.fromPacket(packet));
        }

        private static Class<?> packetClass(PacketType type) {
            Class<?> value = type.getPacketClass();
            // A null class means this server has no such packet, which aborts construction of the
            // transport.
            if (value == null) {
                throw new IllegalStateException("A required skin refresh packet is unavailable.");
            }
            return value;
        }
    }

    /**
     * Public methods, inherited ones included, minus bridge and synthetic methods, so that
     * covariant-return bridges do not appear as duplicate matches.
     */
    private static List<Method> methods(Class<?> type) {
        List<Method> result = new java.util.ArrayList<>();
        for (Method method : type.getMethods()) {
            if (!method.isBridge() && !method.isSynthetic()) {
                result.add(method);
            }
        }
        return result;
    }

    private static Method uniqueMethod(Class<?> type, java.util.function.Predicate<Method> predicate)
            throws NoSuchMethodException {
        List<Method> matches = methods(type).stream().filter(predicate).toList();
        // Zero or several matches both fail, so a lookup by shape never silently picks one of
        // several candidates.
        if (matches.size() != 1) {
            throw new NoSuchMethodException("A required native skin method is missing or ambiguous.");
        }
        return matches.get(0);
    }

    private static Constructor<?> uniqueConstructor(Class<?> type, java.util.function.Predicate<Constructor<?>> predicate)
            throws NoSuchMethodException {
        List<Constructor<?>> matches = new java.util.ArrayList<>();
        // Only public constructors are considered.
        for (Constructor<?> value : type.getConstructors()) {
            if (predicate.test(value)) {
                matches.add(value);
            }
        }
        if (matches.size() != 1) {
            throw new NoSuchMethodException("A required native skin constructor is missing or ambiguous.");
        }
        return matches.get(0);
    }

    private static Field uniqueField(Class<?> type, Class<?> fieldType) throws ReflectiveOperationException {
        List<Field> matches = new java.util.ArrayList<>();
        // Walks every superclass short of Object and includes non-public fields; a field counts
        // only if its declared type equals fieldType exactly.
        for (Class<?> owner = type; owner != null && owner != Object.class; owner = owner.getSuperclass()) {
            for (Field field : owner.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && field.getType() == fieldType) {
                    matches.add(field);
                }
            }
        }
        // Fails when the match is not unique or cannot be made accessible, since the field must be
        // both read and written later.
        if (matches.size() != 1 || !matches.get(0).trySetAccessible()) {
            throw new NoSuchFieldException("A required native skin field is missing or inaccessible.");
        }
        return matches.get(0);
    }
}
