import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new game as a user starts it: the difficulty asked on New game, and a start afresh.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {
    /**
     * The two tests run in name order on one game. b_ starts at the main menu where a_ leaves it.
     */
    @BeforeClass
    public static void startUp() throws Exception {
        Host.menu();
    }

    /** Exit from the in-game menu to the main menu. */
    static void quit() throws Exception {
        Host.press(Host.SOFT_RIGHT);
        Host.await(10);
        Host.choose(67);
        Host.await(6);
    }

    /** The health that MonsterAi's table gave level 0's type-8 enemy. */
    static int enemyHealth() throws Exception {
        Field f = MonsterAi.class.getDeclaredField("maxHealth");
        f.setAccessible(true);
        // getInt throws if actor 2 is not a MonsterAi.
        return f.getInt(GameCanvas.findObjectById(2));
    }

    @Test
    public void a_theDifficultyIsChosenKeptAndSetsTheEnemiesHealth() throws Exception {
        // Row 1 gives difficulty 2 and 110 health. Row 0, below, gives 1 and 90.
        Host.newGame(1);
        assertEquals(2, GameCanvas.difficulty);
        assertEquals(110, enemyHealth());
        quit();
        // a restart reads the choice back and shows it
        GameCanvas.difficulty = 0;
        GameCanvas.queueState(1);
        Host.await(3);
        Host.press(Host.FIRE);
        Host.await(6);
        assertEquals(2, GameCanvas.difficulty);
        Host.choose(57);
        Host.await(26);
        // The difficulty screen opens on the saved row.
        assertEquals(1, Host.selected());
        Host.press(Host.SOFT_RIGHT);
        Host.await(6);
        Host.newGame(0);
        assertEquals(1, GameCanvas.difficulty);
        assertEquals(90, enemyHealth());
        quit();
    }

    /** Leaves 1 life, bombs and little fuel, and quits to the main menu. */
    static void quitWithLeftovers() throws Exception {
        // All three differ from a fresh game's 3, 0 and 1000.
        DataBlock.lives = 1;
        DataBlock.bombs = 2;
        DataBlock.fuel = 5;
        quit();
    }

    static void assertAfresh() {
        assertEquals(3, DataBlock.lives);
        assertEquals(0, DataBlock.bombs);
        assertEquals(1000, DataBlock.fuel);
    }

    @Test
    public void b_aGameQuitStartsAgainAfresh() throws Exception {
        Host.newGame(0);
        quitWithLeftovers();
        Host.newGame(0);
        assertAfresh();
        // and from the level select
        quitWithLeftovers();
        // Level select (8), FIRE on its level, then the difficulty screen (26) and FIRE again.
        Host.choose(74);
        Host.await(8);
        Host.press(Host.FIRE);
        Host.await(26);
        Host.press(Host.FIRE);
        Host.await(14);
        assertAfresh();
    }
}
