/*
 * Locks a player onto a map item tied to an order: the player is held in place, kept on one hotbar
 * slot and blocked from most actions until the order is unlocked or the player cancels. Each lock
 * lives in the in-memory lockStates map, which every listener and task checks, and in
 * lock_states.yml, from which the constructor and JoinRestoreTask restore it. On 1.7 to 1.12
 * servers the map goes into the inventory for real (REAL). On newer servers it exists only in
 * packets, which an outgoing ProtocolLib listener keeps rewriting (VIRTUAL). Incoming packets and
 * Bukkit events are cancelled while locked, and follow-up work runs on the main thread through
 * small Runnable tasks.
 */
package lock;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.map.MapView;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;
import org.yutay.yupay.Yupay;
import org.yutay.yupay.internal.YuPayCore;

public final class MapLockManager implements MapLockService, Listener {

    private final Yupay plugin;
    private final YuPayCore yupayCore;
    private final MessageManager messageManager;
    /**
     * Package-private so LockedLookTask can build and send packets.
     */
    final ProtocolManager protocolManager;
    /**
     * Locked players by UUID; this is the single test of "is locked" used everywhere. It is a
     * ConcurrentHashMap because the packet handlers read it and may run off the main thread, as
     * runOnMainThread allows for.
     */
    final Map<UUID, LockState> lockStates;
    /**
     * Trimmed, lowercased command prefixes that a locked player may still run;
     * onPlayerCommandPreprocess matches them with startsWith.
     */
    private final Set<String> allowedCommands;
    private final File stateFile;
    /**
     * In-memory copy of lock_states.yml with one section per player UUID; each saveState or
     * removeState writes the whole file.
     */
    private final YamlConfiguration stateConfig;

    private PacketAdapter incomingListener;
    private PacketAdapter outgoingListener;
    /**
     * Makes registerListeners run once; shutdown clears it.
     */
    private boolean listenersRegistered;

    /**
     * Cached result of isLegacyVersion, null until first asked; volatile so a value set on one
     * thread is seen by packet threads.
     */
    private static volatile Boolean legacyVersion;

    /**
     * Reads the allowed commands, loads the state file and registers all listeners. It then
     * re-applies saved locks to players already online, so locks outlive a plugin reload.
     */
    public MapLockManager(Yupay plugin) {
        this.lockStates = new ConcurrentHashMap<UUID, LockState>();
        this.allowedCommands = new HashSet<String>();
        this.listenersRegistered = false;
        this.plugin = plugin;
        this.yupayCore = YuPayCore.getInstance();
        this.messageManager = yupayCore.getMessageManager();
        this.protocolManager = ProtocolLibrary.getProtocolManager();

        List<String> configured = plugin.getConfig().getStringList("commands.allowed-while-locked");
        // A missing or empty config list falls back to the two cancel commands, so a locked player
        // always has a way out.
        if (configured == null || configured.isEmpty()) {
            configured = new ArrayList<String>();
            configured.add("/yupay cancel");
            configured.add("/yp cancel");
        }
        Iterator<String> it = configured.iterator();
        while (it.hasNext()) {
            String command = it.next();
            // Blank or null entries are skipped so an empty prefix, which would match every
            // command, never enters the set.
            if (command == null || command.trim().isEmpty()) continue;
            this.allowedCommands.add(command.trim().toLowerCase());
        }

        this.stateFile = new File(plugin.getDataFolder(), "lock_states.yml");
        this.stateConfig = YamlConfiguration.loadConfiguration(this.stateFile);

        // Listeners are registered before online players are restored, so restored locks are
        // enforced and overlaid from the moment they enter lockStates.
        this.registerListeners();

        Iterator<? extends Player> onlineIt = Bukkit.getOnlinePlayers().iterator();
        while (onlineIt.hasNext()) {
            Player player = onlineIt.next();
            LockState state = this.loadState(player.getUniqueId());
            if (state == null) continue;
            // A pendingUnlock state was unlocked while the player was offline. It is placed in
            // memory only for unlockPlayer to take out again while it restores the item.
            if (state.pendingUnlock) {
                this.lockStates.put(player.getUniqueId(), state);
                this.unlockPlayer(player, state.pendingRemoveMap);
                continue;
            }
            this.applyState(player, state);
        }
    }

    /**
     * Registers the annotated handlers on this class, reflective hooks for events that may not
     * exist on every server version, and the two packet listeners. The flag makes repeat calls do
     * nothing.
     */
    private void registerListeners() {
        if (this.listenersRegistered) {
            return;
        }
        Bukkit.getPluginManager().registerEvents(this, this.plugin);
        // A hand swap would move the map out of the locked slot, so the swap is cancelled and the
        // slot re-sent; runOnMainThread runs it at once when already on the server thread.
        this.registerEventHook("org.bukkit.event.player.PlayerSwapHandItemsEvent", (player, event) -> {
            MapLockManager.cancelEvent(event);
            this.runOnMainThread(() -> this.resyncHeldSlot(player));
        });
        this.registerEventHook("org.bukkit.event.player.PlayerLaunchProjectileEvent", (player, event) -> MapLockManager.cancelEvent(event));
        this.registerEventHook("org.bukkit.event.player.PlayerPickupItemEvent", (player, event) -> MapLockManager.cancelEvent(event));
        this.registerEventHook("org.bukkit.event.entity.EntityPickupItemEvent", new EntityPickupHandler(this));
        this.registerIncomingListener();
        this.registerOutgoingListener();
        this.listenersRegistered = true;
    }

    /**
     * Collects the client packet types to intercept and registers one HIGHEST-priority adapter
     * that forwards them to handleIncomingPacket. If no type resolves, or registration throws,
     * only a warning is logged and locked players rely on the Bukkit events alone.
     */
    private void registerIncomingListener() {
        // each type is resolved inside its own supplier so a field missing in this ProtocolLib version is skipped
        List<PacketType> types = new ArrayList<PacketType>();
        MapLockManager.addPacketType(types, new PositionPacketSupplier(this));
        MapLockManager.addPacketType(types, () -> PacketType.Play.Client.POSITION_LOOK);
        MapLockManager.addPacketType(types, () -> PacketType.Play.Client.LOOK);
        MapLockManager.addPacketType(types, () -> PacketType.Play.Client.HELD_ITEM_SLOT);
        MapLockManager.addPacketType(types, () -> PacketType.Play.Client.BLOCK_DIG);
        MapLockManager.addPacketType(types, () -> PacketType.Play.Client.WINDOW_CLICK);
        MapLockManager.addPacketType(types, () -> PacketType.Play.Client.CLIENT_COMMAND);
        MapLockManager.addPacketType(types, () -> PacketType.Play.Client.BLOCK_PLACE);
        MapLockManager.addPacketType(types, () -> PacketType.Play.Client.USE_ITEM);
        MapLockManager.addPacketType(types, () -> PacketType.Play.Client.USE_ENTITY);
        MapLockManager.addPacketType(types, () -> PacketType.Play.Client.ARM_ANIMATION);
        if (types.isEmpty()) {
            this.plugin.getLogger().warning("[YuPay] ProtocolLib incoming packet types are empty; player lock packet protection disabled.");
            return;
        }
        try {
            this.incomingListener = new PacketAdapter(this.plugin, ListenerPriority.HIGHEST, types.toArray(new PacketType[types.size()])) {
                @Override
                public void onPacketReceiving(PacketEvent event) {
                    MapLockManager.this.handleIncomingPacket(event);
                }
            };
            this.protocolManager.addPacketListener(this.incomingListener);
        }
        catch (Throwable throwable) {
            this.plugin.getLogger().warning("[YuPay] Failed to register incoming packet listener: " + MapLockManager.describeError(throwable));
        }
    }

    /**
     * Intercepts the server's single-slot and whole-window inventory packets so
     * handleOutgoingPacket can paint the map over the locked slot. Without it, VIRTUAL locks would
     * show the real item after any inventory update.
     */
    private void registerOutgoingListener() {
        List<PacketType> types = new ArrayList<PacketType>();
        MapLockManager.addPacketType(types, () -> PacketType.Play.Server.SET_SLOT);
        MapLockManager.addPacketType(types, () -> PacketType.Play.Server.WINDOW_ITEMS);
        if (types.isEmpty()) {
            this.plugin.getLogger().warning("[YuPay] ProtocolLib outgoing packet types are empty; virtual item overlay disabled.");
            return;
        }
        try {
            this.outgoingListener = new PacketAdapter(this.plugin, ListenerPriority.HIGHEST, types.toArray(new PacketType[types.size()])) {
                @Override
                public void onPacketSending(PacketEvent event) {
                    MapLockManager.this.handleOutgoingPacket(event);
                }
            };
            this.protocolManager.addPacketListener(this.outgoingListener);
        }
        catch (Throwable throwable) {
            this.plugin.getLogger().warning("[YuPay] Failed to register outgoing packet listener: " + MapLockManager.describeError(throwable));
        }
    }

    @Override
    public boolean lockItem(Player player, String orderId, ItemStack originalItem, int mapId) {
        if (player == null || !player.isOnline() || orderId == null || orderId.trim().isEmpty()) {
            return false;
        }
        if (originalItem == null || MapLockManager.isEmptyItem(originalItem) || mapId < 0) {
            return false;
        }
        UUID uuid = player.getUniqueId();
        // The file is checked too, so a lock saved for this player, including a pending offline
        // unlock, blocks a new one until it is resolved.
        if (this.lockStates.containsKey(uuid) || this.loadState(uuid) != null) {
            this.messageManager.send(player, "map-already-locked", "command", "/yupay cancel");
            return false;
        }
        PlayerInventory inv = player.getInventory();
        int slot = inv.getHeldItemSlot();
        LockMode mode = MapLockManager.isLegacyVersion() ? LockMode.REAL : LockMode.VIRTUAL;
        // The map item is a clone of originalItem bound to mapId, so the caller's stack is not
        // modified.
        ItemStack mapItem = this.makeMapItem(originalItem, mapId);
        if (mapItem == null || MapLockManager.isEmptyItem(mapItem)) {
            return false;
        }
        // Only REAL mode needs the displaced stack, because it overwrites the slot; an empty slot
        // is stored as null.
        ItemStack restoreItem = mode == LockMode.REAL ? MapLockManager.cloneOrNull(inv.getItem(slot)) : null;
        LockState state = new LockState(orderId, mapId, slot, mapItem, restoreItem, player.getLocation().clone(), mode, false, true);
        // Saved before entering memory; a save failure is only logged, so the lock still proceeds
        // in memory.
        this.saveState(uuid, state);
        this.lockStates.put(uuid, state);
        if (mode == LockMode.REAL) {
            inv.setHeldItemSlot(slot);
            inv.setItem(slot, mapItem.clone());
            MapLockManager.refreshInventory(player);
            this.sendMapWithRetries(player, mapId);
            this.messageManager.send(player, "map-locked-hint", "command", "/yupay cancel");
        } else {
            inv.setHeldItemSlot(slot);
            this.sendHeldSlot(player, slot);
            this.sendSlotItem(player, slot, mapItem.clone());
            MapLockManager.refreshInventory(player);
            this.sendMapWithRetries(player, mapId);
            this.messageManager.send(player, "map-locked-hint", "command", "/yupay cancel");
        }
        return true;
    }

    @Override
    public boolean unlockPlayer(Player player, boolean giveItem) {
        if (player == null) {
            return false;
        }
        UUID uuid = player.getUniqueId();
        // Removing the entry first means listeners, packet overlays and pending tasks stop
        // treating the player as locked before items are moved and the inventory is refreshed. The
        // refresh then shows the real slot contents.
        LockState state = this.lockStates.remove(uuid);
        if (state == null) {
            state = this.loadState(uuid);
        }
        if (state == null) {
            return false;
        }
        if (state.mode == LockMode.REAL) {
            this.unlockRealItem(player, state, giveItem);
        } else {
            this.unlockVirtualItem(player, state, giveItem);
        }
        this.removeState(uuid);
        // Removal runs now, on the next tick and two ticks later, so a copy of the map that shows
        // up in a following tick is also cleared.
        if (giveItem && state.mapId >= 0) {
            MapLockManager.removeMapItems(player, state.mapId);
            Bukkit.getScheduler().runTask(this.plugin, new RemoveMapItemsTask(this, player, state.mapId));
            Bukkit.getScheduler().runTaskLater(this.plugin, new RemoveMapItemsLateTask(this, player, state.mapId), 2L);
        }
        MapLockManager.refreshInventory(player);
        try {
            player.removePotionEffect(PotionEffectType.BLINDNESS);
        }
        catch (Throwable e) {
        }
        // The teleport is skipped when the saved location's world is not set, and teleport errors
        // are ignored.
        if (state.location != null && state.location.getWorld() != null) {
            try {
                player.teleport(state.location);
            }
            catch (Throwable e) {
            }
        }
        return true;
    }

    /**
     * With giveItem, if the slot still holds the map or is empty, the original goes straight back
     * into it. If something else is there, that stays, the original is added to the inventory with
     * any overflow dropped, and map copies are removed. Without giveItem the original is only
     * added to the inventory, and the map stays.
     */
    private void unlockRealItem(Player player, LockState state, boolean giveItem) {
        PlayerInventory inv = player.getInventory();
        ItemStack current = inv.getItem(state.slot);
        // Passing true allows the same-material fallback in isLockMapItem, so on newer servers a
        // map whose id can't be read still counts as the locked map.
        boolean stillMap = MapLockManager.isLockMapItem(current, state.mapId, state.mapItem, true);
        if (giveItem) {
            if (stillMap || MapLockManager.isEmptyItem(current)) {
                inv.setItem(state.slot, MapLockManager.cloneOrNull(state.originalItem));
            } else {
                if (state.originalItem != null && !MapLockManager.isEmptyItem(state.originalItem)) {
                    MapLockManager.giveItem(player, state.originalItem.clone());
                }
                MapLockManager.removeMapItems(player, state.mapId);
            }
        } else if (state.originalItem != null && !MapLockManager.isEmptyItem(state.originalItem)) {
            MapLockManager.giveItem(player, state.originalItem.clone());
        }
    }

    /**
     * A VIRTUAL lock never changed the real inventory, so the only work is removing stray map
     * items with this id, and only when giveItem is set.
     */
    private void unlockVirtualItem(Player player, LockState state, boolean giveItem) {
        if (giveItem) {
            MapLockManager.removeMapItems(player, state.mapId);
        }
    }

    @Override
    public void unlockOrder(String orderId, boolean giveItem) {
        if (orderId == null || orderId.trim().isEmpty()) {
            return;
        }
        if (!Bukkit.isPrimaryThread()) {
            Bukkit.getScheduler().runTask(this.plugin, new UnlockOrderTask(this, orderId, giveItem));
            return;
        }
        HashSet<UUID> targets = new HashSet<UUID>();
        Iterator<Map.Entry<UUID, LockState>> memIt = this.lockStates.entrySet().iterator();
        while (memIt.hasNext()) {
            Map.Entry<UUID, LockState> entry = memIt.next();
            LockState state = entry.getValue();
            if (state == null || !orderId.equals(state.orderId)) continue;
            targets.add(entry.getKey());
        }
        List<String> keys = new ArrayList<String>(this.stateConfig.getKeys(false));
        Iterator<String> fileIt = keys.iterator();
        while (fileIt.hasNext()) {
            String key = fileIt.next();
            if (!orderId.equals(this.stateConfig.getString(key + ".orderId"))) continue;
            try {
                // Section keys that are not UUIDs are skipped.
                targets.add(UUID.fromString(key));
            }
            catch (Throwable e) {}
        }
        Iterator<UUID> it = targets.iterator();
        while (it.hasNext()) {
            UUID uuid = it.next();
            Player player = Bukkit.getPlayer(uuid);
            LockState state = this.lockStates.get(uuid);
            if (state == null) {
                state = this.loadState(uuid);
            }
            if (state == null) continue;
            if (player != null && player.isOnline()) {
                // Put in memory so unlockPlayer finds the state even when it came from the file.
                this.lockStates.put(uuid, state);
                this.unlockPlayer(player, giveItem);
                continue;
            }
            if (state.mode == LockMode.REAL) {
                // The rewritten state keeps every field and adds pendingUnlock; giveItem becomes
                // pendingRemoveMap for the deferred unlock.
                this.lockStates.put(uuid, new LockState(state.orderId, state.mapId, state.slot, state.mapItem, state.originalItem, state.location, state.mode, true, giveItem));
                this.saveState(uuid, this.lockStates.get(uuid));
                continue;
            }
            this.lockStates.remove(uuid);
            this.removeState(uuid);
        }
    }

    @Override
    public boolean isLocked(Player player) {
        return player != null && this.lockStates.containsKey(player.getUniqueId());
    }

    @Override
    public void shutdown() {
        // Snapshot of the locked UUIDs, taken before anything is removed.
        HashSet<UUID> players = new HashSet<UUID>(this.lockStates.keySet());
        if (this.incomingListener != null) {
            try {
                this.protocolManager.removePacketListener(this.incomingListener);
            }
            catch (Throwable ex) {
            }
            this.incomingListener = null;
        }
        if (this.outgoingListener != null) {
            try {
                this.protocolManager.removePacketListener(this.outgoingListener);
            }
            catch (Throwable ex) {
            }
            this.outgoingListener = null;
        }
        HandlerList.unregisterAll(this);
        this.listenersRegistered = false;
        Iterator<UUID> it = players.iterator();
        while (it.hasNext()) {
            UUID uuid = it.next();
            Player player = Bukkit.getPlayer(uuid);
            LockState state = this.lockStates.get(uuid);
            if (player == null || !player.isOnline() || state == null || state.mode != LockMode.VIRTUAL) continue;
            MapLockManager.refreshInventory(player);
            try {
                player.removePotionEffect(PotionEffectType.BLINDNESS);
            }
            catch (Throwable e) {
            }
        }
        this.lockStates.clear();
    }

    @EventHandler(priority=EventPriority.HIGHEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        if (this.loadState(uuid) == null) {
            return;
        }
        Bukkit.getScheduler().runTaskLater(this.plugin, new JoinRestoreTask(this, player, uuid), 5L);
    }

    @EventHandler(priority=EventPriority.HIGHEST)
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        this.lockStates.remove(player.getUniqueId());
    }

    /**
     * Puts a state into memory and redraws the lock on the client. REAL mode writes a freshly
     * bound map into the saved slot. VIRTUAL mode sends only the held-slot and slot packets.
     * Either way the map data is sent again with retries.
     */
    void applyState(Player player, LockState state) {
        if (player == null || !player.isOnline() || state == null) {
            return;
        }
        this.lockStates.put(player.getUniqueId(), state);
        if (state.mode == LockMode.REAL) {
            PlayerInventory inv = player.getInventory();
            inv.setHeldItemSlot(state.slot);
            inv.setItem(state.slot, this.makeMapItem(state.mapItem, state.mapId));
            MapLockManager.refreshInventory(player);
            this.sendMapWithRetries(player, state.mapId);
            return;
        }
        player.getInventory().setHeldItemSlot(state.slot);
        this.sendHeldSlot(player, state.slot);
        this.sendSlotItem(player, state.slot, state.mapItem.clone());
        MapLockManager.refreshInventory(player);
        this.sendMapWithRetries(player, state.mapId);
    }

    /**
     * Clears every inventory stack whose map id matches, with the material-only fallback turned
     * off so maps with other ids stay. The client is refreshed only when something was removed.
     */
    static void removeMapItems(Player player, int mapId) {
        if (player == null || mapId < 0) {
            return;
        }
        PlayerInventory inv = player.getInventory();
        ItemStack[] contents = inv.getContents();
        boolean removed = false;
        for (int i = 0; i < contents.length; i++) {
            if (MapLockManager.isLockMapItem(contents[i], mapId, null, false)) {
                inv.setItem(i, null);
                removed = true;
            }
        }
        if (removed) {
            MapLockManager.refreshInventory(player);
        }
    }

    /**
     * Adds the item to the inventory and drops whatever doesn't fit at the player's location. If
     * adding throws, the whole item is dropped instead.
     */
    private static void giveItem(Player player, ItemStack item) {
        if (player == null || item == null || MapLockManager.isEmptyItem(item)) {
            return;
        }
        try {
            Map<Integer, ItemStack> leftover = player.getInventory().addItem(item);
            if (leftover != null && !leftover.isEmpty()) {
                for (ItemStack rest : leftover.values()) {
                    if (rest != null && !MapLockManager.isEmptyItem(rest)) {
                        player.getWorld().dropItemNaturally(player.getLocation(), rest);
                    }
                }
            }
        }
        catch (Throwable e) {
            try {
                player.getWorld().dropItemNaturally(player.getLocation(), item);
            }
            catch (Throwable e1) {
            }
        }
    }

    @EventHandler(priority=EventPriority.HIGHEST)
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        LockState state = this.lockStates.get(player.getUniqueId());
        if (state == null) {
            return;
        }
        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null || state.location == null || state.location.getWorld() == null) {
            return;
        }
        boolean changedBlock = from.getBlockX() != to.getBlockX() || from.getBlockY() != to.getBlockY() || from.getBlockZ() != to.getBlockZ() || !from.getWorld().equals(to.getWorld());
        if (changedBlock) {
            Location locked = state.location.clone();
            locked.setYaw(to.getYaw());
            locked.setPitch(to.getPitch());
            event.setTo(locked);
        }
    }

    @EventHandler(priority=EventPriority.HIGHEST)
    public void onPlayerItemHeld(PlayerItemHeldEvent event) {
        Player player = event.getPlayer();
        if (!this.lockStates.containsKey(player.getUniqueId())) {
            return;
        }
        event.setCancelled(true);
        this.resyncHeldSlot(player);
        this.warnPlayer(player);
    }

    @EventHandler(priority=EventPriority.HIGHEST)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }
        Player player = (Player)event.getWhoClicked();
        if (!this.lockStates.containsKey(player.getUniqueId())) {
            return;
        }
        event.setCancelled(true);
        this.cancelLock(player);
    }

    @EventHandler(priority=EventPriority.HIGHEST)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }
        Player player = (Player)event.getWhoClicked();
        if (!this.lockStates.containsKey(player.getUniqueId())) {
            return;
        }
        event.setCancelled(true);
        this.cancelLock(player);
    }

    @EventHandler(priority=EventPriority.HIGHEST)
    public void onInventoryOpen(InventoryOpenEvent event) {
        if (!(event.getPlayer() instanceof Player)) {
            return;
        }
        Player player = (Player)event.getPlayer();
        if (!this.lockStates.containsKey(player.getUniqueId())) {
            return;
        }
        event.setCancelled(true);
        try {
            player.closeInventory();
        }
        catch (Throwable e) {
        }
        this.cancelLock(player);
    }

    @EventHandler(priority=EventPriority.HIGHEST)
    public void onPlayerDropItem(PlayerDropItemEvent event) {
        Player player = event.getPlayer();
        if (!this.lockStates.containsKey(player.getUniqueId())) {
            return;
        }
        event.setCancelled(true);
        this.cancelDrop(player);
    }

    @EventHandler(priority=EventPriority.HIGHEST)
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        if (!this.lockStates.containsKey(player.getUniqueId())) {
            return;
        }
        event.setCancelled(true);
        this.warnPlayer(player);
    }

    @EventHandler(priority=EventPriority.HIGHEST)
    public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
        Player player = event.getPlayer();
        if (!this.lockStates.containsKey(player.getUniqueId())) {
            return;
        }
        event.setCancelled(true);
        this.cancelLock(player);
    }

    @EventHandler(priority=EventPriority.HIGHEST)
    public void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        if (!this.lockStates.containsKey(player.getUniqueId())) {
            return;
        }
        String message = event.getMessage() == null ? "" : event.getMessage().toLowerCase();
        Iterator<String> it = this.allowedCommands.iterator();
        while (it.hasNext()) {
            String allowed = it.next();
            if (!message.startsWith(allowed)) continue;
            return;
        }
        event.setCancelled(true);
        this.messageManager.send(player, "map-locked-warning", "command", "/yupay cancel");
    }

    @EventHandler(priority=EventPriority.HIGHEST)
    public void onPlayerBedEnter(PlayerBedEnterEvent event) {
        if (this.lockStates.containsKey(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority=EventPriority.HIGHEST)
    public void onPlayerFish(PlayerFishEvent event) {
        if (this.lockStates.containsKey(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority=EventPriority.HIGHEST)
    public void onEntityDamage(EntityDamageEvent event) {
        // locked players take no damage; onEntityDamageByEntity keeps them from dealing any
        if (event.getEntity() instanceof Player && this.lockStates.containsKey(event.getEntity().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority=EventPriority.HIGHEST)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        // Together with onEntityDamage, this keeps a locked player from taking or dealing damage.
        if (event.getDamager() instanceof Player && this.lockStates.containsKey(event.getDamager().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority=EventPriority.HIGHEST)
    public void onFoodLevelChange(FoodLevelChangeEvent event) {
        if (event.getEntity() instanceof Player && this.lockStates.containsKey(event.getEntity().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    /**
     * Queues the unlock through DropItemTask, so it runs on the main thread after the current
     * event or packet handler returns.
     */
    private void cancelDrop(Player player) {
        if (player == null) {
            return;
        }
        Bukkit.getScheduler().runTask(this.plugin, new DropItemTask(this, player));
    }

    /**
     * Ends the lock with the item returned. The cancelled message and bass note are sent only when
     * unlockPlayer found a lock.
     */
    public void cancelLock(Player player) {
        if (this.unlockPlayer(player, true)) {
            this.messageManager.send(player, "map-cancelled");
            SoundUtil.play(player, "NOTE_BASS", 0.5f);
        }
    }

    /**
     * Sends at most one lock warning per three seconds per player, using this plugin's metadata on
     * the player as the last-sent time; values set by other plugins are ignored. Example: a
     * warning at 10,000 ms blocks calls until 12,999 ms; at 13,000 ms the gap is exactly 3000 and
     * the next warning goes out.
     */
    void warnPlayer(Player player) {
        if (player == null) {
            return;
        }
        long now = System.currentTimeMillis();
        long last = 0L;
        try {
            if (player.hasMetadata("yupay_last_warn")) {
                Iterator<MetadataValue> it = player.getMetadata("yupay_last_warn").iterator();
                while (it.hasNext()) {
                    MetadataValue value = it.next();
                    if (value.getOwningPlugin() != this.plugin || !(value.value() instanceof Number)) continue;
                    last = ((Number)value.value()).longValue();
                    break;
                }
            }
        }
        catch (Throwable e) {
        }
        if (now - last < 3000L) {
            return;
        }
        try {
            player.setMetadata("yupay_last_warn", new FixedMetadataValue(this.plugin, now));
        }
        catch (Throwable e) {
        }
        this.messageManager.send(player, "map-locked-warning", "command", "/yupay cancel");
    }

    /**
     * Selects the locked slot both server-side and by packet, then shows the map again. REAL mode
     * rewrites the real stack and refreshes. VIRTUAL mode sends a single fake slot packet.
     */
    void resyncHeldSlot(Player player) {
        if (player == null || !player.isOnline()) {
            return;
        }
        LockState state = this.lockStates.get(player.getUniqueId());
        if (state == null) {
            return;
        }
        try {
            player.getInventory().setHeldItemSlot(state.slot);
        }
        catch (Throwable e) {
        }
        this.sendHeldSlot(player, state.slot);
        if (state.mode == LockMode.REAL) {
            player.getInventory().setItem(state.slot, this.makeMapItem(state.mapItem, state.mapId));
            MapLockManager.refreshInventory(player);
        } else {
            this.sendSlotItem(player, state.slot, state.mapItem.clone());
        }
    }

    /**
     * Tells the client which hotbar index is selected. If the packet can't be built or sent,
     * setting the held slot through Bukkit is the fallback.
     */
    private void sendHeldSlot(Player player, int slot) {
        try {
            PacketContainer packet = this.protocolManager.createPacket(PacketType.Play.Server.HELD_ITEM_SLOT);
            packet.getIntegers().write(0, slot);
            this.protocolManager.sendServerPacket(player, packet);
        }
        catch (Throwable protocolEx) {
            try {
                player.getInventory().setHeldItemSlot(slot);
            }
            catch (Throwable e) {
            }
        }
    }

    /**
     * Sends a fake single-slot packet for window 0 carrying the stack, without changing the
     * server-side inventory. The slot index goes in the third integer field when there are at
     * least three, otherwise in the second. Any failure falls back to a full inventory refresh.
     */
    void sendSlotItem(Player player, int hotbarSlot, ItemStack stack) {
        if (player == null || stack == null) {
            return;
        }
        try {
            PacketContainer packet = this.protocolManager.createPacket(PacketType.Play.Server.SET_SLOT);
            int inventorySlot = MapLockManager.toInventorySlot(hotbarSlot);
            if (packet.getIntegers().size() >= 3) {
                packet.getIntegers().write(0, 0);
                packet.getIntegers().write(2, inventorySlot);
            } else {
                packet.getIntegers().write(0, 0);
                packet.getIntegers().write(1, inventorySlot);
            }
            packet.getItemModifier().write(0, stack.clone());
            this.protocolManager.sendServerPacket(player, packet);
        }
        catch (Throwable e) {
            MapLockManager.refreshInventory(player);
        }
    }

    /**
     * Reads the slot of an outgoing single-slot packet using the same field choice as
     * sendSlotItem. It returns -999 on failure, which can never match the 36 to 44 range a locked
     * hotbar slot maps to.
     */
    private static int readSlotIndex(PacketContainer packet) {
        try {
            if (packet.getIntegers().size() >= 3) {
                return packet.getIntegers().read(2);
            }
            return packet.getIntegers().read(1);
        }
        catch (Throwable e) {
            return -999;
        }
    }

    /**
     * Maps a hotbar index to its slot in the player inventory window, where the hotbar sits at 36
     * to 44: hotbar 0 becomes 36, hotbar 8 becomes 44, and other values pass through unchanged.
     */
    private static int toInventorySlot(int hotbarSlot) {
        return hotbarSlot >= 0 && hotbarSlot <= 8 ? hotbarSlot + 36 : hotbarSlot;
    }

    /**
     * Sends the map data now and again after 5 and 20 ticks; both retries do nothing once the
     * player is offline or unlocked.
     */
    private void sendMapWithRetries(Player player, int mapId) {
        this.sendMapData(player, mapId, "initial");
        Bukkit.getScheduler().runTaskLater(this.plugin, new RetryMapTask(this, player, mapId), 5L);
        Bukkit.getScheduler().runTaskLater(this.plugin, new RetryMapLateTask(this, player, mapId), 20L);
    }

    /**
     * Looks up the MapView by id and has the server send its contents to the player. A missing
     * view or any failure is logged with the source tag naming the attempt.
     */
    void sendMapData(Player player, int mapId, String source) {
        if (player == null || !player.isOnline() || mapId < 0) {
            return;
        }
        try {
            MapView mapView = MapLockManager.findMapView(mapId);
            if (mapView == null) {
                this.logWarning("MapView not found: " + mapId + " / " + source, "log-mapview-not-found", "id", String.valueOf(mapId), "tag", source);
                return;
            }
            player.sendMap(mapView);
        }
        catch (Throwable throwable) {
            this.logWarning("Failed to send map data: " + mapId + " / " + MapLockManager.describeError(throwable), "log-send-map-data-failed", "id", String.valueOf(mapId), "tag", source, "error", MapLockManager.describeError(throwable));
        }
    }

    /**
     * Calls Bukkit.getMap reflectively, first with an int id and, only when no int overload
     * exists, with the id cast to short. Example: 40000 becomes -25536. Any other failure or a
     * non-MapView result gives null.
     */
    private static MapView findMapView(int mapId) {
        try {
            Object result = Bukkit.class.getMethod("getMap", Integer.TYPE).invoke(null, mapId);
            return result instanceof MapView ? (MapView)result : null;
        }
        catch (NoSuchMethodException e) {
            try {
                Object result = Bukkit.class.getMethod("getMap", Short.TYPE).invoke(null, (short)mapId);
                return result instanceof MapView ? (MapView)result : null;
            }
            catch (Throwable e1) {
                return null;
            }
        }
        catch (Throwable e) {
            return null;
        }
    }

    /**
     * Clones the source stack and binds the clone to the map id. On legacy servers it writes the
     * id as durability. Otherwise it sets the MapView on the meta, or failing that the numeric map
     * id. Every failure still returns the unbound clone; only null input gives null.
     */
    private ItemStack makeMapItem(ItemStack sourceItem, int mapId) {
        if (sourceItem == null) {
            return null;
        }
        ItemStack mapStack = sourceItem.clone();
        if (MapLockManager.isLegacyVersion()) {
            // Ids above 32767 are logged but still cast, so 32768 is stored as -32768.
            if (mapId > Short.MAX_VALUE) {
                this.logWarning("Map ID out of short range: " + mapId, "log-mapid-out-of-range", "mapId", String.valueOf(mapId));
            }
            mapStack.setDurability((short)mapId);
            return mapStack;
        }
        try {
            ItemMeta meta = mapStack.getItemMeta();
            if (meta == null) {
                return mapStack;
            }
            MapView mapView = MapLockManager.findMapView(mapId);
            if (mapView != null && MapLockManager.setMapView(meta, mapView)) {
                mapStack.setItemMeta(meta);
                return mapStack;
            }
            if (MapLockManager.setMapId(meta, mapId)) {
                mapStack.setItemMeta(meta);
                return mapStack;
            }
            return mapStack;
        }
        catch (Throwable e) {
            return mapStack;
        }
    }

    /**
     * Looks up setMapView(MapView) on the meta's runtime class. It returns false when the method
     * is absent or throws, which lets makeMapItem try setMapId next.
     */
    private static boolean setMapView(ItemMeta meta, MapView mapView) {
        try {
            Method method = meta.getClass().getMethod("setMapView", MapView.class);
            method.setAccessible(true);
            method.invoke(meta, mapView);
            return true;
        }
        catch (Throwable throwable) {
            return false;
        }
    }

    /**
     * Same lookup for setMapId(int); false leaves the clone unbound.
     */
    private static boolean setMapId(ItemMeta meta, int mapId) {
        try {
            Method method = meta.getClass().getMethod("setMapId", Integer.TYPE);
            method.setAccessible(true);
            method.invoke(meta, mapId);
            return true;
        }
        catch (Throwable throwable) {
            return false;
        }
    }

    /**
     * A stack counts as the locked map only if it is non-air and its material name contains MAP,
     * as FILLED_MAP does. On legacy servers the durability must then equal the id cast to short,
     * with no further checks. Elsewhere the meta's map view id or numeric map id must match. If
     * neither matches, the result is true only when the fallback is allowed and the material
     * equals the stored map item's.
     */
    private static boolean isLockMapItem(ItemStack item, int mapId, ItemStack mapItem, boolean allowLegacyTypeFallback) {
        if (item == null || MapLockManager.isEmptyItem(item)) {
            return false;
        }
        boolean mapType = item.getType() != null && item.getType().name().contains("MAP");
        if (!mapType) {
            return false;
        }
        if (MapLockManager.isLegacyVersion()) {
            return item.getDurability() == (short)mapId;
        }
        try {
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                try {
                    Method method = meta.getClass().getMethod("getMapView");
                    method.setAccessible(true);
                    Object object = method.invoke(meta);
                    if (object instanceof MapView && MapLockManager.getMapViewId((MapView)object) == mapId) {
                        return true;
                    }
                }
                catch (Throwable e) {
                }
                try {
                    Method method = meta.getClass().getMethod("getMapId");
                    method.setAccessible(true);
                    Object object = method.invoke(meta);
                    if (object instanceof Number && ((Number)object).intValue() == mapId) {
                        return true;
                    }
                }
                catch (Throwable e) {
                }
            }
        }
        catch (Throwable e) {
        }
        return allowLegacyTypeFallback && mapItem != null && item.getType() == mapItem.getType();
    }

    /**
     * Reads getId reflectively and accepts any Number result; a missing view, non-number or
     * failure gives -1, a value lockItem never accepts as a map id.
     */
    private static int getMapViewId(MapView mapView) {
        if (mapView == null) {
            return -1;
        }
        try {
            Method method = mapView.getClass().getMethod("getId");
            Object object = method.invoke(mapView);
            return object instanceof Number ? ((Number)object).intValue() : -1;
        }
        catch (Throwable throwable) {
            return -1;
        }
    }

    /**
     * Legacy means the Bukkit version starts with 1.7 to 1.12 followed by a dot or dash. Example:
     * "1.12.2-R0.1-SNAPSHOT" is legacy and "1.16.5-R0.1-SNAPSHOT" is not. If the version can't be
     * read, nothing matches and newer-server behaviour is used. The result is cached after the
     * first call.
     */
    private static boolean isLegacyVersion() {
        Boolean cached = legacyVersion;
        if (cached != null) {
            return cached;
        }
        String version = "";
        try {
            version = Bukkit.getBukkitVersion();
        }
        catch (Throwable e) {
        }
        legacyVersion = version.startsWith("1.7.") || version.startsWith("1.7-") || version.startsWith("1.8.") || version.startsWith("1.8-") || version.startsWith("1.9.") || version.startsWith("1.9-") || version.startsWith("1.10.") || version.startsWith("1.10-") || version.startsWith("1.11.") || version.startsWith("1.11-") || version.startsWith("1.12.") || version.startsWith("1.12-");
        return legacyVersion;
    }

    /**
     * Writes every field under the player's UUID and saves the whole file. Items are stored as
     * Base64 of Bukkit object serialization, and the location only when its world is set. Errors
     * are logged, not thrown, so a lock can exist in memory without a file entry.
     */
    private void saveState(UUID uuid, LockState state) {
        if (uuid == null) {
            return;
        }
        try {
            String key = uuid.toString();
            this.stateConfig.set(key + ".orderId", state.orderId);
            this.stateConfig.set(key + ".mapId", state.mapId);
            this.stateConfig.set(key + ".slot", state.slot);
            this.stateConfig.set(key + ".mode", state.mode.name());
            this.stateConfig.set(key + ".pendingUnlock", state.pendingUnlock);
            this.stateConfig.set(key + ".pendingRemoveMap", state.pendingRemoveMap);
            this.stateConfig.set(key + ".mapItem", this.serializeItem(state.mapItem));
            this.stateConfig.set(key + ".originalItem", this.serializeItem(state.originalItem));
            if (state.location != null && state.location.getWorld() != null) {
                this.stateConfig.set(key + ".world", state.location.getWorld().getName());
                this.stateConfig.set(key + ".x", state.location.getX());
                this.stateConfig.set(key + ".y", state.location.getY());
                this.stateConfig.set(key + ".z", state.location.getZ());
                this.stateConfig.set(key + ".yaw", (double)state.location.getYaw());
                this.stateConfig.set(key + ".pitch", (double)state.location.getPitch());
            }
            this.stateConfig.save(this.stateFile);
        }
        catch (Throwable throwable) {
            this.logWarning("Failed to save lock state: " + MapLockManager.describeError(throwable), "log-lock-state-save-failed", "error", MapLockManager.describeError(throwable));
        }
    }

    /**
     * Rebuilds a state from the file. It returns null when there is no section, or when orderId,
     * the map item or a loaded world is missing, so a lock in an unloaded world is ignored rather
     * than half-restored.
     */
    LockState loadState(UUID uuid) {
        if (uuid == null) {
            return null;
        }
        String key = uuid.toString();
        if (!this.stateConfig.contains(key)) {
            return null;
        }
        try {
            String orderId = this.stateConfig.getString(key + ".orderId");
            int mapId = this.stateConfig.getInt(key + ".mapId");
            int slot = this.stateConfig.getInt(key + ".slot");
            ItemStack mapItem = MapLockManager.deserializeItem(this.stateConfig.getString(key + ".mapItem"));
            ItemStack originalItem = MapLockManager.deserializeItem(this.stateConfig.getString(key + ".originalItem"));
            String rawMode = this.stateConfig.getString(key + ".mode");
            // A missing or unknown mode falls back to the mode this server would choose for a new
            // lock.
            LockMode mode = "REAL".equalsIgnoreCase(rawMode) ? LockMode.REAL : ("VIRTUAL".equalsIgnoreCase(rawMode) ? LockMode.VIRTUAL : (MapLockManager.isLegacyVersion() ? LockMode.REAL : LockMode.VIRTUAL));
            boolean pendingUnlock = this.stateConfig.getBoolean(key + ".pendingUnlock", false);
            // Defaults to true, so a pending unlock without this key removes the map.
            boolean pendingRemoveMap = this.stateConfig.getBoolean(key + ".pendingRemoveMap", true);
            String worldName = this.stateConfig.getString(key + ".world");
            World world = worldName == null ? null : Bukkit.getWorld(worldName);
            if (orderId == null || mapItem == null || world == null) {
                return null;
            }
            double x = this.stateConfig.getDouble(key + ".x");
            double y = this.stateConfig.getDouble(key + ".y");
            double z = this.stateConfig.getDouble(key + ".z");
            float yaw = (float)this.stateConfig.getDouble(key + ".yaw");
            float pitch = (float)this.stateConfig.getDouble(key + ".pitch");
            Location location = new Location(world, x, y, z, yaw, pitch);
            // The stored map item is bound to the map id again for the running server.
            ItemStack restoredMapItem = this.makeMapItem(mapItem, mapId);
            return new LockState(orderId, mapId, slot, restoredMapItem, originalItem, location, mode, pendingUnlock, pendingRemoveMap);
        }
        catch (Throwable throwable) {
            this.logWarning("Failed to load lock state: " + MapLockManager.describeError(throwable), "log-lock-state-load-failed", "error", MapLockManager.describeError(throwable));
            return null;
        }
    }

    /**
     * Setting the UUID section to null deletes it, and the file is then saved.
     */
    private void removeState(UUID uuid) {
        if (uuid == null) {
            return;
        }
        try {
            this.stateConfig.set(uuid.toString(), null);
            this.stateConfig.save(this.stateFile);
        }
        catch (Throwable throwable) {
            this.logWarning("Failed to remove lock state: " + MapLockManager.describeError(throwable), "log-lock-state-save-failed", "error", MapLockManager.describeError(throwable));
        }
    }

    /**
     * Null or air becomes an empty string, which deserializeItem reads back as no item; a
     * serialization failure is logged and also gives an empty string.
     */
    private String serializeItem(ItemStack item) {
        if (item == null || MapLockManager.isEmptyItem(item)) {
            return "";
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            BukkitObjectOutputStream out = new BukkitObjectOutputStream(bytes);
            out.writeObject(item);
            out.close();
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        }
        catch (Throwable throwable) {
            this.logWarning("Failed to serialize item: " + MapLockManager.describeError(throwable), "log-lock-state-save-failed", "error", MapLockManager.describeError(throwable));
            return "";
        }
    }

    /**
     * Empty text, bad Base64, a read failure or a non-ItemStack object all give null.
     */
    private static ItemStack deserializeItem(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            byte[] bytes = Base64.getDecoder().decode(value);
            BukkitObjectInputStream in = new BukkitObjectInputStream(new ByteArrayInputStream(bytes));
            Object object = in.readObject();
            in.close();
            if (object instanceof ItemStack) {
                return (ItemStack)object;
            }
            return null;
        }
        catch (Throwable throwable) {
            return null;
        }
    }

    /**
     * Null results and duplicates are dropped; any error from the supplier just leaves that type
     * out.
     */
    private static void addPacketType(List<PacketType> target, PacketTypeSupplier supplier) {
        try {
            PacketType type = supplier.getPacketType();
            if (type != null && !target.contains(type)) {
                target.add(type);
            }
        }
        catch (Throwable throwable) {
        }
    }

    private static boolean sameType(PacketType left, PacketType right) {
        return left != null && right != null && left.equals(right);
    }

    /**
     * Takes yaw and pitch from the packet's first two float fields. It keeps the player's current
     * view when the packet has fewer than two floats or reading fails.
     */
    private static float[] readLookAngles(PacketContainer packet, Player player) {
        float yaw = player.getLocation().getYaw();
        float pitch = player.getLocation().getPitch();
        try {
            if (packet.getFloat().size() >= 2) {
                yaw = packet.getFloat().read(0);
                pitch = packet.getFloat().read(1);
            }
        }
        catch (Throwable throwable) {
        }
        return new float[]{yaw, pitch};
    }

    /**
     * Recognizes the open-inventory client command by its enum name in the client-command field.
     * When that read fails or doesn't match, it checks whether the first integer field is 1.
     */
    private static boolean isOpenInventoryPacket(PacketContainer packet) {
        try {
            Object action = packet.getClientCommands().read(0);
            if (action != null && action.toString().contains("OPEN_INVENTORY")) {
                return true;
            }
        }
        catch (Throwable e) {
        }
        try {
            return packet.getIntegers().read(0) == 1;
        }
        catch (Throwable throwable) {
            return false;
        }
    }

    /**
     * Handles incoming packets for locked players only, deciding by packet type. It may run off
     * the main thread, so any world or inventory work goes through runOnMainThread or a scheduled
     * task. Registered types with no branch of their own, such as block placing, item or entity
     * use and arm swings, fall to the end: cancelled, then warned and resynced.
     */
    private void handleIncomingPacket(PacketEvent event) {
        Player player = event.getPlayer();
        if (player == null) {
            return;
        }
        LockState state = this.lockStates.get(player.getUniqueId());
        if (state == null) {
            return;
        }
        PacketType type = event.getPacketType();
        // Movement is cancelled and answered with a snap-back that keeps the angles the client
        // sent.
        if (MapLockManager.sameType(type, PacketType.Play.Client.POSITION) || MapLockManager.sameType(type, PacketType.Play.Client.POSITION_LOOK)) {
            event.setCancelled(true);
            float[] angles = MapLockManager.readLookAngles(event.getPacket(), player);
            this.runOnMainThread(new LockedLookTask(this, player, state, angles));
            return;
        }
        // Look-only packets pass, so the locked player can still turn the camera.
        if (MapLockManager.sameType(type, PacketType.Play.Client.LOOK)) {
            return;
        }
        if (MapLockManager.sameType(type, PacketType.Play.Client.HELD_ITEM_SLOT)) {
            event.setCancelled(true);
            this.runOnMainThread(new HeldSlotTask(this, player));
            return;
        }
        // Digging and window clicks are cancelled and end the lock on the next tick.
        if (MapLockManager.sameType(type, PacketType.Play.Client.BLOCK_DIG) || MapLockManager.sameType(type, PacketType.Play.Client.WINDOW_CLICK)) {
            event.setCancelled(true);
            this.cancelDrop(player);
            return;
        }
        // Only the open-inventory command is blocked, and it ends the lock; other client commands
        // pass.
        if (MapLockManager.sameType(type, PacketType.Play.Client.CLIENT_COMMAND)) {
            if (MapLockManager.isOpenInventoryPacket(event.getPacket())) {
                event.setCancelled(true);
                this.runOnMainThread(new OpenInventoryTask(this, player));
            }
            return;
        }
        event.setCancelled(true);
        this.runOnMainThread(new BlockedInteractionTask(this, player));
    }

    /**
     * For VIRTUAL locks only, rewrites outgoing inventory packets so the client keeps seeing the
     * map in the locked slot while the server-side stack stays unchanged. Example: hotbar slot 2
     * maps to window slot 38. A single-slot packet for 38 gets the map item, one for 37 is left
     * alone, and a window list has index 38 replaced if it holds at least 39 entries.
     */
    private void handleOutgoingPacket(PacketEvent event) {
        Player player = event.getPlayer();
        if (player == null) {
            return;
        }
        LockState state = this.lockStates.get(player.getUniqueId());
        if (state == null || state.mode != LockMode.VIRTUAL) {
            return;
        }
        PacketContainer packet = event.getPacket();
        PacketType type = event.getPacketType();
        try {
            // only the player's own inventory window (id 0) is rewritten
            if (packet.getIntegers().read(0) != 0) {
                return;
            }
            int inventorySlot = MapLockManager.toInventorySlot(state.slot);
            if (MapLockManager.sameType(type, PacketType.Play.Server.SET_SLOT)) {
                if (MapLockManager.readSlotIndex(packet) == inventorySlot) {
                    packet.getItemModifier().write(0, state.mapItem.clone());
                }
                return;
            }
            if (MapLockManager.sameType(type, PacketType.Play.Server.WINDOW_ITEMS)) {
                try {
                    List<ItemStack> items = packet.getItemListModifier().read(0);
                    if (items != null && inventorySlot >= 0 && inventorySlot < items.size()) {
                        ArrayList<ItemStack> replaced = new ArrayList<ItemStack>(items);
                        replaced.set(inventorySlot, state.mapItem.clone());
                        packet.getItemListModifier().write(0, replaced);
                    }
                }
                catch (Throwable e) {
                    // If the window list can't be read or written, the map is instead resent as a
                    // single slot packet on the main thread.
                    this.runOnMainThread(new WindowResyncTask(this, player, state));
                }
            }
        }
        catch (Throwable e) {
        }
    }

    /**
     * Resolves the event class by name and calls PluginManager.registerEvent reflectively, with a
     * LockEventExecutor in front of the callback. If the class doesn't exist on this server, the
     * hook is skipped without notice.
     */
    private void registerEventHook(String eventClassName, EventCallback callback) {
        try {
            Class<?> eventClass = Class.forName(eventClassName);
            Method registerEvent = Bukkit.getPluginManager().getClass().getMethod("registerEvent", Class.class, Listener.class, EventPriority.class, EventExecutor.class, Plugin.class);
            EventExecutor executor = new LockEventExecutor(this, eventClass, callback);
            registerEvent.invoke(Bukkit.getPluginManager(), eventClass, this, EventPriority.HIGHEST, executor, this.plugin);
        }
        catch (Throwable throwable) {
        }
    }

    /**
     * Invokes setCancelled(true) reflectively; an event without that method is left as it is.
     */
    private static void cancelEvent(Object event) {
        try {
            event.getClass().getMethod("setCancelled", Boolean.TYPE).invoke(event, Boolean.TRUE);
        }
        catch (Throwable throwable) {
        }
    }

    /**
     * Tries getPlayer first, then getEntity, and returns whichever yields a Player. Example: an
     * entity pickup by a mob gives null, so the hook ignores it.
     */
    static Player extractPlayer(Object event) {
        if (event == null) {
            return null;
        }
        try {
            Method method = event.getClass().getMethod("getPlayer");
            Object object = method.invoke(event);
            if (object instanceof Player) {
                return (Player)object;
            }
        }
        catch (Throwable throwable) {
        }
        try {
            Method method = event.getClass().getMethod("getEntity");
            Object object = method.invoke(event);
            return object instanceof Player ? (Player)object : null;
        }
        catch (Throwable throwable) {
            return null;
        }
    }

    /**
     * Runs at once when already on the server thread, otherwise schedules the runnable for the
     * next tick. The packet handlers use it so that inventory and teleport work happens on the
     * server thread.
     */
    private void runOnMainThread(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        if (Bukkit.isPrimaryThread()) {
            runnable.run();
        } else {
            Bukkit.getScheduler().runTask(this.plugin, runnable);
        }
    }

    /**
     * Asks the server to resend the real inventory. While a VIRTUAL lock is still in lockStates,
     * the resent window passes through handleOutgoingPacket and keeps the map overlay.
     */
    private static void refreshInventory(Player player) {
        if (player == null) {
            return;
        }
        try {
            player.updateInventory();
        }
        catch (Throwable e) {
        }
    }

    private static ItemStack cloneOrNull(ItemStack item) {
        return item == null || MapLockManager.isEmptyItem(item) ? null : item.clone();
    }

    /**
     * Null and AIR are the only stacks treated as empty.
     */
    private static boolean isEmptyItem(ItemStack item) {
        return item == null || item.getType() == Material.AIR;
    }

    /**
     * Uses the exception message, or the class's simple name when the message is null.
     */
    private static String describeError(Throwable throwable) {
        String message = throwable.getMessage();
        return message == null ? throwable.getClass().getSimpleName() : message;
    }

    /**
     * Prefers the message manager's text for the key and falls back to the given text when
     * formatting fails or gives a blank result. Nothing is logged if both are blank.
     */
    private void logWarning(String fallback, String key, Object... params) {
        String message = null;
        try {
            message = messageManager.format(key, params);
        }
        catch (Throwable ignored) {
            // 消息管理器不可用，使用默认消息
        }
        if (message == null || message.trim().isEmpty()) {
            message = fallback;
        }
        if (message == null || message.trim().isEmpty()) {
            return;
        }
        try {
            plugin.getLogger().warning(message);
        }
        catch (Throwable ignored) {
            // 日志记录失败，完全静默
        }
    }

    /**
     * VIRTUAL keeps the map only in packets sent to the client; REAL puts it into the inventory
     * and keeps the displaced stack for restoring.
     */
    enum LockMode {
        VIRTUAL,
        REAL
    }

    /**
     * Immutable snapshot of one lock. Items and location are cloned on construction, so later
     * changes to the caller's objects don't leak in, and a null mode becomes VIRTUAL. Changing a
     * lock means building a new state, as unlockOrder does.
     */
    static final class LockState {
        final String orderId;
        final int mapId;
        final int slot;
        final ItemStack mapItem;
        /**
         * Stack to give back on unlock: in REAL mode the one that was in the slot when locking;
         * null for VIRTUAL locks or an empty slot.
         */
        final ItemStack originalItem;
        /**
         * Where the player is pinned while locked and teleported back to on unlock.
         */
        final Location location;
        final LockMode mode;
        /**
         * Set when the order was unlocked while the player was offline; the next restore then
         * unlocks instead of re-locking.
         */
        final boolean pendingUnlock;
        /**
         * The giveItem value used for that deferred unlock.
         */
        final boolean pendingRemoveMap;

        LockState(String orderId, int mapId, int slot, ItemStack mapItem, ItemStack originalItem, Location location, LockMode mode, boolean pendingUnlock, boolean pendingRemoveMap) {
            this.orderId = orderId;
            this.mapId = mapId;
            this.slot = slot;
            this.mapItem = mapItem == null ? null : mapItem.clone();
            this.originalItem = originalItem == null ? null : originalItem.clone();
            this.location = location == null ? null : location.clone();
            this.mode = mode == null ? LockMode.VIRTUAL : mode;
            this.pendingUnlock = pendingUnlock;
            this.pendingRemoveMap = pendingRemoveMap;
        }
    }

    /**
     * Handler for reflectively hooked events; the event arrives as Object because its class is
     * only known by name.
     */
    interface EventCallback {
        void handle(Player player, Object event) throws Exception;
    }

    /**
     * Defers reading a PacketType constant until addPacketType calls it inside its try block.
     */
    interface PacketTypeSupplier {
        PacketType getPacketType();
    }

}
