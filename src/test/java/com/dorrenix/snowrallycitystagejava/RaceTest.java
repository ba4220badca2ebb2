package com.dorrenix.snowrallycitystagejava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Desktop;
import com.dorrenix.snowrallycommon.GamePage;
import com.dorrenix.snowrallycommon.GenericApp;
import com.dorrenix.snowrallycommon.Vehicle;

import unnamed.Button;
import unnamed.Entity;
import unnamed.ObjectList;
import unnamed.Vector3;

/**
 * The race on Vancouver (the one track the trial allows), started as the App-Arguments or the vehicle menu start
 * it, driven by the keys the host sends, finished by the car's own autopilot and quit by the back key. The bodies
 * run inside the game (Emulator.run); the game clock runs in real time.
 */
public class RaceTest {

    /**
     * These App-Arguments skip the menus and start a race at once: player Ann, vehicle 1, track 2
     * (Vancouver).
     */
    private static final String VANCOUVER = "Action=startGame,PlayerName=Ann,Vehicle=1,Track=2";

    /** The key of the HUD's back button (its index in race.txt). */
    private static final int BACK = -7;

    @After
    public void stopGame() throws Exception {
        Emulator.stop();
    }

    @Test
    public void aRaceOnVancouverBuildsItsCourseAndTheCarsDriveAlongTheRouteWhileTheClockRuns() throws Throwable {
        Emulator.start(VANCOUVER);
        // The body is named by its method name and runs inside the game.
        Emulator.run(this, "courseAndCars");
    }

    public void courseAndCars() throws Exception {
        final StageScreen stage = awaitRace();
        MazeBuilder maze = stage.trackMap;
        assertNotNull(stage.renderConfig.getElement("GrpMaze"));
        // the route is a chain of neighbouring cells from the start line back to it, with road under every one
        int n = stage.checkpointCount;
        assertTrue(n > 2);
        // The route is closed: its last entry repeats the start cell.
        assertEquals(maze.getPathCell(0), maze.getPathCell(n - 1));
        Vector3 p = new Vector3();
        for (int i = 0; i < n; i++) {
            if (i < n - 1) {
                // The last entry has no next cell, so it has no direction to check.
                assertTrue("step " + i, maze.getPathDirection(i) != -1);
            }
            int cell = maze.getPathCell(i);
            // A cell packs its row into the high 16 bits and its column into the low 16. Row 3,
            // column 5 is 196613.
            maze.setCellPosition(p, cell >> 16, cell & 0xFFFF);
            // The probe starts at height 50, above the cell, so the ground is looked for below it.
            p.y = 50.0f;
            assertNotNull("road under route cell " + i, stage.loader.findGround(p, new Vector3()));
        }
        // the player and three computer cars, all on the start cell; the player's own is the one the screen follows
        assertEquals(4, stage.cameras.length);
        assertSame(stage.cameras[0], stage.camera);
        for (int i = 0; i < 4; i++) {
            assertEquals(maze.getPathCell(0), cellOf(stage.cameras[i]));
        }
        Vector3 playerStart = position(stage.camera);

        // the computer cars follow the route into its next cell while the clock runs
        waitUntil(new Emulator.Condition() {
            public boolean met() {
                for (int i = 1; i < 4; i++) {
                    // A pathIndex of 1 or more means the car has left the start cell.
                    if (stage.cameras[i].pathIndex < 1) {
                        return false;
                    }
                }
                return true;
            }
        }, 15000);
        for (int i = 1; i < 4; i++) {
            Vehicle car = stage.cameras[i];
            assertEquals(maze.getPathCell(car.pathIndex), cellOf(car));
            // on the road, not under or high above it
            p = position(car);
            Vector3 ground = new Vector3();
            // The probe starts 10 above the car. findGround leaves the ground height in ground.y,
            // which must lie within 2 of the car's height.
            ground.set(p.x, p.y + 10.0f, p.z);
            assertNotNull(stage.loader.findGround(ground, new Vector3()));
            assertEquals(ground.y, p.y, 2.0f);
        }
        // the HUD shows the clock in minutes and seconds
        int before = (int) app().playTime;
        String shown = clockText(stage);
        int after = (int) app().playTime;
        // Waiting for the cars takes at least three seconds of game time.
        assertTrue("clock " + before, before >= 3);
        assertTrue(shown, shown.equals(minutesAndSeconds(before)) || shown.equals(minutesAndSeconds(after)));
        // without a key the player's car stays where it started: it has no autopilot
        assertEquals(0.0f, distance(playerStart, position(stage.camera)), 0.5f);
    }

    @Test
    public void thePlayersCarAcceleratesBrakesAndTurnsWithTheGameKeys() throws Throwable {
        Emulator.start(VANCOUVER);
        Emulator.run(this, "driveByKeys");
    }

    public void driveByKeys() throws Exception {
        StageScreen stage = awaitRace();
        Vehicle car = stage.camera;
        Vector3 start = position(car);
        Vector3 heading = heading(car);

        // After 1.5 s of UP the car must be faster than 10. It must also have moved more than 5
        // along its start heading, measured in the horizontal plane only.
        hold(Emulator.UP, 1500);
        float speed = car.controls.forwardSpeed;
        assertTrue("speed " + speed, speed > 10.0f);
        Vector3 moved = position(car);
        moved.setDifference(moved, start);
        assertTrue("ahead", moved.x * heading.x + moved.z * heading.z > 5.0f);

        hold(Emulator.LEFT, 300);
        // steerValue is positive while steering left and negative while steering right.
        assertTrue(car.steerValue > 0.0f);
        Vector3 now = heading(car);
        // 0.05 is the sine of the turn, about 2.9 degrees.
        assertTrue("turned left", turn(heading, now) > 0.05f);

        heading = now;
        hold(Emulator.RIGHT, 600);
        assertTrue(car.steerValue < 0.0f);
        assertTrue("turned right", turn(heading, heading(car)) < -0.05f);

        // a straight line across the road runs into its edge: the car slides along it (castRay) and keeps going on
        // the road, where without a hit it would be put back in the middle of its cell at a standstill
        final StageScreen race = stage;
        // The old angle is kept so that a new hit can be told from a value left over from the
        // turns before.
        final float angle = stage.rayAngle;
        // UP stays held through the RIGHT press and the wait, so the car is still driving when it
        // meets the edge.
        host("keyPressed", Emulator.UP, 0);
        hold(Emulator.RIGHT, 400);
        waitUntil(new Emulator.Condition() {
            public boolean met() {
                return race.rayAngle != 0.0f && race.rayAngle != angle;
            }
        }, 8000);
        host("keyReleased", Emulator.UP, 0);
        assertTrue("slid at " + car.controls.forwardSpeed, car.controls.forwardSpeed > 10.0f);
        Vector3 above = position(car);
        above.y += 10.0f;
        assertNotNull(stage.loader.findGround(above, new Vector3()));

        speed = car.controls.forwardSpeed;
        hold(Emulator.DOWN, 500);
        // Half a second of DOWN must take more than 8 off the speed.
        assertTrue("braked " + car.controls.forwardSpeed, car.controls.forwardSpeed < speed - 8.0f);
    }

    @Test
    public void aFinishAddsTheScoreThatTheScoreboardShowsForTheTrack() throws Throwable {
        Emulator.start(VANCOUVER);
        Emulator.run(this, "finish");
    }

    public void finish() throws Exception {
        final StageScreen stage = awaitRace();
        final CarDriver car = (CarDriver) stage.camera;
        // one cell before the end of the route, with the car's own autopilot on, as the game puts a car on it; done
        // on the event thread, between two frames
        final boolean[] placed = new boolean[1];
        Runnable place = new Runnable() {
            public void run() {
                MazeBuilder maze = stage.trackMap;
                // Index n-1 repeats the start cell, so n-2 is the last cell before the finish.
                int last = stage.checkpointCount - 2;
                int cell = maze.getPathCell(last);
                car.reset(cell >> 16, cell & 0xFFFF, 0.0f, 0.0f, 0, 0.0f, maze.getPathDirection(last));
                car.pathIndex = last;
                car.autopilot = true;
                placed[0] = true;
            }
        };
        // the one scheduling slot is cleared after the task that started the race, which may still be running
        for (int i = 0; i < 20 && !placed[0]; i++) {
            Application.callSerially(place, null);
            Thread.sleep(250);
        }
        assertTrue(placed[0]);
        waitUntil(new Emulator.Condition() {
            public boolean met() {
                return stage.isDialogVisible();
            }
        }, 20000);
        assertEquals(Application.getTextFromLT("FINISH", "Finish!"), text(stage.dialog, "txtMessage"));
        assertEquals(Application.getTextFromLT("PLACE", "Place") + " 1", text(stage.dialog, "txtContext"));
        assertTrue(stage.dialog.getChild("btnOk").visible);
        // the clock stops while the message is up
        float time = app().playTime;
        Thread.sleep(300);
        assertEquals(time, app().playTime, 0.0f);
        // The score is 680 divided by the seconds per checkpoint, rounded. For example, 40 s over
        // 20 checkpoints gives 2 s each and a score of 340.
        int score = (int) (680 / (time / stage.checkpointCount) + 0.5f);

        key(Emulator.FIRE);
        awaitPage("scoreboard.txt");
        assertFalse(stage.running);
        assertEquals("Vancouver", page().findSprite("sptScoreTitle").getText().toString());
        // the table, as the scoreboard drew it from the records of this track
        waitUntil(new Emulator.Condition() {
            public boolean met() throws Exception {
                // The table is read only once the scoreboard has cleared its reload flag.
                return !((Boolean) scoreBoard("needsReload")).booleanValue();
            }
        }, 5000);
        assertEquals("Vancouver", scoreBoard("title"));
        ObjectList rows = (ObjectList) scoreBoard("records");
        assertEquals(1, rows.size);
        String row = rows.get(0).toString();
        // The commas keep "score:34" from matching a row that holds 340.
        assertTrue(row, row.indexOf("name:Ann,") != -1 && row.indexOf("score:" + score + ",") != -1);
    }

    @Test
    public void theBackKeyAsksNoGoesOnYesReturnsToTheVehicleMenuAndASecondRaceStarts() throws Throwable {
        Emulator.start(VANCOUVER);
        Emulator.run(this, "quit");
    }

    public void quit() throws Exception {
        final StageScreen stage = awaitRace();
        Thread.sleep(500);
        key(BACK);
        waitUntil(new Emulator.Condition() {
            public boolean met() {
                return stage.isDialogVisible();
            }
        }, 5000);
        assertTrue(stage.dialog.getChild("btnYes").visible && stage.dialog.getChild("btnNo").visible);
        assertFalse(stage.dialog.getChild("btnOk").visible);
        float time = app().playTime;
        Thread.sleep(300);
        // The clock must stand still while the question is up.
        assertEquals(time, app().playTime, 0.0f);

        // No: the focus starts on Yes; RIGHT moves it to No
        key(Emulator.RIGHT);
        key(Emulator.FIRE);
        waitUntil(new Emulator.Condition() {
            public boolean met() {
                return !stage.isDialogVisible();
            }
        }, 5000);
        Thread.sleep(300);
        assertTrue(stage.running);
        assertTrue(app().playTime > time);

        // Yes
        key(BACK);
        waitUntil(new Emulator.Condition() {
            public boolean met() {
                return stage.isDialogVisible();
            }
        }, 5000);
        key(Emulator.FIRE);
        awaitPage("VehicleMenu.txt");
        assertFalse(stage.running);
        MazeBuilder first = stage.trackMap;

        // step to Vancouver, the one track the trial starts, and start again
        for (int i = 0; i < 3 && app().trackNo != 2; i++) {
            tap("btnChangeTrackUp");
        }
        waitUntil(new Emulator.Condition() {
            public boolean met() {
                return app().trackNo == 2 && page().findSprite("btnStartGame").visible;
            }
        }, 5000);
        tap("btnStartGame");
        waitUntil(new Emulator.Condition() {
            public boolean met() {
                return stage.running;
            }
        }, 15000);
        // The same StageScreen runs the second race, but it must have built a new track map.
        assertSame(stage, app().canvas);
        assertNotSame(first, stage.trackMap);
        Thread.sleep(1500);
        // The clock starts from zero again, so after 1.5 s it reads between 1 and 3.
        assertTrue(app().playTime > 1.0f && app().playTime < 3.0f);
        Vehicle car = stage.cameras[1];
        assertTrue(car.controls.forwardSpeed > 5.0f);
    }

    // ---- inside the game

    static GenericApp app() {
        return (GenericApp) Application.instance;
    }

    static GamePage page() {
        return app().page;
    }

    private static StageScreen awaitRace() throws Exception {
        waitUntil(new Emulator.Condition() {
            public boolean met() {
                return app().canvas != null && app().canvas.running;
            }
        }, 15000);
        // the task that started it ends with a repaint
        Thread.sleep(300);
        return (StageScreen) app().canvas;
    }

    private static void awaitPage(final String template) throws Exception {
        waitUntil(new Emulator.Condition() {
            public boolean met() {
                return page().active && template.equals(page().getTemplateName());
            }
        }, 10000);
        // the load ends by dropping the events queued during it
        Thread.sleep(300);
    }

    private static void waitUntil(Emulator.Condition c, long millis) throws Exception {
        Emulator.waitFor(c, millis);
    }

    /**
     * Sends a key or tap event as the host does. This body runs in the MIDlet's class loader, which has its own copy
     * of MicroEmulator's classes; the host's are those of the test's loader (this thread's context loader).
     */
    private static void host(String event, int a, int b) throws Exception {
        ClassLoader test = Thread.currentThread().getContextClassLoader();
        // Key events take one int and pointer events take x and y. Both go through the host's
        // display access, loaded from the test's loader.
        Class bridge = Class.forName("org.microemu.MIDletBridge", true, test);
        Object access = bridge.getMethod("getMIDletAccess").invoke(null);
        Object display = Class.forName("org.microemu.MIDletAccess", true, test).getMethod("getDisplayAccess")
                .invoke(access);
        Class displayAccess = Class.forName("org.microemu.DisplayAccess", true, test);
        if (event.startsWith("key")) {
            displayAccess.getMethod(event, int.class).invoke(display, a);
        } else {
            displayAccess.getMethod(event, int.class, int.class).invoke(display, a, b);
        }
    }

    private static void key(int key) throws Exception {
        host("keyPressed", key, 0);
        host("keyReleased", key, 0);
    }

    /** Holds a key down for the given time. */
    private static void hold(int key, long millis) throws Exception {
        host("keyPressed", key, 0);
        Thread.sleep(millis);
        host("keyReleased", key, 0);
        // The pause lets the game handle the release before the next event.
        Thread.sleep(100);
    }

    /** Taps the middle of the named sprite of the menu page. */
    private static void tap(String sprite) throws Exception {
        Entity e = page().findSprite(sprite);
        Button scene = (Button) e.owner;
        int x = Desktop.offsetX + page().screenX + scene.offsetX + e.posX + e.width / 2;
        int y = Desktop.offsetY + page().screenY + scene.offsetY + e.posY + e.height / 2;
        host("pointerPressed", x, y);
        host("pointerReleased", x, y);
        Thread.sleep(150);
    }

    private static int cellOf(Vehicle car) {
        // The cell is packed like getPathCell: row high, column low.
        return car.cellRow << 16 | car.cellCol;
    }

    private static Vector3 position(Vehicle car) {
        Vector3 p = new Vector3();
        // The car's place is read from controls.velocity and copied, so later moves do not change
        // the result.
        p.set(car.controls.velocity.x, car.controls.velocity.y, car.controls.velocity.z);
        return p;
    }

    private static Vector3 heading(Vehicle car) {
        Vector3 h = new Vector3();
        // The height is dropped, so the heading lies in the horizontal plane.
        h.set(car.controls.normal.x, 0.0f, car.controls.normal.z);
        return h;
    }

    private static float distance(Vector3 a, Vector3 b) {
        float dx = a.x - b.x, dy = a.y - b.y, dz = a.z - b.z;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * The turn from one heading to the other about the up axis, positive toward the car's left (up x forward: the
     * car model faces +z with +x on its left).
     */
    private static float turn(Vector3 from, Vector3 to) {
        // This is the up component of from × to, divided by both lengths, which gives the sine of
        // the turn. From (0,0,1) to (1,0,0) gives +1, a quarter turn left.
        float cross = from.z * to.x - from.x * to.z;
        return cross / (float) Math.sqrt((from.x * from.x + from.z * from.z) * (to.x * to.x + to.z * to.z));
    }

    private static String minutesAndSeconds(int seconds) {
        // For example, 125 seconds gives "2:05".
        return seconds / 60 + (seconds % 60 < 10 ? ":0" : ":") + seconds % 60;
    }

    private static String clockText(StageScreen stage) {
        return stage.button.getChild("txtTime").getText().toString();
    }

    private static String text(Button scene, String sprite) {
        return scene.getChild(sprite).getText().toString();
    }

    private static Object scoreBoard(String field) throws Exception {
        // The field is read by reflection because it is not accessible here. It is static, so no
        // instance is passed.
        Field f = Class.forName("unnamed.ScoreBoard").getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }
}
