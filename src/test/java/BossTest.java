import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The cycles of the two bosses and the end of a ride, in the levels as they ship, over the
 * running game's frames.
 */
public class BossTest {
    @BeforeClass
    public static void startUp() throws Exception {
        Host.menu();
        // Set once for every test in this class.
        GameCanvas.difficulty = 1;
    }

    /** The level's actor of that type, with the player put at x, standing. */
    static Actor meet(int level, int type, int x) throws Exception {
        Host.level(level);
        // Pixels shifted into the actors' 8 fraction bits.
        GameCanvas.player.x = x << 8;
        GameCanvas.visibleDirty = true;
        return PlayTest.find(type);
    }

    static boolean exists(int type) {
        return PlayTest.find(type) != null;
    }

    /** A frame in which the player, kept alive, steps up to the boss and, if hit, hits it. */
    static void frame(Actor boss, boolean hit) throws Exception {
        // Energy is refilled every frame so the player cannot die in the long waits.
        GameCanvas.player.energy = 100;
        if (hit) {
            // 40 pixels to the boss's left.
            GameCanvas.player.x = boss.x - (40 << 8);
        }
        LevelTest.frames(1, hit ? new int[] {Host.FIRE} : new int[0]);
    }

    @Test
    public void theBigOneIdlesTurnsThrowsWalksAndItsDeathEndsTheLevel() throws Exception {
        Actor boss = meet(4, 9, 760);
        Set<Integer> states = new HashSet<Integer>();
        // idle (12), it turns to the player (186) and throws a rock at him (185)
        Host.until("a rock thrown", () -> {
            states.add(boss.state);
            return exists(58);
        });
        assertTrue(states.toString(), states.containsAll(java.util.Arrays.asList(12, 186, 185)));
        // hit while idle, it roars (187), and a rock falls at the end
        Host.until("idle", () -> !exists(58) && boss.state == 12);
        frame(boss, true);
        Host.until("a roar", () -> boss.state == 187);
        Host.until("a falling rock", () -> exists(58));
        // hurt enough as it throws, it walks (1); it can be hurt every tenth frame
        int[] f = {0};
        Host.until("a walk", () -> {
            frame(boss, (boss.state == 186 || boss.state == 185) && ++f[0] % 10 == 0);
            return boss.state == 1;
        });
        Field health = MonsterAi.class.getDeclaredField("health");
        health.setAccessible(true);
        // With health 1 the next hit ends the fight, so the test does not wait through many
        // cycles.
        health.setInt(boss, 1);
        Host.until("the boss is hit", () -> {
            frame(boss, ++f[0] % 10 == 0);
            return boss.state == 20;
        });
        Host.await(19);
        assertEquals(3000, GameCanvas.levelResults[2]);
    }

    @Test
    public void theBossLeapsLandsHoldsLeapsOffAndSummonsWalkers() throws Exception {
        Actor boss = meet(5, 32, 600);
        Set<Integer> states = new HashSet<Integer>();
        boolean held = false;
        // Capped at 1200 frames so a state that never comes fails the asserts instead of hanging;
        // it stops early once the hold and both leap states have been seen.
        for (int f = 0; f < 1200 && !(held && states.contains(244) && states.contains(245)); f++) {
            GameCanvas.player.energy = 100;
            Host.frames(1);
            states.add(boss.state);
            // Both states must hold in the same frame.
            held |= boss.state == 246 && GameCanvas.player.state == 127;
            // it leaps at the player, lands and leaps off, never below the ground
            if (boss.state == 3 || boss.state == 4 || boss.state == 244 || boss.state == 245) {
                assertTrue(boss.y <= 176 << 8);
            }
        }
        assertTrue(states.toString(), states.containsAll(java.util.Arrays.asList(12, 4, 3, 244, 245)));
        assertTrue(held);
        // hit as it holds the player, it rises out of view, calling a walker in from each side,
        // and comes back
        Host.until("a hold", () -> boss.state == 246);
        boss.onEvent(GameCanvas.player, 0, 0, 0, 50);
        // The hit takes effect inside onEvent, before any frame runs.
        assertEquals(5, boss.state);
        Host.until("walkers", () -> exists(24));
        Host.until("the boss back", () -> boss.state == 12);
    }

    @Test
    public void aPadRefuelsTheVehicleAnotherLetsTheRiderOffAndAWreckKillsHim() throws Exception {
        Actor vehicle = meet(3, 36, 736);
        GameCanvas.player.y = vehicle.y;
        Host.until("boarding", () -> vehicle.state == 142);
        // A large countdown so the vehicle cannot run out on its way to the pad; the refuel must
        // then raise it to 30000.
        ActorSprite.countdown = 1000;
        Actor refuel = GameCanvas.findObjectById(10), off = GameCanvas.findObjectById(11);
        vehicle.setPosition(refuel.x, refuel.y + (2 << 8));
        GameCanvas.visibleDirty = true;
        Host.until("refuelling", () -> vehicle.state == 143);
        Host.until("the tank full", () -> vehicle.state == 142);
        assertEquals(30000, ActorSprite.countdown);
        // the pad served once
        assertTrue((refuel.flags & 0x8000000) != 0);
        vehicle.setPosition(off.x, off.y + (2 << 8));
        GameCanvas.visibleDirty = true;
        Host.until("the rider off", () -> vehicle.state == 145);
        assertEquals(0, GameCanvas.player.state);
        assertEquals(null, GameCanvas.vehicle);
        // out of time, the vehicle is wrecked and the rider dies
        Actor again = meet(3, 36, 736);
        GameCanvas.player.y = again.y;
        Host.until("boarding", () -> again.state == 142);
        // A small countdown so the time runs out within the wait.
        ActorSprite.countdown = 100;
        Host.until("the rider dies", () -> GameCanvas.player.state == 20);
        assertEquals(147, again.state);
        Host.await(15);
    }
}
