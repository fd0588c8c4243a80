package org.yutay.yupay;

import lock.MapLockManager;
import lock.MapLockService;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.yutay.yupay.internal.YuPayCore;

/**
 * the plugin's main class, named in plugin.yml
 */
public final class Yupay extends JavaPlugin {

    private MapLockManager mapLockManager;

    @Override
    public void onEnable() {
        this.saveDefaultConfig();
        new YuPayCore(this);
        this.mapLockManager = new MapLockManager(this);
    }

    @Override
    public void onDisable() {
        if (this.mapLockManager != null) {
            this.mapLockManager.shutdown();
        }
    }

    public MapLockService getMapLockService() {
        return this.mapLockManager;
    }

    /**
     * /yupay cancel is the way out that the lock's messages name; it ends the lock as the other
     * cancelling actions do
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player) || args.length == 0 || !"cancel".equalsIgnoreCase(args[0])) {
            return false;
        }
        this.mapLockManager.cancelLock((Player) sender);
        return true;
    }
}
