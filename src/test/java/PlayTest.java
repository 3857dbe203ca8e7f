/*
 * Plays a game from the main menu through Host in name order, each test starting where the last
 * left it. a starts level 0, b leaves it through the in-game menu, c and d lose lives, e finishes
 * a level, f and g use the level select, and h pauses play. Fields such as energy, lives, the
 * tally and saveData are set directly to reach each case without playing up to it. Positions are
 * fixed point with 8 fraction bits, so x << 8 is x pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A game as a user plays it from the menu: loading, the in-game menu, lives, the level's end.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @BeforeClass
    public static void startUp() throws Exception {
        Host.menu();
    }

    /** New game, chosen where the main menu starts: on it. */
    static void newGame() throws Exception {
        // The menu should come back with New game selected after each return, and newGame(0)
        // starts it on normal difficulty.
        assertEquals(57, Host.item());
        Host.newGame(0);
    }

    /** The first actor of that type in the level. */
    static Actor find(int type) {
        // Only the first actorCount slots hold actors. A missing type gives null, and callers use
        // the result unchecked.
        for (int i = 0; i < GameCanvas.actorCount; i++) {
            if (GameCanvas.actorSlots[i].type == type) {
                return GameCanvas.actorSlots[i];
            }
        }
        return null;
    }

    @Test
    public void a_newGameLoadsTheFirstLevel() throws Exception {
        newGame();
        assertEquals(0, GameCanvas.currentLevel);
        assertNotNull(GameCanvas.player);
        // Byte 7 of the save follows the level reached; e sees it become 1.
        assertEquals(0, ((byte[]) Reach.get("saveData"))[7]);
    }

    @Test
    public void b_inGameMenuResumesAndQuits() throws Exception {
        // The in-game menu (state 10) opens on Resume (76), whose FIRE returns to play. Opened
        // again, UP wraps to Exit (67), which goes to the main menu and clears the player.
        Host.press(Host.SOFT_RIGHT);
        Host.await(10);
        assertEquals(76, Host.item());
        Host.press(Host.FIRE);
        Host.await(14);
        Host.press(Host.SOFT_RIGHT);
        Host.await(10);
        Host.press(Host.UP);
        assertEquals(67, Host.item());
        Host.press(Host.FIRE);
        Host.await(6);
        assertEquals(null, GameCanvas.player);
    }

    @Test
    public void c_aLifeLostRestartsTheLevel() throws Exception {
        newGame();
        DataBlock first = GameCanvas.player;
        // Zero energy costs a life, 3 to 2. The level restarts with a new player object at full
        // energy (100), which the identity check proves.
        first.energy = 0;
        Host.until("the life lost", () -> DataBlock.lives == 2);
        Host.await(14);
        assertEquals(2, DataBlock.lives);
        assertTrue(GameCanvas.player != first);
        assertEquals(100, GameCanvas.player.energy);
    }

    @Test
    public void d_theLastLifeEndsTheGame() throws Exception {
        // With no lives left, the next loss goes to state 15 with gameOver set instead of
        // restarting.
        DataBlock.lives = 0;
        GameCanvas.player.energy = 0;
        Host.await(15);
        assertTrue(((Boolean) Reach.get("gameOver")).booleanValue());
        // keys wait for the message
        Host.until("the message's end", () -> ((Integer) Reach.get("messageTimer")).intValue() <= 0);
        // Back at the main menu, lives are reset to 3.
        Host.press(Host.FIRE);
        Host.await(6);
        assertEquals(3, DataBlock.lives);
    }

    @Test
    public void e_theExitShowsTheTallyAndLoadsTheNextLevel() throws Exception {
        // The player is put 40 px left of the exit (type 5), and walking right into it opens the
        // tally, state 19.
        newGame();
        Actor exit = find(5);
        GameCanvas.player.x = exit.x - (40 << 8);
        GameCanvas.visibleDirty = true;
        // 150 s, over the par of 120 s, and a kill bonus of 300
        int[] tally = GameCanvas.levelResults;
        tally[0] = 150000;
        tally[2] = 300;
        // The total is read before the tally so that its rise can be checked.
        int total = tally[4];
        Host.canvas.keyPressed(Host.RIGHT);
        Host.await(19);
        Host.canvas.keyReleased(Host.RIGHT);
        // whole seconds, with the walk to the exit; a time bonus of 10000 less 10 a second over
        // par, added with the kill bonus to the total
        int seconds = tally[0];
        // The 150000 ms preset becomes at least 150 whole seconds, plus a few for the walk. With
        // par 120 at exactly 150 s the bonus is 10000 - 30 * 10 = 9700, and the total rises by 300
        // + 9700.
        assertTrue(seconds >= 150 && seconds < 155);
        assertEquals(10000 - (seconds - tally[5]) * 10, tally[1]);
        assertEquals(total + 300 + tally[1], tally[4]);
        // FIRE leaves the tally and loads the next level, and save byte 7 moves to 1.
        Host.press(Host.FIRE);
        Host.await(4);
        Host.await(14);
        assertEquals(1, GameCanvas.currentLevel);
        assertEquals(1, ((byte[]) Reach.get("saveData"))[7]);
    }

    @Test
    public void f_afterARestartTheLevelSelectOffersTheUnlockedLevels() throws Exception {
        // A blank save replaces the copy in memory before the restart, so the two level select
        // entries come from what the restart reads back.
        Reach.set("saveData", new byte[5013]);
        GameCanvas.queueState(1);
        Host.await(3);
        Host.press(Host.FIRE);
        Host.await(6);
        Host.choose(74);
        Host.await(8);
        assertEquals(2, ((Integer) Reach.get("itemCount")).intValue());
    }

    @Test
    public void g_thePlayerRidesTheVehicle() throws Exception {
        ((byte[]) Reach.get("saveData"))[7] = 3;
        Host.press(Host.SOFT_RIGHT);
        Host.await(6);
        Host.press(Host.FIRE);
        Host.await(8);
        Host.press(Host.UP);
        Host.press(Host.FIRE);
        Host.await(26);
        Host.press(Host.FIRE);
        Host.await(14);
        assertEquals(3, GameCanvas.currentLevel);
        Actor vehicle = find(36);
        // Both dirty flags make the next frames recompute the camera and the visible actors for
        // the new position. Meeting the vehicle (type 36) puts the player in state 137 and sets
        // GameCanvas.vehicle.
        GameCanvas.player.x = vehicle.x;
        GameCanvas.player.y = vehicle.y;
        GameCanvas.cameraDirty = true;
        GameCanvas.visibleDirty = true;
        Host.frames(6);
        assertEquals(137, GameCanvas.player.state);
        assertTrue(GameCanvas.vehicle == vehicle);
        int y = vehicle.y;
        // 5 thrusts the way it points, up at first
        Host.canvas.keyPressed(Host.FIRE);
        Host.frames(10);
        Host.canvas.keyReleased(Host.FIRE);
        assertTrue(vehicle.y < y);
        assertTrue(GameCanvas.player.y < y);
    }

    @Test
    public void h_hidingPausesPlayAndShowingResumesIt() throws Exception {
        // Reloading level 0 directly gives a fresh scene. LEFT is held into hideNotify, and during
        // the free 600 ms the frame counter must not move.
        Host.level(0);
        Host.canvas.keyPressed(Host.LEFT);
        Host.frames(1);
        Host.canvas.hideNotify();
        int frame = GameCanvas.frameCounter, time = GameCanvas.levelResults[0];
        Host.idle(600);
        assertEquals("frames while hidden", frame, GameCanvas.frameCounter);
        Host.canvas.showNotify();
        Host.frames(2);
        // The level clock advances again after showNotify.
        assertTrue("play goes on", GameCanvas.levelResults[0] > time);
        assertTrue("the key held while hidden is let go", GameCanvas.isKeyUp(3));
    }
}
