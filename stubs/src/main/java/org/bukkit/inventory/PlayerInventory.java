package org.bukkit.inventory;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.PacketContainer;

import java.util.HashMap;

import org.bukkit.entity.Player;

/**
 * stand-in for Bukkit's PlayerInventory: 36 slots, 0 to 8 the hotbar. Every change is sent to the
 * holder's client, as a real server does
 */
public class PlayerInventory {
    private final Player holder;
    private final ItemStack[] contents = new ItemStack[36];
    private int heldSlot;

    public PlayerInventory(Player holder) {
        this.holder = holder;
    }

    /** the slot of window 0 that shows an inventory index */
    public static int toWindowSlot(int index) {
        return index < 9 ? index + 36 : index;
    }

    public int getHeldItemSlot() {
        return this.heldSlot;
    }

    /**
     * Stores and sends any value; a real server throws for a slot outside 0 to 8.
     */
    public void setHeldItemSlot(int slot) {
        this.heldSlot = slot;
        PacketContainer packet = new PacketContainer(PacketType.Play.Server.HELD_ITEM_SLOT);
        packet.getIntegers().write(0, slot);
        ProtocolLibrary.getProtocolManager().sendServerPacket(this.holder, packet);
    }

    public ItemStack getItem(int index) {
        return this.contents[index];
    }

    public void setItem(int index, ItemStack item) {
        this.contents[index] = item == null ? null : item.clone();
        PacketContainer packet = new PacketContainer(PacketType.Play.Server.SET_SLOT);
        packet.getIntegers().write(0, 0).write(1, PlayerInventory.toWindowSlot(index));
        packet.getItemModifier().write(0, item == null ? null : item.clone());
        ProtocolLibrary.getProtocolManager().sendServerPacket(this.holder, packet);
    }

    public ItemStack[] getContents() {
        ItemStack[] copy = new ItemStack[this.contents.length];
        for (int i = 0; i < copy.length; i++) {
            copy[i] = this.contents[i] == null ? null : this.contents[i].clone();
        }
        return copy;
    }

    /** each item goes into the first empty slot; what finds none comes back under its index */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<Integer, ItemStack>();
        for (int i = 0; i < items.length; i++) {
            int slot = 0;
            while (slot < this.contents.length && this.contents[slot] != null) {
                slot++;
            }
            if (slot < this.contents.length) {
                this.setItem(slot, items[i]);
            } else {
                leftover.put(i, items[i]);
            }
        }
        return leftover;
    }
}
