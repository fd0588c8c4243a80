/*
 * Supplies the client movement packet type for the incoming listener; addPacketType calls it
 * inside a try block, so a type this ProtocolLib build lacks is skipped.
 */
package lock;

import com.comphenix.protocol.PacketType;

final class PositionPacketSupplier
implements MapLockManager.PacketTypeSupplier {
    final MapLockManager manager;

    PositionPacketSupplier(MapLockManager manager) {
        this.manager = manager;
    }

    @Override
    public PacketType getPacketType() {
        return PacketType.Play.Client.POSITION;
    }
}
