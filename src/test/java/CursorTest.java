import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The animation player on the shipped menu cursor (animation 0: two frames of 4 ticks; animation
 * 1: two frames of 1 tick), and the sound slots.
 */
public class CursorTest {
    @Test
    public void framesAdvanceByTheirDurationsAndLoopsEnd() {
        // Entry 2 of archive /5 holds the menu cursor's sprite.
        GameCanvas.loadArchive("/5");
        Sprite sprite = new Sprite();
        sprite.load(GameCanvas.decompressEntry(2), 0);
        Cursor c = new Cursor(sprite, 0, 0);
        assertTrue(c.isDone());
        c.setAnimation(1, 2);
        // A tick is 83 ms here: 82 ms leave animation 1 on frame 0, and one more ms moves it to
        // frame 1.
        c.update(82);
        assertEquals(0, c.frame);
        c.update(1);
        assertEquals(1, c.frame);
        c.update(83);
        assertEquals(0, c.frame);
        assertEquals(1, c.loopsDone);
        assertFalse(c.isDone());
        // Two loops were asked, so it stops on its last frame however long it runs.
        c.update(1000);
        assertTrue(c.isDone());
        assertEquals(1, c.frame);
        assertEquals(2, c.loopsDone);
        c.setAnimation(0, -1);
        c.update(4 * 83);
        assertEquals(1, c.frame);
        // the animation still playing is not restarted
        c.setAnimation(0, -1);
        assertEquals(1, c.frame);
        // Three 8-tick loops of animation 0. loopsDone counts from the switch to animation 0, and
        // -1 never ends the animation.
        c.update(3 * 8 * 83);
        assertEquals(3, c.loopsDone);
        assertFalse(c.isDone());
    }

    @Test
    public void loadsTheNineSoundsAndSkipsWhatCannotPlay() throws Exception {
        Reach.call("loadTextTable");
        for (int i = 0; i < 9; i++) {
            assertTrue(Cursor.isSoundLoaded(i));
        }
        // slot 9 does not exist: skipped
        Cursor.playSound(0, 9, 1, 100, 1);
    }
}
