package lock;

import org.bukkit.entity.Player;
import org.yutay.yupay.Yupay;

/**
 * texts come from config.yml under messages.<key>, so a server can word them its own way; params
 * are name, value pairs that fill {name}
 */
public final class MessageManager {

    private final Yupay plugin;

    public MessageManager(Yupay plugin) {
        this.plugin = plugin;
    }

    /**
     * a key without a text sends nothing
     */
    public void send(Player player, String key, Object... params) {
        String message = this.format(key, params);
        if (message != null) {
            player.sendMessage(message);
        }
    }

    /**
     * null when the key has no text, so callers can fall back to their own
     */
    public String format(String key, Object... params) {
        String message = this.plugin.getConfig().getString("messages." + key);
        if (message == null) {
            return null;
        }
        for (int i = 0; i + 1 < params.length; i += 2) {
            message = message.replace("{" + params[i] + "}", String.valueOf(params[i + 1]));
        }
        return message;
    }
}
