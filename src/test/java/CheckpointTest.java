import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A checkpoint of level 0 as a user meets it: passed, then a life lost, the level comes back as
 * it was when the checkpoint was passed.
 */
public class CheckpointTest {
    @Test
    public void aLostLifeComesBackAtTheCheckpointAsItWasThen() throws Exception {
        Host.menu();
        PlayTest.newGame();
        Actor checkpoint = PlayTest.find(43), bomb = GameCanvas.findObjectById(3), energy = GameCanvas.findObjectById(4);
        // mapWidth << 7 is half of mapWidth with the actors' 8 fraction bits, so the checkpoint
        // lies past the middle.
        assertTrue(checkpoint.x > GameCanvas.mapWidth << 7);
        // the bomb on the platform is taken before the checkpoint, the energy after it
        GameCanvas.player.x = bomb.x;
        GameCanvas.player.y = bomb.y;
        GameCanvas.visibleDirty = true;
        // Bounded, so a missed pickup fails at the asserts instead of hanging; the wait ends when
        // the bomb shows flag 0x8000000.
        for (int i = 0; i < 100 && (bomb.flags & 0x8000000) == 0; i++) {
            Host.frames(1);
        }
        GameCanvas.player.x = checkpoint.x - (40 << 8);
        GameCanvas.player.y = checkpoint.y;
        GameCanvas.visibleDirty = true;
        Host.canvas.keyPressed(Host.RIGHT);
        for (int i = 0; i < 100 && (energy.flags & 0x8000000) == 0; i++) {
            Host.frames(1);
        }
        Host.canvas.keyReleased(Host.RIGHT);
        assertTrue(GameCanvas.player.x > energy.x - (20 << 8));
        GameCanvas.player.energy = 0;
        Host.await(15);
        Host.await(14);
        assertEquals(2, DataBlock.lives);
        DataBlock player = GameCanvas.player;
        assertTrue(Math.abs(player.x - checkpoint.x) < 30 << 8);
        // 208 is the screen width, so the player is back in view.
        assertTrue(GameCanvas.cameraX < player.x >> 8 && player.x >> 8 < GameCanvas.cameraX + 208);
        // Taken before the checkpoint, the bomb stays taken; the energy, taken after it, is back.
        assertTrue((GameCanvas.findObjectById(3).flags & 0x8000000) != 0);
        assertEquals(0, GameCanvas.findObjectById(4).flags & 0x8000000);
        for (int i = 0; i < GameCanvas.actorCount; i++) {
            // The 0x80000000 flag must be clear on every actor after the level comes back.
            assertEquals(0, GameCanvas.actorSlots[i].flags & 0x80000000);
        }
    }
}
