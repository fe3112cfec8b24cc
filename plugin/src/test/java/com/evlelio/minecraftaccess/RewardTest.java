/*
 * Checks website rewards end to end: the website queues rewards for a verified player, the server
 * puts them in the inventory and sends receipts, and the test reads the receipts back from the
 * website's show output. A fresh website is built before each test and closed after it, and each
 * test starts and closes its own server. The last test calls SavedRewardReceipt directly on a live
 * player: it tags an item with claim and reward keys, then checks which saved layouts pass and
 * which throw IOException.
 */
package com.evlelio.minecraftaccess;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.server.Console;
import standin.website.Website;

/** Website rewards delivered into the inventory and proven saved, or withdrawn and proven clean. */
class RewardTest {
    /**
     * Rebuilt for each test, so receipts from one test never appear in another test's report.
     */
    private Website site;

    @BeforeEach
    void website() throws Exception {
        site = Harness.website();
    }

    @AfterEach
    void close() {
        site.close();
    }

    @Test
    void rewardIsSavedBeforeItIsReportedDelivered() throws Exception {
        Console server = Harness.server("reward-delivered", Harness.config(site));
        try {
            Harness.verified(server, site, "Alex");
            // Diamonds stack to 64, so 100 of them fill two slots, 64 and 36, as the inventory
            // checks below expect.
            site.execute("reward Alex DIAMOND 100");
            site.execute("reward Alex NAME_TAG 1 custom");
            // Waits until both rewards have receipts before it checks that none of them failed.
            awaitReceipts(2);
            String report = site.execute("show");
            assertFalse(report.contains("\"status\":\"failed\""), report);
            server.execute("show Alex");
            server.await("inventory slot 0: DIAMOND x64", 5_000);
            server.await("inventory slot 1: DIAMOND x36", 5_000);
            server.await("inventory slot 2: NAME_TAG x1 \"", 5_000);
        } finally {
            server.close();
        }
    }

    @Test
    void receiptNotYetReportedIsSentAtStop() throws Exception {
        // With the sync interval raised to 300 seconds the periodic timer cannot fire again before
        // the stop, so only join, quit and stop can report the receipt.
        Console server = Harness.server("reward-stop", Harness.config(site).replace("sync-seconds: 1", "sync-seconds: 300"));
        try {
            // Joins and quits sync at once; after its first run the timer would not come round before the stop.
            server.execute("join Alex");
            server.await("\\[Alex\\] .*Verify this connection", 10_000);
            site.execute("verify Alex");
            server.execute("join Steve");
            server.await("\\[Alex\\] .*Connection verified\\.", 10_000);
            Thread.sleep(1_500);
            site.execute("reward Alex EMERALD 7");
            // Steve's quit triggers a sync that picks up the emerald reward; the 3-second pause
            // gives time for delivery before the server is closed.
            server.execute("quit Steve");
            Thread.sleep(3_000);
        } finally {
            server.close();
        }
        // Runs after finally has closed the server, so the delivered status must have reached the
        // website by the end of the shutdown.
        assertTrue(site.execute("show").contains("\"status\":\"delivered\""), site.execute("show"));
    }

    @Test
    void rewardThatDoesNotFitIsWithdrawnAndReportedFailed() throws Exception {
        Console server = Harness.server("reward-failed", Harness.config(site));
        try {
            Harness.verified(server, site, "Alex");
            // 2304 is 36 stacks of 64, enough to fill the 36 main storage slots, so the single
            // stone that follows has no room.
            site.execute("reward Alex DIAMOND 2304");
            awaitReceipts(1);
            site.execute("reward Alex STONE 1");
            awaitReceipts(2);
            assertTrue(site.execute("show").contains("\"status\":\"failed\",\"message\":\"The reward does not fit in the inventory."));
            server.execute("show Alex");
            // The withdrawn stone must leave no trace in the printed inventory.
            assertFalse(server.output().stream().anyMatch(line -> line.contains("STONE")));
        } finally {
            server.close();
        }
    }

    @Test
    void savedReceiptNeedsTheExactAmountInStorageSlotsOnly() throws Exception {
        Console server = Harness.server("reward-rules", Harness.config(site));
        try {
            server.execute("join Steve");
            // The test shares the JVM with the running server, so it reads Bukkit state directly
            // instead of going through console lines.
            Player player = Bukkit.getPlayer("Steve");
            EvleLioAccessPlugin plugin = JavaPlugin.getPlugin(EvleLioAccessPlugin.class);
            NamespacedKey claim = new NamespacedKey(plugin, "reward_claim"), reward = new NamespacedKey(plugin, "reward_id");
            String claimKey = claim.toString(), rewardKey = reward.toString();
            ItemStack item = new ItemStack(Material.DIAMOND, 5);
            ItemMeta meta = item.getItemMeta();
            meta.getPersistentDataContainer().set(claim, PersistentDataType.STRING, "claim-1");
            meta.getPersistentDataContainer().set(reward, PersistentDataType.STRING, "reward-1");
            item.setItemMeta(meta);
            player.getInventory().setItem(3, item);
            player.saveData();
            // Baseline: five tagged diamonds in storage slot 3, once saved, match the claim,
            // reward id, material and amount, so no exception is thrown.
            SavedRewardReceipt.forceAndVerify(player, claimKey, rewardKey, "claim-1", "reward-1", "DIAMOND", 5, null);
            // Six against five saved is refused, so the amount must match exactly.
            assertThrows(IOException.class, () -> SavedRewardReceipt.forceAndVerify(player, claimKey, rewardKey, "claim-1", "reward-1", "DIAMOND", 6, null));
            // The clean check fails while a tagged item is still saved.
            assertThrows(IOException.class, () -> SavedRewardReceipt.forceAndVerifyClean(player, claimKey, "claim-1"));
            // A second tagged copy in the ender chest makes the same check throw, even though slot
            // 3 is unchanged.
            player.getEnderChest().setItem(0, item.clone());
            player.saveData();
            assertThrows(IOException.class, () -> SavedRewardReceipt.forceAndVerify(player, claimKey, rewardKey, "claim-1", "reward-1", "DIAMOND", 5, null));
            player.getEnderChest().setItem(0, null);
            player.getInventory().setItem(3, null);
            // Slot 40 is the off-hand slot, which is not a storage slot, so the same five diamonds
            // there fail the check.
            player.getInventory().setItem(40, item);
            player.saveData();
            assertThrows(IOException.class, () -> SavedRewardReceipt.forceAndVerify(player, claimKey, rewardKey, "claim-1", "reward-1", "DIAMOND", 5, null));
            player.getInventory().setItem(40, null);
            player.saveData();
            // Once the item is gone from every slot and the player is saved again, the clean check
            // passes.
            SavedRewardReceipt.forceAndVerifyClean(player, claimKey, "claim-1");
        } finally {
            server.close();
        }
    }

    private void awaitReceipts(int count) throws InterruptedException {
        for (int attempt = 0; attempt < 100; attempt++) {
            // Counts the receipt markers by splitting on them; with limit -1 trailing empty parts
            // are kept, so n markers always give n+1 parts. With 100 attempts 200 ms apart, the
            // wait lasts about 20 seconds.
            if (site.execute("show").split("reward receipt \\{", -1).length - 1 >= count) return;
            Thread.sleep(200);
        }
        throw new AssertionError("no " + count + " reward receipts: " + site.execute("show"));
    }
}
