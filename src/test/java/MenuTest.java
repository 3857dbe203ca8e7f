/*
 * Drives the running game through its front end with key presses and checks its fields through
 * Reach. The tests run in name order over one game started once in startUp, so each begins where
 * the one before left it. b expects the main menu that a leaves, e expects the sound that a turned
 * off, and g ends the game, so it must come last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The front end as a user drives it: start-up, the sound question, the main menu and its screens.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /** The load step after each frame of start-up. */
    static List<Integer> progress = new ArrayList<>();

    /**
     * Records loadStep before each frame while the game stays in state 1, so that a can check the
     * steps. It then waits for the sound question, state 3.
     */
    @BeforeClass
    public static void startUp() throws Exception {
        Host.start();
        // The bound of 100 frames ends the loop if loading stalls; await(3) then fails and names
        // the state.
        for (int i = 0; i < 100 && Host.state() == 1; i++) {
            progress.add((Integer) Reach.get("loadStep"));
            Host.frames(1);
        }
        Host.await(3);
    }

    @Test
    public void a_soundQuestionAnsweredYesIsSavedAndReadBack() throws Exception {
        // start-up loaded the shared data, a step a frame under its progress bar, to the last of 12
        assertEquals(12, progress.get(progress.size() - 1).intValue());
        // More than one entry shows that loading spanned several frames, and the loop checks that
        // each step is one more than the last, for example 10, 11, 12.
        assertTrue(progress.toString(), progress.size() > 1);
        for (int i = 1; i < progress.size(); i++) {
            assertEquals(progress.toString(), progress.get(i - 1) + 1, progress.get(i).intValue());
        }
        assertTrue(((Sprite[]) Reach.get("fonts"))[1] != null && ((Object[]) Reach.get("images"))[0] != null && Reach.get("menuCursor") != null);
        assertTrue(((Boolean) Reach.get("dialogOpen")).booleanValue());
        assertEquals("ENABLE SOUND?", Reach.get("lastMessage"));
        // A string id far past the text table gives null rather than an error.
        assertNull(GameCanvas.getString(100000));
        // The default is NO, so UP moves to YES before FIRE answers.
        Host.press(Host.UP);
        Host.press(Host.FIRE);
        Host.await(6);
        assertTrue(((Boolean) Reach.get("soundOn")).booleanValue());
        // a restart reads the answer back from the record store
        Reach.set("soundOn", Boolean.FALSE);
        Reach.set("musicOn", Boolean.FALSE);
        GameCanvas.queueState(1);
        Host.await(3);
        assertTrue(((Boolean) Reach.get("soundOn")).booleanValue());
        // and NO, the default option, turns it off
        Host.press(Host.FIRE);
        Host.await(6);
        assertFalse(((Boolean) Reach.get("soundOn")).booleanValue());
    }

    @Test
    public void b_mainMenuMovesBothWaysAndWraps() throws Exception {
        // After the wait the selection is at index 0, New game (57). UP from the top wraps to the
        // last item, Exit (67), and DOWN returns, then moves on to Help (62).
        Host.frames(8);
        assertEquals(0, Host.selected());
        assertEquals(57, Host.item());
        Host.press(Host.UP);
        assertEquals(67, Host.item());
        Host.press(Host.DOWN);
        assertEquals(57, Host.item());
        Host.press(Host.DOWN);
        assertEquals(62, Host.item());
    }

    @Test
    public void c_helpPagesFlipAndBack() throws Exception {
        Host.choose(62);
        Host.await(9);
        assertEquals(0, ((Integer) Reach.get("helpPage")).intValue());
        // RIGHT turns page 0 to 1, then LEFT twice goes 1 to 0 and wraps from 0 to page 5.
        Host.press(Host.RIGHT);
        assertEquals(1, ((Integer) Reach.get("helpPage")).intValue());
        Host.press(Host.LEFT);
        Host.press(Host.LEFT);
        assertEquals(5, ((Integer) Reach.get("helpPage")).intValue());
        Host.press(Host.SOFT_RIGHT);
        Host.await(6);
    }

    @Test
    public void d_aboutScrollsAndGoesBack() throws Exception {
        Host.choose(65);
        Host.await(17);
        // The text scrolls up, so its y falls over the frames.
        int top = ((Integer) Reach.get("scrollTextY")).intValue();
        Host.frames(4);
        assertTrue(((Integer) Reach.get("scrollTextY")).intValue() < top);
        Host.press(Host.SOFT_RIGHT);
        Host.await(6);
    }

    @Test
    public void e_soundToggles() throws Exception {
        // Sound is off from a, so the item shows 32 and choosing it turns sound on and relabels
        // the item 31. FIRE flips both back.
        Host.choose(32);
        assertTrue(((Boolean) Reach.get("soundOn")).booleanValue());
        assertEquals(31, Host.item());
        Host.press(Host.FIRE);
        assertFalse(((Boolean) Reach.get("soundOn")).booleanValue());
        assertEquals(32, Host.item());
    }

    @Test
    public void f_noLevelSelectBeforeALevelIsUnlocked() throws Exception {
        // The level select item (74) is missing from the main menu's items.
        for (int id : (int[]) Reach.get("itemCodes")) {
            assertTrue(id != 74);
        }
    }

    @Test
    public void g_exitAsksAndOnlyYesCloses() throws Exception {
        // The dialog's default is NO, so FIRE keeps the game running in the main menu. UP then
        // FIRE answers YES and the loop ends with runState -1.
        Host.choose(67);
        Host.frames(2);
        assertTrue(((Boolean) Reach.get("dialogOpen")).booleanValue());
        Host.press(Host.FIRE);
        Host.frames(10);
        assertEquals(6, Host.state());
        assertTrue(GameCanvas.runState >= 0);
        Host.choose(67);
        Host.frames(2);
        Host.press(Host.UP);
        Host.press(Host.FIRE);
        Host.until("the game's end", () -> GameCanvas.runState == -1);
    }
}
