package lock;

import org.bukkit.Sound;
import org.bukkit.entity.Player;

/**
 * sounds are asked for by their 1.8 name; 1.9 moved block sounds under BLOCK_ and 1.13 renamed
 * the note block's, so the later names are tried in turn and a server that has none stays silent
 */
final class SoundUtil {

    private SoundUtil() {
    }

    static void play(Player player, String soundName, float pitch) {
        String[] names = {soundName, "BLOCK_" + soundName, "BLOCK_" + soundName.replace("NOTE_", "NOTE_BLOCK_")};
        for (String name : names) {
            Sound sound;
            try {
                sound = Sound.valueOf(name);
            }
            catch (IllegalArgumentException e) {
                continue;
            }
            player.playSound(player.getLocation(), sound, 1.0f, pitch);
            return;
        }
    }
}
