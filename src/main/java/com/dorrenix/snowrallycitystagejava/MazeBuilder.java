/*
 * Builds a square grid maze, plans a looping route through it and turns each open cell into placed
 * 3D track pieces. The constructor runs generateMaze, which joins rooms on odd indices
 * Kruskal-style, opens a cross around the centre and gives cells with fewer than two open
 * neighbours an extra opening. fillRegion then assigns course profiles to the open cells, and
 * findFreeCell picks the centre crossing. generateRoute chains carvePath searches between six
 * waypoints into pathStack, which getPathCell and getPathDirection read back. Outside generateMaze
 * and a running generateRoute, grid holds only 0 for walls and 1 for open cells; buildScene relies
 * on this, sets cellSize for setCellPosition and worldToCell, and releases the course models it
 * consumes.
 */
package com.dorrenix.snowrallycitystagejava;

import com.dorrenix.minifc.miniawt.Application;

import unnamed.ColorUtil;
import unnamed.CharBuffer;
import unnamed.Group3D;
import unnamed.IntBuffer;
import unnamed.Material2;
import unnamed.MathUtils;
import unnamed.Matrix4;
import unnamed.Object3D;
import unnamed.ObjectList;
import unnamed.Vector3;

public final class MazeBuilder {
    /**
     * Cell states: 0 wall and 1 open. While carvePath runs, 2 marks cells on the current path and
     * 3 marks explored dead ends. generateMaze also uses negative region ids and 10000 as a
     * temporary mark.
     */
    public short grid[][];
    /**
     * Per-cell value: -1 for open and -2 for wall after generateMaze, then the profile chosen by
     * fillRegion. After buildScene it holds the piece type shifted left 8, ORed with the profile
     * or with the fallback model index plus 200.
     */
    private short[][] variants;
    /**
     * Only cleared here; isVisited reads it and answers false outside the grid.
     */
    public boolean visited[][];
    /**
     * Always 0 once the constructor has run, so size is 7 and rooms sit at indices 1, 3 and 5.
     */
    private int border;
    public int size;
    /**
     * Zero until buildScene sets it to 100. setCellPosition and worldToCell scale by twice this
     * value, so one grid step is 200 units.
     */
    public float cellSize;
    public float invCellSize;
    public float margin;
    private int crossRow;
    private int crossCol;
    /**
     * Route cells in travel order, packed as row << 16 | column.
     */
    public IntBuffer pathStack;
    private StageScreen context;
    /**
     * fillRegion recursion depth; 0 means the next call is the outermost and reseeds seed, lastRow
     * and lastCol.
     */
    private int depth;
    private int seed;
    private int lastRow;
    private int lastCol;
    /**
     * Row step (dirX) and column step (dirY) of the last move into the current cell, which
     * carvePath uses to tell going back and going straight from turning.
     */
    private int dirX;
    private int dirY;
    /**
     * Index order for colDelta and rowDelta: -column, +column, -row, +row.
     */
    private static final int colDelta[] = {-1, 1, 0, 0};
    private static final int rowDelta[] = {0, 0, -1, 1};
    /**
     * Indexed by a quarter-turn count k from 0 to 3. sinTable gives the m00 and m22 entries and
     * cosTable the m02 entry of a rotation about the y axis.
     */
    private static float cosTable[] = {0.0f, 1.0f, 0.0f, -1.0f};
    private static float sinTable[] = {1.0f, 0.0f, -1.0f, 0.0f};
    /**
     * Indexed by a cell's exit count 0 to 4, giving type 0 for four exits, 1 for three, 3 for two
     * and 4 for one. buildScene rejects -1 and 4.
     */
    private static int exitTypeTable[] = {-1, 4, 3, 1, 0};
    /**
     * Neighbour order +column, +row, -column, -row, the same direction codes 0 to 3 that
     * getPathDirection, getOpenDirections and pickExit use.
     */
    private static int rowOffsets[] = {0, 1, 0, -1};
    private static int colOffsets[] = {1, 0, -1, 0};

    /**
     * Generates the maze, assigns course profiles to the open cells reachable from (1, 1) and
     * locates the centre crossing. The route is planned separately by generateRoute.
     */
    public MazeBuilder(StageScreen context, int borderSize, int mazeSize, int w, int h, int stage) {
        this.context = context;
        border = 0;
        // round the border down to an even value
        border = border >> 1 << 1;
        size = 7 + border;
        pathStack = new IntBuffer(256, 50);
        dirX = 0;
        dirY = 0;
        depth = 0;
        
        grid = new short[size][size];
        variants = new short[size][size];
        visited = new boolean[size][size];
        
        for (int i = 0; i < size; i++) {
            for (int j = 0; j < size; j++) {
                visited[i][j] = false;
            }
        }
        
        generateMaze();
        // Fills from (1, 1), always a room cell, painting cells still at -1 with the profile
        // findProfile returns, or with a seed-derived one if that is -1.
        fillRegion(1 + border, 1 + border, -1, this.context.courseRenderer.findProfile(null), true);
        
        // For size 7 the centre is (3, 3), which is a room cell.
        crossRow = size >> 1;
        crossCol = size >> 1;
        int openPos;
        // The centre cross built in generateMaze gives the centre four exits, so the first probe
        // at radius 0 already succeeds.
        if ((openPos = findFreeCell(crossRow, crossCol, 1, 4)) != -1) {
            // Unpack row << 16 | column; if no four-way cell were found, crossRow and crossCol
            // would stay at the centre.
            crossRow = openPos >> 16;
            crossCol = openPos & '\uffff';
        }
    }

    /**
     * Frees the path buffer and drops the arrays; any later call that reads them throws
     * NullPointerException.
     */
    public final void dispose() {
        pathStack.free();
        pathStack = null;
        grid = null;
        variants = null;
        visited = null;
    }

    /**
     * Builds grid as 0 walls and 1 open cells. Rooms sit on odd row and column indices, and the
     * walls between rooms are opened in random order. A cross around the centre is then opened and
     * dead ends get an extra opening. variants is seeded from the result.
     */
    private void generateMaze() {
        for (int i = 0; i < size; i++) {
            for (int j = 0; j < size; j++) {
                grid[i][j] = (short)0;
            }
        }
        
        int regionId = 0;
        int edgeCount = 0;
        // Half the cell count is enough: for size 7 there are nine rooms and 12 candidate walls,
        // against room for 24.
        int candidateX[] = new int[(size * size) >> 1];
        int candidateY[] = new int[(size * size) >> 1];
        
        int y;
        int x;
        // For size 7 the rooms are (1,1) to (5,5) in steps of 2, with ids -1 to -9. Each room adds
        // the wall below it and the wall to its right, except rooms in the last room row or
        // column.
        for (y = 1 + border; y < size - border - 1; y += 2) {
            for (x = 1 + border; x < size - border - 1; x += 2) {
                regionId++;
                grid[y][x] = (short)(-regionId);
                if (y < size - 2) {
                    // candidateX holds the wall's row and candidateY its column.
                    candidateX[edgeCount] = y + 1;
                    candidateY[edgeCount] = x;
                    edgeCount++;
                }
                
                if (x < size - 2) {
                    candidateX[edgeCount] = y;
                    candidateY[edgeCount] = x + 1;
                    edgeCount++;
                }
            }
        }
        
        // open walls in random order, joining regions that are not yet connected
        for (y = edgeCount - 1; y > 0; y--) {
            // Pick one of the y + 1 candidates still in the pool; the last one is then moved into
            // its slot, so each pass shrinks the pool by one.
            int idx = MathUtils.randomInt(0, 65535) % (y + 1);
            x = candidateX[idx];
            int edgeX = candidateY[idx];
            MazeBuilder maze = this;
            // An odd wall row means the wall separates left and right rooms; an even one separates
            // the rooms above and below. Different ids mean the rooms are not yet joined: the left
            // or upper region is relabelled with the other id, and the wall takes that id too.
            if ((x & 1) != 0 && maze.grid[x][edgeX - 1] != maze.grid[x][edgeX + 1]) {
                // floodFill stays inside the grid because the outer ring is still 0, which matches
                // no negative id.
                maze.floodFill(x, edgeX - 1, maze.grid[x][edgeX - 1], maze.grid[x][edgeX + 1]);
                maze.grid[x][edgeX] = maze.grid[x][edgeX + 1];
            } else if ((x & 1) == 0 && maze.grid[x - 1][edgeX] != maze.grid[x + 1][edgeX]) {
                maze.floodFill(x - 1, edgeX, maze.grid[x - 1][edgeX], maze.grid[x + 1][edgeX]);
                maze.grid[x][edgeX] = maze.grid[x + 1][edgeX];
            }
            
            candidateX[idx] = candidateX[y];
            candidateY[idx] = candidateY[y];
        }
        
        // Rooms and opened walls all hold negative ids now; they become 1, while unopened walls
        // stay 0.
        for (x = 1; x < size - 1; x++) {
            for (y = 1; y < size - 1; y++) {
                if (grid[x][y] < 0) {
                    grid[x][y] = (short)1;
                }
            }
        }
        
        MazeBuilder maze = this;
        // edgeCount now holds the centre row and centerY the centre column; the four cells next to
        // the centre are opened.
        edgeCount = size >> 1;
        int centerY = maze.size >> 1;
        int t;
        for (int q = 0; q < 4; q++) {
            t = edgeCount + rowDelta[q];
            int edgeY = centerY + colDelta[q];
            maze.grid[t][edgeY] = (short)1;
        }
        
        int[] candidates = new int[4];
        
        int l;
        int k;
        int count;
        int j;
        // dead ends get an extra opening to a random wall neighbour
        for (count = maze.size - 1; count >= 0; count--) {
            for (x = 0; x < maze.size; x++) {
                if (maze.grid[count][x] == 1) {
                    // t counts open neighbours. l collects interior non-open neighbours packed as
                    // column << 16 | row, so the outer ring is never opened.
                    t = 0;
                    l = 0;
                    
                    for (j = 0; j < 4; j++) {
                        int newY = count + rowDelta[j];
                        k = x + colDelta[j];
                        if (maze.cellAt(newY, k) == 1) {
                            t++;
                        } else if (k > 0 && k < maze.size - 1 && newY > 0 && newY < maze.size - 1) {
                            candidates[l] = k << 16 | newY;
                            l++;
                        }
                    }
                    
                    // A cell with fewer than two open neighbours gets one collected cell marked
                    // 10000 rather than 1. The mark does not count as open for cells checked later
                    // in this scan, and is not itself treated as an open cell.
                    if (t < 2) {
                        j = MathUtils.randomInt(0, 100) % l;
                        // k is the column from the high half and newX the row from the low half.
                        k = candidates[j] >> 16;
                        int newX = candidates[j] & '\uffff';
                        maze.grid[newX][k] = (short)10000;
                    }
                }
            }
        }
        
        for (count = maze.size - 1; count >= 0; count--) {
            for (x = 0; x < maze.size; x++) {
                if (maze.grid[count][x] == 10000) {
                    maze.grid[count][x] = (short)1;
                }
            }
        }
        
        // -1 marks open cells for fillRegion to paint; -2 marks walls.
        for (x = 0; x < size; x++) {
            for (y = 0; y < size; y++) {
                if (grid[x][y] == 1) {
                    variants[x][y] = (short)-1;
                } else {
                    variants[x][y] = (short)-2;
                }
            }
        }
    }

    /**
     * Relabels the 4-connected area of cells equal to filled with the id empty. Up, down and right
     * recurse, while the left neighbour is reached by looping with col one step to the left. The
     * fill stops at any cell no longer equal to filled, including cells it has already relabelled,
     * so filled and empty must differ. empty is always a negative id here.
     */
    private void floodFill(int row, int col, int filled, short empty) {
        while (empty != 0) {
            if (grid[row][col] != filled) {
                return;
            }
            
            grid[row][col] = empty;
            floodFill(row + 1, col, filled, empty);
            floodFill(row - 1, col, filled, empty);
            floodFill(row, col + 1, filled, empty);
            col--;
        }
    }

    /**
     * Returns -1 outside the grid, which equals neither a wall (0) nor an open cell (1), so
     * callers can probe past the edge.
     */
    private int cellAt(int cRow, int cCol) {
        return cRow >= 0 && cRow <= size - 1 && cCol >= 0 && cCol <= size - 1 ? grid[cRow][cCol] : -1;
    }

    /**
     * Same bounds rule as cellAt, read from variants.
     */
    private int weightAt(int row, int col) {
        return row >= 0 && row <= size - 1 && col >= 0 && col <= size - 1 ? variants[row][col] : -1;
    }

    /**
     * With cellSize 100, cell row 2, column 3 lands at (600, 0, 400): columns go to x and rows to
     * z.
     */
    public final void setCellPosition(Vector3 pos, int row, int col) {
        float doubleCell = cellSize * 2.0F;
        pos.set(doubleCell * col, 0.0f, doubleCell * row);
    }

    // returns the cell as row << 16 | column
    public final int worldToCell(float x, float y) {
        float tempCellSize = 1 / (cellSize * 2);
        // Rounds to the nearest cell. With cellSize 100, x 250 gives 250 / 200 + 0.5 = 1.75, so
        // column 1, and y 320 gives 2.1, so row 2; y maps to the row because setCellPosition puts
        // rows on z.
        return (int)(y * tempCellSize + 0.5f) << 16 | (int)(x * tempCellSize + 0.5f);
    }

    public final boolean isVisited(int row, int col) {
        return row >= 0 && row <= size - 1 && col >= 0 && col <= size - 1 ? visited[row][col] : false;
    }

    /**
     * Scans squares of growing radius around the start, row by row from the top. Returns the first
     * open cell whose four neighbours are all open, packed as row << 16 | column, or -1 if there
     * is none. Inner cells are checked again at each larger radius but cannot match there, since a
     * match would already have returned. For size 7 the radius reaches 4.
     */
    private int findFreeCell(int startRow, int startCol, int minExits, int maxExits) {
        int maxRadius = Math.min(size, size) - 2;
        for (int i = 0; i < maxRadius; i++) {
            for (int dy = -i; dy <= i; dy++) {
                for (int dx = -i; dx <= i; dx++) {
                    int colPos = startCol + dx;
                    int rowPos = startRow + dy;
                    if (cellAt(rowPos, colPos) == 1) {
                        int exits = 0;
                        
                        for (int direction = 0; direction < 4; direction++) {
                            if (cellAt(rowPos + rowDelta[direction], colPos + colDelta[direction]) == 1) {
                                exits++;
                            }
                        }
                        
                        if (exits == 4) {
                            return startRow + dy << 16 | startCol + dx;
                        }
                    }
                }
            }
        }
        
        return -1;
    }

    /**
     * Writes the direction codes of the open neighbours into buffer and returns how many there
     * are, so buffer needs room for four. Codes are 0 for +column, 1 for +row, 2 for -column and 3
     * for -row; convertTable maps the rowDelta/colDelta order to them, e.g. offset 0 (column - 1)
     * becomes 2.
     */
    public final int getOpenDirections(int row, int col, int[] buffer) {
        int[] convertTable = new int[]{2, 0, 3, 1};
        int count = 0;
        for (int offset = 0; offset < 4; offset++) {
            if (this.cellAt(row + rowDelta[offset], col + colDelta[offset]) == 1) {
                buffer[count] = convertTable[offset];
                count++;
            }
        }
        
        return count;
    }

    /**
     * -1 stands for an index outside the path; a packed cell is never negative.
     */
    public final int getPathCell(int index) {
        if (index >= 0 && index <= this.pathStack.size - 1) {
            return this.pathStack.get(index);
        } else {
            return -1;
        }
    }

    /**
     * Turns carvePath's marks 2 and 3 back into 1 so a new segment can pass through cells an
     * earlier one used; walls stay 0.
     */
    private void resetCells() {
        for (int i = 0; i < size; i++) {
            for (int j = 0; j < size; j++) {
                if (grid[i][j] != 0) {
                    grid[i][j] = (short)1;
                }
            }
        }
    }

    /**
     * Depth-first search from (row, col) to the target over cells equal to 1. Each entered cell is
     * marked 2 and pushed onto pathStack. If no onward branch reaches the target, the cell is
     * marked 3 and popped, so on success pathStack ends with the cells from start to target. Only
     * open cells are entered and the outer ring stays 0, so neighbour indices stay inside the
     * grid.
     */
    private boolean carvePath(int row, int col, int targetRow, int targetCol) {
        if (grid[row][col] == 1) {
            grid[row][col] = (short)2;
            int combined = row << 16 | col;
            int stackSize = this.pathStack.size;
            int topX = stackSize != 0 ? this.pathStack.get(stackSize - 1) : 0;
            // The push is skipped when the top entry is this cell, which happens when a segment
            // starts at the previous segment's end, so shared waypoints appear once.
            if (stackSize == 0 || topX != combined) {
                this.pathStack.add(combined);
            }
            
            if (row == targetRow && col == targetCol) {
                return true;
            }
            
            int combinedNeighbor;
            // The previous path entry gives the arrival direction, and on later segments that
            // entry is the end of the previous segment. At the very start of the route there is
            // none, and both steps are 0.
            if ((combinedNeighbor = getPathCell(pathStack.size - 2)) != -1) {
                int neighborRow = combinedNeighbor >> 16;
                int neighborCol = combinedNeighbor & '\uffff';
                dirX = row - neighborRow;
                dirY = col - neighborCol;
            } else {
                dirX = 0;
                dirY = 0;
            }
            
            int[] rows = new int[4];
            int[] cols = new int[4];
            int[] weights = new int[4];
            // Rotates the starting direction so the four candidates are built in a random order.
            int j = MathUtils.randomInt(0, 100) % 4;
            
            // going back gets the lowest weight, going straight on the next lowest
            for (int k = 0; k < 4; k++) {
                int direction = (j + k) % 4;
                rows[k] = row + rowDelta[direction];
                cols[k] = col + colDelta[direction];
                // A move equal to minus the last step goes back; one equal to it goes straight.
                // With both steps 0 neither matches, so all four directions get random weights.
                if (rowDelta[direction] == -dirX && colDelta[direction] == -dirY) {
                    weights[k] = -1;
                } else if (rowDelta[direction] == dirX && colDelta[direction] == dirY) {
                    weights[k] = 0;
                } else {
                    weights[k] = MathUtils.randomInt(20, 100);
                }
            }
            
            // Sorts by weight, highest first, swapping rows, cols and weights together: the two
            // turns come first in random order, then straight, then back.
            for (int i = 0; i < 4; i++) {
                for (int k = i + 1; k < 4; k++) {
                    if (weights[i] < weights[k]) {
                        int t = rows[i];
                        rows[i] = rows[k];
                        rows[k] = t;
                        t = cols[i];
                        cols[i] = cols[k];
                        cols[k] = t;
                        t = weights[i];
                        weights[i] = weights[k];
                        weights[k] = t;
                    }
                }
            }
            
            // Only the three highest-weighted moves are tried, so the one sorted last is not
            // entered from this cell.
            for (int k = 0; k < 3; k++) {
                if (carvePath(rows[k], cols[k], targetRow, targetCol)) {
                    return true;
                }
            }
            
            // Every branch failed: marking the cell 3 keeps this segment's search from entering it
            // again.
            grid[row][col] = 3;
            // drop the last cell from the path
            IntBuffer stack = this.pathStack;
            int last = this.pathStack.size - 1;
            // last is the final index, so the copy moves nothing and the buffer just shrinks by
            // one.
            System.arraycopy(stack.data, stack.offset + last + 1, stack.data, stack.offset + last, stack.size - (last + 1));
            stack.size--;
        }
        
        return false;
    }

    /**
     * Plans a closed route from a top corner through the centre crossing, around the far corners,
     * back through the centre and home. Each segment's cells are appended to pathStack. It returns
     * true whether or not carvePath reached every waypoint.
     */
    public final boolean generateRoute() {
        MazeBuilder maze = this;
        this.pathStack.reset();
        // These locals are separate from the lastRow and lastCol fields used by fillRegion. For
        // size 7 both are 5, the last room row and column.
        int lastRow = size - 2;
        int lastCol = size - 2;
        final GridCell waypoints[] = new GridCell[] {
                new GridCell(1, 1), 
                new GridCell(crossRow, crossCol), 
                new GridCell(lastRow, lastCol), 
                new GridCell(1, lastCol), 
                new GridCell(crossRow, crossCol), 
                new GridCell(1, 1)
        };

        // mirrored route
        if (MathUtils.randomInt(0, 100) < 50) {
            // The route then starts at (1, lastCol) and visits the corners in the opposite order;
            // the centre waypoints stay.
            waypoints[0].row = 1;
            waypoints[0].column = lastCol;
            waypoints[2].row = lastRow;
            waypoints[2].column = 1;
            waypoints[3].row = 1;
            waypoints[3].column = 1;
            waypoints[5].row = 1;
            waypoints[5].column = lastCol;
        }
        
        this.dirX = 0;
        this.dirY = 0;
        int length = waypoints.length;
        
        for (int i = 1; i < length; i++) {
            // Each segment starts from a grid cleared of earlier marks, so segments may overlap.
            maze.resetCells();
            maze.carvePath(waypoints[i - 1].row, waypoints[i - 1].column, waypoints[i].row, waypoints[i].column);
        }
        
        // Leaves grid holding only 0 and 1, which buildScene and the other cellAt callers compare
        // against.
        maze.resetCells();
        return true;
    }

    /**
     * Recursive 4-way fill over variants. Every cell reachable from (row, col) through cells equal
     * to empty is set to color, or to seed % range when color is -1. range is the course profile
     * count when empty is -1, and 0 otherwise. Off-grid cells read as -100 and stop the walk. The
     * written value must differ from empty, or cells would be filled again without end.
     */
    private void fillRegion(int row, int col, int empty, int color, boolean allowUpdate) {
        if (this.depth == 0) {
            this.seed = MathUtils.randomInt(0, 10);
            this.lastRow = -1;
            this.lastCol = -1;
        }
        
        this.depth++;
        CourseModels courseRenderer = this.context.courseRenderer;
        short cell = row >= 0 && row <= this.size - 1 && col >= 0 && col <= this.size - 1 ? this.variants[row][col] : (short)-100;
        if (cell == empty) {
            int range;
            if (empty == -1) {
                range = courseRenderer != null ? courseRenderer.profileCount : 0;
            } else {
                range = 0;
            }
            
            // With allowUpdate true, every visited cell adds a random step to seed. Otherwise only
            // a cell differing from the last updated one in both row and column does, and cells
            // sharing a row or column with it reuse the seed.
            if (allowUpdate || row != this.lastRow && col != this.lastCol) {
                this.seed += MathUtils.randomInt(1, range - 1);
                this.lastRow = row;
                this.lastCol = col;
            }
            
            // With 4 profiles and seed 9, for example, the cell gets profile 1.
            this.variants[row][col] = (short)(color != -1 ? color : this.seed % range);
            this.fillRegion(row - 1, col, empty, color, allowUpdate);
            this.fillRegion(row, col - 1, empty, color, allowUpdate);
            this.fillRegion(row + 1, col, empty, color, allowUpdate);
            this.fillRegion(row, col + 1, empty, color, allowUpdate);
            // seed also advances by one on the way back out of each cell, under the same
            // condition.
            if (allowUpdate || row != this.lastRow && col != this.lastCol) {
                ++this.seed;
                this.lastRow = row;
                this.lastCol = col;
            }
        }
        
        --this.depth;
    }

    /**
     * Creates the GrpMaze group. For each open cell it chooses a piece type and turn from the
     * cell's open neighbours, then copies that piece's objects from the course models into the
     * group with the cell's transform. The start line is added at (startRow, startCol). Afterwards
     * the context's course models are released and cleared, so they must be in place again before
     * another build.
     */
    public final Group3D buildScene(String banner, float factor, int startRow, int startCol) {
        Object3D pathwayGroup;
        Group3D blockGroup;
        this.cellSize = 100.0f;
        // At this cell size invCellSize is 1/200 and margin is 5. The local size below is 7 × 100
        // = 700, used for the group's extent.
        this.invCellSize = 1 / (this.cellSize * 2);
        this.margin = this.cellSize * 0.05f;
        float size = (float)this.size * this.cellSize;
        blockGroup = new Group3D();
        this.context.renderConfig.add("GrpMaze", blockGroup);
        int graphicsEngineType = this.context.config.graphicsEngineType;
        Matrix4 transform = new Matrix4();

        int row;
        for (row = this.size - 1; row >= 0; --row) {
            for (int col = 0; col < this.size; ++col) {
                short profile = this.variants[row][col];
                // Only open cells get a piece, and only while the course models hold profiles.
                CourseModels models = this.grid[row][col] == 1 ? this.context.courseRenderer : null;
                
                if (models != null && models.profileCount != 0) {
                    short current = this.grid[row][col];
                    
                    int mask = 0;
                    int sides = 0;
                    int firstDirection = -1;
                    int lastDirection = -1;
                    int index = 0;
                    
                    // collect connected neighbours as a count and a bit mask
                    int d;
                    // Bit order follows rowOffsets/colOffsets: bit 0 +column, bit 1 +row, bit 2
                    // -column, bit 3 -row. Open cells to the right and below, for example, give
                    // sides 2 and mask 3.
                    while (index < 4) {
                        int neighbour = row + rowOffsets[index];
                        int offset = col + colOffsets[index];
                        int neighbourType = this.cellAt(neighbour, offset);
                        if (current == 1) {
                            d = neighbourType == current ? 1 : 0;
                        } else {
                            int weight = this.weightAt(row, col);
                            int neighbourWeight = this.weightAt(neighbour, offset);
                            d = (neighbourType == current && weight == neighbourWeight) ? 1 : 0;
                        }
                        
                        sides += d;
                        mask |= d << index;
                        if (d != 0) {
                            if (firstDirection == -1) {
                                firstDirection = index;
                            }
                            
                            lastDirection = index;
                        }
                        
                        ++index;
                    }
                    
                    int type;
                    // None or one exit is reported through Application.throwException; if that
                    // returns, type 0 is used.
                    if ((type = exitTypeTable[sides]) == -1 || type == 4) {
                        Application.throwException("Bad building block type: isolated or no-exit.");
                        type = 0;
                    }
                    
                    // Two exits whose codes are not 2 apart form a right angle and become type 2.
                    // Mask 3 gives first 0 and last 1, hence type 2.
                    if (sides == 2 && Math.abs(lastDirection - firstDirection) != 2) {
                        type = 2;
                    }
                    
                    // By default the turn is the first open direction: 0 for four exits and for a
                    // straight along the row, 1 for a straight along the column.
                    index = firstDirection;
                    if (type == 2) {
                        // A corner uses the direction d for which d and (d + 1) % 4 are both open.
                        // Mask 9 (bits 0 and 3), for example, gives 3.
                        switch (mask) {
                            case 3:
                                index = 0;
                                break;
                            case 6:
                                index = 1;
                                break;
                            case 9:
                                index = 3;
                                break;
                            case 12:
                                index = 2;
                                break;
                            default:
                                break;
                        }
                    } else if (type == 1) {
                        // Three exits use the missing direction minus one, wrapped. Mask 7 lacks
                        // bit 3 and gives 2; mask 14 lacks bit 0 and gives 3.
                        switch (mask) {
                            case 7:
                                index = 2;
                                break;
                            case 11:
                                index = 1;
                                break;
                            case 13:
                                index = 0;
                                break;
                            case 14:
                                index = 3;
                                break;
                            default:
                                break;
                        }
                    }
                    
                    // After packing and unpacking, index holds the type and orientation holds the
                    // direction chosen above.
                    int codedData = type << 16 | index;
                    index = codedData >> 16;
                    int orientation = codedData & '\uffff';
                    // models is indexed by profile, then by type.
                    TrackScene block = profile == 100 ? null : models.models[profile][index];
                    
                    Group3D pathway;
                    // If this profile has no terrain for the type, findModelIndex supplies another
                    // profile's model. variants then records type << 8 | (modelIndex + 200), while
                    // a direct hit is stored as type << 8 | profile. useCount counts how often
                    // each model is placed.
                    if ((pathway = block.terrain) == null) {
                        int modelIndex = models.findModelIndex(profile, index);
                        TrackScene scene = models.models[modelIndex][index];
                        pathway = scene.terrain;
                        this.variants[row][col] = (short)(index << 8 | modelIndex + 200);
                        ++scene.useCount;
                    } else {
                        this.variants[row][col] = (short)(index << 8 | profile);
                        ++block.useCount;
                    }

                    // The piece turns by minus its orientation, minus the type's entry in
                    // TrackScene.ROAD_OFFSETS, in quarter turns. Adding 4 before % 4 keeps the
                    // table index in 0..3 while extraOrient is at least -4. Orientation 1 with
                    // offset 0 gives -1 and index 3, so m00 0, m02 -1, m20 1, m22 0.
                    int extraOrient = -orientation - TrackScene.ROAD_OFFSETS[index];
                    float rotZ = cosTable[(extraOrient + 4) % 4];
                    float rotX = sinTable[(extraOrient + 4) % 4];

                    transform.setIdentity();

                    // Rotation about the y axis, which the translation leaves at 0: m00 and m22
                    // take one table value, m02 and -m20 the other.
                    transform.m00 = rotX;
                    transform.m02 = rotZ;
                    transform.m20 = -rotZ;
                    transform.m22 = rotX;
                    
                    float spacing = block.spacing;
                    // Pieces are spaced by the block's own spacing, not by cellSize.
                    transform.setTranslation(col * spacing, 0.0f, row * spacing);
                    ObjectList list = pathway.objects;
                    int objectCount = list.size;
                    
                    for (int n = 0; n < objectCount; ++n) {
                        // Each kept object is a copy tagged with its cell packed as row << 8 |
                        // column, so the column must fit in 8 bits.
                        CharBuffer renderString;
                        (renderString = ((Object3D)list.get(n)).renderState).rewind();
                        // camera objects are kept only half of the time
                        if (renderString.findName("camera") == -1 || MathUtils.randomInt(0, 100) >= 50) {
                            (pathwayGroup = ((Object3D)list.get(n)).copy()).userData = new Integer(row << 8 | col);
                            // With a positive engine type, the object's own transform also takes
                            // the cell matrix, in addition to the geometry transform below.
                            if (graphicsEngineType > 0) {
                                pathwayGroup.transform.applyTransform(transform);
                            }
                            
                            pathwayGroup.transform(transform, true);
                            blockGroup.addObject(pathwayGroup.renderState.toString(), pathwayGroup);
                            ObjectList materials = blockGroup.materials;
                            int materialIndex;
                            // Materials are shared within the group: a skin already in the group's
                            // list is reused, otherwise a copy is stored and used.
                            if ((materialIndex = materials.indexOf(pathwayGroup.skinInfo)) == -1) {
                                Material2 material = pathwayGroup.skinInfo.copy();
                                pathwayGroup.skinInfo = material;
                                materials.add(material);
                            } else {
                                pathwayGroup.skinInfo = (Material2)materials.get(materialIndex);
                            }

                            // Banner objects load the file named "banner " plus the banner
                            // argument plus ".gif" from /scenes/common/.
                            if (pathwayGroup.renderState.hasTag("r_banner")) {
                                Material2 s1 = pathwayGroup.skinInfo;
                                String s = (new StringBuilder()).append("banner ").append(banner).append(".gif").toString();
                                s1.diffuseMap = s1.activeMap = this.context.textureLoader.load("/scenes/common/", s, true);
                                s1.resolveTexture();
                            }

                            // Then, by the first matching name in the order below, an engine type
                            // of 0 or less binds a shared scene node from the context, while most
                            // higher types turn on perspective correction. Guards, spectators and
                            // posters also get a scale factor.
                            pathwayGroup.skinInfo.color = 255;
                            if (renderString.hasTag("r_pathway")) {
                                if (graphicsEngineType <= 0) {
                                    pathwayGroup.sceneNode = this.context.pathwayModel;
                                } else {
                                    pathwayGroup.perspectiveCorrection = true;
                                }

                                pathwayGroup.skinInfo.diffuseMap.filter = 1;
                            } else if (renderString.findName("r_shou") != -1) {
                                if (graphicsEngineType <= 0) {
                                    // Lower engine types draw these untextured in dark grey.
                                    pathwayGroup.skinInfo.diffuseMap = null;
                                    pathwayGroup.skinInfo.color = ColorUtil.rgb(32, 32, 32);
                                } else {
                                    pathwayGroup.perspectiveCorrection = true;
                                }

                                if (pathwayGroup.skinInfo.diffuseMap != null) {
                                    pathwayGroup.skinInfo.diffuseMap.filter = 1;
                                }
                            } else if (renderString.findName("r_guard") != -1) {
                                if (graphicsEngineType <= 0) {
                                    pathwayGroup.sceneNode = this.context.guardModel;
                                } else {
                                    pathwayGroup.perspectiveCorrection = true;
                                }

                                pathwayGroup.scaleFactor = 400.0F;
                            } else if (renderString.findName("bld_") != -1) {
                                if (graphicsEngineType <= 0) {
                                    pathwayGroup.sceneNode = this.context.buildingModel;
                                } else {
                                    pathwayGroup.perspectiveCorrection = true;
                                }
                            } else if (renderString.findName("r_spect") != -1) {
                                if (graphicsEngineType <= 0) {
                                    pathwayGroup.sceneNode = this.context.spectatorModel;
                                }

                                pathwayGroup.scaleFactor = 600.0F;
                            } else if (renderString.findName("r_poster") != -1) {
                                if (graphicsEngineType <= 0) {
                                    pathwayGroup.sceneNode = this.context.spectatorModel;
                                } else {
                                    pathwayGroup.perspectiveCorrection = true;
                                }

                                pathwayGroup.scaleFactor = 200.0F;
                            }
                        }
                    }
                    
                    // The start line uses the same matrix as this cell's piece.
                    if (row == startRow && col == startCol) {
                        this.addStartLine(blockGroup, startRow, startCol, transform);
                    }
                }
            }
        }
        
        // Runs once all cells are built; the context holds no course models afterwards.
        this.context.courseRenderer.release();
        this.context.courseRenderer = null;
        this.context.tasks.releaseAll();
        // For 7 cells of 100 the extent is 700 on each axis.
        blockGroup.size2 = size;
        blockGroup.boundingBox.set(size, size, size);
        blockGroup.blendMode = 0;
        return blockGroup;

    }

    /**
     * Loads the start-line model and drops its terrain object. Its objects and every LOD layer's
     * objects are moved into place with the start cell's matrix. Its main objects are tagged with
     * the cell as row << 8 | column, and it is merged into the maze group.
     */
    private void addStartLine(Group3D blockGroup, int startRow, int startCol, Matrix4 transform) {
        Group3D startGroup = this.context.tasks.acquire("/scenes/common/", "startline.3DS", 100.0F, this.context.textureLoader, "terrain", null, null);
        startGroup.removeObject("terrain");
        
        int objectCount = startGroup.objects.size;
        for (int i = 0; i < objectCount; ++i) {
            ((Object3D)startGroup.objects.get(i)).transform(transform, true);
        }
        
        if (startGroup.lodGroups != null) {
            for (int i = 0; i < startGroup.lodCount; ++i) {
                ObjectList layer = startGroup.lodGroups[i];
                for (int j = layer.size - 1; j >= 0; --j) {
                    ((Object3D)layer.get(j)).transform(transform, true);
                }
            }
        }
        
        ObjectList objs = startGroup.objects;
        for (int i = 0; i < objs.size; ++i) {
            ((Object3D)objs.get(i)).userData = new Integer(startRow << 8 | startCol);
        }
        
        blockGroup.merge(startGroup);
    }

    /**
     * Direction code of the step from entry pathIndex to the next: 0 for +column, 2 for -column, 1
     * for +row, 3 for -row. Returns -1 for the last entry or for any index outside 0..size-2. The
     * step from (2, 3) to (3, 3), for example, gives 1.
     */
    public final int getPathDirection(int pathIndex) {
        if (pathIndex >= 0 && pathIndex <= this.pathStack.size - 2) {
            int nextIndex = pathIndex + 1;
            int combined = this.getPathCell(pathIndex);
            int fromRow = combined >> 16;
            int fromCol = combined & '\uffff';
            int next = this.getPathCell(nextIndex);
            int toRow = next >> 16;
            int toCol = next & '\uffff';
            int deltaCol = toCol - fromCol;
            int deltaRow = toRow - fromRow;
            if (deltaCol == 1) {
                return 0;
            } else if (deltaCol == -1) {
                return 2;
            } else if (deltaRow == 1) {
                return 1;
            } else {
                return deltaRow == -1 ? 3 : -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Starts at a random direction and tries all four in cyclic order. Returns the first direction
     * whose neighbour is open and that is not the reverse of dir (codes 2 apart), or -1 when none
     * qualifies, as at a dead end entered along dir. With dir 0, for example, it never returns 2.
     */
    public final int pickExit(int row, int col, int dir, boolean up, boolean ignoreTurns) {
        int found = -1;
        int start = MathUtils.randomInt(0, 3);

        for (int step = start; step < start + 4; step++) {
            found = step % 4;
            
            int nextCol = col;
            int nextRow = row;
            switch (found) {
                case 0:
                    nextCol = col + 1;
                    break;
                case 1:
                    nextRow = row + 1;
                    break;
                case 2:
                    nextCol = col - 1;
                    break;
                case 3:
                    nextRow = row - 1;
                    break;
                default:
                    break;
            }
            
            // open cell that does not reverse the current direction
            if (this.cellAt(nextRow, nextCol) == 1 && Math.abs(found - dir) != 2) {
                return found;
            }
            
            found = -1;
        }
        
        return found;
    }
}
