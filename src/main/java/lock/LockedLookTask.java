/*
 * Main-thread task that pins a locked player to the saved lock position while keeping the yaw and
 * pitch the client just sent, so the player can look around but cannot move. The check against
 * lockStates stops it from acting once the lock has ended between queueing and running.
 */
package lock;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;
import org.bukkit.Location;
import org.bukkit.entity.Player;

final class LockedLookTask
implements Runnable {
    final Player player;
    final MapLockManager.LockState state;
    final float[] angles;
    final MapLockManager manager;

    LockedLookTask(MapLockManager manager, Player player, MapLockManager.LockState state, float[] angles) {
        this.manager = manager;
        this.player = player;
        this.state = state;
        this.angles = angles;
    }

    @Override
    public void run() {
        if (!this.player.isOnline() || !this.manager.lockStates.containsKey(this.player.getUniqueId())) {
            return;
        }
        Location location = this.state.location;
        if (this.player == null || location == null) {
            return;
        }
        try {
            // Builds a server position packet with the saved coordinates and the client's latest
            // angles. If ProtocolLib cannot build or send it, the catch block falls back to a
            // plain Bukkit teleport to the saved location.
            PacketContainer packet = this.manager.protocolManager.createPacket(PacketType.Play.Server.POSITION);
            packet.getDoubles().write(0, location.getX());
            packet.getDoubles().write(1, location.getY());
            packet.getDoubles().write(2, location.getZ());
            packet.getFloat().write(0, this.angles[0]);
            packet.getFloat().write(1, this.angles[1]);
            // Writes 0 into the first integer field only when the packet layout has one, so
            // layouts without integer fields don't throw before the packet is sent.
            if (packet.getIntegers().size() > 0) {
                packet.getIntegers().write(0, 0);
            }
            this.manager.protocolManager.sendServerPacket(this.player, packet);
        }
        catch (Throwable throwable) {
            try {
                this.player.teleport(location);
            }
            catch (Throwable throwable2) {
            }
        }
    }
}
