/*
 * Each test gets a new server of the subclass's version on an empty temp folder, the plugin
 * enabled from the build output, a handler collecting its log lines, two maps so the one used has
 * id 1, and alice with a diamond in slot 0. Subclasses choose only the version string and map
 * material. The helpers lock on that map, fire Bukkit events, push client packets through the
 * ProtocolLib manager, read the saved lock file and count chat lines.
 */
package lock;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.PacketContainer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;
import org.bukkit.map.MapView;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.yutay.yupay.Yupay;

/**
 * the plugin as the stand-in server loads it from plugin.yml, with alice online holding a diamond
 * in her held slot 0; each mode's tests run in a JVM of their own
 */
abstract class PluginTest {
    /**
     * Tests compare whole chat lines, so any change to the wording the plugin sends for the hint,
     * a blocked action or a cancel breaks them.
     */
    static final String HINT = "Scan the map in your hand to pay. Type /yupay cancel to cancel.";
    static final String WARNING = "You can't do that while paying. Type /yupay cancel to cancel.";
    static final String CANCELLED = "Payment cancelled.";

    /**
     * JUnit makes a new empty folder for each test, so config.yml and lock_states.yml never carry
     * over from one test to the next.
     */
    @TempDir
    File folder;
    Server server;
    Yupay plugin;
    MapLockService service;
    World world;
    MapView map;
    Player player;
    final List<String> log = new ArrayList<String>();
    /**
     * Only getMessage is kept, which is the raw text before any parameters are filled in.
     */
    private final Handler handler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            PluginTest.this.log.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    abstract String version();

    /** MAP on a legacy server, FILLED_MAP on a newer one */
    abstract Material mapType();

    /**
     * The handler is attached after enabling, so lines logged while the plugin enables never reach
     * log.
     */
    @BeforeEach
    void start() throws Exception {
        this.server = new Server(this.folder, this.version());
        this.enable();
        this.plugin.getLogger().addHandler(this.handler);
        this.world = Bukkit.getWorld("world");
        this.server.createMap();
        // id 1, so a map id never equals the durability 0 of other items
        this.map = this.server.createMap();
        this.player = this.server.join("alice");
        this.player.getInventory().setItem(0, new ItemStack(Material.DIAMOND));
    }

    /**
     * Kept apart from start so that a test can stop the server and enable again; service is read
     * anew because each onEnable builds a new MapLockManager.
     */
    void enable() throws Exception {
        this.plugin = (Yupay) this.server.loadPlugin(new File("target/classes"));
        this.service = this.plugin.getMapLockService();
    }

    @AfterEach
    void stop() {
        this.server.stop();
        this.plugin.getLogger().removeHandler(this.handler);
    }

    boolean lock(Player who, String orderId) {
        return this.service.lockItem(who, orderId, new ItemStack(this.mapType()), this.map.getId());
    }

    boolean lock() {
        return this.lock(this.player, "order-1");
    }

    void fire(Event event) {
        Bukkit.getPluginManager().callEvent(event);
    }

    /** true when the plugin dropped the packet */
    boolean receive(PacketContainer packet) {
        return ProtocolLibrary.getProtocolManager().receiveClientPacket(this.player, packet);
    }

    boolean receive(PacketType type) {
        return this.receive(new PacketContainer(type));
    }

    /**
     * Gives "" when the plugin never wrote the file, so a refused lock can be shown to have saved
     * nothing.
     */
    String stateFile() throws IOException {
        File file = new File(this.plugin.getDataFolder(), "lock_states.yml");
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    /**
     * Counts exact whole-line matches, which is how the warning's rate limit is checked.
     */
    int count(String message) {
        return Collections.frequency(this.player.messages, message);
    }
}
