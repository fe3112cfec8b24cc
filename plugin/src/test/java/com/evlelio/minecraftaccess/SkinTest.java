/*
 * Checks the /skin command against one website shared by the whole class. Menu clicks, names and
 * links change the player's textures, refusals from the website reach chat, and the old skin
 * command points players to the website. The texture helper reads the player's textures through
 * show, and decoded turns the base64 value into JSON text. Each test starts its own server folder;
 * tests that change website settings restore them in finally, because the changes would otherwise
 * carry into later tests. The last test runs in standalone mode, without the website.
 */
package com.evlelio.minecraftaccess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.server.Console;
import standin.website.Website;

/** /skin in website mode (menu, names, the /sr notice, the website's refusals) and in standalone mode. */
class SkinTest {
    /**
     * Created once for the class, so a setting changed by one test stays in place for the
     * following ones unless it is reset.
     */
    private static Website site;

    @BeforeAll
    static void website() throws Exception {
        site = Harness.website();
    }

    @AfterAll
    static void close() {
        site.close();
    }

    @Test
    void menuClickAndNameLandOnTheProfile() throws Exception {
        Console server = Harness.server("skins-website", Harness.config(site));
        try {
            Harness.verified(server, site, "Alex");
            // Verification applies a skin on its own before any command is given.
            server.await("\\[Alex\\] .*Skin changed to ", 5_000);
            server.execute("cmd Alex /skin");
            server.execute("show Alex");
            // Slot 2 of the opened menu holds the Alex preset; clicking it applies that default
            // profile, unsigned.
            server.await("\\[show Alex\\]   slot 2: PLAYER_HEAD x1 \"Use Alex\"", 5_000);
            server.execute("click Alex 2");
            server.await("\\[Alex\\] .*Skin changed to Alex\\.", 5_000);
            assertEquals(DefaultSkinProfiles.ALEX.value() + " unsigned", texture(server));
            server.execute("cmd Alex /skin Notch");
            server.await("\\[Alex\\] .*Skin changed to Notch\\.", 5_000);
            // The textures value decodes to JSON that names the profile looked up.
            assertTrue(decoded(server).contains("\"profileName\":\"Notch\""));
            server.execute("cmd Alex /sr");
            server.await("\\[Alex\\] .*Server skin settings are managed on the website\\.", 5_000);
        } finally {
            server.close();
        }
    }

    @Test
    void withTheOldSkinPluginStillInstalledVerificationBlamesNoWebsite() throws Exception {
        // A first start creates the folder with the extra jar, whose plugin.yml is edited before
        // the second start.
        Harness.server("skins-legacy", Harness.config(site), "sethome").close();
        Path folder = Harness.WORK.resolve("skins-legacy");
        // The SetHome stand-in renamed: the old skin plug-in is only looked up by its name.
        try (FileSystem jar = FileSystems.newFileSystem(folder.resolve("plugins").resolve("sethome.jar"))) {
            // A write through the zip file system replaces the entry inside the jar, and the
            // change is stored when the file system closes.
            Files.writeString(jar.getPath("plugin.yml"), "name: SkinsRestorer\nversion: 15.0.0\nmain: com.downthepark.sethome.SetHome\n");
        }
        Console server = new Console(folder);
        try {
            Harness.verified(server, site, "Alex");
            server.execute("wait 1");
            server.execute("cmd Alex /skin");
            server.await("\\[Alex\\] .*The server is finishing the skin engine update\\.", 5_000);
            // The player is told about the update, and no line blames the website for settings it
            // could not confirm.
            assertTrue(server.output().stream().noneMatch(line -> line.contains("could not confirm")));
        } finally {
            server.close();
        }
    }

    @Test
    void menuOpenedAtVerificationStillAppliesTheSkinAndTakesAClickAMinuteLater() throws Exception {
        Console server = Harness.server("skins-menu-early", Harness.config(site));
        try {
            Harness.verified(server, site, "Alex");
            server.execute("cmd Alex /skin");
            server.await("\\[Alex\\] .*Skin changed to ", 5_000);
            // The menu stays open past the skin state's 60-second lease; a click then still counts.
            server.execute("wait 61");
            server.execute("click Alex 2");
            server.await("\\[Alex\\] .*Skin changed to Alex\\.", 5_000);
        } finally {
            server.close();
        }
    }

    @Test
    void mistakesAreRefusedAndAnUnknownNameFallsBackToSteve() throws Exception {
        Console server = Harness.server("skins-mistakes", Harness.config(site));
        try {
            Harness.verified(server, site, "Alex");
            server.await("\\[Alex\\] .*Skin changed to ", 5_000);
            server.execute("cmd Alex /skin not a name");
            server.await("\\[Alex\\] .*Use /skin, /skin <Minecraft name or HTTPS skin link>", 5_000);
            // A localhost link is refused because it is not public.
            server.execute("cmd Alex /skin https://localhost/a.png");
            server.await("\\[Alex\\] .*Use a valid Minecraft username or a public HTTPS skin link\\.", 5_000);
            server.execute("cmd Alex /skin Nobody123");
            server.await("\\[Alex\\] .*That Minecraft username was not found\\. Using Steve\\.", 5_000);
            // An unknown name falls back to the Steve profile, unsigned.
            assertEquals(DefaultSkinProfiles.STEVE.value() + " unsigned", texture(server));
            // With links switched off the website refuses one, and its reason reaches the player.
            site.execute("set skins.allow_urls false");
            server.execute("cmd Alex /skin https://skins.example.com/a.png");
            server.await("\\[Alex\\] .*Skin links are disabled on this server\\.", 5_000);
        } finally {
            // Restores the shared website's setting even if an await above fails.
            site.execute("set skins.allow_urls true");
            server.close();
        }
    }

    @Test
    void aChoiceRefusedAsStaleRefreshesOnTheNextSkinCommand() throws Exception {
        Console server = Harness.server("skins-stale", Harness.config(site));
        try {
            Harness.verified(server, site, "Alex");
            server.await("\\[Alex\\] .*Skin changed to ", 5_000);
            // The choice changes on the website; the next one from the game is refused, then goes through.
            site.execute("set accounts.Alex.skin {\"mode\":\"default\"}");
            server.execute("cmd Alex /skin Notch");
            // The website treats the game's choice as stale and refuses it; the identical command
            // right after succeeds.
            server.await("\\[Alex\\] .*Your skin preference changed elsewhere\\.", 5_000);
            server.execute("cmd Alex /skin Notch");
            server.await("\\[Alex\\] .*Skin changed to Notch\\.", 5_000);
            // Skins are switched off: after the refusal the menu shows the presets disabled.
            site.execute("set skins.enabled false");
            server.execute("cmd Alex /skin jeb_");
            server.await("\\[Alex\\] .*Custom skins are disabled on this server\\.", 5_000);
            server.execute("cmd Alex /skin");
            // With skins disabled, opening the menu reports the fallback to Steve.
            server.await("\\[Alex\\] .*Custom skins are disabled for this selection; using Steve\\.", 5_000);
            server.execute("show Alex");
            // Slot 9 shows a preset head marked as disabled by an administrator.
            server.await("\\[show Alex\\]   slot 9: PLAYER_HEAD x1 \"Notch\" \\| Disabled by an administrator\\.", 5_000);
        } finally {
            // Resets both shared settings for the tests that follow.
            site.execute("set skins.enabled true");
            site.execute("set accounts.Alex.skin {\"mode\":\"auto\"}");
            server.close();
        }
    }

    @Test
    void retryOfALapsedButAppliedSkinRunsOnce() throws Exception {
        Console server = Harness.server("skins-lapsed", Harness.config(site));
        try {
            Harness.verified(server, site, "Alex");
            server.await("\\[Alex\\] .*Skin changed to ", 5_000);
            // A setting the plug-in cannot read lapses the skin state; once it is fixed, /skin retry refreshes it.
            site.execute("set skins.enabled yes");
            server.execute("cmd Alex /skin retry");
            server.await("\\[Alex\\] .*could not confirm your current skin settings", 5_000);
            site.execute("set skins.enabled true");
            server.execute("cmd Alex /skin retry");
            server.await("\\[Alex\\] .*Skin changed to your Minecraft account\\.", 5_000);
            // The retry runs only once, so no line reports one still running.
            assertTrue(server.output().stream().noneMatch(line -> line.contains("still running")));
        } finally {
            site.execute("set skins.enabled true");
            server.close();
        }
    }

    @Test
    void standaloneAlexAndRetryApplyWithoutWebsite() throws Exception {
        // The configuration enables only standalone mode, so no website is involved.
        Console server = Harness.server("skins-standalone", "standalone:\n  enabled: true\n");
        try {
            server.execute("join Alex");
            server.execute("cmd Alex /skin alex");
            server.await("\\[Alex\\] .*Skin applied by the 9000INC engine\\.", 5_000);
            assertEquals(DefaultSkinProfiles.ALEX.value() + " unsigned", texture(server));
            server.execute("cmd Alex /skin steve");
            server.await("\\[Alex\\] .*Skin applied by the 9000INC engine\\.", 5_000);
            server.execute("cmd Alex /skin https://skins.example.com/a.png");
            // In this standalone configuration the link is refused, with the list of accepted
            // choices.
            server.await("\\[Alex\\] .*Choose Steve, Alex, a Minecraft username, or an enabled HTTPS skin link\\.", 5_000);
            // The retry applies Steve again, the last preset applied before the refused link.
            server.execute("cmd Alex /skin retry");
            server.await("\\[Alex\\] .*Skin applied by the 9000INC engine\\.", 5_000);
            assertEquals(DefaultSkinProfiles.STEVE.value() + " unsigned", texture(server));
        } finally {
            server.close();
        }
    }

    /** The player's textures property as `show` prints it: value and "signed" or "unsigned". */
    private static String texture(Console server) {
        server.execute("show Alex");
        // Keeps only the text after the label: the value, a space, then signed or unsigned.
        return server.await("\\[show Alex\\] skin textures: ", 5_000).replaceFirst(".*skin textures: ", "");
    }

    private static String decoded(Console server) {
        // Decodes only the first field, the base64 value, as UTF-8.
        return new String(Base64.getDecoder().decode(texture(server).split(" ")[0]), StandardCharsets.UTF_8);
    }
}
