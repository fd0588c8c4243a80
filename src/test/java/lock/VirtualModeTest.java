/*
 * A 1.16.5 server, where the lock leaves the inventory as it is and only rewrites what alice's
 * client is shown. The tests check that slot packets keep showing the map, that unlock clears
 * stray copies, that an offline player's lock is dropped by order id, and that shutdown shows the
 * real items.
 */
package lock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.PacketContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

/**
 * a 1.16 server, where the lock shows the map through packets only (VIRTUAL mode)
 */
class VirtualModeTest extends PluginTest {

    @Override
    String version() {
        return "1.16.5-R0.1-SNAPSHOT";
    }

    @Override
    Material mapType() {
        return Material.FILLED_MAP;
    }

    /**
     * Newer maps hold their view in MapMeta rather than in durability.
     */
    private void assertMap(ItemStack item) {
        assertEquals(Material.FILLED_MAP, item.getType());
        assertEquals(this.map.getId(), ((MapMeta) item.getItemMeta()).getMapView().getId());
    }

    /**
     * Setting slot 0 to stone and resending the whole inventory still show the map in slot 36, so
     * the player window's packets are rewritten. A window-items packet for window 1 keeps the null
     * at index 36, so only window 0 is changed.
     */
    @Test
    void lockShowsTheMapInTheHeldSlotWithoutChangingTheInventory() {
        this.player.shownHeldSlot = 4;
        assertTrue(this.lock());
        assertEquals(Material.DIAMOND, this.player.getInventory().getItem(0).getType());
        assertEquals(0, this.player.shownHeldSlot);
        assertMap(this.player.shownSlots[36]);
        this.player.getInventory().setItem(0, new ItemStack(Material.STONE));
        assertMap(this.player.shownSlots[36]);
        this.player.updateInventory();
        assertMap(this.player.shownSlots[36]);

        PacketContainer chest = new PacketContainer(PacketType.Play.Server.WINDOW_ITEMS);
        List<ItemStack> items = new ArrayList<ItemStack>(Collections.nCopies(46, (ItemStack) null));
        chest.getIntegers().write(0, 1);
        chest.getItemListModifier().write(0, items);
        ProtocolLibrary.getProtocolManager().sendServerPacket(this.player, chest);
        assertNull(chest.getItemListModifier().read(0).get(36));
    }

    /**
     * Slot 5 gets a copy of the shown map item; unlock removes it from the real inventory and the
     * diamond is shown again.
     */
    @Test
    void unlockPlayerClearsStrayCopiesAndShowsTheRealSlot() {
        assertTrue(this.lock());
        this.player.getInventory().setItem(5, this.player.shownSlots[36]);
        this.player.addPotionEffect(PotionEffectType.BLINDNESS);
        assertTrue(this.service.unlockPlayer(this.player, true));
        assertNull(this.player.getInventory().getItem(5));
        assertEquals(Material.DIAMOND, this.player.shownSlots[36].getType());
        assertFalse(this.player.hasPotionEffect(PotionEffectType.BLINDNESS));
    }

    /**
     * In REAL mode an offline player is only marked pendingUnlock; here the lock leaves the file
     * at once and does not return on rejoin.
     */
    @Test
    void unlockOrderDropsTheLockOfAnOfflinePlayer() throws Exception {
        assertTrue(this.lock());
        this.server.quit(this.player);
        this.service.unlockOrder("order-1", true);
        assertFalse(this.stateFile().contains("order-1"));
        this.player = this.server.join("alice");
        this.server.tick(5);
        assertFalse(this.service.isLocked(this.player));
    }

    /**
     * After the stop, the client shows the diamond again and the blindness is gone; the lock is
     * out of memory but kept in the file, and a later change to slot 0 reaches the client
     * unchanged.
     */
    @Test
    void shutdownShowsTheRealInventoryAndKeepsTheSavedLock() throws Exception {
        assertTrue(this.lock());
        this.player.addPotionEffect(PotionEffectType.BLINDNESS);
        this.server.stop();
        assertEquals(Material.DIAMOND, this.player.shownSlots[36].getType());
        assertFalse(this.player.hasPotionEffect(PotionEffectType.BLINDNESS));
        assertFalse(this.service.isLocked(this.player));
        assertTrue(this.stateFile().contains("order-1"));
        this.player.getInventory().setItem(0, new ItemStack(Material.STONE));
        assertEquals(Material.STONE, this.player.shownSlots[36].getType());
    }
}
