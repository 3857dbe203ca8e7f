import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The front end as a user drives it: start-up, the sound question, the main menu and its screens.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void startUp() throws Exception {
        Host.start();
        Host.await(3);
    }

    static int selected() throws Exception {
        return ((Integer) Reach.get("selectedIndex")).intValue();
    }

    static int item() throws Exception {
        return ((int[]) Reach.get("itemCodes"))[selected()];
    }

    /** Moves the selection to the item with that string id, then chooses it. */
    static void choose(int id) throws Exception {
        for (int i = 0; i < 8 && item() != id; i++) {
            Host.press(Host.DOWN);
        }
        assertEquals(id, item());
        Host.press(Host.FIRE);
    }

    @Test
    public void a_soundQuestionAnsweredYesIsSavedAndReadBack() throws Exception {
        // start-up loaded the shared data
        assertTrue(((Sprite[]) Reach.get("fonts"))[1] != null && ((Object[]) Reach.get("images"))[0] != null && Reach.get("cursor2") != null);
        assertTrue(((Boolean) Reach.get("dialogOpen")).booleanValue());
        assertEquals("ENABLE SOUND?", Reach.get("lastMessage"));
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
        Host.frames(8);
        assertEquals(0, selected());
        assertEquals(57, item());
        Host.press(Host.UP);
        assertEquals(67, item());
        Host.press(Host.DOWN);
        assertEquals(57, item());
        Host.press(Host.DOWN);
        assertEquals(62, item());
    }

    @Test
    public void c_helpPagesFlipAndBack() throws Exception {
        choose(62);
        Host.await(9);
        assertEquals(0, ((Integer) Reach.get("helpPage")).intValue());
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
        choose(65);
        Host.await(17);
        int top = ((Integer) Reach.get("scrollTimer")).intValue();
        Host.frames(4);
        assertTrue(((Integer) Reach.get("scrollTimer")).intValue() < top);
        Host.press(Host.SOFT_RIGHT);
        Host.await(6);
    }

    @Test
    public void e_soundToggles() throws Exception {
        choose(32);
        assertTrue(((Boolean) Reach.get("soundOn")).booleanValue());
        assertEquals(31, item());
        Host.press(Host.FIRE);
        assertFalse(((Boolean) Reach.get("soundOn")).booleanValue());
        assertEquals(32, item());
    }

    @Test
    public void f_levelSelectOnlyOnceALevelIsUnlocked() throws Exception {
        for (int id : (int[]) Reach.get("itemCodes")) {
            assertTrue(id != 74);
        }
        ((byte[]) Reach.get("saveData"))[7] = 2;
        GameCanvas.queueState(6);
        Host.frames(4);
        choose(74);
        Host.await(8);
        assertEquals(3, ((Integer) Reach.get("itemCount")).intValue());
        Host.press(Host.SOFT_RIGHT);
        Host.await(6);
    }

    @Test
    public void g_exitAsksAndOnlyYesCloses() throws Exception {
        choose(67);
        Host.frames(2);
        assertTrue(((Boolean) Reach.get("dialogOpen")).booleanValue());
        Host.press(Host.FIRE);
        Host.frames(10);
        assertEquals(6, Host.state());
        assertTrue(GameCanvas.activeKey >= 0);
        choose(67);
        Host.frames(2);
        Host.press(Host.UP);
        Host.press(Host.FIRE);
        Host.frames(10);
        assertEquals(-1, GameCanvas.activeKey);
    }
}
