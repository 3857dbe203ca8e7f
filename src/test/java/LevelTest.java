import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The player, the enemies and the shapes of a level, loaded by the running game, over its frames
 * with keys held.
 */
public class LevelTest {
    DataBlock player;
    Actor enemy;

    @BeforeClass
    public static void startUp() throws Exception {
        Host.menu();
        // the normal difficulty
        GameCanvas.difficulty = 1;
    }

    @Before
    public void load() throws Exception {
        // Every test starts on a fresh load of level 0, but energy and difficulty carry over.
        load(0);
    }

    void load(int level) throws Exception {
        Host.level(level);
        player = GameCanvas.player;
        enemy = GameCanvas.findObjectById(2);
    }

    /** n frames with the keys (MIDP key codes) held, then let go. */
    static void frames(int n, int... held) throws Exception {
        // Keys go down before the first frame and up after the last, so all n frames see them
        // held.
        for (int k : held) {
            Host.canvas.keyPressed(k);
        }
        Host.frames(n);
        for (int k : held) {
            Host.canvas.keyReleased(k);
        }
    }

    @Test
    public void walks() throws Exception {
        frames(2);
        int x = player.x;
        // a frame to start, then some 10 pixels a frame
        Host.canvas.keyPressed(Host.RIGHT);
        Host.frames(5);
        assertEquals(1, player.state);
        // Positions are in 1/256 pixel: 30 << 8 is 30 px, and 176 << 8 is the floor at y 176.
        assertTrue(player.x > x + (30 << 8));
        assertEquals(176 << 8, player.y);
        assertTrue(player.hasSupport());
        Host.canvas.keyReleased(Host.RIGHT);
    }

    @Test
    public void jumpsAndLands() throws Exception {
        frames(2);
        int top = player.y;
        frames(4, Host.UP);
        // Up to 30 frames until he stands again (state 0), keeping the highest point. A smaller y
        // is higher.
        for (int f = 0; f < 30 && player.state != 0; f++) {
            Host.frames(1);
            top = Math.min(top, player.y);
        }
        // << binds after -, so this is 136 << 8: the top must be at least 40 px above the floor.
        assertTrue(top < 176 - 40 << 8);
        assertEquals(0, player.state);
        assertEquals(176 << 8, player.y);
        assertTrue(player.hasSupport());
    }

    @Test
    public void fallsOffAnEdge() throws Exception {
        Host.canvas.keyPressed(Host.LEFT);
        Host.frames(7);
        assertEquals(3, player.state);
        assertTrue(player.y > 176 << 8);
        Host.canvas.keyReleased(Host.LEFT);
        Host.frames(20);
        assertEquals(20, player.state);
    }

    @Test
    public void isHurtByTheEnemy() throws Exception {
        // into the ground the enemy keeps; the energy is what the last level left
        int energy = player.energy;
        frames(5, Host.RIGHT);
        // Up to 40 frames for the first hit. Exactly 5 lost shows a single hit.
        for (int f = 0; f < 40 && player.energy == energy; f++) {
            Host.frames(1);
        }
        assertEquals(energy - 5, player.energy);
        assertEquals(5, player.state);
    }

    @Test
    public void killsTheEnemy() throws Exception {
        frames(5, Host.RIGHT);
        // Up to 12 blows, until the enemy's state is -2. Each blow is a frame with FIRE held, then
        // 12 frames after.
        for (int f = 0; f < 12 && enemy.state != -2; f++) {
            frames(1, Host.FIRE);
            Host.frames(12);
        }
        // dead, it has left its kill bonus and is off
        assertEquals(100, GameCanvas.levelResults[2]);
        assertTrue((enemy.flags & 0x8000000) != 0);
    }

    @Test
    public void isThrownByTheGrabber() throws Exception {
        // level 2's grabber (38) holds the player, throws him back and lets him go on
        load(2);
        Actor grabber = GameCanvas.findObjectById(5);
        player.x = grabber.x - (40 << 8);
        GameCanvas.visibleDirty = true;
        for (int f = 0; f < 40 && player.state != 129; f++) {
            Host.frames(1);
        }
        assertEquals(129, player.state);
        Host.frames(40);
        assertEquals(0, player.state);
        assertTrue(player.hasSupport());
        // He must be thrown at least 80 px left of the grabber.
        assertTrue(player.x < grabber.x - (80 << 8));
    }

    /** The player put at x, y, the camera on him. */
    static void at(int x, int y) throws Exception {
        GameCanvas.player.setPosition(x, y);
        GameCanvas.cameraDirty = true;
        GameCanvas.visibleDirty = true;
        Host.frames(2);
    }

    @Test
    public void aBombKillsTheGrabberThenTheChargeBurnsFuel() throws Exception {
        // level 2: the bomb (4) on its platform, then a charge 90 px from the grabber (5) spends it
        load(2);
        Actor bomb = GameCanvas.findObjectById(4), grabber = GameCanvas.findObjectById(5);
        at(bomb.x - (20 << 8), bomb.y);
        Host.frames(30);
        // walked on to it, the bomb is taken once, though the player stays there
        frames(2, Host.RIGHT);
        Host.frames(30);
        assertEquals(1, DataBlock.bombs);
        at(grabber.x - (90 << 8), grabber.y);
        frames(30, Host.FIRE);
        assertEquals(0, DataBlock.bombs);
        assertEquals(150, GameCanvas.levelResults[2]);
        assertTrue((grabber.flags & 0x8000000) != 0);
        Host.frames(30);
        // the blast gone, the next charge, with no bomb, burns fuel
        int fuel = DataBlock.fuel;
        frames(30, Host.FIRE);
        assertTrue(DataBlock.fuel < fuel);
    }

    @Test
    public void theCirclerIsDrawnAndItsDeathLeavesASpark() throws Exception {
        // level 3's circler (37) has a picture; hit, it plays its death, whose end leaves a spark
        load(3);
        Actor circler = GameCanvas.findObjectById(2);
        at(circler.x, 176 << 8);
        assertNotNull(circler.cursor);
        // lastSpawned is kept so the spark can be told apart from what the hit spawned.
        circler.onEvent(player, 0, 0, 0, 50);
        Actor hit = Actor.lastSpawned;
        Host.until("its death played", () -> (circler.flags & 0x8000000) != 0);
        assertTrue(Actor.lastSpawned != hit && Actor.lastSpawned.type == 61);
    }

    @Test
    public void theFlyerChasesThePlayerFarFromTheStart() throws Exception {
        // level 4's flyer (3), at a standstill 100 px from the player, 600 px along, aims at him
        // and flies at him
        load(4);
        Actor flyer = GameCanvas.findObjectById(3);
        flyer.setPosition(500 << 8, 100 << 8);
        flyer.speed = 0;
        at(600 << 8, 176 << 8);
        // Eight frames to cover over 60 px from a standstill at 500 px.
        Host.frames(8);
        assertTrue("the flyer nears the player, at " + (flyer.x >> 8), flyer.x > 560 << 8);
    }

    @Test
    public void theCavesGeneratorRaisesTheBridge() throws Exception {
        // level 1: with its guard (4) off guard, the generator (5) falls to the player's blows and
        // its cinematic raises the bridge (6) into the second pit, 640-704
        load(1);
        Actor generator = GameCanvas.findObjectById(5), bridge = GameCanvas.findObjectById(6);
        player.x = generator.x - (30 << 8);
        GameCanvas.visibleDirty = true;
        // cinematic[0] is below 0 before the cinematic and -2 after it ends. The loops read it
        // between frames.
        short[] cinematic = (short[]) Reach.get("cinematicState");
        for (int f = 0; f < 12 && cinematic[0] < 0; f++) {
            frames(1, Host.FIRE);
            Host.frames(12);
        }
        assertTrue("the generator's cinematic runs", cinematic[0] >= 0);
        for (int f = 0; f < 80 && cinematic[0] >= 0; f++) {
            Host.frames(1);
        }
        assertEquals(-2, cinematic[0]);
        assertEquals(176 << 8, bridge.y);
        // play resumes: the player walks over the bridge
        Host.canvas.keyPressed(Host.RIGHT);
        // 720 px is past the pit's far side at 704.
        for (int f = 0; f < 40 && player.x < 720 << 8; f++) {
            Host.frames(1);
        }
        assertTrue("over the bridge", player.x >= 720 << 8);
        assertEquals(176 << 8, player.y);
        Host.canvas.keyReleased(Host.RIGHT);
    }
}
