import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Random;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The player, an enemy and the shapes of level 0, loaded as the game loads a level, over frames
 * of GameCanvas.updateAi with keys held.
 */
public class LevelTest {
    static final int UP = 1, LEFT = 3, RIGHT = 4, FIRE = 5;
    DataBlock player;
    Actor enemy;

    /** The emulator's device and record store, as its headless host sets them up, with no MIDlet. */
    @BeforeClass
    public static void device() throws Exception {
        Field host = Headless.class.getDeclaredField("emulator");
        host.setAccessible(true);
        Common emulator = (Common) host.get(new Headless());
        emulator.initParams(new ArrayList<Object>(),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        final MemoryRecordStoreManager store = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(LevelTest.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, (proxy, method, args) -> method.getName().equals("getRecordStoreManager") ? store : null));
    }

    @Before
    public void load() throws Exception {
        load(0);
    }

    void load(int level) throws Exception {
        GameCanvas.frameDelta = 50;
        Reach.set("random", new Random(1));
        Reach.set("keyState2", new byte[20]);
        Reach.set("saveData", new byte[5013]);
        Reach.call("loadLevel", "/1", 0, 0);
        GameCanvas.saveSlot = 1;
        GameCanvas.currentLevel = level;
        GameCanvas.loadStep = 0;
        Reach.set("loadPhase", 1);
        Reach.set("progressMax", 42);
        Reach.set("loadDone", Boolean.FALSE);
        for (int i = 0; i < 42; i++) {
            Reach.call("runLoadStep");
        }
        player = GameCanvas.gameMenu;
        enemy = GameCanvas.findObjectById(2);
    }

    /** n frames with the keys held, latched as paint latches them. */
    static void frames(int n, int... held) throws Exception {
        byte[] keys = (byte[]) Reach.get("keyState2");
        for (int f = 0; f < n; f++) {
            for (int k = 0; k < keys.length; k++) {
                boolean down = false;
                for (int h : held) {
                    down |= h == k;
                }
                keys[k] = (byte) (down ? Math.min(keys[k] <= 0 ? 1 : keys[k] + 1, 126) : keys[k] > 0 ? -1 : 0);
            }
            GameCanvas.frameCounter++;
            Reach.call("updateAi");
        }
    }

    @Test
    public void walks() throws Exception {
        frames(2);
        int x = player.x;
        // a frame to start, then some 10 pixels a frame
        frames(5, RIGHT);
        assertEquals(1, player.state);
        assertTrue(player.x > x + (30 << 8));
        assertEquals(176 << 8, player.y);
        assertTrue(player.hasBlock());
    }

    @Test
    public void jumpsAndLands() throws Exception {
        frames(2);
        int top = player.y;
        frames(4, UP);
        for (int f = 0; f < 30 && player.state != 0; f++) {
            frames(1);
            top = Math.min(top, player.y);
        }
        assertTrue(top < 176 - 40 << 8);
        assertEquals(0, player.state);
        assertEquals(176 << 8, player.y);
        assertTrue(player.hasBlock());
    }

    @Test
    public void fallsOffAnEdge() throws Exception {
        frames(7, LEFT);
        assertEquals(3, player.state);
        assertTrue(player.y > 176 << 8);
        frames(20);
        assertEquals(20, player.state);
    }

    @Test
    public void isHurtByTheEnemy() throws Exception {
        // into the ground the enemy keeps
        frames(5, RIGHT);
        for (int f = 0; f < 40 && player.energy == 100; f++) {
            frames(1);
        }
        assertEquals(95, player.energy);
        assertEquals(5, player.state);
    }

    @Test
    public void killsTheEnemy() throws Exception {
        frames(5, RIGHT);
        for (int f = 0; f < 12 && enemy.state != -2; f++) {
            frames(1, FIRE);
            frames(12);
        }
        // dead, it has left its kill bonus and is off
        assertEquals(100, GameCanvas.bestTimes[2]);
        assertTrue((enemy.flags & 0x8000000) != 0);
    }

    @Test
    public void endsTheLevelAtTheExit() throws Exception {
        Actor exit = GameCanvas.findObjectById(5);
        player.x = exit.x - (100 << 8);
        GameCanvas.layoutReady = true;
        // in view but not touched
        frames(2);
        assertEquals(0, player.state);
        for (int f = 0; f < 20 && player.state != 136; f++) {
            frames(1, RIGHT);
        }
        assertEquals(136, player.state);
        assertTrue(player.x > exit.x - (20 << 8));
    }

    @Test
    public void isThrownByTheGrabber() throws Exception {
        // level 2's grabber (38) holds the player, throws him back and lets him go on
        load(2);
        Actor grabber = GameCanvas.findObjectById(5);
        player.x = grabber.x - (40 << 8);
        GameCanvas.layoutReady = true;
        for (int f = 0; f < 40 && player.state != 129; f++) {
            frames(1);
        }
        assertEquals(129, player.state);
        frames(40);
        assertEquals(0, player.state);
        assertTrue(player.hasBlock());
        assertTrue(player.x < grabber.x - (80 << 8));
    }
}
