/*
 * A legacy server, where the map item carries its id as durability and replaces alice's held item.
 * The tests follow a lock from refusal or start, through saving, map sends and rejoins, to each
 * way it ends: unlock with or without the item, unlock by order id, re-enable, and the events,
 * commands and client packets that are cancelled, reset or turned into a cancel.
 */
package lock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.wrappers.EnumWrappers;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerLaunchProjectileEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

/**
 * a 1.12 server, where the lock puts the map into the inventory (REAL mode)
 */
class RealModeTest extends PluginTest {

    @Override
    String version() {
        return "1.12.2-R0.1-SNAPSHOT";
    }

    @Override
    Material mapType() {
        return Material.MAP;
    }

    /**
     * The original item handed to lock is a bare MAP too, so checking the type alone would pass
     * even without the id.
     */
    private void assertMap(ItemStack item) {
        assertEquals(Material.MAP, item.getType());
        assertEquals(this.map.getId(), item.getDurability());
    }

    /**
     * Slot 0 is cleared while the plugin is off, so the map there proves that enabling reapplies a
     * saved lock at once for a player already online, with no tick run.
     */
    @Test
    void enableWritesConfigAndRestoresLocksOfPlayersOnline() throws Exception {
        assertTrue(new File(this.plugin.getDataFolder(), "config.yml").isFile());
        assertTrue(this.lock());
        this.server.stop();
        this.player.getInventory().setItem(0, null);
        this.enable();
        assertTrue(this.service.isLocked(this.player));
        assertMap(this.player.getInventory().getItem(0));
    }

    /**
     * Window slot 36 is the first hotbar slot in the player's inventory window, so shownSlots[36]
     * is what the client shows in held slot 0. The map goes out once at lock, a second time by
     * tick 5 and a third time by tick 20.
     */
    @Test
    void lockPutsMapInHeldSlotSavesItAndSendsItThreeTimes() throws Exception {
        assertTrue(this.lock());
        assertMap(this.player.getInventory().getItem(0));
        assertMap(this.player.shownSlots[36]);
        assertTrue(this.stateFile().contains("orderId: order-1"));
        assertEquals(Collections.singletonList(HINT), this.player.messages);
        assertEquals(1, this.player.mapsSent.size());
        this.server.tick(5);
        assertEquals(2, this.player.mapsSent.size());
        this.server.tick(15);
        assertEquals(Arrays.asList(this.map, this.map, this.map), this.player.mapsSent);
    }

    /**
     * Each of the first five refusals leaves nothing saved: a blank order id, a null or AIR item,
     * a negative map id, an offline player. A second lock is refused while the first is in memory,
     * and again after a rejoin, when only the saved lock remains; the "already have" line is
     * counted once for the rejoined alice, and order-2 never reaches the file.
     */
    @Test
    void lockRefusesBadArgumentsOfflinePlayersAndSecondLocks() throws Exception {
        ItemStack mapItem = new ItemStack(Material.MAP);
        assertFalse(this.service.lockItem(this.player, " ", mapItem, 1));
        assertFalse(this.service.lockItem(this.player, "order-1", null, 1));
        assertFalse(this.service.lockItem(this.player, "order-1", new ItemStack(Material.AIR), 1));
        assertFalse(this.service.lockItem(this.player, "order-1", mapItem, -1));
        Player bob = this.server.join("bob");
        this.server.quit(bob);
        assertFalse(this.lock(bob, "order-1"));
        assertEquals("", this.stateFile());

        assertTrue(this.lock());
        assertFalse(this.lock(this.player, "order-2"));
        this.server.quit(this.player);
        this.player = this.server.join("alice");
        assertFalse(this.lock(this.player, "order-2"));
        assertEquals(1, this.count("You already have a payment map open. Type /yupay cancel to cancel it."));
        assertFalse(this.stateFile().contains("order-2"));
    }

    /**
     * Alice is moved to x 10.5 first, so her client showing x 0.5 afterwards means unlock sent her
     * back to where she was locked. The test adds the blindness itself, so unlock removes it
     * whatever gave it. A second unlock finds no lock and returns false.
     */
    @Test
    void unlockPlayerPutsTheReplacedItemBackAndSendsThePlayerToTheLockSpot() throws Exception {
        assertTrue(this.lock());
        this.player.addPotionEffect(PotionEffectType.BLINDNESS);
        this.player.teleport(new Location(this.world, 10.5, 64.0, 10.5, 0.0f, 0.0f));
        assertTrue(this.service.unlockPlayer(this.player, true));
        assertEquals(Material.DIAMOND, this.player.getInventory().getItem(0).getType());
        assertEquals(Material.DIAMOND, this.player.shownSlots[36].getType());
        assertFalse(this.player.hasPotionEffect(PotionEffectType.BLINDNESS));
        assertEquals(0.5, this.player.shownLocation.getX());
        assertFalse(this.stateFile().contains(this.player.getUniqueId().toString()));
        assertFalse(this.service.unlockPlayer(this.player, true));
    }

    /**
     * Slots 0 to 35 all hold stone, so the diamond has no room and is dropped into the world while
     * slot 0 keeps its stone. A copy of the map placed in slot 3 before each of the next two ticks
     * is gone after that tick.
     */
    @Test
    void unlockPlayerDropsTheItemThatDoesNotFitAndRemovesMapCopiesForTwoTicks() {
        assertTrue(this.lock());
        PlayerInventory inventory = this.player.getInventory();
        ItemStack mapItem = inventory.getItem(0).clone();
        for (int i = 0; i < 36; i++) {
            inventory.setItem(i, new ItemStack(Material.STONE));
        }
        assertTrue(this.service.unlockPlayer(this.player, true));
        assertEquals(Material.STONE, inventory.getItem(0).getType());
        assertEquals(Material.DIAMOND, this.world.drops.get(0).getType());
        for (int tick = 0; tick < 2; tick++) {
            inventory.setItem(3, mapItem);
            this.server.tick(1);
            assertNull(inventory.getItem(3));
        }
    }

    /**
     * With giveItem false the map stays in slot 0 and the diamond goes to the first free slot,
     * which is 1.
     */
    @Test
    void unlockPlayerWithoutGiveItemAddsTheItemAndLeavesTheMap() {
        assertTrue(this.lock());
        assertTrue(this.service.unlockPlayer(this.player, false));
        assertMap(this.player.getInventory().getItem(0));
        assertEquals(Material.DIAMOND, this.player.getInventory().getItem(1).getType());
    }

    /**
     * Alice and bob share order-1 and carol has order-2. Alice is unlocked at once and carol is
     * left alone; bob is offline, so he is only marked pendingUnlock in the file, and five ticks
     * after he rejoins his lock ends, the diamond is back in slot 0 and his entry leaves the file.
     */
    @Test
    void unlockOrderEndsItForPlayersOnlineAndOnJoinForThoseOnFile() throws Exception {
        Player bob = this.server.join("bob");
        bob.getInventory().setItem(0, new ItemStack(Material.DIAMOND));
        Player carol = this.server.join("carol");
        assertTrue(this.lock() && this.lock(bob, "order-1") && this.lock(carol, "order-2"));
        this.server.quit(bob);
        this.service.unlockOrder("order-1", true);
        assertFalse(this.service.isLocked(this.player));
        assertTrue(this.service.isLocked(carol));
        assertTrue(this.stateFile().contains("pendingUnlock: true"));

        bob = this.server.join("bob");
        this.server.tick(5);
        assertFalse(this.service.isLocked(bob));
        assertEquals(Material.DIAMOND, bob.getInventory().getItem(0).getType());
        assertFalse(this.stateFile().contains(bob.getUniqueId().toString()));
    }

    /**
     * The call from another thread leaves the lock in place until the next server tick.
     */
    @Test
    void unlockOrderOffTheMainThreadRunsAtTheNextTick() throws Exception {
        assertTrue(this.lock());
        Thread thread = new Thread(() -> this.service.unlockOrder("order-1", true));
        thread.start();
        thread.join();
        assertTrue(this.service.isLocked(this.player));
        this.server.tick(1);
        assertFalse(this.service.isLocked(this.player));
    }

    /**
     * After a quit the answer is false even though the file still holds order-1.
     */
    @Test
    void isLockedReadsMemoryOnly() throws Exception {
        assertTrue(this.lock());
        assertTrue(this.service.isLocked(this.player));
        this.server.quit(this.player);
        assertFalse(this.service.isLocked(this.player));
        assertTrue(this.stateFile().contains("order-1"));
    }

    /**
     * Slot 0 is emptied after the rejoin; for four ticks nothing happens, then the lock and the
     * map come back on the fifth. Once the lock's world is unloaded, a rejoin leaves alice
     * unlocked.
     */
    @Test
    void savedLockIsReappliedFiveTicksAfterRejoinUnlessItsWorldIsGone() {
        assertTrue(this.lock());
        this.server.quit(this.player);
        this.player = this.server.join("alice");
        this.player.getInventory().setItem(0, null);
        this.server.tick(4);
        assertFalse(this.service.isLocked(this.player));
        this.server.tick(1);
        assertTrue(this.service.isLocked(this.player));
        assertMap(this.player.getInventory().getItem(0));

        this.server.quit(this.player);
        this.server.unloadWorld("world");
        this.player = this.server.join("alice");
        this.server.tick(5);
        assertFalse(this.service.isLocked(this.player));
    }

    /**
     * From x 0.5 to 3.5 changes block, so the move is set back to x 0.5 but keeps the new yaw of
     * 90. A move to 0.7 stays within block 0 and passes unchanged.
     */
    @Test
    void moveToAnotherBlockIsTurnedBackWithTheNewAngles() {
        assertTrue(this.lock());
        PlayerMoveEvent move = new PlayerMoveEvent(this.player, this.player.getLocation(), new Location(this.world, 3.5, 64.0, 0.5, 90.0f, 10.0f));
        this.fire(move);
        assertEquals(0.5, move.getTo().getX());
        assertEquals(90.0f, move.getTo().getYaw());
        PlayerMoveEvent turn = new PlayerMoveEvent(this.player, this.player.getLocation(), new Location(this.world, 0.7, 64.0, 0.5, 45.0f, 0.0f));
        this.fire(turn);
        assertEquals(0.7, turn.getTo().getX());
    }

    /**
     * The shown slot goes from 4 back to 0. The second switch comes within three seconds and sends
     * no new warning; moving yupay_last_warn back by 3001 ms lets the third one warn again.
     */
    @Test
    void slotSwitchIsCancelledAndResentWithAWarningAtMostEvery3Seconds() {
        assertTrue(this.lock());
        this.player.shownHeldSlot = 4;
        PlayerItemHeldEvent held = new PlayerItemHeldEvent(this.player);
        this.fire(held);
        assertTrue(held.isCancelled());
        assertEquals(0, this.player.shownHeldSlot);
        this.fire(new PlayerItemHeldEvent(this.player));
        assertEquals(1, this.count(WARNING));
        this.player.setMetadata("yupay_last_warn", new FixedMetadataValue(this.plugin, System.currentTimeMillis() - 3001L));
        this.fire(new PlayerItemHeldEvent(this.player));
        assertEquals(2, this.count(WARNING));
    }

    /**
     * The lock is made anew for each trigger, and the hint is cleared so that only what the
     * trigger caused is checked: the event is cancelled, the lock is gone after one tick, the
     * diamond is back, and exactly one cancel message and one bass note at pitch 0.5 are sent,
     * recorded under the name SoundUtil found on this server. Once no lock is left, a click sends
     * nothing.
     */
    @Test
    void inventoryEntityAndDropActionsEndTheLock() {
        Event[] triggers = {new InventoryClickEvent(this.player), new InventoryDragEvent(this.player), new InventoryOpenEvent(this.player),
            new PlayerInteractEntityEvent(this.player), new PlayerDropItemEvent(this.player)};
        for (Event trigger : triggers) {
            assertTrue(this.lock());
            this.player.messages.clear();
            this.player.sounds.clear();
            this.fire(trigger);
            this.server.tick(1);
            assertTrue(trigger.isCancelled());
            assertFalse(this.service.isLocked(this.player));
            assertEquals(Collections.singletonList(CANCELLED), this.player.messages);
            assertEquals(Collections.singletonList("BLOCK_NOTE_BLOCK_BASS 0.5"), this.player.sounds);
            assertEquals(Material.DIAMOND, this.player.getInventory().getItem(0).getType());
        }
        this.player.messages.clear();
        this.fire(new InventoryClickEvent(this.player));
        assertTrue(this.player.messages.isEmpty());
    }

    /**
     * Checked with no tick run, so the warning is sent while the event is being handled.
     */
    @Test
    void blockInteractionIsCancelledWithTheWarning() {
        assertTrue(this.lock());
        PlayerInteractEvent interact = new PlayerInteractEvent(this.player);
        this.fire(interact);
        assertTrue(interact.isCancelled());
        assertEquals(1, this.count(WARNING));
    }

    /**
     * messages[0] is the lock hint, so subList(1, ...) holds only what /spawn caused, a single
     * warning. "/YP Cancel" in mixed case still gets through and ends the lock.
     */
    @Test
    void onlyCommandsWithAnAllowedPrefixRunWhileLocked() {
        assertTrue(this.lock());
        this.player.chat("/spawn");
        assertEquals(Collections.singletonList(WARNING), this.player.messages.subList(1, this.player.messages.size()));
        this.player.chat("/YP Cancel");
        assertFalse(this.service.isLocked(this.player));
    }

    /**
     * Sleeping, fishing, any damage, damage from an entity and hunger changes are all cancelled;
     * after unlock the same kind of damage event goes through.
     */
    @Test
    void lockedPlayerIsProtected() {
        assertTrue(this.lock());
        Entity zombie = new Entity(UUID.randomUUID());
        Event[] guarded = {new PlayerBedEnterEvent(this.player), new PlayerFishEvent(this.player), new EntityDamageEvent(this.player),
            new EntityDamageByEntityEvent(this.player, zombie), new FoodLevelChangeEvent(this.player)};
        for (Event event : guarded) {
            this.fire(event);
            assertTrue(event.isCancelled(), event.getClass().getSimpleName());
        }
        this.service.unlockPlayer(this.player, true);
        EntityDamageEvent hurt = new EntityDamageEvent(this.player);
        this.fire(hurt);
        assertFalse(hurt.isCancelled());
    }

    /**
     * These events exist only on some server versions. All are cancelled while locked, and by the
     * end the shown slot is back from 4 to 0; after unlock a pickup goes through.
     */
    @Test
    void versionOptionalHooksCancelForLockedPlayersOnly() {
        assertTrue(this.lock());
        this.player.shownHeldSlot = 4;
        Event[] hooked = {new PlayerSwapHandItemsEvent(this.player), new PlayerLaunchProjectileEvent(this.player),
            new PlayerPickupItemEvent(this.player), new EntityPickupItemEvent(this.player)};
        for (Event event : hooked) {
            this.fire(event);
            assertTrue(event.isCancelled(), event.getClass().getSimpleName());
        }
        assertEquals(0, this.player.shownHeldSlot);
        this.service.unlockPlayer(this.player, true);
        PlayerPickupItemEvent pickup = new PlayerPickupItemEvent(this.player);
        this.fire(pickup);
        assertFalse(pickup.isCancelled());
    }

    /**
     * true means the packet was dropped. Position is dropped and the client is sent back to x 0.5;
     * position with look is dropped, but the resend keeps its yaw 30 and pitch 40; look alone
     * passes. Held slot and use item are dropped, the first resetting the shown slot and the
     * second warning once; a stats request passes. Digging is dropped and ends the lock one tick
     * later, after which position passes; opening the inventory ends a new lock with no tick.
     */
    @Test
    void clientPacketsAreGuardedWhileLocked() {
        assertTrue(this.lock());
        this.player.teleport(new Location(this.world, 5.5, 64.0, 5.5, 0.0f, 0.0f));
        assertTrue(this.receive(PacketType.Play.Client.POSITION));
        assertEquals(0.5, this.player.shownLocation.getX());
        PacketContainer look = new PacketContainer(PacketType.Play.Client.POSITION_LOOK);
        look.getFloat().write(0, 30.0f).write(1, 40.0f);
        assertTrue(this.receive(look));
        assertEquals(30.0f, this.player.shownLocation.getYaw());
        assertEquals(40.0f, this.player.shownLocation.getPitch());
        assertFalse(this.receive(PacketType.Play.Client.LOOK));

        this.player.shownHeldSlot = 4;
        assertTrue(this.receive(PacketType.Play.Client.HELD_ITEM_SLOT));
        assertEquals(0, this.player.shownHeldSlot);
        assertTrue(this.receive(PacketType.Play.Client.USE_ITEM));
        assertEquals(1, this.count(WARNING));
        PacketContainer stats = new PacketContainer(PacketType.Play.Client.CLIENT_COMMAND);
        stats.getClientCommands().write(0, EnumWrappers.ClientCommand.REQUEST_STATS);
        assertFalse(this.receive(stats));

        assertTrue(this.receive(PacketType.Play.Client.BLOCK_DIG));
        assertTrue(this.service.isLocked(this.player));
        this.server.tick(1);
        assertFalse(this.service.isLocked(this.player));
        assertFalse(this.receive(PacketType.Play.Client.POSITION));

        assertTrue(this.lock());
        PacketContainer open = new PacketContainer(PacketType.Play.Client.CLIENT_COMMAND);
        open.getClientCommands().write(0, EnumWrappers.ClientCommand.OPEN_INVENTORY_ACHIEVEMENT);
        assertTrue(this.receive(open));
        assertFalse(this.service.isLocked(this.player));
    }

    /**
     * The first map sent is the same MapView the server created. A lock on id 99, which has no
     * view, still succeeds and only logs the line.
     */
    @Test
    void mapDataIsSentAndAMissingMapViewIsLogged() {
        assertTrue(this.lock());
        assertSame(this.map, this.player.mapsSent.get(0));
        this.service.unlockPlayer(this.player, true);
        assertTrue(this.service.lockItem(this.player, "order-2", new ItemStack(Material.MAP), 99));
        assertTrue(this.log.contains("Map view 99 not found (initial)"));
    }

    /**
     * The cancel message comes after the hint, with one bass note and the diamond back; a second
     * cancel with no lock sends nothing, so the list stays at two.
     */
    @Test
    void cancelCommandEndsTheSendersLock() {
        assertTrue(this.lock());
        this.player.chat("/yupay cancel");
        assertFalse(this.service.isLocked(this.player));
        assertEquals(CANCELLED, this.player.messages.get(1));
        assertEquals(Collections.singletonList("BLOCK_NOTE_BLOCK_BASS 0.5"), this.player.sounds);
        assertEquals(Material.DIAMOND, this.player.getInventory().getItem(0).getType());
        this.player.chat("/yp cancel");
        assertEquals(2, this.player.messages.size());
    }
}
