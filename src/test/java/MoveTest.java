import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The player's moves at the places the levels hold, in levels loaded by the running game, over
 * its frames with keys held.
 */
public class MoveTest {
    DataBlock player;

    @BeforeClass
    public static void startUp() throws Exception {
        Host.menu();
    }

    /** Level n with the player put at x, y (pixels), standing or falling into what is there. */
    void at(int level, int x, int y) throws Exception {
        Host.level(level);
        player = GameCanvas.player;
        // Pixels to 1/256-pixel units.
        LevelTest.at(x << 8, y << 8);
    }

    /** Frames with the keys held until the player is in that state, at most n. */
    void until(int state, int n, int... held) throws Exception {
        for (int k : held) {
            Host.canvas.keyPressed(k);
        }
        for (int f = 0; f < n && player.state != state; f++) {
            Host.frames(1);
        }
        // Keys are let go before the assert, so a failure does not leave them held.
        for (int k : held) {
            Host.canvas.keyReleased(k);
        }
        assertEquals(state, player.state);
    }

    @Test
    public void hangsFromABarGoesAlongItAndDrops() throws Exception {
        at(1, 760, 176);
        // Six frames of UP make the jump. Then up to 40 frames to catch the bar (119), at y 64.
        LevelTest.frames(6, Host.UP);
        until(119, 40);
        assertEquals(64 << 8, player.y);
        int x = player.x;
        LevelTest.frames(10, Host.RIGHT);
        assertTrue(player.x > x + (20 << 8));
        assertEquals(64 << 8, player.y);
        // One frame of DOWN lets go of the bar.
        LevelTest.frames(1, Host.DOWN);
        until(0, 30);
        assertEquals(176 << 8, player.y);
    }

    @Test
    public void isBittenHangingOverTheTypeEightAndHangsOn() throws Exception {
        at(3, 462, 176);
        // a short jump: its top reaches the bar, its feet do not
        LevelTest.frames(1, Host.UP);
        until(119, 40);
        Actor enemy = GameCanvas.findObjectById(5);
        // Bitten (125): the enemy, in state 170, holds at the player's x.
        until(125, 100);
        assertEquals(170, enemy.state);
        assertEquals(player.x, enemy.x);
        // He is back to hanging, at y 110, once the enemy lets go (state 1).
        until(119, 40);
        Host.until("the enemy let go", () -> enemy.state == 1);
        assertEquals(110 << 8, player.y);
    }

    @Test
    public void swingsOnAHookAcrossThePit() throws Exception {
        at(2, 416, 140);
        // One frame of FIRE near the hook starts the swing (106) within 3 frames.
        LevelTest.frames(1, Host.FIRE);
        until(106, 3);
        until(0, 40);
        assertTrue(player.x > 464 << 8);
        assertEquals(176 << 8, player.y);
    }

    @Test
    public void climbsUpALedgeByItsEdge() throws Exception {
        at(2, 660, 176);
        LevelTest.frames(6, Host.UP);
        // A climb (131), then he stands on the ledge's top at 696, 80.
        until(131, 30);
        until(0, 20);
        Host.frames(5);
        assertEquals(0, player.state);
        assertEquals(696 << 8, player.x);
        assertEquals(80 << 8, player.y);
        assertTrue(player.hasSupport());
    }

    @Test
    public void grabsACarrierIsCarriedAndLetsGo() throws Exception {
        at(0, 600, 176);
        Actor carrier = GameCanvas.findObjectById(20);
        // A grab (135). 20 frames later the carrier is past 640 px, with the player within 8 px of
        // it.
        LevelTest.frames(6, Host.UP);
        until(135, 30);
        Host.frames(20);
        assertTrue(carrier.x > 640 << 8);
        assertTrue(Math.abs(player.x - carrier.x) < 8 << 8);
        LevelTest.frames(1, Host.DOWN);
        until(0, 30);
        assertEquals(176 << 8, player.y);
        // Once he lets go, the carrier goes back to 600 px and to state 0.
        Host.frames(60);
        assertEquals(600 << 8, carrier.x);
        assertEquals(0, carrier.state);
    }

    @Test
    public void swimsInWaterWithBubbles() throws Exception {
        at(2, 128, 176);
        Host.frames(30);
        assertEquals(133, player.state);
        assertEquals(206 << 8, player.y);
        boolean bubble = false;
        for (int i = 0; i < GameCanvas.actorCount; i++) {
            Actor a = GameCanvas.actorSlots[i];
            // A bubble is a type-61 actor playing animation 9 to 12.
            bubble |= a.type == 61 && a.cursor.animation >= 9 && a.cursor.animation <= 12;
        }
        assertTrue(bubble);
        // up to the water's top, where he bobs
        LevelTest.frames(30, Host.UP);
        assertTrue(player.y < 182 << 8);
    }

    @Test
    public void isPushedAlongByTheBelt() throws Exception {
        at(2, 488, 176);
        Host.frames(20);
        assertEquals(0, player.state);
        // No key is held: the belt alone moves him 16 px or more.
        assertTrue(player.x > 504 << 8);
    }

    @Test
    public void isLiftedByRisingAirOnToAHighPlatform() throws Exception {
        at(4, 112, 176);
        Host.frames(10);
        assertTrue(player.y < 120 << 8);
        until(0, 40, Host.RIGHT);
        assertEquals(96 << 8, player.y);
    }

    @Test
    public void isHurtBySpikesByTheDifficulty() throws Exception {
        at(5, 300, 176);
        // the energy is what the last level left
        int energy = player.energy;
        // Hard. It is not reset, so it stays for the tests that run after this one.
        GameCanvas.difficulty = 2;
        until(5, 20, Host.RIGHT);
        assertEquals(energy - 10, player.energy);
    }

    @Test
    public void aHitWhileThrownStillLands() throws Exception {
        // level 2's grabber (38) throws the player back; a hit on the way puts him down, hurt
        at(2, 800, 176);
        until(130, 60);
        // A hit of 5 while he is thrown (130).
        player.onEvent(GameCanvas.findObjectById(2), 0, 0, 0, 5);
        until(0, 40);
        assertEquals(176 << 8, player.y);
    }
}
