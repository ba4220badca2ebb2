package com.dorrenix.snowrallycitystagejava;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.PadController;
import com.dorrenix.minifc.miniawt.SelectionListener;
import com.dorrenix.snowrallycommon.BaseScreen;
import com.dorrenix.snowrallycommon.GenericApp;
import com.dorrenix.snowrallycommon.Hud;
import com.dorrenix.snowrallycommon.Vehicle;

import unnamed.AudioPlayer;
import unnamed.BitmapCache;
import unnamed.Button;
import unnamed.CharBuffer;
import unnamed.CollisionGrid;
import unnamed.Entity;
import unnamed.Group3D;
import unnamed.MathUtils;
import unnamed.Object3D;
import unnamed.RenderConfig;
import unnamed.SceneObject;
import unnamed.Vector3;

// ════════════════════════════════════════════════════════════
//  StageScreen.java — the race screen
// ════════════════════════════════════════════════════════════

public final class StageScreen extends BaseScreen implements SelectionListener
{
    /** Computer cars started beside the player. */
    private static final int OPPONENTS = 3;

    /** Sideways direction for each travel direction 0..3, to line the cars up across the road. */
    private static final int[] sideX = {0, -1, 0, 1};
    /**
     * Both tables are read with the same direction index and must stay the same length.
     */
    private static final int[] sideZ = {1, 0, -1, 0};

    // Course
    public CourseModels courseRenderer;
    public MazeBuilder trackMap;
    /** Path cells to pass; reaching the last one finishes the race. */
    public int checkpointCount;

    // Inherited members under the names the course code uses
    public GenericApp config;
    public BitmapCache textureLoader;

    // Subdivision policies of the software renderer, handed to the maze objects
    public SceneObject pathwayModel;
    public SceneObject guardModel;
    public SceneObject buildingModel;
    public SceneObject spectatorModel;

    // Sounds
    public AudioPlayer brakeSound;
    public AudioPlayer scratchSound1;
    public AudioPlayer scratchSound2;
    public AudioPlayer screechSound1;
    public AudioPlayer screechSound2;

    /** Steer value built up per second while a turn key is held. */
    public float turnSpeed;
    /** Yaw correction of the last castRay hit, in radians; 0 means none. */
    public float rayAngle;

    private int finishCount;
    private Entity timeText;

    // ═══════════════════════════════════════════════════════
    //  Constructor
    // ═══════════════════════════════════════════════════════

    public StageScreen(GenericApp app)
    {
        super(app);
        // Selections from the HUD and the dialog arrive in onSelect.
        selectionListener = this;
        config = app;
        textureLoader = effects;
    }

    // ═══════════════════════════════════════════════════════
    //  Start
    // ═══════════════════════════════════════════════════════

    public final void startRace(int trackNo, int vehicleNo)
    {
        // The race template holds the 3-D scene, the HUD, the dialog, the sounds and the pad icons.
        loadTemplate("/gui/", "race.txt");
        // Every scene, text and sound looked up below comes from the template, so it must be
        // loaded first.
        renderConfig = (RenderConfig) getScene("scene3D");
        renderConfig.initGraphics(app.graphicsEngineType);
        button = (Button) getScene("sceneHUD");
        dialog = (Button) getScene("sceneDialog");
        // update() writes the clock into this text every frame.
        timeText = button.getChild("txtTime");

        brakeSound = getSound("brakeSound");
        scratchSound1 = getSound("scratchSound1");
        scratchSound2 = getSound("scratchSound2");
        screechSound1 = getSound("screechSound1");
        screechSound2 = getSound("screechSound2");

        // The pad icons are drawn through GL; otherwise the pad draws its own buttons.
        PadController pad = Application.desktop.getPadController();
        if ( pad != null && app.graphicsEngineType == 2 )
        {
            Hud.setIcons(getTexture("padModeBlue"), getTexture("padModeRed"),
                         getTexture("padSpinner"), getTexture("padLeft"),
                         getTexture("padRight"), getTexture("padUp"),
                         getTexture("padDown"), getTexture("padFire"));
            // From here the pad reports to this screen; leaveRace clears this listener again.
            pad.listener = this;
        }

        // The clock, the finishing places and the quit request start from zero for every race.
        app.playTime = 0.0f;
        finishCount = 0;
        exitRequested = false;
        turnSpeed = 6.0f;

        // Course blocks of the track, then the maze, its route and the scene built from them.
        String trackName = app.trackNames[trackNo];
        courseRenderer = new CourseModels(this, trackName);
        trackMap = new MazeBuilder(this, 0, 0, 0, 0, 0);
        trackMap.generateRoute();
        // Read only after generateRoute has filled the path stack.
        checkpointCount = trackMap.pathStack.size;

        pathwayModel = new PathwaySplitPolicy();
        guardModel = new GuardSplitPolicy();
        buildingModel = new BuildingSplitPolicy();
        spectatorModel = new SpectatorSplitPolicy();

        // The route starts and ends on the same cell, where the start line goes.
        int start = trackMap.getPathCell(0);
        // A path cell packs the row in the upper 16 bits and the column in the lower 16:
        // 0x00030005 is row 3, column 5.
        int startRow = start >> 16;
        int startCol = start & 0xFFFF;
        Group3D maze = trackMap.buildScene(trackName, 1.0f, startRow, startCol);
        // Only the road surface keeps its geometry, so it is the ground the cars drive on.
        loader = new CollisionGrid(maze, false, 12, 1, 12, "r_pathway", null);

        // The sky, its bottom rows faded to white, is painted as the background of the 3-D view.
        String sceneDir = "/scenes/" + trackName + "/";
        loadSkyDome(sceneDir, 0xFFFFFF, 0xFFFFFF);
        renderConfig.content = effects.loadTexture(sceneDir, "skydome.jpg", false);

        // The player's car and the computer cars, side by side on the start cell, heading along
        // the route. The maze scene must exist first: it empties the model cache and sets the
        // cell size.
        int dir = trackMap.getPathDirection(0);
        // Index 0 becomes the player below; the other cars are left as constructed.
        cameras = new Vehicle[OPPONENTS + 1];
        for ( int i = 0; i <= OPPONENTS; i++ )
        {
            CarDriver car = new CarDriver(app.playerName, "/vehicle/",
                    app.vehicleNames[(vehicleNo + i) % app.VEHICLE_NUM], this);
            // The offsets are centred on the road: the four cars sit at -1.5, -0.5, 0.5 and 1.5
            // margins.
            float side = (i - OPPONENTS * 0.5f) * trackMap.margin;
            car.reset(startRow, startCol, side * sideX[dir], side * sideZ[dir],
                      0, 0.0f, dir);
            cameras[i] = car;
        }
        camera = cameras[0];
        // The player drives by hand and is the one whose finish is reported.
        camera.autopilot = false;
        camera.isPlayer = true;

        renderConfig.camera.setMode(5, camera.model.orientation, 10.0f, 50.0f,
                                    new Vector3(0.0f, 0.3f, -1.0f));
        // Runs before running is set, so the first frame already has its visible cells.
        markVisibleCells();
        // update() does nothing until this is set.
        running = true;
    }

    // ═══════════════════════════════════════════════════════
    //  Update
    // ═══════════════════════════════════════════════════════

    public final void update(float dt)
    {
        if ( !running )
            return;

        Vehicle me = camera;
        // The clock and the player's keys stop while a dialog is up.
        if ( !isDialogVisible() )
        {
            app.playTime += dt;

            int keys = keyState;
            // Accelerating wins when both pedal bits are set; for steering, bit 0x04 wins over
            // 0x08.
            if ( (keys & 0x01) != 0 )
                me.accelerate(dt);
            else if ( (keys & 0x02) != 0 )
                me.applyBrake(dt);
            // A positive steer value turns toward +x, which is left as seen from behind the car.
            if ( (keys & 0x04) != 0 )
                me.steer(1, dt);
            else if ( (keys & 0x08) != 0 )
                me.steer(0, dt);
            else
                me.steer(2, dt);
        }

        markVisibleCells();
        // Every car, the computer cars too, keeps moving while a dialog is up; only the clock and
        // the player's keys stop.
        for ( int i = 0; i < cameras.length; i++ )
            cameras[i].updatePhysics(dt);

        // The camera updates after the cars, so it follows their positions for this frame.
        renderConfig.camera.update(dt);

        // Shown as minutes:seconds with two-digit seconds, e.g. 65.7 s gives 1:05; minutes are not
        // padded.
        int seconds = (int) app.playTime;
        clock.setInt(seconds / 60);
        clock.append((seconds % 60 < 10) ? ":0" : ":");
        clock.append(seconds % 60);
        timeText.setText(clock.toString());
    }

    /** Marks the player's cell and its neighbours visible; cars elsewhere are not drawn. */
    private void markVisibleCells()
    {
        int row = camera.cellRow;
        int col = camera.cellCol;
        boolean[][] visited = trackMap.visited;
        // The whole grid is rewritten on each call, so cells marked in the last frame are cleared.
        // Edge cells simply have fewer neighbours.
        for ( int r = 0; r < trackMap.size; r++ )
            for ( int c = 0; c < trackMap.size; c++ )
                visited[r][c] = Math.abs(r - row) <= 1 && Math.abs(c - col) <= 1;
    }

    /**
     * Called when a car has left the road between from and to. The car slides along the road
     * edge: the move is kept along the one axis that still has road below. out receives that
     * point at ground height and rayAngle the turn toward the edge. Returns null when neither
     * axis has road.
     */
    public final Object3D castRay(Vector3 from, Vector3 to, Vector3 out)
    {
        rayAngle = 0.0f;
        float dx = to.x - from.x;
        float dz = to.z - from.z;
        // The longer axis of the move is tried first, and the other axis on the second pass.
        boolean alongX = Math.abs(dx) >= Math.abs(dz);
        for ( int i = 0; i < 2; i++ )
        {
            if ( alongX )
                out.set(to.x, to.y, from.z);
            else
                out.set(from.x, to.y, to.z);
            Object3D ground = loader.findGround(out, scratchVec);
            if ( ground != null )
            {
                float wx = alongX ? dx : 0.0f;
                float wz = alongX ? 0.0f : dz;
                // len is the length of the move times the length of the kept part, so the quotient
                // is the sine of the angle between them. A zero move leaves rayAngle at 0.
                float len = (float) Math.sqrt((dx * dx + dz * dz) * (wx * wx + wz * wz));
                if ( len > 0.0f )
                    rayAngle = MathUtils.asin((wx * dz - wz * dx) / len);
                return ground;
            }
            alongX = !alongX;
        }
        return null;
    }

    // ═══════════════════════════════════════════════════════
    //  Finish and quit
    // ═══════════════════════════════════════════════════════

    /** Returns the next finishing place: 1, 2, 3... */
    public final int nextPlace()
    {
        // Pre-increment, so the first car to finish gets place 1.
        return ++finishCount;
    }

    public final void finishRace(int place)
    {
        showMessage(Application.getTextFromLT("FINISH", "Finish!"),
                    Application.getTextFromLT("PLACE", "Place") + " " + place, 1);
    }

    public final void onSelect(int key)
    {
        // Any key value other than 1 is ignored.
        if ( key != 1 )
            return;
        Entity e = getCurrentSprite();
        if ( e == null )
            return;
        CharBuffer name = e.name;
        if ( name.equalsString("btnOk") )
        {
            leaveRace(GenericApp.FINISH_RACE);
        }
        else if ( name.equalsString("btnYes") )
        {
            leaveRace(GenericApp.QUIT_RACE);
        }
        else if ( name.equalsString("btnNo") )
        {
            exitRequested = false;
            dialog.visible = false;
        }
        else if ( name.equalsString("btnBack") )
        {
            // The quit request is set before the question opens, and btnNo clears it again.
            exitRequested = true;
            showMessage(Application.getTextFromLT("QUIT", "Quit the race?"), "", 2);
        }
    }

    private void leaveRace(int reason)
    {
        // The pad is detached before quitting, so it no longer reports to this screen.
        PadController pad = Application.desktop.getPadController();
        if ( pad != null )
            pad.listener = null;
        app.prepareQuitRace();
        app.quitRace(reason);
    }

    /** Nothing calls this; pointer hits go through SceneCanvas.handlePointer. */
    public final void findSpriteAt(int ax, int ay)
    {
    }
}
