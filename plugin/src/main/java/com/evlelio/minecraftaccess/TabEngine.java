/*
 * Defines the player-list renderer contract and how it is built. open returns a TabApiAdapter. If
 * construction throws a RuntimeException or LinkageError, it returns an inert engine from missing
 * instead, which refuses every paint and reports a fixed reason through problem.
 */
package com.evlelio.minecraftaccess;

import java.util.UUID;

import org.bukkit.Bukkit;

interface TabEngine extends AutoCloseable {
   boolean nativeReady();
   /**
    * Reports the legacy plugin as present whenever the plugin manager knows one registered under
    * that name; implementations use this to stand down.
    */
   default boolean legacyPresent() { return Bukkit.getPluginManager().getPlugin("TAB") != null; }
   boolean refresh();
   /**
    * Does nothing by default; only engines that track per-round conflicts override it.
    */
   default void beginPaint() {}
   boolean show(UUID uuid, String header, String footer, String prefix, String name, String suffix, boolean team9000, String nameColor);
   void clear(UUID uuid);
   void clearAll();
   int count();
   String problem();
   @Override void close();

   static TabEngine open() {
      try { return new TabApiAdapter(); }
      catch (RuntimeException | LinkageError error) { return missing("The native player-list renderer could not initialize. Restart Minecraft."); }
   }

   static TabEngine missing(String reason) {
      // Every method is a no-op or returns false, zero or the given reason, so callers can use it
      // like a working engine.
      return new TabEngine() {
         @Override public boolean nativeReady() { return false; }
         @Override public boolean refresh() { return false; }
         @Override public boolean show(UUID uuid, String header, String footer, String prefix, String name, String suffix, boolean team9000, String nameColor) { return false; }
         @Override public void clear(UUID uuid) {}
         @Override public void clearAll() {}
         @Override public int count() { return 0; }
         @Override public String problem() { return reason; }
         @Override public void close() {}
      };
   }
}
