/*
 * Tests that start the game with an App-Arguments string through Emulator and then run a public
 * body method inside the game's class loader, where app() reaches the live GenericApp. The ranking
 * test works in three steps: it stores scores in one run, restarts the game (which keeps its
 * records), and then reads ScoreBoard's private fields by reflection once loading has ended.
 */
package com.dorrenix.snowrallycitystagejava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.snowrallycommon.GenericApp;

import unnamed.ObjectList;
import unnamed.ScoreBoard;

/**
 * The command line (the JAD's App-Arguments): each action starts the game where it says, with its
 * values. The trial stays: the race is on Vancouver (track 2).
 */
public class CommandLineTest {

    /**
     * Emulator.start already stops any earlier game, but without this the last test's game would
     * be left running.
     */
    @After
    public void stopGame() throws Exception {
        Emulator.stop();
    }

    @Test
    public void gotoPageOpensTheScoreboardOfTheTrackGiven() throws Throwable {
        Emulator.start("Action=gotoPage,templateName=scoreboard.txt,Track=2");
        Emulator.run(this, "scoreboard");
    }

    /**
     * Runs in the game's class loader, so the Application it sees is the game's own.
     */
    public void scoreboard() throws Exception {
        LifeCycleTest.waitForPage("scoreboard.txt");
        assertEquals(2, app().trackNo);
        assertEquals("Vancouver", app().page.findSprite("sptScoreTitle").getText().toString());
    }

    @Test
    public void theScoreboardRanksTheScoresStoredForTheTrack() throws Throwable {
        Emulator.start("Action=gotoPage,templateName=scoreboard.txt,Track=2");
        Emulator.run(this, "addScores");
        // Unlike start, restart does not delete the home directory, so the new game reads the two
        // scores that were just added.
        Emulator.restart();
        Emulator.run(this, "ranked");
    }

    public void addScores() {
        // as two finishes on Vancouver add them; the first name holds a field of its own
        ScoreBoard.addScore("Bo,score:999", 100, null, null, "Vancouver");
        ScoreBoard.addScore("Ann", 170, null, null, "Vancouver");
    }

    public void ranked() throws Exception {
        LifeCycleTest.waitForPage("scoreboard.txt");
        // Polls until needsReload reads false, so that records holds the stored rows before they
        // are checked.
        final Field reload = ScoreBoard.class.getDeclaredField("needsReload");
        reload.setAccessible(true);
        LifeCycleTest.waitUntil(new Emulator.Condition() {
            public boolean met() throws Exception {
                return !reload.getBoolean(null);
            }
        });
        Field records = ScoreBoard.class.getDeclaredField("records");
        records.setAccessible(true);
        ObjectList rows = (ObjectList) records.get(null);
        // one record each, the best first, as the table draws them
        assertEquals(2, rows.size);
        // Ann's 170 comes before Bo's 100. The second row is matched by its score alone, because
        // Bo's name carries its own score field.
        assertTrue(rows.get(0).toString(), rows.get(0).toString().indexOf("name:Ann,score:170,") != -1);
        assertTrue(rows.get(1).toString(), rows.get(1).toString().indexOf("score:100,") != -1);
    }

    @Test
    public void startGameStartsTheRaceAtOnceWithTheNameVehicleAndTrackGiven() throws Throwable {
        Emulator.start("Action=startGame,PlayerName=Ann,Vehicle=3,Track=2");
        Emulator.run(this, "race");
        // the keys now go to the race
        Emulator.key('#');
        Emulator.run(this, "keyReachesTheRace");
    }

    public void race() throws Exception {
        LifeCycleTest.waitUntil(new Emulator.Condition() {
            public boolean met() {
                // The canvas can still be null right after launch, so it is checked before running
                // is read.
                return app().canvas != null && app().canvas.running;
            }
        });
        assertEquals("Ann", app().playerName);
        assertEquals(3, app().vehicleNo);
        assertEquals(2, app().trackNo);
        assertTrue(app().canvas.active);
        assertFalse(app().page.active);
    }

    public void keyReachesTheRace() throws Exception {
        LifeCycleTest.waitUntil(new Emulator.Condition() {
            public boolean met() {
                // Shows that the '#' sent by Emulator.key reached the race canvas and not the
                // page.
                return app().canvas.keyCode == '#';
            }
        });
    }

    static GenericApp app() {
        return (GenericApp) Application.instance;
    }
}
