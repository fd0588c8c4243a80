package lock;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * what the rest of the plugin calls to hold a player on a payment map while its order is pending
 */
public interface MapLockService {

    boolean lockItem(Player player, String orderId, ItemStack originalItem, int mapId);

    boolean unlockPlayer(Player player, boolean giveItem);

    void unlockOrder(String orderId, boolean giveItem);

    boolean isLocked(Player player);

    void shutdown();
}
