// Stand-in for the legacy SetHome 6.2.3 plug-in's main class: it does nothing; its presence is what 9000MCAuth checks.
package com.downthepark.sethome;

import org.bukkit.plugin.java.JavaPlugin;

public final class SetHome extends JavaPlugin {
}
