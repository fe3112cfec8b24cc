// Stand-in server part (not Bukkit API): the one flat world, for the 9000MCAuth tests and console.
package standin.server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;

/** World "world": stone below y=64, air from 64 up, heights -64 to 320, border ±29,999,984, spawn (0.5, 64, 0.5). */
final class FlatWorld implements World, WorldBorder {
    static final UUID UID = UUID.nameUUIDFromBytes("standin:world".getBytes(StandardCharsets.UTF_8));
    private static final double BORDER_SIZE = 59_999_968;
    private final File folder;

    FlatWorld(File folder) {
        this.folder = folder;
    }

    @Override public String getName() { return "world"; }
    @Override public UUID getUID() { return UID; }
    @Override public File getWorldFolder() { return folder; }
    @Override public int getMinHeight() { return -64; }
    @Override public int getMaxHeight() { return 320; }
    @Override public WorldBorder getWorldBorder() { return this; }
    @Override public Location getSpawnLocation() { return new Location(this, 0.5, 64, 0.5); }
    @Override public Block getBlockAt(int x, int y, int z) { return new FlatBlock(x, y, z); }
    @Override public Block getBlockAt(Location location) { return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ()); }


    @Override public double getSize() { return BORDER_SIZE; }
    @Override public Location getCenter() { return new Location(this, 0, 0, 0); }

    @Override
    public boolean isInside(Location location) {
        double half = BORDER_SIZE / 2;
        double x = Math.floor(location.getX()), z = Math.floor(location.getZ());
        return location.getWorld() == this && x >= -half && x < half && z >= -half && z < half;
    }

    @Override public String toString() { return "CraftWorld{name=world}"; }

    private final class FlatBlock implements Block {
        private final int x, y, z;

        FlatBlock(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        /**
         * Block types depend on height alone: x and z never change the result, and every call
         * builds a new FlatBlock, so no block can be changed or stored as in a generated world.
         */
        @Override
        public Material getType() {
            if (y < getMinHeight() || y >= getMaxHeight()) return Material.VOID_AIR;
            return y < 64 ? Material.STONE : Material.AIR;
        }

        @Override public Block getRelative(int modX, int modY, int modZ) { return new FlatBlock(x + modX, y + modY, z + modZ); }
        @Override public boolean isPassable() { return !getType().isSolid(); }
        @Override public boolean isLiquid() { return getType() == Material.WATER || getType() == Material.LAVA; }

        @Override public boolean equals(Object object) { return object instanceof FlatBlock other && other.x == x && other.y == y && other.z == z; }
        @Override public int hashCode() { return (x * 31 + y) * 31 + z; }
        @Override public String toString() { return "CraftBlock{pos=" + x + "," + y + "," + z + ",type=" + getType() + "}"; }
    }
}
