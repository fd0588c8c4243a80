package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.reflect.StructureModifier;
import com.comphenix.protocol.wrappers.EnumWrappers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.inventory.ItemStack;

/**
 * stand-in for ProtocolLib's PacketContainer: the fields of one packet, as many of each kind as
 * its type has, read and written through StructureModifier
 */
public class PacketContainer {
    private final PacketType type;
    private final StructureModifier<?>[] modifiers = new StructureModifier<?>[6];

    public PacketContainer(PacketType type) {
        this.type = type;
        // Each field starts as one of these fixed blanks, and all item-list fields share one empty
        // list, unlike ProtocolLib, whose fields read and write a wrapped Minecraft packet.
        Object[] blanks = {0, 0.0, 0.0f, null, new ArrayList<ItemStack>(), null};
        for (int kind = 0; kind < this.modifiers.length; kind++) {
            Object[] values = new Object[type.fieldCount(kind)];
            Arrays.fill(values, blanks[kind]);
            this.modifiers[kind] = new StructureModifier<Object>(values);
        }
    }

    public PacketType getType() {
        return this.type;
    }

    @SuppressWarnings("unchecked")
    private <T> StructureModifier<T> modifier(int kind) {
        return (StructureModifier<T>) this.modifiers[kind];
    }

    public StructureModifier<Integer> getIntegers() {
        return this.modifier(0);
    }

    public StructureModifier<Double> getDoubles() {
        return this.modifier(1);
    }

    public StructureModifier<Float> getFloat() {
        return this.modifier(2);
    }

    public StructureModifier<ItemStack> getItemModifier() {
        return this.modifier(3);
    }

    public StructureModifier<List<ItemStack>> getItemListModifier() {
        return this.modifier(4);
    }

    public StructureModifier<EnumWrappers.ClientCommand> getClientCommands() {
        return this.modifier(5);
    }
}
