/*
 * Plays the game through one shared phone: each test starts a fresh first stage with play(),
 * places enemies, pickups or shots as effects near the player, holds keys and checks fields such
 * as score, health, lives, playerState and currentTrack. Effects live in the int array effects, 60
 * slots of eight ints; count scans it between frames, and clearEffects calls handleEffectEvent(0),
 * which the tests use to drop leftover effects before a step.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** A new game, moving, fighting, enemies, death, stage end, pause and music. */
public class PlayTest {
    static Phone phone;

    @BeforeClass
    public static void start() {
        phone = Phone.atMenu();
    }

    /** A new game on the first stage, straight from the menu's set-up to the stage load. */
    static void play() {
        // Entering the menu first resets its state; state 8 with enteringState then starts a new
        // game and the wait for state 9 covers the stage load.
        phone.set("gameState", 2, "enteringState", true);
        phone.waitFrames(2);
        phone.set("gameState", 8, "enteringState", true);
        assertTrue(phone.waitState(9, 5000));
        phone.waitFrames(2);
        clearEffects();
    }

    static void clearEffects() {
        phone.invoke("handleEffectEvent", 0);
    }

    /** How many live effects have the type. */
    static int count(int type) {
        return (Integer) phone.between(() -> {
            int[] effects = (int[]) Phone.read("effects");
            int n = 0;
            // A slot is live when its int 6 is not -1; int 0 holds its type.
            for (int i = 0; i < 60; i++) {
                if (effects[i * 8 + 6] != -1 && effects[i * 8] == type) {
                    n++;
                }
            }
            return n;
        });
    }

    /** Adds an effect this many px in front of the player, on the floor. */
    static void inFront(int type, int distance, int valueA, int valueC) {
        // A world x: scrollX plus the player's screen x plus distance; y 224 is the floor the
        // player stands on in the walking test.
        phone.invoke("addEffect", type, phone.get("scrollX") + phone.get("playerX") + distance, 224, valueA, 0, valueC);
    }

    @Test
    public void newGameRunsTheStoryLoadsTheStageAndPlays() {
        phone.set("gameState", 2, "enteringState", true);
        phone.waitFrames(2);
        phone.tap(Phone.FIRE);
        assertTrue(phone.waitState(5, 5000));
        assertTrue(phone.waitFor(() -> phone.get("currentTrack") == 4, 3000));
        assertTrue(phone.waitState(9, 40000));
        assertTrue("the stage track", phone.waitFor(() -> phone.get("currentTrack") == 9, 1000));
        // 190 tile columns of 16 px less 241 gives 2799.
        assertEquals(190 * 16 - 241, phone.get("scrollLimit"));
        phone.waitFrames(2);
        assertEquals("the stage's tiles under the HUD", 0x1e5a8c, phone.pixel(10, 100));
        assertEquals("the health bar", 0xff0000, phone.pixel(100, 26));
        assertEquals("the progress bar under the play field", 0x4a4a4a, phone.pixel(200, 284));
    }

    @Test
    public void playerWalksScrollsCrouchesJumpsClimbsAndFalls() {
        play();
        phone.set("invincibleTimer", 0);
        // After thirty frames the player stops at screen x 120 and the view scrolls instead.
        phone.hold(Phone.RIGHT, 30);
        assertEquals(120, phone.get("playerX"));
        assertTrue(phone.get("scrollX") > 0);
        phone.press(Phone.DOWN);
        phone.waitFrames(2);
        assertEquals(1, phone.get("playerState"));
        phone.release(Phone.DOWN);
        phone.waitFrames(2);
        // '2' jumps: playerState 3 while above 224, then 0 once back on the floor.
        phone.tap('2');
        assertTrue(phone.waitFor(() -> phone.get("playerState") == 3 && phone.get("playerY") < 224, 1000));
        assertTrue(phone.waitFor(() -> phone.get("playerState") == 0 && phone.get("playerY") == 224, 3000));
        // the first stage's ladder stands at world x 304 to 319 and leads to a floor from 320 to 447
        phone.set("scrollX", 192, "playerX", 120, "invincibleTimer", 0);
        clearEffects();
        // Holding up climbs as state 4 to the upper floor at y 160; walking right off it gives
        // state 2 and a fall back to 224.
        phone.press(Phone.UP);
        assertTrue(phone.waitFor(() -> phone.get("playerState") == 4, 1000));
        assertTrue(phone.waitFor(() -> phone.get("playerState") == 0 && phone.get("playerY") == 160, 3000));
        phone.release(Phone.UP);
        phone.press(Phone.RIGHT);
        assertTrue(phone.waitFor(() -> phone.get("playerState") == 2, 5000));
        assertTrue(phone.waitFor(() -> phone.get("playerState") == 0 && phone.get("playerY") == 224, 3000));
        phone.release(Phone.RIGHT);
    }

    @Test
    public void knifeHitsAndCarrierDropsAGunThatRightSoftFires() {
        play();
        // Type 12 fourteen px ahead is in reach of the knife; one stab scores 200.
        inFront(12, 14, 0, 0);
        phone.tap(Phone.FIRE);
        assertTrue(phone.waitFor(() -> phone.get("score") == 200, 1000));
        clearEffects();
        // With valueC 40, a strike by '5' adds 100 and leaves one type-8 effect, which walking
        // right collects as attackType 0 with three shots.
        inFront(14, 14, 0, 40);
        phone.tap('5');
        assertTrue(phone.waitFor(() -> phone.get("score") == 300 && count(8) == 1, 1000));
        phone.press(Phone.RIGHT);
        assertTrue(phone.waitFor(() -> phone.get("attackType") == 0, 3000));
        phone.release(Phone.RIGHT);
        assertEquals(3, phone.get("attackCount"));
        phone.tap(Phone.RIGHT_SOFT);
        // Right soft fires the gun, spending one of its three shots.
        assertTrue(phone.waitFor(() -> phone.get("attackCount") == 2, 1000));
    }

    @Test
    public void pickupKindsArmThePlayer() {
        play();
        // Each row gives the pickup's valueA, then the attackType and attackCount expected once
        // the player stands on it at distance 0.
        int[][] expected = {{1, 3, 1}, {2, 0, 2}};
        for (int[] kind : expected) {
            inFront(8, 0, kind[0], 0);
            phone.waitFrames(2);
            assertEquals(kind[0], phone.get("attackType"));
            assertEquals(kind[1], phone.get("attackCount"));
        }
        assertEquals(0, phone.get("chargeCounter") / 100);
        // the flame thrower runs out
        phone.set("chargeCounter", 259);
        phone.waitFrames(3);
        assertEquals(-1, phone.get("attackType"));
        inFront(8, 0, 3, 0);
        phone.waitFrames(2);
        // Kind 3 shows only through invincibleTimer, which is below 180 two frames later.
        assertTrue("invincible for a while", phone.get("invincibleTimer") < 180);
        // grenades leave by 0 too
        inFront(8, 0, 1, 0);
        phone.waitFrames(2);
        // With grenades again, '0' throws one, taking attackCount from 3 to 2.
        phone.tap('0');
        assertTrue(phone.waitFor(() -> phone.get("attackCount") == 2, 1000));
    }

    @Test
    public void enemiesAppearWithTheViewAndTheirShotsHurt() {
        play();
        // At scrollX 168 mapIndex moves to 1 and its row spawns one type-14 effect; zeroing
        // scrollCycle makes the next frame add type 12.
        phone.set("scrollX", 168);
        phone.waitFrames(2);
        assertEquals(1, phone.get("mapIndex"));
        assertEquals("the first row is a carrier", 1, count(14));
        phone.set("scrollCycle", 0);
        phone.waitFrames(1);
        assertTrue("a ground soldier", count(12) >= 1);
        clearEffects();
        phone.set("scrollX", 0);
        // A type-9 effect 40 px ahead at height 214 reaches the player, taking health from 6 to 4.
        phone.invoke("addEffect", 9, phone.get("playerX") + 40, 214, 8, 0, 0);
        assertTrue(phone.waitFor(() -> phone.get("health") == 4, 1000));
    }

    @Test
    public void deathSpendsALifeAndRewindsTheView() {
        play();
        // Health 2 makes the next hit fatal; scrollX 1000 lies past 168, so the rewind after death
        // can be seen.
        phone.set("scrollX", 1000, "health", 2);
        phone.waitFrames(2);
        clearEffects();
        int left = phone.get("lives");
        phone.invoke("addEffect", 9, 1000 + phone.get("playerX") + 40, 214, 8, 0, 0);
        assertTrue(phone.waitFor(() -> phone.get("playerState") == 5, 1000));
        // Track 1 plays on death, then the game passes state 6 and resumes state 9 with one life
        // fewer and health 6.
        assertTrue(phone.waitFor(() -> phone.get("currentTrack") == 1, 1000));
        assertTrue(phone.waitState(6, 5000));
        assertTrue(phone.waitState(9, 5000));
        assertEquals(left - 1, phone.get("lives"));
        assertEquals(168, phone.get("scrollX"));
        assertEquals(6, phone.get("health"));
    }

    @Test
    public void lastDeathShowsGameOverAndReturnsToTheMenu() {
        play();
        // With no lives left the same fatal hit leads through state 6, the game-over screen, back
        // to the menu.
        phone.set("lives", 0, "health", 2);
        phone.invoke("addEffect", 9, phone.get("playerX") + 40, 214, 8, 0, 0);
        assertTrue(phone.waitState(6, 5000));
        assertTrue(phone.waitFor(() -> phone.pixel(88, 158) == 0xff5050, 2000));
        assertTrue(phone.waitState(2, 15000));
    }

    @Test
    public void stageEndScriptCompletesTheStageAndTheNextIntroShows() {
        play();
        // mapIndex 9 with the view at scrollLimit starts the stage-end script: endStep 0 with
        // track 7, then step 1 adds four type-13 effects.
        phone.set("invincibleTimer", 0, "mapIndex", 9);
        int left = phone.get("lives");
        phone.set("scrollX", phone.get("scrollLimit"));
        assertTrue(phone.waitFor(() -> phone.get("endStep") == 0, 1000));
        assertTrue(phone.waitFor(() -> phone.get("currentTrack") == 7, 1000));
        assertTrue(phone.waitFor(() -> phone.get("endStep") == 1, 5000));
        assertEquals("the script's first wave", 4, count(13));
        // One batch between frames clears the effects and jumps the script to step 3 with counter
        // 13, so no frame sees half of it.
        phone.between(() -> {
            Phone.call("handleEffectEvent", 0);
            Phone.write("counter", 13);
            Phone.write("endStep", 3);
            return null;
        });
        phone.waitFrames(3);
        assertEquals("step 3 waits for counter 14", 3, phone.get("endStep"));
        // Counter 14 releases step 3; the script reaches step 5 and sets levelComplete, the game
        // passes state 6 with track 2, and stage 1 loads with an extra life.
        phone.set("counter", 14);
        assertTrue(phone.waitFor(() -> phone.get("endStep") == 5 && phone.get("levelComplete") == 1, 5000));
        assertTrue(phone.waitState(6, 5000));
        assertTrue(phone.waitFor(() -> phone.get("currentTrack") == 2 && count(2) == 1, 2000));
        assertTrue(phone.waitState(9, 15000));
        assertEquals(1, phone.get("stage"));
        assertEquals(left + 1, phone.get("lives"));
    }

    @Test
    public void afterTheSixthStageTheEndingPlaysAndTheGameLoops() {
        play();
        // Acts as if stage 5 were just cleared with one loop done; state 6 shows the ending, then
        // stage 0 loads with stagesCleared 2 and scrollPeriod 120.
        phone.set("stage", 5, "stagesCleared", 1, "playerState", 0, "gameState", 6, "enteringState", true);
        phone.waitFrames(3);
        assertEquals("the ending's sky", 0xdb2b00, phone.pixel(120, 50));
        assertTrue(phone.waitState(9, 30000));
        assertEquals(0, phone.get("stage"));
        assertEquals(2, phone.get("stagesCleared"));
        assertEquals("soldiers come more often", 120, phone.get("scrollPeriod"));
    }

    @Test
    public void pauseContinuesWithTheStageMusicOrReturnsToTheMenu() {
        play();
        // Left soft pauses as state 7 and fire resumes with track 14; hideNotify pauses again, and
        // the second entry quits to the menu.
        phone.tap(Phone.LEFT_SOFT);
        assertTrue(phone.waitState(7, 1000));
        phone.tap(Phone.FIRE);
        assertTrue(phone.waitState(9, 1000));
        assertTrue(phone.waitFor(() -> phone.get("currentTrack") == 14, 1000));
        phone.invoke("hideNotify");
        assertTrue(phone.waitState(7, 1000));
        phone.tap(Phone.DOWN);
        phone.tap(Phone.FIRE);
        assertTrue(phone.waitState(2, 1000));
    }

    @Test
    public void tracksChainLoopAndRestart() {
        play();
        // Setting pendingTrack requests a track; the game starts it within a second and records it
        // in currentTrack.
        phone.set("pendingTrack", 7);
        assertTrue(phone.waitFor(() -> phone.get("currentTrack") == 7, 1000));
        assertTrue("7 chains to 12", phone.waitFor(() -> phone.get("currentTrack") == 12, 5000));
        phone.waitFrames(25);
        assertEquals("12 loops", Player.STARTED, playerState());
        // Stopping the player from outside shows that the game restarts a stopped track by itself.
        phone.between(() -> {
            ((Player) Phone.read("musicPlayer")).stop();
            return null;
        });
        assertTrue("a stopped track restarts", phone.waitFor(() -> playerState() == Player.STARTED, 3000));
        phone.set("pendingTrack", 4);
        assertTrue(phone.waitFor(() -> phone.get("currentTrack") == 4, 1000));
        // autoAdvance stays 0 while track 4 plays and becomes 1 once it ends.
        assertEquals("0 to 4 hold until they end", 0, phone.get("autoAdvance"));
        assertTrue(phone.waitFor(() -> phone.get("autoAdvance") == 1, 5000));
        // With sound 0 and updateMusic, later requests are dropped and pendingTrack returns to -1;
        // sound 1 is restored for the other tests.
        phone.set("sound", 0);
        phone.invoke("updateMusic");
        phone.set("pendingTrack", 12);
        phone.waitFrames(25);
        assertEquals("music off", -1, phone.get("pendingTrack"));
        assertTrue(playerState() != Player.STARTED);
        phone.set("sound", 1);
    }

    static int playerState() {
        // Read between frames like every other field, so the state is never taken while paint
        // runs.
        return (Integer) phone.between(() -> ((Player) Phone.read("musicPlayer")).getState());
    }
}
