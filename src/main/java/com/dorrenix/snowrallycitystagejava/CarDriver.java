package com.dorrenix.snowrallycitystagejava;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.snowrallycommon.Vehicle;

import unnamed.AudioPlayer;
import unnamed.MathUtils;
import unnamed.Matrix4;
import unnamed.Object3D;
import unnamed.Quaternion;
import unnamed.ReadOnlyVector3;
import unnamed.Vector3;

// ════════════════════════════════════════════════════════════
//  CarDriver.java — AI opponent vehicle
// ════════════════════════════════════════════════════════════

public final class CarDriver extends Vehicle
{
    /**
     * Owning stage; supplies the track map, loader, sounds and tuning values used every update.
     */
    private StageScreen track;

    // Grid navigation
    private int fromDir;
    private int toDir;
    private int turnType;

    // Path following
    private Vector3[] pathPoints;

    // Direction lookup tables
    private static int[] stepX = {0, 1, 0, -1};
    /**
     * Indexed by direction 0..3; stepX/stepZ give the lane offset sideways to travel, dirX/dirZ
     * the axis a path is laid along.
     */
    private static int[] stepZ = {-1, 0, 1, 0};
    private static int[] dirX  = {1, 0, -1, 0};
    private static int[] dirZ  = {0, 1, 0, -1};

    // Reusable temps
    private static Vector3 tmpPos = new Vector3();
    private static Vector3 tmpNormal = new Vector3();

    // ═══════════════════════════════════════════════════════
    //  Constructor
    // ═══════════════════════════════════════════════════════

    public CarDriver(String name, String folder, String vehicleName,
                     StageScreen track)
    {
        this.track = track;

        // Top speed for this car; accelerate clamps forwardSpeed to it and updatePhysics re-rolls it
        // each frame.
        topSpeed = 32.0f;
        controls.speedLimit = 24.0f;
        controls.damping = 0.5f;
        autopilot = true;
        pointCount = 8;

        // One path point per step across a cell, so the path has pointCount (8) points and its
        // second half starts at index 4.
        pathPoints = new Vector3[pointCount];
        for ( int i = 0; i < pointCount; i++ )
            pathPoints[i] = new Vector3();

        // Scale passed to load is 1.2 * 2.0 = 2.4.
        load(track, folder, vehicleName, 1.2f * 2.0f,
             track.app.graphicsEngineType);
    }

    // ═══════════════════════════════════════════════════════
    //  Reset
    // ═══════════════════════════════════════════════════════

    public final void reset(int startRow, int startCol,
                            float offsetX, float offsetZ,
                            int facing, float speedBoost,
                            int entryDir)
    {
        // Reset state
        steerValue = 0.0f;
        // The current grid row and column are held in cellRow and cellCol; every cell
        // lookup below reads them.
        cellRow = startRow;
        cellCol = startCol;
        team = 1;
        pathIndex = 0;
        hasFinished = false;

        // Determine entry and exit direction
        int from, to;
        int[] dirs = {0,0,0,0};
        // dirs is filled with the open sides of the start cell and numOpen says how many entries
        // are valid.
        int numOpen = track.trackMap.getOpenDirections(cellRow, cellCol, dirs);
        if ( entryDir == -1 )
        {
            // Random start direction, and choose a
            // different random exit direction
            int idx = MathUtils.randomInt(0, numOpen - 1);
            from = dirs[idx];
            dirs[idx] = dirs[0];
            to = dirs[MathUtils.randomInt(1, numOpen - 1)];
        }
        else
        {
            to = entryDir;
            // Entry is taken as the open side that is not the requested exit; if neither of the
            // first two matches, the car enters from the exit side.
            if ( dirs[0] == entryDir ) from = dirs[1];
            else if ( dirs[1] == entryDir ) from = dirs[0];
            else from = entryDir;
        }
        // Convert the chosen side into a travel direction: entering from side 1 means moving in
        // direction 3.
        from = (from + 2) % 4;
        fromDir = from;
        toDir = to;
        // turnType is 2 for a U-turn, -1 or 1 for the two quarter turns, 0 otherwise.
        turnType = turnBetween(fromDir, toDir);
        rebuildPath(fromDir, toDir);

        // Start halfway along the cell path
        pointIndex = 4;

        // Rotate car based on exit direction
        model.orientation.makeRotationY(-1.5707964f * (toDir - 1));

        // Update position and find ground
        track.trackMap.setCellPosition(
            vec, startRow, startCol);
        // Snap the start point onto the ground before the lane offset and lift are added.
        track.loader.findGround(
            vec, vec2);
        vec.x += offsetX;
        // Lift by part of the half length so the car starts above the surface instead of inside
        // it.
        vec.y += halfLength * 0.35f;
        vec.z += offsetZ;
        controls.transform.setTranslationFrom(
            vec);
        model.orientation.setTranslationFrom(
            vec);
        controls.init(model, 0.0f, model.orientation);
        controls.gravity = 2.0f * 1.715f;
    }

    // ═══════════════════════════════════════════════════════
    //  AI steering interface
    // ═══════════════════════════════════════════════════════

    public final void reset()
    {
        // Clears steering and the accumulated steer value without touching position or route.
        controls.steerAngle = 0.0f;
        steerValue = 0.0f;
    }

    private static int turnBetween(int a, int b)
    {
        // Directions are 0..3 around the compass, so a difference of 2 is opposite and 3/-3 wrap
        // around to a neighbour.
        if ( Math.abs(a - b) == 2 ) return 2;
        else if ( (b - a) == 1 || (b - a) == -3 ) return -1;
        else if ( (b - a) == -1 || (b - a) == 3 ) return 1;
        return 0;
    }

    public final void accelerate(float dt)
    {
        // Accelerate at half the top speed per second, e.g. 32 * 0.5 = 16 units/s per second,
        // capped at topSpeed.
        controls.forwardSpeed += dt
                * topSpeed * 0.5f;
        if ( controls.forwardSpeed > topSpeed )
            controls.forwardSpeed = topSpeed;
        // Counts as active only above 8 units/s.
        isActive = (controls.forwardSpeed > 8.0f);
    }

    public final void applyBrake(float dt)
    {
        // Brake faster than accelerate speeds up: 0.8 of top speed per second, floored at -8 so the
        // car can creep backwards.
        controls.forwardSpeed -= dt * topSpeed * 0.8f;

        if ( controls.forwardSpeed > 30.4f && !track.isLowEnd )
        {
            AudioPlayer s = track.brakeSound;
            if ( !s.isPlaying() )
                Application.speaker.play(s);
        }
        if ( controls.forwardSpeed < -8.0f )
            controls.forwardSpeed = -8.0f;
        isActive = false;
    }

    public final void steer(int dir, float dt)
    {
        float absSpeed =
            Math.abs(controls.forwardSpeed);
        // dir 2 means go straight: the steer value decays toward zero at 10/s and snaps to zero
        // below 0.005.
        if ( dir == 2 )
        {
            if ( absSpeed > 0.1f )
            {
                if ( Math.abs(steerValue) < 0.005f )
                    steerValue = 0.0f;
                else
                    steerValue *= Math.max(
                        1.0f - 10.0f * dt, 0);
                controls.steerAngle = steerValue;
            }
            else
            {
                controls.steerAngle = 0.0f;
            }
        }
        else
        {
            // steering is mirrored when reversing
            if ( controls.forwardSpeed < 0 )
                dir = (dir == 0) ? 1 : 0;

            if ( dir == 0 )
            {
                // Left and right build the steer value at track.turnSpeed per second, clamped to
                // +/-4.
                steerValue += -dt * track.turnSpeed;
                if ( steerValue < -4.0f ) steerValue = -4.0f;
            }
            else if ( dir == 1 )
            {
                steerValue += dt * track.turnSpeed;
                if ( steerValue > 4.0f ) steerValue = 4.0f;
            }
            // Below 0.1 units/s the steer value still builds but is not applied to the wheels.
            if ( absSpeed > 0.1f )
                controls.steerAngle = steerValue;
        }
    }

    // ═══════════════════════════════════════════════════════
    //  Path rebuilding
    // ═══════════════════════════════════════════════════════

    private void rebuildPath(int from, int to)
    {
        MazeBuilder map = track.trackMap;

        float he = map.cellSize;
        // The cell width is split into pointCount steps, e.g. halfExtent 10 gives 20 / 8 = 2.5 per
        // step.
        float stepSize = (he * 2.0f) / pointCount;

        map.setCellPosition(vec,
                cellRow, cellCol);
        // The first half of the points run along the entry direction, the second half along the
        // exit direction.
        int mid = pointCount >> 1;
        int dir = from;
        int row = 0;
        float baseY = controls.velocity.y;
        float cx = vec.x;
        float cz = vec.z;

        for ( int i = 0; i < pointCount; i++ )
        {
            // From the midpoint the index is shifted by one step so the exit half starts at +1
            // step past the entry half's last point.
            if ( i == mid ) { dir = to; row = 1; }
            // Points are measured from the cell centre: i = 0 sits at -halfExtent, i = 3 at -2.5
            // with the 2.5 step above.
            float dist = stepSize * (i + row) - he;
            pathPoints[i].set(
                cx + dist * dirX[dir],
                baseY,
                cz + dist * dirZ[dir]);
        }
    }

    // ═══════════════════════════════════════════════════════
    //  Update
    // ═══════════════════════════════════════════════════════

    public final void updatePhysics(float dt)
    {
        // 1. Vehicle physics controls
        controls.step(dt);

        // 2. AI path following steering
        if ( !controls.onGround )
        {
            // Path following runs only while both flags hold; otherwise the car keeps its current
            // controls.
            if ( autopilot && track.running )
            {
                // turn toward the target (y component of the rotation)
                float alignment = 0.0f;

                // advance to next path point
                if ( pointIndex < pointCount - 1 )
                {
                    int next = pointIndex + 1;
                    vec.setDifference(
                            pathPoints[next], controls.velocity);
                    float d1 = vec.x
                            * vec.x
                            + vec.z
                            * vec.z;
                    vec.setDifference(
                            pathPoints[pointIndex], controls.velocity);
                    float d2 = vec.x
                            * vec.x
                            + vec.z
                            * vec.z;
                    // Move on to the next path point once it is closer in the
                    // ground plane than the current one.
                    if ( d1 < d2 ) pointIndex = next;
                }

                if ( pointIndex < pointCount - 1 )
                {
                    // select direction based on path half
                    int myDir = (pointIndex >= (pointCount >> 1))
                            ? toDir : fromDir;

                    // current velocity
                    vec.set((ReadOnlyVector3) controls.normal);

                    // look-ahead point with lane offset
                    float lane = (0.5f + team)
                            * track.trackMap.margin;
                    // Aim at the next point shifted sideways by lane = (0.5 + team) * spacing, so
                    // team -1, 0 and 1 give three lanes.
                    int next = pointIndex + 1;
                    vec2.set((ReadOnlyVector3) pathPoints[next]);
                    vec2.x +=
                            lane * stepX[myDir];
                    vec2.z +=
                            lane * stepZ[myDir];
                    vec2
                            .subtract(controls.velocity);

                    // calculate rotation to face target
                    vec2.y = 0.0f;
                    // Flatten both vectors so the turn is only around the vertical axis.
                    vec.y = 0.0f;
                    Quaternion.setFromVectors(
                            quat,
                            vec,
                            vec2);
                    mtx.setRotation(
                            quat);

                    // slerp toward target
                    float t = 2.0f * dt;
                    // Turn at most 2*dt of the way toward the target each frame, never past it.
                    if ( t > 1.0f ) t = 1.0f;
                    quat2
                            .setIdentity();
                    quat2
                            .slerp(quat,
                                   t);
                    mtx.setRotation(
                            quat2);

                    // apply rotation and calculate alignment
                    controls.transform
                            .setProduct(mtx,
                                        controls.transform);

                    if ( model.visible )
                    {
                        // The y component of the full turn gives its sign and size; beyond +/-0.05
                        // steer toward it, otherwise straighten.
                        alignment = quat.y;
                        float force = 0.5f * dt;
                        if ( alignment > 0.05f )
                            steer(1, force);
                        else if ( alignment < -0.05f )
                            steer(0, force);
                        else
                            steer(2, force);
                    }
                    controls.steerAngle = 0;
                }

                // choose the lane around turns
                if ( model.visible )
                {
                    // near the cell entry: pick a lane
                    // depending on the turn
                    if ( pointIndex == 1 )
                    {
                        // Before a quarter turn, move to the lane that suits the turn; past point 4
                        // (the exit half) return to lane 0.
                        if ( turnType == -1 ) team = 0;
                        else if ( turnType == 1 )
                            team = -1;
                    }
                    // after the turn: back to lane 0
                    else if ( pointIndex > 4 )
                    {
                        team = 0;
                    }

                    // brake on sharp turns, otherwise accelerate
                    if ( !hasFinished
                        && Math.abs(alignment) > 0.1f )
                        applyBrake(dt * 0.12f);
                    else
                        accelerate(dt);
                }
                else
                {
                    // Cars out of view skip lane logic and run straight at top speed.
                    team = 0;
                    controls.forwardSpeed = topSpeed;
                }
            }
        }
        else
        {
            controls.steerAngle = 0.0f;
        }

        // 3. Position correction to ground
        Vector3 ppos = controls.position;
        Vector3 pos = controls.velocity;
        Matrix4 mtx = controls.transform;

        tmpPos.set((ReadOnlyVector3) pos);

        // ground is null when nothing lies below; then a ray from the previous to the current
        // position tests for a wall hit.
        Object3D ground = track.loader.findGround(tmpPos, tmpNormal);
        Object3D terrain = ground;
        if ( ground == null )
        {
            tmpNormal.set(0.0f, 1.0f, 0.0f);

            terrain = track.castRay(ppos, pos, tmpPos);
            float angle = track.rayAngle;

            if ( terrain != null )
            {
                // correct wall penetration
                pos.set((ReadOnlyVector3) tmpPos);

                // A non-zero rayAngle turns and tilts the car away from the wall by a share of
                // 0.4..0.8 of it.
                if ( angle != 0.0f )
                {
                    isActive = false;

                    angle *= MathUtils.clamp(dt
                            * 15.0f, 0.4f, 0.8f);
                    Vehicle.mtx.makeRotationY(angle);
                    mtx.setProduct(Vehicle.mtx,
                                             mtx);

                    Vehicle.mtx.makeRotationZ(
                            angle * 0.5f);
                    mtx.multiply(Vehicle.mtx);
                }

                // Each wall contact costs a fifth of the speed.
                controls.forwardSpeed *= 0.8f;

                if ( !track.isLowEnd )
                {
                    AudioPlayer s =
                        (MathUtils.randomInt(0, 100) < 50)
                        ? track.scratchSound1 : track.scratchSound2;
                    if ( !s.isPlaying() )
                        Application.speaker.play(s);
                }
            }
        }
        // False only when neither ground nor a wall was found, which sends the car back to the
        // course below.
        boolean foundSurface = (terrain != null);

        // randomize top speed
        if ( !hasFinished )
        {
            topSpeed = 32.0f;
            if ( autopilot )
            {
                // vary the speed range by our progress
                // compared with the reference frame
                int playerIndex = track.camera.pathIndex;
                // Top speed is re-rolled every frame; cars ahead of the reference index get a
                // lower range, cars behind a higher one.
                float pitch = 0.04f;
                if ( pathIndex > playerIndex )
                    pitch = 0.08f;
                else if ( pathIndex < playerIndex )
                    pitch = -0.02f;
                // With pitch 0.04 the range is 0.96..1.01 of 32, i.e. about 30.7..32.3.
                topSpeed *= MathUtils.randomFloat(
                        1.0f - pitch, 1.05f - pitch);
            }
        }

        if ( foundSurface )
        {
            // ground height
            float y = tmpPos.y + this.rideHeight;
            // Airborne when the body is more than about 0.15 above the ground height.
            controls.onGround = ((y + 0.05f - pos.y) < -0.1f);

            if ( model.visible )
            {
                // shadow orientation
                vec
                        .set(0.0f, 1.0f, 0.0f);
                mtx.transformVector(vec);
                Quaternion.setFromVectors(
                        quat,
                        vec, tmpNormal);
                Vehicle.mtx.setRotation(
                        quat);
                Matrix4 shadowmtx =
                    shadow.orientation;
                // The shadow copies the car's rotation, then is tilted to the ground normal and
                // placed just above the ground.
                shadowmtx.copyRotation(mtx);
                shadowmtx.setProduct(
                        Vehicle.mtx, shadowmtx);
                shadowmtx.setTranslation(
                    pos.x, tmpPos.y + 0.02f, pos.z);

                if ( !controls.onGround )
                {
                    // Snap to ground and tilt to the slope only on real ground, so a wall contact
                    // does not bank the car.
                    pos.y = y;
                    // only on real ground, not after a wall hit
                    if ( ground != null )
                    {
                        // track terrain's slope
                        Vehicle.mtx.setRotation(
                                quat);
                        mtx.setProduct(
                                Vehicle.mtx, mtx);

                        // bank for radical turning
                        float bank = steerValue * 0.1f
                                * controls.forwardSpeed
                                / 32.0f;
                        // Bank grows with steer and speed but stays within +/-0.2; screech sounds
                        // above 0.12.
                        bank = MathUtils.clamp(
                            bank, -0.2f, 0.2f);
                        Vehicle.mtx
                                .makeRotationZ(bank);
                        mtx.multiply(Vehicle.mtx);

                        // make the noise
                        if ( Math.abs(bank) > 0.12f
                            && !track.isLowEnd )
                        {
                            AudioPlayer s =
                                (MathUtils.randomInt(0, 100) < 50)
                                ? track.screechSound1 : track.screechSound2;
                            if ( !s.isPlaying() )
                                Application.speaker.play(s);
                        }
                    }
                }
                else
                {
                    // In the air, ease the car back toward upright each frame.
                    vec2.set(
                        0.0f, 1.0f, 0.0f);
                    Quaternion.setFromVectors(
                            quat,
                            vec, vec2);
                    quat2
                            .setIdentity();
                    quat.slerp(
                            quat2,
                            Math.max(
                                1.0f - 2.0f * dt,
                                0.0f));
                    Vehicle.mtx.setRotation(
                            quat);
                    mtx.setProduct(Vehicle.mtx,
                                             mtx);
                }
            }
        }
        else
        {
            // fallen off the map
            controls.forwardSpeed = 0.0f;
            steerValue = 0.0f;
            int code = track.trackMap
                .getPathCell(pathIndex);
            // Cell codes pack the row in the high 16 bits and the column in the low 16 bits.
            int row = (code >> 16);
            int col = (code & 0xFFFF);
            track.trackMap.setCellPosition(
                vec, row, col);
            // Put the car back at the centre of the cell of its last reached path index, just
            // above its previous height.
            controls.velocity
                .set(vec.x,
                    controls.position.y
                    + halfLength * (1.0f - 0.5f),
                    vec.z);
        }

        // remember position for the next update
        ppos.set((ReadOnlyVector3) pos);

        // speed damping, stronger on slopes
        float recoverFactor = (controls.clamped
                && controls.impactForce < 0.985f)
                ? 0.5f : 0.2f;
        // Slow by 20% of speed per second on level ground and 50% on slopes steeper than the 0.985
        // normal.
        controls.forwardSpeed *=
                1.0f - dt * recoverFactor;

        // integrate motion
        controls.updateTransform(dt);

        int code = track.trackMap.worldToCell(
                controls.velocity.x, controls.velocity.z);
        int row = (code >> 16);
        int col = (code & 0xFFFF);

        // find route
        if ( row != cellRow
            || col != cellCol )
        {
            cellRow = row;
            cellCol = col;
            // On entering a new cell, restart at path point 0 and plan the route through it.
            pointIndex = 0;

            int nextIndex = pathIndex + 1;
            fromDir = toDir;
            // Near the end of the course path, fall back to any exit of the cell; -1 means none
            // and the car turns back.
            toDir = (nextIndex > track.trackMap.pathStack.size - 2)
                ? track.trackMap.pickExit(
                    cellRow, cellCol, fromDir, true, false)
                : track.trackMap.getPathDirection(nextIndex);

            // no exit found: turn back
            if ( toDir == -1 )
                toDir = (fromDir + 2) % 4;

            turnType = turnBetween(fromDir, toDir);
            rebuildPath(fromDir, toDir);
        }

        // can see or not?
        model.visible = track.trackMap
                .isVisited(cellRow,
                               cellCol);
        shadow.visible = model.visible;

        // advance along the course path
        {
            int nextCode = track.trackMap
                .getPathCell(pathIndex + 1);
            int nextRow = (nextCode >> 16);
            int nextCol = (nextCode & 0xFFFF);
            if ( cellRow == nextRow
              && cellCol == nextCol )
            {
                // pathIndex counts course cells reached in order; it only moves when the car is in the
                // next path cell.
                pathIndex++;

                // trigger finish stats
                if ( pathIndex
                    == track.checkpointCount - 1 )
                {
                    // On the last checkpoint the car stops racing: fixed half speed, lane 0 and a
                    // finishing place from the stage.
                    hasFinished = true;
                    distance = track.app.playTime
                            / track.checkpointCount;
                    team = 0;
                    autopilot = true;
                    topSpeed = 16.0f;
                    int place = track.nextPlace();

                    // report the finishing place
                    if ( isPlayer )
                        track.finishRace(place);
                }
            }
        }

        if ( model.visible )
        {
            // axle rotation
            updateWheels(dt);
        }
    }
}
