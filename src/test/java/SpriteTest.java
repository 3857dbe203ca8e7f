/*
 * Checks the two fonts that start-up loads: setup drives GameCanvas's private loader by
 * reflection, then each test measures or wraps text and compares the results with the sizes Sprite
 * leaves in its static fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shipped fonts, loaded by start-up steps 0-3: measuring and wrapping.
 */
public class SpriteTest {
    @BeforeClass
    public static void loadFonts() throws Exception {
        Reach.set("loadPhase", 0);
        Reach.call("enterLoading");
        for (int step = 0; step <= 3; step++) {
            Reach.call("runLoadStep");
        }
    }

    @Test
    public void measuresLinesByTheirGlyphs() {
        Sprite big = GameCanvas.fonts[0];
        big.measure("I\nMM", null);
        assertTrue(big.charWidth('M') > big.charWidth('I'));
        assertEquals(2 * big.charWidth('M'), Sprite.textWidth);
        assertEquals(2 * big.getLineHeight(), Sprite.textHeight);
    }

    @Test
    public void wrapsAtSpacesWithinTheWidth() {
        Sprite small = GameCanvas.fonts[1];
        small.measure("AA BB", null);
        // Measuring "AA BB" sets the width to exactly those two words, so CC moves to a second
        // line.
        assertEquals("AA BB\nCC", small.wrapText("AA BB CC", Sprite.textWidth));
        // ABCDEFG is wider than 10 but has no space, so it stays whole on its own line.
        assertEquals("ABCDEFG\nH\nI J", small.wrapText("ABCDEFG H\nI J", 10));
    }
}
