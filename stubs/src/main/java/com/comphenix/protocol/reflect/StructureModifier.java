package com.comphenix.protocol.reflect;

/**
 * stand-in for ProtocolLib's StructureModifier: the fields of one kind in a packet, by index
 */
public class StructureModifier<T> {
    private final Object[] values;

    public StructureModifier(Object[] values) {
        this.values = values;
    }

    public int size() {
        return this.values.length;
    }

    @SuppressWarnings("unchecked")
    public T read(int index) {
        return (T) this.values[index];
    }

    public StructureModifier<T> write(int index, T value) {
        this.values[index] = value;
        return this;
    }
}
