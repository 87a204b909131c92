/*
 * Holds the state of one loaded map and advances it each frame. update() runs the game-state
 * machine kept in vars, ticks the player and the actors, counts down two level timers and asks the
 * host to repaint; paint() then draws a wrapping scroll buffer of tiles, the depth-sorted sprite
 * lists, the status bar, the target cursor and a counter. Each map cell is one packed int in
 * cellGrid, and its fields are cut out with the shift bytes in mapParams and the masks in
 * cellMask. tileToPixel and pixelToTile convert between cells and pixels using the step vectors in
 * mapParams. Level and program scripts are arrays of packed command words that runScript executes
 * on events, changing stores, flags, timers, actors or the current level. Progress and settings
 * are kept in a record store, with the settings in record 1.
 */
package jdev;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameMap {
    /**
     * Opcodes read from bits 20-23 of a script command word; runScript switches on them, and each
     * opcode gives its own meaning to the lower 20 bits.
     */
    static final byte CMD_ENEMY_ACTION = 11;
    static final byte CMD_SET_LEVEL_STORE = 8;
    static final byte CMD_CHANGE_LEVEL = 1;
    static final byte CMD_TEXT = 0;
    static final byte CMD_SAVE = 9;
    static final byte CMD_NOP = 12;
    static final byte CMD_COUNTER = 7;
    static final byte CMD_ENEMY_MODE = 14;
    static final byte CMD_SET_STORE = 3;
    static final byte CMD_ACTOR_ACTION = 5;
    static final byte CMD_HOST_ACTION = 4;
    static final byte CMD_SHOW_MESSAGE = 6;
    static final byte CMD_PLACE_PLAYER = 13;
    static final byte CMD_SET_FLAG = 10;
    static final byte CMD_SET_TIMER = 2;
    /**
     * Game states kept in attribute section 0, the low byte of vars[1]. In one update call,
     * STATE_LOAD and STATE_ENTER fall through to STATE_RUNNING, and STATE_STOPPED makes update
     * return at once.
     */
    static final byte STATE_ENTER = 1;
    static final byte STATE_STOPPED = 5;
    static final byte STATE_IDLE = 0;
    static final byte STATE_LEAVE = 3;
    static final byte STATE_LOAD = 2;
    static final byte STATE_RUNNING = 4;
    /**
     * Event kinds that runScript compares with bits 28-31 of a command word. That field holds only
     * 0 to 15, so EVENT_TICK (-1) never selects a command; it is passed to tickAi and
     * notifySprites as the per-frame tick while running.
     */
    static final byte EVENT_CLOSE = 10;
    static final byte EVENT_OPEN = 9;
    static final byte EVENT_STEP = 6;
    static final byte EVENT_HIT = 7;
    static final byte EVENT_ENTER = 1;
    static final byte EVENT_SPAWN = 2;
    static final byte EVENT_COUNTDOWN = 12;
    static final byte EVENT_EXIT = 3;
    static final byte EVENT_LOAD = 0;
    static final byte EVENT_TOUCH = 5;
    static final byte EVENT_TICK = -1;
    static final byte EVENT_INTERACT = 4;
    static final byte EVENT_DEFEAT = 11;
    static final byte EVENT_TIMER = 8;

    /**
     * Lead distance in pixels that updateScroll eases the view toward, ahead of the player's
     * facing.
     */
    int speed;
    /**
     * Map layout bytes as used here: [0] is the projection kind (below 2 a plain grid, 5 staggered
     * rows), [1] to [5] are the bit shifts of the cell fields masked by cellMask[0] to [4], [6]
     * and [7] are the x and y steps per column, [8] and [9] are the y and x steps per row, and
     * [10] and [11] are the cell width and height.
     */
    protected byte[] mapParams;
    /**
     * Target cursor position in map pixels; a negative value hides it, and paint adds the scroll
     * offset viewState[6], [7] when drawing it.
     */
    public short cursorX;
    public short cursorY;
    /**
     * Cell size used for the tile cache images and for the scaling in pixelToTile; startLevel
     * derives it from mapParams[10] for each projection kind.
     */
    protected byte[] cellSize;
    /**
     * Visible cell range widened by two cells on each side and clamped to the map, set by
     * centerView for plain grids.
     */
    public short[] cameraBounds;
    /**
     * Divisor used by stepFrom. startLevel sets it to twice the cell size only for projection
     * kinds outside 2 to 5, so those kinds keep the previous value.
     */
    protected byte[] tileScale;
    /**
     * Shared scratch and view state. [0] and [1] receive the output of tileToPixel, pixelToTile
     * and stepFrom when no buffer is given, so callers copy them out before the next such call.
     * [2] to [5] are the first visible column, first visible row, end column and end row (both
     * ends exclusive). [6] and [7] are the scroll offset added to map pixels, [8] and [9] the map
     * extent centerView clamps to, [10] and [11] the map size in columns and rows, and [16] and
     * [17] the shift drawTileLayers redraws.
     */
    protected short[] viewState;
    /**
     * Map view rectangle as left, top, right and bottom edges, not width and height; the
     * constructor sets it to the full screen.
     */
    short[] viewRect;
    private int bufferX;
    private int bufferY;
    protected short[] spriteBounds;
    /**
     * Tile sprite IDs stored in pairs; a tile field value n uses the first entry of pair n-1, at
     * index 2(n-1).
     */
    protected short[] tileIds;
    /**
     * Masks for the five cell fields, paired with the shifts in mapParams[1] to [5]; a zero mask
     * makes getCell return 0 and setCell refuse the field.
     */
    protected int[] cellMask;
    /**
     * [0] lists the layer IDs of the alternative tile set, indexed by tile field value minus one.
     * [1] lists actor layer IDs: [1][0] is used for the player and [1][id-1] for map objects and
     * createSprite.
     */
    protected byte[][] tileSets;
    /**
     * cellGrid holds one packed int per cell, indexed [row][column]. levelData[0] is the level
     * script run by applyEvent and the countdown, and its length plus one sets the size of a new
     * store page.
     */
    protected int[][] cellGrid, levelData;
    /**
     * [0] counts update calls and drives the shake direction and the tile animation frame; [1]
     * packs four byte-wide attribute sections and [2] the two 16-bit level timers, all accessed
     * through getAttribute.
     */
    protected int[] vars;
    /**
     * 32 words, giving 1024 single-bit flags written by CMD_SET_FLAG.
     */
    private int[] flags;
    boolean atTarget;
    /**
     * One byte page per map, created and filled with 1 on the first visit to that map and cleared
     * by resetGame; getStoreValue reports 7 for a page that does not exist yet.
     */
    private byte[][] stores;
    protected MenuScreen player;
    public int curCount;
    protected Vector activeEntities, frontSprites, sprites;
    protected GameCanvas host;
    /**
     * Bits marking what needs redrawing: bit 0 is set when the view moves, and bit 1 makes update
     * rebuild the sorted sprite lists. paint draws the map only when one of these two bits is set,
     * then clears every bit.
     */
    protected byte dirtyFlags;
    /**
     * Lookup tables filled in the constructor from host text tables 0, 1, 3 and 4, with sizes
     * fixed by the array shapes.
     */
    byte[][] spawnTable, mapGrid, patternTable, gridTable;
    byte levelId;
    Image scrollBuffer;
    Vector stateList;
    protected Image tileImage, bufferImage;
    public short[] mapBounds;
    /**
     * Counter for the counter display: in mode 2 update decrements it and runs the level's
     * EVENT_COUNTDOWN commands when it reaches 0; in mode 1 paint shows it as the total beside
     * curCount.
     */
    public int remaining;
    private Random rng;
    /**
     * While true, update does nothing and returns true; it is set at construction and when a level
     * fails to load, and cleared by resetGame and by a loadGame that reads its record.
     */
    boolean halted;
    boolean suspended;
    private boolean cacheEnabled;
    private boolean useAltTiles;
    /**
     * Map ID whose tiles are held in cachedTiles; the initial -1 forces the first build.
     */
    private int loadedKey;
    int updateCount;
    protected String caption;
    /**
     * Column and row deltas for directions 0 to 3, indexed by the direction argument of stepFrom.
     */
    static byte[][] DIRECTIONS = {{0, +1}, {+1, 0}, {0, -1}, {-1, 0}};
    /**
     * Counter display mode set by CMD_COUNTER: 1 shows curCount / remaining, 2 shows attribute
     * section 5 and counts remaining down; startLevel resets it to 0.
     */
    public byte mode;
    public int startDir;
    /**
     * Start cell and facing of the player on the current level; saveGame writes them with levelId,
     * and loadGame restarts the level from them.
     */
    public int startCol, startRow;

    /**
     * @param canvas    parent canvas
     * @param pageCount number of pages
     */
    public GameMap(GameCanvas canvas, int pageCount) {
        // The game starts halted with all seven dirty bits set, no cached map and 24-pixel cells,
        // and stays so until resetGame or loadGame runs and a level sets the real sizes.
        busy = false;
        loadedKey = -1;
        speed = 30;
        cellSize = new byte[]{24, 24};
        dirtyFlags = 0x7f;
        cameraBounds = new short[4];
        halted = true;
        suspended = false;
        levelId = 1;
        tileScale = new byte[]{2, 2};
        frameStartMs = 0L;
        elapsedMs = 0;
        updateCount = 0;
        cacheEnabled = true;
        useAltTiles = false;
        useCompositeSprites = false;

        // vars matches getAttribute's three words, and flags matches the 1024 bit indices that
        // CMD_SET_FLAG can address.
        vars = new int[3];
        flags = new int[32];

        rng = new Random();

        // init graph data
        stateList = new Vector();
        // The array shapes decide how many rows and columns are read from each text table below.
        spawnTable = new byte[11][2];
        mapGrid = new byte[20][24];
        patternTable = new byte[6][4];
        gridTable = new byte[11][7];

        host = canvas;
        viewState = new short[20];
        this.tileSets = new byte[2][];
        this.viewRect = new short[4];
        this.viewRect[0] = 0;
        this.viewRect[1] = 0;
        this.viewRect[2] = GameCanvas.screenWidth;
        this.viewRect[3] = GameCanvas.screenHeight;
        stores = new byte[pageCount][];
        this.activeEntities = new Vector();
        this.sprites = new Vector();
        this.frontSprites = new Vector();
        this.player = new MenuScreen(this);
        // Seeding from the clock gives randomInt a different sequence each run.
        rng.setSeed(System.currentTimeMillis());

        // init ID / kind tables
        Vector vector = new Vector();
        // Each table is read cell by cell through readPackedValue and narrowed to a byte; host
        // must be assigned before these calls.
        host.loadTextTable(0, vector);
        for (int i = 0; i < mapGrid.length; i++) {
            for (int j = 0; j < mapGrid[i].length; j++) {
                mapGrid[i][j] = (byte) host.readPackedValue(vector, i, j, 0, null, false);
            }
        }
        host.loadTextTable(1, vector);
        for (int i = 0; i < spawnTable.length; i++) {
            for (int j = 0; j < spawnTable[i].length; j++) {
                spawnTable[i][j] = (byte) host.readPackedValue(vector, i, j, 0, null, false);
            }
        }
        host.loadTextTable(3, vector);
        for (int i = 0; i < patternTable.length; i++) {
            for (int j = 0; j < patternTable[i].length; j++) {
                patternTable[i][j] = (byte) host.readPackedValue(vector, i, j, 0, null, false);
            }
        }
        host.loadTextTable(4, vector);
        for (int i = 0; i < gridTable.length; i++) {
            for (int j = 0; j < gridTable[i].length; j++) {
                gridTable[i][j] = (byte) host.readPackedValue(vector, i, j, 0, null, false);
            }
        }

        // load level list
        vector = stateList;
        host.loadTextTable(2, vector);
    }

    /**
     * Moves the target cursor 4 pixels per call in the direction after the one fillDirections
     * reports. It snaps onto the player's position once it is within 3 pixels on both axes.
     */
    public boolean reachTarget() {
        byte[] dirResult = new byte[4];

        // dirResult[0] holds the direction fillDirections reports; adding one modulo 4 picks the
        // next DIRECTIONS entry, so 3 becomes 0.
        player.fillDirections(dirResult, cursorX, cursorY, player.position[0], player.position[1]);
        // stepFrom writes into viewState, so its result is copied out at once.
        short[] newPos = stepFrom(cursorX, cursorY, 4, (dirResult[0] + 1) % 4);
        cursorX = newPos[0];
        cursorY = newPos[1];
        int dx = Math.abs(cursorX - player.position[0]);
        int dy = Math.abs(cursorY - player.position[1]);
        if (dx < 3 && dy < 3) {
            cursorX = player.position[0];
            cursorY = player.position[1];
            // atTarget makes paint draw the cursor with frame 1 instead of frame 0.
            atTarget = true;
            return true;
        }
        atTarget = false;

        return false;
    }

    /**
     * Per-tick hook; does nothing here.
     */
    void onTick(int gameTick) {
    }

    /**
     * Vertical shift applied to the map and sprites for one paint; shake() sets it, and paint
     * clears it.
     */
    private byte shakeOffset;
    /**
     * busy is set while a load or level change is in progress; paint draws nothing then, and
     * update clears it after the host's runWipe calls.
     */
    private boolean useCompositeSprites, busy;

    void paint(Graphics g) {
        // Nothing is drawn during a load or level change, so a half-built level is not shown.
        if (busy) return;
        // The shift direction alternates with the parity of the update counter, so repeated shakes
        // move the map up and down on alternate frames.
        int dir = vars[0] % 2 == 0 ? +1 : -1;
        g.translate(0, dir * shakeOffset);
        // Map and sprites are drawn only when bit 0 or bit 1 is dirty; & binds tighter than |, so
        // this tests (dirtyFlags & 1) | (dirtyFlags & 2).
        if ((dirtyFlags & 1 | dirtyFlags & 2) != 0) {
            drawScrollBuffer(g);
            drawSprites(g);
        }

        // The translate is undone before the status bar, cursor and counter, so only the map and
        // sprites shake; clearing shakeOffset limits one shake() call to one paint.
        g.translate(0, -1 * dir * shakeOffset);
        shakeOffset = 0;
        player.paintStatusBar(g);

        // draw target cursor
        if (cursorX >= 0 && cursorY >= 0) {
            // The cursor is held in map pixels, so the scroll offset is added before drawing frame
            // 1 or 0 of icon 7.
            if (atTarget) {
                host.drawVectorSprite(g, host.iconSheet, cursorX + viewState[6], cursorY +
                        viewState[7], 7, 1);
            } else {
                host.drawVectorSprite(g, host.iconSheet, cursorX + viewState[6], cursorY +
                        viewState[7], 7, 0);
            }
        }

        // draw countdown text
        if (mode == 2) {
            // Mode 2 shows the level timer from attribute section 5; mode 1 shows curCount against
            // the total in remaining.
            host.drawNumber(g, GameCanvas.screenWidth, 3, getAttribute(5, 0, false) + "", true, viewRect);
        } else if (mode == 1) {
            host.drawNumber(g, GameCanvas.screenWidth, 3, "" + this.curCount + " / " + remaining, true, viewRect);
        }
        // Clearing every bit means the map is redrawn only after update, centerView or a script
        // marks it dirty again.
        dirtyFlags = 0;
    }

    /**
     * One image per tile kind, built for the map ID in loadedKey and drawn in place of the sprites
     * when cacheEnabled is set.
     */
    private Image[] cachedTiles;
    private Image tileBuffer;
    /**
     * Seam of the wrapping scroll buffer: buffer pixel (bufOffsetX, bufOffsetY) is shown at the
     * view's top-left corner.
     */
    private short bufOffsetX, bufOffsetY;
    /**
     * Cleared by startLevel to force a full redraw of the buffer.
     */
    boolean bufferValid;

    /**
     * Keeps a screen-sized image of the tiles that wraps around like a ring. bufOffsetX and
     * bufOffsetY mark the seam, so a scroll redraws only the newly exposed strips, and the image
     * is then copied to the screen in four clipped pieces. The method is synchronized, so two
     * threads cannot change the buffer and its offsets at the same time.
     */
    public synchronized void drawScrollBuffer(Graphics playerGraphics) {
        int screenW = GameCanvas.screenWidth;
        int screenH = viewRect[3];
        // The view origin in map pixels is the negated scroll offset.
        int curX = -viewState[6];
        int curY = -viewState[7];

        // have we made a scroll buffer to back up the drawing grid?
        if (this.scrollBuffer == null) {
            scrollBuffer = Image.createImage(screenW, screenH);
            bufferValid = false;
        }

        // A full redraw happens when the buffer is new or startLevel has cleared bufferValid; the
        // seam then restarts at 0, 0.
        if (!bufferValid) {
            // no - we need to draw everything in the buffer..
            bufOffsetX = bufOffsetY = 0;
            int curMapID = getAttribute(2, 0, false);

            // The tile cache is rebuilt only when the current map ID in attribute section 2
            // differs from the cached one.
            if (cacheEnabled && loadedKey != curMapID) {
                loadedKey = curMapID;

                // pre-compile tiles into an image buffer:
                if (!useAltTiles) {
                    // One cell-sized image per tile pair, drawn at the cell centre; a tile field
                    // value n later reads cachedTiles[n-1].
                    cachedTiles = new Image[tileIds.length / 2];
                    for (int i = 0; i < cachedTiles.length; i++) {
                        cachedTiles[i] = Image.createImage(cellSize[0], cellSize[1]);
                        Graphics g2 = cachedTiles[i].getGraphics();
                        host.drawSprite(g2, this.tileIds[i * 2], cellSize[0] / 2, cellSize[1] / 2, null, 0);
                    }
                } else {
                    cachedTiles = new Image[tileSets[0].length];
                    for (int i = 0; i < cachedTiles.length; i++) {
                        cachedTiles[i] = Image.createImage(cellSize[0], cellSize[1]);
                        Graphics g2 = cachedTiles[i].getGraphics();
                        if (useCompositeSprites) {
                            // The animation frame is the update counter modulo the layer's frame
                            // count at the time of building, so cached alternative tiles keep that
                            // frame until the map ID changes.
                            int frameID = vars[0] % host.layerFrames[this.tileSets[0][i]][0].length;
                            int[] frame = new int[]{host.layerFrames[this.tileSets[0][i]][0][frameID]};
                            // An entry with the top bit set is an index into frameTable for a list
                            // of parts; otherwise the single value is the only part.
                            if (frame[0] >> 31 != 0) {
                                frame = host.frameTable[frame[0] & 0x7fffffff];
                            }
                            for (int j = 0; j < frame.length; j++) {
                                // Each part packs a sprite ID in bits 20-30 and x and y offsets in
                                // bits 10-19 and 0-9, each stored with a bias of 512; for example,
                                // bits 10-19 holding 500 give dx -12.
                                int spriteID = (frame[j] >> 20) & 0x7ff;
                                int dx = ((frame[j] >> 10) & 0x3ff) - 512;
                                int dy = (frame[j] & 0x3ff) - 512;
                                // The second spriteData word of each sprite holds the width in
                                // bits 12-23, the height in bits 0-11 and a transform in bits
                                // 24-31; transforms 1 and 3 swap width and height.
                                int w = host.spriteData[spriteID * 2 + 1] >> 12 & 0xfff;
                                int h = host.spriteData[spriteID * 2 + 1] & 0xfff;
                                int transform = host.spriteData[spriteID * 2 + 1] >> 24 & 0xff;
                                if (transform == 1 || transform == 3) {
                                    int t = w;
                                    w = h;
                                    h = t;
                                }
                                // Each part is drawn centred into its own image, which is then
                                // placed so its centre lands at the cell centre plus the part's
                                // offset; anchor 20 is TOP|LEFT.
                                tileBuffer = Image.createImage(w, h);
                                Graphics g3 = tileBuffer.getGraphics();
                                host.drawSprite(g3, spriteID, w / 2, h / 2, null, 0);
                                int tx = cellSize[0] / 2 + dx;
                                int ty = cellSize[1] / 2 + dy;
                                g2.drawImage(tileBuffer, tx - (w >> 1), ty - (h >> 1), 20);
                            }
                        } else {
                            // Without composite sprites, the layer's frame set is drawn directly
                            // at the cell centre, using the update counter for the frame.
                            host.drawSpriteSet(g2, host.layerFrames[this.tileSets[0][i]][0], cellSize[0] / 2, cellSize[1] / 2, vars[0], -1, null);
                        }
                    }
                }
            }

            // bufferX and bufferY keep the view origin the buffer was drawn for.
            bufferX = curX;
            bufferY = curY;
            Graphics g = this.scrollBuffer.getGraphics();
            // A full redraw clears the buffer to black and draws tiles over the whole screen
            // rectangle with no offset.
            g.setColor(0x000000);
            g.fillRect(0, 0, screenW, screenH);
            drawTiles(g, 0, 0, new short[]{0, 0, (short) screenW, (short) screenH});
            bufferValid = true;


        } else if (bufferX != curX || bufferY != curY) {
            // scrolling! bring the stale buffered graphics up-to-date
            // we do this by drawing a small strip of renewed tiles in the
            // table along the direction of the scroll.
            int diffX = curX - bufferX;
            int diffY = curY - bufferY;
            bufferX = curX;
            bufferY = curY;
            // Moving the seam by the scroll distance wraps it into 0..screen size. For example,
            // with screenW 240, an offset of 230 and diffX +20 gives 250, which wraps to 10.
            bufOffsetX += diffX;
            bufOffsetY += diffY;
            // bufDirX and bufDirY stay 0 unless the seam wrapped. After a wrap they hold the
            // distance from the old seam to the edge it crossed, and the extra drawTiles calls
            // below fill that leftover piece of the strip.
            int bufDirX = 0, bufDirY = 0;
            if (bufOffsetX < 0) {
                bufDirX = bufOffsetX - diffX;
                bufOffsetX += screenW;
            } else if (bufOffsetX > screenW) {
                bufDirX = screenW - (bufOffsetX - diffX);
                bufOffsetX -= screenW;
            }
            if (bufOffsetY < 0) {
                bufDirY = bufOffsetY - diffY;
                bufOffsetY += screenH;
            } else if (bufOffsetY > screenH) {
                bufDirY = screenH - (bufOffsetY - diffY);
                bufOffsetY -= screenH;
            }
            Graphics g = this.scrollBuffer.getGraphics();
            // Moving left exposes a strip -diffX wide at the seam. It is drawn in two calls, above
            // and below the horizontal seam bufOffsetY, because the strip straddles the wrap in y.
            if (diffX < 0) {
                if (bufDirX != 0) {
                    drawTiles(g, diffX + bufDirX, bufOffsetY, new short[]{
                            (short) -(diffX + bufDirX), 0,
                            (short) -diffX, (short) (screenH - bufOffsetY)});
                    drawTiles(g, diffX + bufDirX, -(screenH - bufOffsetY), new short[]{
                            (short) -(diffX + bufDirX), (short) (screenH - bufOffsetY),
                            (short) -diffX, (short) screenH});
                }
                drawTiles(g, bufOffsetX, bufOffsetY, new short[]{0, 0, (short) -diffX, (short) (screenH - bufOffsetY)});
                drawTiles(g, bufOffsetX, -(screenH - bufOffsetY), new short[]{0, (short) (screenH - bufOffsetY), (short) -diffX, (short) (screenH)});
            } else if (diffX > 0) {
                if (bufDirX != 0) {
                    drawTiles(g, bufDirX, bufOffsetY, new short[]{
                            (short) (screenW - bufDirX * 2), 0,
                            (short) (screenW - bufDirX), (short) (screenH - bufOffsetY)});
                    drawTiles(g, bufDirX, -(screenH - bufOffsetY), new short[]{
                            (short) (screenW - bufDirX * 2), (short) (screenH - bufOffsetY),
                            (short) (screenW - bufDirX), (short) (screenH)});
                }
                // Moving right exposes the strip diffX wide that ends at the seam, placed in
                // buffer space by shifting the screen's right edge by -screenW + bufOffsetX.
                drawTiles(g, -screenW + bufOffsetX, bufOffsetY, new short[]{
                        (short) (screenW - diffX),
                        0, (short) (screenW), (short) (screenH - bufOffsetY)});
                drawTiles(g, -screenW + bufOffsetX, -(screenH - bufOffsetY), new short[]{
                        (short) (screenW - diffX),
                        (short) (screenH - bufOffsetY),
                        (short) (screenW), (short) (screenH)});
            }
            // Vertical strips follow the same pattern, split into the parts left and right of the
            // vertical seam bufOffsetX.
            if (diffY < 0) {
                if (bufDirY != 0) {
                    drawTiles(g, bufOffsetX, diffY + bufDirY, new short[]{
                            0, (short) -(diffY + bufDirY),
                            (short) (screenW - bufOffsetX), (short) -diffY});
                    drawTiles(g, -(screenW - bufOffsetX), diffY + bufDirY, new short[]{
                            (short) (screenW - bufOffsetX),
                            (short) -(diffY + bufDirY),
                            (short) (screenW), (short) -diffY});
                }
                drawTiles(g, bufOffsetX, bufOffsetY, new short[]{0, 0, (short) (screenW - bufOffsetX), (short) -diffY});
                drawTiles(g, -(screenW - bufOffsetX), bufOffsetY, new short[]{(short) (screenW - bufOffsetX),
                        0, (short) (screenW), (short) -diffY});
            }
            if (diffY > 0) {
                if (bufDirY != 0) {
                    drawTiles(g, bufOffsetX, bufDirY, new short[]{
                            0, (short) (screenH - bufDirY * 2),
                            (short) (screenW - bufOffsetX), (short) (screenH - bufDirY)});
                    drawTiles(g, -(screenW - bufOffsetX), bufDirY, new short[]{
                            (short) (screenW - bufOffsetX),
                            (short) (screenH - bufDirY * 2),
                            (short) (screenW), (short) (screenH - bufDirY)});
                }
                drawTiles(g, bufOffsetX, -(short) (screenH - bufOffsetY), new short[]{
                        0, (short) (screenH - diffY),
                        (short) (screenW - bufOffsetX), (short) (screenH)});
                drawTiles(g, -(screenW - bufOffsetX), -(short) (screenH - bufOffsetY), new short[]{
                        (short) (screenW - bufOffsetX), (short) (screenH - diffY),
                        (short) (screenW), (short) (screenH)});
            }
        }

        // draw buffer
        playerGraphics.setClip(0, 0, screenW - bufOffsetX, screenH - bufOffsetY);
        // With the seam at (bufOffsetX, bufOffsetY), the buffer is shown in four quadrants. For
        // screenW 240 and bufOffsetX 10, screen x 0 to 229 shows buffer x 10 to 239, and screen x
        // 230 to 239 shows buffer x 0 to 9.
        playerGraphics.drawImage(this.scrollBuffer, -bufOffsetX,
                -bufOffsetY,
                20);
        playerGraphics.setClip(screenW - bufOffsetX, 0, bufOffsetX, screenH - bufOffsetY);
        playerGraphics.drawImage(this.scrollBuffer, screenW - bufOffsetX,
                -bufOffsetY,
                20);
        playerGraphics.setClip(0, screenH - bufOffsetY, screenW - bufOffsetX, bufOffsetY);
        playerGraphics.drawImage(this.scrollBuffer, -bufOffsetX,
                screenH - bufOffsetY,
                20);
        playerGraphics.setClip(screenW - bufOffsetX, screenH - bufOffsetY, bufOffsetX, bufOffsetY);
        playerGraphics.drawImage(this.scrollBuffer, screenW - bufOffsetX,
                screenH - bufOffsetY,
                20);
        // The clip is reset to the full view so later drawing is not cut to the last quadrant.
        playerGraphics.setClip(0, 0, screenW, screenH);
    }

    /**
     * frontSprites are painted first and sprites after them, each in the ascending sortKey order
     * insertSorted keeps, so later entries cover earlier ones.
     */
    private void drawSprites(Graphics g) {
        int i;
        for (i = 0; i < frontSprites.size(); i++) {
            ((Actor) frontSprites.elementAt(i)).paint(g, viewRect);
        }
        for (i = 0; i < sprites.size(); i++) {
            ((Actor) sprites.elementAt(i)).paint(g, viewRect);
        }
    }

    /**
     * Draws the tiles that fall inside the screen rectangle z into g, shifted by (x, y);
     * drawScrollBuffer uses this to place a screen region at its wrapped spot in the buffer. z is
     * converted to a cell range and then moved by (x, y) in place, so callers pass a new array
     * each time. The caller's clip is restored at the end because cached tiles are drawn under a
     * clip of z.
     */
    private void drawTiles(Graphics playerGraphics, int x, int y, short[] z) {
        int clipX = playerGraphics.getClipX();
        int clipY = playerGraphics.getClipY();
        int clipWidth = playerGraphics.getClipWidth();
        int clipHeight = playerGraphics.getClipHeight();
        int minCol, minRow, maxCol, maxRow;
        // On a plain grid the range comes from dividing by the cell size; with 24-pixel cells,
        // offset 0 and z spanning 0 to 240, the columns are 0 to 9. Other projections take minRow,
        // maxCol, minCol and maxRow from the four corners through pixelToTile.
        if (mapParams[0] < 2) {
            minCol = (z[0] - viewState[6]) / cellSize[0] + viewState[6] / cellSize[0];
            minRow = (z[1] - viewState[7]) / cellSize[1] + viewState[7] / cellSize[1];
            maxCol = (z[2] - viewState[6] - 1) / cellSize[0] + viewState[6] / cellSize[0];
            maxRow = (z[3] - viewState[7] - 1) / cellSize[1] + viewState[7] / cellSize[1];
        } else {
            short[] buf = new short[2];
            pixelToTile(z[0] - viewState[6], z[1] - viewState[7], buf, true);
            minRow = buf[1];
            pixelToTile(z[2] - viewState[6] - 1, z[1] - viewState[7], buf, true);
            maxCol = buf[0];
            pixelToTile(z[0] - viewState[6], z[3] - viewState[7] - 1, buf, true);
            minCol = buf[0];
            pixelToTile(z[2] - viewState[6] - 1, z[3] - viewState[7] - 1, buf, true);
            maxRow = buf[1];
        }
        z[0] += x;
        z[1] += y;
        z[2] += x;
        z[3] += y;
        if (cellGrid == null) return;
        // Writes the pixel position of the last visible column in the first visible row into
        // viewState[0] and [1]; each tile's position below is stepped from that anchor.
        tileToPixel(viewState[4] - 1, viewState[3], null);
        int cellSizeExcludePadding_X = (mapParams[10]) >> 1;
        int cellSizeExcludePadding_Y = (mapParams[11]) >> 1;
        // Rows ascend and columns descend, the same order drawBackground uses, so later tiles
        // overlap earlier ones.
        for (int mapStart_Y = minRow + viewState[3]; mapStart_Y < maxRow + 1 + viewState[3]; mapStart_Y++) {
            for (int mapStart_X = viewState[2] + maxCol; mapStart_X >= viewState[2] + minCol; mapStart_X--) {
                int gx = (viewState[0] + viewState[6]) + mapParams[9] * (mapStart_Y - viewState[3]) + (mapStart_X - (viewState[4] - 1)) * mapParams[6];
                int gy = viewState[1] + viewState[7] + mapParams[8] * (mapStart_Y - viewState[3]) + (viewState[4] - 1 - mapStart_X) * mapParams[7];
                // For projections other than plain grids, tiles whose half-cell box misses z are
                // skipped; plain grids rely on the computed range.
                if (!(mapParams[0] < 2 || (gx + cellSizeExcludePadding_X + x >= z[0] && gy + cellSizeExcludePadding_Y + y >= z[1] && gx - cellSizeExcludePadding_X + x <= z[2] && gy - cellSizeExcludePadding_Y + y <= z[3]))) {
                    continue;
                }
                // Cells outside cellGrid are skipped, which covers a range that runs past the map
                // edge.
                if (mapStart_Y < 0 || mapStart_Y >= cellGrid.length || mapStart_X < 0 || mapStart_X >= cellGrid[0].length) {
                    continue;
                }
                int frameID;
                if (!useAltTiles) {
                    // A normal tile field value n becomes frameID 2n to index the tileIds pairs;
                    // the alternative field is used as it is.
                    frameID = ((cellGrid[mapStart_Y][mapStart_X] >> mapParams[1]) & cellMask[0]) * 2;
                } else {
                    frameID = ((cellGrid[mapStart_Y][mapStart_X] >> mapParams[2]) & cellMask[1]);
                }
                // Normal tiles are skipped for 0 and for values past tileIds; alternative tiles
                // are skipped only for 0.
                if ((useAltTiles || frameID <= 0 || frameID > tileIds.length) && !(useAltTiles && frameID > 0)) {
                    continue;
                }
                // Cached tiles are drawn centred on the tile position with anchor 3,
                // HCENTER|VCENTER.
                if (cacheEnabled) {
                    playerGraphics.setClip(z[0], z[1], z[2] - z[0], z[3] - z[1]);
                    if (!useAltTiles) {
                        playerGraphics.drawImage(cachedTiles[frameID / 2 - 1], gx + x, gy + y, 3);
                    } else {
                        playerGraphics.drawImage(cachedTiles[frameID - 1], gx + x, gy + y, 3);
                    }
                } else {
                    if (!useAltTiles) {
                        host.drawSprite(playerGraphics, tileIds[frameID - 2], gx + x, gy + y, z, 0);
                    } else {
                        host.drawSpriteSet(playerGraphics, host.layerFrames[tileSets[0][frameID - 1]][0], gx + x, gy + y, vars[0], -1, z);
                    }
                }
            }
        }
        playerGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * textTable[0] supplies the message lines that the level script's commands refer to.
     */
    protected String[][] textTable;

    /**
     * Draws every visible tile straight into g, clipped to viewRect, without the scroll buffer: a
     * black fill, then rows from viewState[3] and columns from the last visible one downward. The
     * tile centre is stepped by the per-column and per-row vectors in mapParams.
     */
    private void drawBackground(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(viewRect[0], viewRect[1], viewRect[2] -
                viewRect[0], viewRect[3] - viewRect[1]);

        if (cellGrid == null) {
            return;
        }
        tileToPixel(viewState[4] - 1, viewState[3], viewState);
        int topLeft_x, topLeft_y, tileCenter_x, tileCenter_y;
        topLeft_x = (viewState[0] + viewState[6]);
        topLeft_y = (viewState[1] + viewState[7]);
        int cellSizeExcludePadding_X = (mapParams[10]) >> 1;
        int cellSizeExcludePadding_Y = (mapParams[11]) >> 1;
        for (int y = viewState[3]; y < viewState[5]; y++) {
            tileCenter_x = topLeft_x;
            tileCenter_y = topLeft_y;
            // Projection kind 5 shifts even rows by half a cell width.
            if (mapParams[0] == 5 && y % 2 == 0) {
                tileCenter_x += (mapParams[10]) >> 1;
            }
            for (int x = viewState[4] - 1; x >= viewState[2]; x--) {
                // skip tiles outside the view
                if (mapParams[0] < 2 ||
                        (tileCenter_x + cellSizeExcludePadding_X >
                                viewRect[0] &&
                                tileCenter_y + cellSizeExcludePadding_Y >
                                        viewRect[1] &&
                                tileCenter_x - cellSizeExcludePadding_X <
                                        viewRect[2] &&
                                tileCenter_y - cellSizeExcludePadding_Y <
                                        viewRect[3])) {
                    int frameID = ((cellGrid[y][x] >> mapParams[1]) & cellMask[0]) * 2;
                    if (frameID > 0 && frameID <= this.tileIds.length) {
                        host.drawSprite(g, this.tileIds[frameID - 2], tileCenter_x, tileCenter_y, viewRect, 0);
                    }
                }
                tileCenter_x -= mapParams[6];
                tileCenter_y += mapParams[7];

            }
            topLeft_x += mapParams[9];
            topLeft_y += mapParams[8];
        }
    }

    /**
     * Turns frameStartMs, set by startTimer, into the time elapsed since then and adds it to
     * elapsedMs. Afterwards frameStartMs holds a duration, so startTimer must run again before the
     * next call.
     */
    private void accumulateTime() {
        frameStartMs = System.currentTimeMillis() - frameStartMs;
        elapsedMs += frameStartMs;
    }

    /**
     * Builds an Enemy from actor layer typeID (1-based into tileSets[1]) at pixel (x, y): the cell
     * from pixelToTile goes to init, then the exact pixel position is stored in position.
     */
    Actor createSprite(int x, int y, int typeID) {
        byte tileSet = this.tileSets[1][typeID - 1];
        int tags = host.layerTags[tileSet];
        int[][] frames = host.layerFrames[tileSet];
        short[] buf = pixelToTile(x, y, null, true);
        Enemy sprite = new Enemy(this);
        sprite.init(buf[0], buf[1], frames, tags, 0, null);
        sprite.position[0] = (short) x;
        sprite.position[1] = (short) y;
        return sprite;
    }

    /**
     * Uses actor layer 28 or 29, since randomInt(2) yields 0 or 1.
     */
    Actor spawnWreck(int x, int y) {
        return createSprite(x, y, randomInt(2) + 28);
    }

    /**
     * Redraws tiles into a target whose top is viewRect[1]. With no shift in viewState[16] and
     * [17] it clears and draws every visible tile. Otherwise it draws only the band of columns or
     * rows the shift exposed, clipping each tile to a strip as wide as the shift at that edge.
     */
    private void drawTileLayers(Graphics playerGraphics) {
        if (cellGrid == null) {
            return;
        }
        if (viewState[16] == 0 && viewState[17] == 0) {
            playerGraphics.setColor(0);
            playerGraphics.fillRect(0, 0, viewRect[2] - viewRect[0], viewRect[3] - viewRect[1]);
        }
        short clipSaved[] = new short[4];
        short dirtyRect[] = new short[4];
        for (int i = 0; i < clipSaved.length; i++) {
            clipSaved[i] = viewRect[i];
            dirtyRect[i] = viewRect[i];
        }
        tileToPixel(viewState[4] - 1, viewState[3], viewState);
        int topLeft_x, topLeft_y, tileCenter_x, tileCenter_y;
        topLeft_x = (viewState[0] + viewState[6]);
        topLeft_y = (viewState[1] + viewState[7]);
        int spriteDrawnCount = 0, cellSizeExcludePadding_X = (mapParams[10]) >> 1, cellSizeExcludePadding_Y = (mapParams[11]) >> 1;
        short lastY_vscroll = viewState[3];
        short lastY_vscroll2 = viewState[5];
        int startEndX[] = new int[]{lastY_vscroll, lastY_vscroll2};
        int startEndX4Y[] = new int[]{0, 0};
        // A vertical shift selects rows at the top when positive and at the bottom when negative.
        // The count is the shift divided by the cell height plus one, so 30 pixels over 24-pixel
        // cells selects rows first through first+2.
        if (viewState[17] > 0) {
            // positive vertical shift: rows at the top
            startEndX[0] = lastY_vscroll;
            startEndX[1] = lastY_vscroll + 1 + Math.abs(viewState[17] / mapParams[11]);
        } else if (viewState[17] < 0) {
            // negative vertical shift: rows at the bottom
            startEndX[0] = lastY_vscroll2 - (1 + Math.abs(viewState[17] / mapParams[11])) - 1;
            startEndX[1] = lastY_vscroll2 - 1;
        }


        for (int y = lastY_vscroll; y < lastY_vscroll2; y++) {
            tileCenter_x = topLeft_x;
            tileCenter_y = topLeft_y;
            int lastX_hscroll = viewState[4] - 1;
            int lastX_hscroll2 = viewState[2];
            startEndX4Y[0] = lastX_hscroll2;
            startEndX4Y[1] = lastX_hscroll;
            if (viewState[16] > 0) {
                // positive horizontal shift: columns at the low end
                startEndX4Y[0] = lastX_hscroll2;
                startEndX4Y[1] = lastX_hscroll2 + 1 + Math.abs(viewState[16] / mapParams[10]);
            } else if (viewState[16] < 0) {
                // negative horizontal shift: columns at the high end
                startEndX4Y[0] = lastX_hscroll - (1 + Math.abs(viewState[16] / mapParams[10]));
                startEndX4Y[1] = lastX_hscroll;
            }


            for (int x = lastX_hscroll; x >= lastX_hscroll2; x--) {
                if (mapParams[0] < 2 || (tileCenter_x + cellSizeExcludePadding_X > clipSaved[0] && tileCenter_y + cellSizeExcludePadding_Y > clipSaved[1] && tileCenter_x - cellSizeExcludePadding_X < clipSaved[2] && tileCenter_y - cellSizeExcludePadding_Y < clipSaved[3])) {
                    int frameID = ((cellGrid[y][x] >> mapParams[1]) & cellMask[0]) * 2;
                    if (frameID > 0 && frameID <= tileIds.length) {
                        if (viewState[16] == 0 && viewState[17] == 0) {
                            host.drawSprite(playerGraphics, tileIds[frameID - 2], tileCenter_x, tileCenter_y - viewRect[1], clipSaved, 0);
                        } else {
                            // For a horizontal shift of +10 the clip becomes the 10-pixel strip at
                            // the left edge; -10 gives the strip at the right edge.
                            if (x >= startEndX4Y[0] && x <= startEndX4Y[1]) {
                                if (viewState[16] != 0) {
                                    if (viewState[16] < 0) {
                                        clipSaved[0] = (short) (clipSaved[2] + viewState[16]);
                                    } else {
                                        clipSaved[2] = (short) (clipSaved[0] + viewState[16]);
                                    }
                                    host.drawSprite(playerGraphics, tileIds[frameID - 2], tileCenter_x, tileCenter_y - viewRect[1], clipSaved, 0);
                                    spriteDrawnCount++;
                                }
                            }

                            if (y >= startEndX[0] && y <= startEndX[1]) {
                                if (viewState[17] != 0) {
                                    if (viewState[17] < 0) {
                                        dirtyRect[1] = (short) (dirtyRect[3] + viewState[17]);
                                    } else {
                                        dirtyRect[3] = (short) (dirtyRect[1] + viewState[17]);
                                    }
                                    host.drawSprite(playerGraphics, tileIds[frameID - 2], tileCenter_x, tileCenter_y - viewRect[1], dirtyRect, 0);
                                    spriteDrawnCount++;
                                }
                            }
                        }
                    }
                }
                tileCenter_x -= mapParams[6];
                tileCenter_y += mapParams[7];
            }
            topLeft_x += mapParams[9];
            topLeft_y += mapParams[8];
        }
    }

    /**
     * Reads field idx (0 to 4) of the cell at column x, row y by shifting with mapParams[idx+1]
     * and masking with cellMask[idx]; cell 0x1234 with shift 8 and mask 0xff gives 0x12. A bad
     * field, an empty mask or a cell off the map returns 0, the same as a stored 0.
     */
    int getCell(int x, int y, int idx) {
        if (idx < 0 || idx > 4) {
            return 0;
        }
        int m = cellMask[idx];
        if (m == 0) {
            return 0;
        }
        byte b = mapParams[idx + 1];
        if (x < 0 || y < 0 || y >= cellGrid.length || x >= cellGrid[y].length) {
            return 0;
        }
        return (cellGrid[y][x] >> b) & m;
    }

    /**
     * Offsets (x, y) by times steps in direction z through the column and row vectors divided by
     * tileScale[1]. The result goes into viewState[0] and [1], and viewState itself is returned.
     * On a plain 24-pixel grid (tileScale 48), times 4 toward direction 1 gives dx 4, dy 0, so x
     * moves by 4*24/48 = +2 and y by -2.
     */
    short[] stepFrom(int x, int y, int times, int z) {
        int dx = times * DIRECTIONS[z][0], dy = times * DIRECTIONS[z][1];
        int buf = +dx * mapParams[6] / tileScale[1] + dy * mapParams[6] / tileScale[1];
        int buf2 = +dy * mapParams[8] / tileScale[1] + -dx * mapParams[8] / tileScale[1];
        viewState[0] = (short) (x + buf);
        viewState[1] = (short) (y + buf2);
        return viewState;
    }

    /**
     * A positive bound reduces the absolute value to 0..bound-1; a bound of zero or below leaves
     * it unreduced.
     */
    protected int randomInt(int bound) {
        int result = Math.abs(rng.nextInt());
        if (bound > 0) result %= bound;
        return result;
    }

    /**
     * Reads or writes one byte of a store page; a negative page means the current map from
     * attribute section 2. It returns 7 when the page does not exist yet or the slot is outside
     * it, and runScript stops on a varEntity of 7, so level scripts stay silent until the page
     * exists. A write returns 0.
     */
    byte getStoreValue(int page, int slot, int v, boolean write) {
        if (page < 0) {
            page = getAttribute(2, 0, false);
        }
        byte[] temp = stores[page];
        if (temp == null) {
            return 7;
        }
        if (slot < 0 || slot >= temp.length) { return 7; }
        if (stores[page] == null) {
            return 0;
        } else if (write) {
            stores[page][slot] = (byte) v;
            return 0;
        } else {
            return stores[page][slot];
        }
    }

    /**
     * Packs small values into vars. Sections 0 to 3 are the bytes of vars[1]: 0 holds the game
     * state, 1 the value scripts compare, 2 the current map ID. Sections 4 and 5 are the 16-bit
     * halves of vars[2]; Java keeps only 5 bits of an int shift count, so section 4's shift of 64
     * acts as 0 and section 5's 80 as 16. Writes clear the field but do not mask v, so byte
     * sections need 0..255 and timers 0..65535 to leave neighbours intact.
     */
    int getAttribute(int section, int v, boolean write) {
        int shift;
        int result = 0;
        if (write) {
            if (section < 4) {
                shift = section * 8;
                vars[1] &= ~(255 << shift);
                vars[1] |= v << shift;
            } else {
                shift = section * 16;
                vars[2] &= ~(65535 << shift);
                vars[2] |= v << shift;
            }
        } else {
            if (section < 4) {
                result = (vars[1] >> (section * 8)) & 255;
            } else {
                result = (vars[2] >> (section * 16)) & 65535;
            }
        }
        return result;
    }

    /**
     * Converts column x, row y to the pixel centre of that cell, writing into buffer, or into
     * viewState when buffer is null. On a plain grid with steps 24, 0, 24, 0 and 24-pixel cells,
     * cell (2, 3) gives (2*24 + 12, 3*24 + 12) = (60, 84). The column term for y counts from the
     * far column, and kind 5 adds another half cell in x.
     */
    short[] tileToPixel(int x, int y, short[] buffer) {
        if (buffer == null) buffer = viewState;
        buffer[0] = (short) (mapParams[6] * x + mapParams[9] * y);
        buffer[1] = (short) (mapParams[8] * y + mapParams[7] * (viewState[10] - x - 1));
        if (mapParams[0] == 5) {
            buffer[0] += (mapParams[10]) >> 1;
        }
        buffer[0] += (mapParams[10]) >> 1;
        buffer[1] += (mapParams[11]) >> 1;
        return buffer;
    }

    /**
     * Adds a visible actor to frontSprites (range 12, or infantry with state[10] of 5 or 6) or to
     * sprites, keeping the list in ascending sortKey order for the map's projection kind. An actor
     * that updateVisibility rejects is not added, and false is returned.
     */
    private boolean insertSorted(Actor e) {
        Vector targetList = this.sprites;
        if (e.getRange() == 12) {
            targetList = frontSprites;
        } else if (e.type == Actor.TYPE_INFANTRY && (e.state[10] == 5 || e.state[10] == 6)) {
            targetList = frontSprites;
        }
        if (!e.updateVisibility(viewRect)) return false;

        // empty list: add the item as is
        if (targetList.size() == 0) {
            targetList.addElement(e);
        } else {
            int sortNumNew = e.sortKey(mapParams[0]);
            int min = 0, max = targetList.size() - 1, centre = (min + max) / 2;
            // sorts before the first item?
            if (sortNumNew <= ((Actor) targetList.elementAt(min)).sortKey(mapParams[0])) {
                targetList.insertElementAt(e, min);
            }
            // sorts before the last item?
            else if (sortNumNew < ((Actor) targetList.elementAt(max)).sortKey(mapParams[0])) {
                // binary search
                while (max - min > 1) {
                    // The search keeps key(min) <= new < key(max). For keys 10, 20, 30 and a new
                    // 25, centre 1 holds 20, so min becomes 1, the gap closes and the actor is
                    // inserted at index 2.
                    centre = (min + max) / 2;
                    int sortNum = ((Actor) targetList.elementAt(centre)).sortKey(mapParams[0]);
                    // equal key: insert right after it
                    if (sortNumNew == sortNum) {
                        min = centre;
                        break;
                    } else if (sortNumNew > sortNum) {
                        min = centre;
                    }
                    else {
                        max = centre;
                    }
                }
                targetList.insertElementAt(e, min + 1);
            }
            // sorts after the last item
            else {
                targetList.insertElementAt(e, max + 1);
            }
        }

        return true;
    }

    /**
     * Returns true whenever the state in attribute section 0 is anything other than STATE_RUNNING.
     */
    protected boolean isPlaying() {
        if (getAttribute(0, 0, false) != STATE_RUNNING) return true;
        return false;
    }

    /**
     * When interactive, host.testFlag on text 6 must pass, or the method returns true without
     * loading. It then releases the current level and reads slot fileNo: the level as a 1-based
     * byte, then the start column, row and direction; startLevel gets the level minus one. It
     * returns true only when the record was read and startLevel called, and storage or read
     * exceptions give false. busy makes the next update call the host's runWipe.
     */
    boolean loadGame(boolean interactive, int fileNo) {
        if (interactive) {
            String text = host.getText(6, -1);
            if (!host.testFlag(text)) return true;
        }
        {
            host.releaseLevel(this);
            boolean result = false;
            try {
                busy = true;
                RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
                // A negative slot entry means nothing has been saved in that slot.
                if (saveSlots[fileNo] < 0) { rs.closeRecordStore(); return result; }
                byte[] record = rs.getRecord(saveSlots[fileNo]);
                if (record == null) {
                    rs.closeRecordStore();
                    return result;
                }
                ByteArrayInputStream bais = new ByteArrayInputStream(record, 0, record.length);
                DataInputStream dis = new DataInputStream(bais);
                try {

                    this.levelId = dis.readByte();
                    startCol = dis.readInt();
                    startRow = dis.readInt();
                    startDir = dis.readInt();
                    startLevel(levelId - 1, startCol, startRow, startDir);
                    result = true;
                    halted = false;
                } catch (Exception ignored) {
                }
                dis.close();
                rs.closeRecordStore();
            } catch (Exception ignored) {
            }
            return result;
        }
    }

    /**
     * Loads map mapID through the host, sizes the cells for its projection, resets the counter
     * mode and level timers, places or reskins the player, creates actors from the cells' object
     * fields and centres the view on cell (x, y). The state becomes STATE_LOAD on the first visit
     * to the map and STATE_ENTER on later visits, so load events run once per map until resetGame
     * clears the stores.
     */
    private boolean startLevel(int mapID, int x, int y, int dir) {
        // read in new level
        if (!host.loadLevel(mapID, this, true)) {
            // On failure, text table 9 is shown with the map ID filled in and the game halts.
            String[] text = new String[]{"" + mapID};
            host.drawStringWithIcons(host.formatText(host.textTable[9], text), null);
            halted = true;
            return false;
        }
        bufferValid = false;
        // Cached cells are scaled so a cell width of 44, 42 or 33 (kinds 2, 3, 4) becomes 24; for
        // example, kind 4 with width 66 gives 66*24/33 = 48.
        switch (mapParams[0]) {
            case 2:
                cellSize[0] = cellSize[1] = (byte) (mapParams[10] * 24 / 44);
                break;
            case 3:
                cellSize[0] = cellSize[1] = (byte) (mapParams[10] * 24 / 42);
                break;
            case 4:
                cellSize[0] = cellSize[1] = (byte) (mapParams[10] * 24 / 33);
                break;
            case 5:
                cellSize[0] = cellSize[1] = mapParams[10];
                break;
            default:
                cellSize[0] = mapParams[10];
                cellSize[1] = mapParams[11];
                // tileScale is twice the cell size, for example 48 for 24-pixel cells. stepFrom
                // divides by it.
                tileScale[0] = (byte) (mapParams[10] * 2);
                tileScale[1] = (byte) (mapParams[11] * 2);
        }
        mode = 0;
        // Records the map ID in section 2; clearing vars[2] zeroes both level timers.
        getAttribute(2, mapID, true);
        this.vars[2] = 0;
        if (tileSets[1].length > 0) {
            byte tileSet = this.tileSets[1][0];
            // A column of 0 or more re-creates the player at that cell and records it as the
            // start; a negative column keeps the player in place and only swaps in this level's
            // player frames and tag.
            if (x >= 0) {
                player.init(x, y, host.layerFrames[tileSet], host.layerTags[tileSet], 0, null);

                // save player starting position:
                startCol = x;
                startRow = y;
                startDir = dir;
                player.setAction(dir, 0);
            } else {
                player.frames = host.layerFrames[tileSet];
                player.packedInfo = host.layerTags[tileSet];
            }
        }

        // load on-map entities
        activeEntities.removeAllElements();
        // Store pages persist across visits; a new page is one byte longer than levelData and
        // filled with 1.
        if (stores[mapID] == null) {
            stores[mapID] = new byte[levelData.length + 1];
            for (int i = 0; i < stores[mapID].length; i++) stores[mapID][i] = 1;
            getAttribute(0, STATE_LOAD, true);
        } else {
            getAttribute(0, STATE_ENTER, true);
        }
        for (int row = 0; row < cellGrid.length; row++) {
            for (int col = 0; col < cellGrid[row].length; col++) {
                int mapValue = cellGrid[row][col];
                // ogID picks an actor layer (1-based into tileSets[1]) whose tag bits 4-9 choose
                // the Actor subclass, and object is passed to init. A cell with only an object
                // field gets a plain Actor with no frames.
                int ogID = ((mapValue >> mapParams[3]) & cellMask[2]),
                        object = ((mapValue >> mapParams[4]) & cellMask[3]);

                // is there an entity here?
                if (ogID > 0 || object > 0) {
                    int tag = 0;
                    int[][] frames = null;
                    if (ogID > 0) {
                        byte tileSet = this.tileSets[1][ogID - 1];
                        tag = host.layerTags[tileSet];
                        frames = host.layerFrames[tileSet];
                    }
                    int type = (tag >> 4) & 63;
                    Actor actor = new Actor(this, 0, 0);
                    switch (type) {
                        case 1:
                            actor = new CatUnit(this);
                            break;
                        case 2:
                            actor = new Enemy2(this);
                            break;
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                            actor = new Enemy(this);
                            break;
                    }
                    actor.init(col, row, frames, tag, object, stores[mapID]);
                    activeEntities.addElement(actor);
                }
            }
        }

        // The cursor is hidden, and the view is recomputed even when the offset did not change.
        cursorX = cursorY = -1;
        centerView(x, y, true, true);
        try {
            host.stopOtherSounds(-1);
        } catch (Exception ignored) {
        }
        return true;
    }

    /**
     * Record 1 holds the settings: the sound switch, then one record ID per save slot. An empty
     * store gets default settings written first, so record 1 stays the settings record and saves
     * receive later IDs. A read error keeps the fields already read.
     */
    void loadSettings() {
        try {
            busy = true;
            RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
            if (rs.getNumRecords() <= 0) {
                rs.closeRecordStore();
                saveSettings();
                return;
            }
            byte[] record = rs.getRecord(1);
            if (record != null) {
                ByteArrayInputStream bais = new ByteArrayInputStream(record, 0, record.length);
                DataInputStream dis = new DataInputStream(bais);
                try {
                    this.host.soundOn = dis.readBoolean();
                    for (int i = 0; i < saveSlots.length; i++) {
                        saveSlots[i] = dis.readInt();
                    }
                } catch (Exception ignored) {
                }
                dis.close();
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * If min exceeds max, max wins because it is checked last.
     */
    int clamp(int num, int min, int max) {
        if (num < min) num = min;
        if (num > max) num = max;
        return num;
    }

    /* for scrolling */
    int scrollDX;
    /**
     * Current scroll lead in pixels, eased by updateScroll and added to the player position when
     * the view is centred.
     */
    int scrollDY;

    /**
     * Eases scrollDX and scrollDY by 3 per call toward a lead of speed pixels: +x for directions
     * below 2, +y for directions 0 or below and 3 or above, negative otherwise. With speed 30 and
     * scrollDX at 0, ten calls reach 30. Each change sets dirty bit 1 so update rebuilds the
     * sprite lists.
     */
    public void updateScroll() {
        int leadX = (player.direction < 2 ? +1 : -1) * this.speed;
        int leadY;
        if (player.direction <= 0 || player.direction >= 3) {
            leadY = +1 * this.speed;
        } else {
            leadY = -1 * this.speed;
        }

        if (scrollDX != leadX) {
            scrollDX += (leadX - scrollDX) / Math.abs(leadX - scrollDX) * 3;
            dirtyFlags |= 2;
        }

        if (scrollDY != leadY) {
            scrollDY += (leadY - scrollDY) / Math.abs(leadY - scrollDY) * 3;
            dirtyFlags |= 2;
        }
    }

    /**
     * Starts a new game: clears every store page, flag and var (including the update counter and
     * timers), sets STATE_RUNNING and level 1, runs the program script's EVENT_LOAD commands and
     * zeroes the player's score and bonus. No map is loaded here.
     */
    boolean resetGame() {
        for (int y = 0; y < stores.length; y++) stores[y] = null;
        for (int y = 0; y < flags.length; y++) flags[y] = 0;
        for (int y = 0; y < vars.length; y++) vars[y] = 0;
        halted = false;
        getAttribute(0, STATE_RUNNING, true);
        levelId = 1;
        applyEvent(EVENT_LOAD, false);
        player.score = 0;
        player.bonus = 0;
        player.updateStats();
        cursorX = cursorY = -1;
        return true;
    }

    /**
     * Finds what lies at pixel (x, y) for actor e. The probe is converted to cell coordinates
     * scaled by cellSize and checked as a box of half-size diagX by diagY against the map. The
     * player is tried first unless e is the player or a projectile aimed at the player, then each
     * on-screen sprite in list order; with selectOnly, frameless actors count only if they accept
     * EVENT_INTERACT. Returns e when the box leaves the map and null when nothing is hit.
     */
    Actor findSprite(int x, int y, int diagX, int diagY, Actor e, boolean selectOnly) {
        startTimer();
        short[] probe = pixelToTile(x, y, null, false);
        short x2 = probe[0], y2 = probe[1];
        short[] bounds = {
                (short) (x2 - diagX),
                (short) (y2 - diagY),
                (short) (x2 + diagX),
                (short) (y2 + diagY)};

        if (bounds[0] < 0 || bounds[1] < 0 || bounds[2] >= viewState[10] * cellSize[0] || bounds[3] >= viewState[11] * cellSize[1]) {
            accumulateTime();
            return e;
        }

        // check direction-held object:
        boolean checkHeldObject = false;
        if (e.type == Actor.TYPE_PROJECTILE && ((Projectile) e).target == player) {
            checkHeldObject = true;
        }

        // found player?
        if (!checkHeldObject && e != player) {
            if (player.collidesWith(x2, y2, e)) {
                return player;
            }
        }
        for (int i = 0; i < sprites.size(); i++) {
            Actor actor = (Actor) sprites.elementAt(i);
            if (!actor.onScreen || actor == e) {
                continue;
            }
            // found object?
            if (actor.collidesWith(x2, y2, e)) {
                if (selectOnly && actor.frames == null) {
                    if (actor.tickAi(EVENT_INTERACT, 0)) {
                        accumulateTime();
                        return actor;
                    }
                } else {
                    accumulateTime();
                    return actor;
                }
            }
        }
        accumulateTime();
        return null;
    }

    /**
     * translates pixel-space coords into tile-space coords
     */
    short[] pixelToTile(int x, int y, short[] buffer, boolean flagForceShort) {
        // Inverts tileToPixel's vectors, writing the column and then the row into buffer or
        // viewState. On a plain 24-pixel grid, pixel (60, 84) gives row 24*84/576 = 3 and column
        // 24*60/576 = 2. With flagForceShort true a negative intermediate becomes -1; with it
        // false the results are multiplied by cellSize, so one cell spans cellSize units, and
        // negatives are kept. Kind 5 removes its half-cell shift before computing the column.
        if (buffer == null) buffer = viewState;
        int x2 = mapParams[7] * x + mapParams[6] * y - viewState[10] * mapParams[7] * mapParams[6];
        if (!flagForceShort) x2 *= cellSize[1];
        if (x2 < 0 && flagForceShort) {
            buffer[1] = -1;
        } else {
            buffer[1] = (short) (x2 / (mapParams[7] * mapParams[9] + mapParams[6] * mapParams[8]));
        }
        if (mapParams[0] == 5) {
            x -= (mapParams[10]) >> 1;
        }
        int y2 = mapParams[8] * x - mapParams[9] * y + mapParams[9] * mapParams[7] * viewState[10];
        if (!flagForceShort) y2 *= cellSize[0];
        if (y2 < 0 && flagForceShort) {
            buffer[0] = -1;
        } else {
            buffer[0] = (short) (y2 / (mapParams[6] * mapParams[8] + mapParams[9] * mapParams[7]));
        }
        return buffer;
    }

    /**
     * With flag set, host.testFlag on a fixed prompt must pass, or false is returned and the level
     * stays. Otherwise EVENT_EXIT runs for the program script, the level script and the actors,
     * and the level is released. Without the flag the level is released at once.
     */
    boolean confirmExit(boolean flag) {
        if (flag) {
            if (!host.testFlag("退出游戏？")) return false;
            applyEvent(EVENT_EXIT, false);
            applyEvent(EVENT_EXIT, true);
            notifySprites(EVENT_EXIT, 0);
        }
        host.releaseLevel(this);
        return true;
    }

    /**
     * Runs one game step: the state machine, the countdown, the player and actor ticks, the two
     * level timers and a repaint request when anything is dirty. Returns true only while halted;
     * every other path returns false, including STATE_STOPPED and a player tick that returns true.
     */
    boolean update(int key) {
        elapsedMs = 0;
        updateCount = 0;
        if (halted) return true;

        // Frame counter that drives the shake direction and the tile animation.
        vars[0]++;

        // get game state
        int state = getAttribute(0, 0, false);
        // After a load or level change, the host's runWipe runs with -1 and then 1 around clearing
        // busy, and input is reset before the state is handled.
        if (busy) {
            host.runWipe(-1);
            busy = false;
            host.runWipe(1);
            host.resetInput();
        }

        switch (state) {
            // On the first visit to a map, the level's load events and then the actors' load
            // events run before the enter steps below.
            case STATE_LOAD:
                applyEvent(EVENT_LOAD, true);
                notifySprites(EVENT_LOAD, 0);
                // falls through
            case STATE_ENTER:
            {
                // The sprite lists are rebuilt from the player and the actors so that newly placed
                // actors are sorted before the enter events run.
                this.sprites.removeAllElements();
                player.updateStats();

                this.sprites.removeAllElements();
                this.frontSprites.removeAllElements();

                // fill graph with triggered sprites
                insertSorted(player);
                for (int i = 0; i < activeEntities.size(); i++) {
                    insertSorted((Actor) activeEntities.elementAt(i));
                }
                applyEvent(EVENT_ENTER, true);
                notifySprites(EVENT_ENTER, 0);
                // Setting all seven dirty bits forces a full map redraw and a sprite rebuild.
                dirtyFlags |= 1 | 2 | 4 | 8 | 16 | 32 | 64;
            }
                // falls through
            case STATE_LEAVE:
                getAttribute(0, STATE_RUNNING, true);
                break;
            case STATE_RUNNING:
                updateScroll();
                // In counter mode 2, remaining drops by one per update, and the level's
                // EVENT_COUNTDOWN commands run once, with varEntity 1, when it reaches 0.
                if (mode == 2 && remaining > 0) {
                    // count down; run the level's expiry event at zero
                    remaining--;
                    if (remaining == 0) {
                        runScript(levelData[0], EVENT_COUNTDOWN, 1, 0, null, null);
                    }
                }

                // update player deeds and nudge view coordinates to match player
                if (!player.tickAi(-1, key)) {
                    // Actors tick only after the player tick returns false; centring on the player
                    // plus the scroll lead keeps the view ahead of the player's facing.
                    notifySprites(-1, key);
                    // clip position to scroll
                    centerView(player.position[0] + scrollDX, player.position[1] + scrollDY, false, false);
                } else {
                    // A true result from the player tick ends the step here, skipping the level
                    // timers and the repaint.
                    return false;
                }
                break;
            case STATE_STOPPED:
                return false;
        }

        // apply level timers
        for (int j = 4; j <= 5; j++) {
            // Section 4 holds the timer that non-level scripts set and section 5 the level
            // script's. When either reaches 0, EVENT_TIMER runs on the program script or the level
            // script respectively. Each tick sets dirty bit 1.
            int timer = getAttribute(j, 0, false);
            if (timer > 0) {
                timer--;
                dirtyFlags |= 2;
                getAttribute(j, timer, true);
                if (timer <= 0) {
                    // timer expired
                    applyEvent(EVENT_TIMER, j == 5);
                }
            }
        }

        // render update
        if (dirtyFlags != 0) {
            // Dirty bit 1 rebuilds both sprite lists, so moved actors are re-sorted and their
            // visibility is checked again.
            if ((dirtyFlags & 2) != 0) {
                sprites.removeAllElements();
                frontSprites.removeAllElements();
                insertSorted(player);
                for (int i = 0; i < activeEntities.size(); i++) {
                    insertSorted((Actor) activeEntities.elementAt(i));
                }
            }
            // frameStartMs becomes the time since startTimer; here it is not added to elapsedMs.
            frameStartMs = System.currentTimeMillis() - frameStartMs;
            host.repaintNow();
        }
        return false;
    }

    /**
     * Sends the event to each actor in turn and stops at the first whose tickAi returns true, so
     * the actors after it miss that event.
     */
    private void notifySprites(int event, int param) {
        for (int j = 0; j < activeEntities.size(); j++) {
            if (((Actor) activeEntities.elementAt(j)).tickAi(event, param)) {
                return;
            }
        }
    }

    /**
     * Record store IDs of the four save slots, -1 for an empty slot; loadSettings and saveSettings
     * keep them in record 1.
     */
    int[] saveSlots = new int[]{-1, -1, -1, -1};
    private String recordStoreName = "game";

    /**
     * Writes levelId and the start column, row and direction to slot fileNo. An empty slot gets a
     * new record whose ID is stored in saveSlots; otherwise the record is overwritten. The slot
     * table reaches storage only through saveSettings. Returns false when no map is loaded and
     * true otherwise, including when the store operation throws.
     */
    boolean saveGame(int fileNo) {
        if (cellGrid == null) {
            return false;// hasn't started yet
        }
        ByteArrayOutputStream bus = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bus);
        try {
            try {
                dos.writeByte(this.levelId);
                dos.writeInt(startCol);
                dos.writeInt(startRow);
                dos.writeInt(startDir);
            } catch (Exception ignored) {
            }
            dos.close();
            byte[] buf = bus.toByteArray();

            RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
            if (saveSlots[fileNo] < 0) {
                saveSlots[fileNo] = rs.addRecord(buf, 0, buf.length);
            } else {
                rs.setRecord(saveSlots[fileNo], buf, 0, buf.length);
            }
            rs.closeRecordStore();
        } catch (Exception ignored) {
        }
        return true;
    }

    /**
     * Writes the sound switch and the four slot IDs as record 1, adding the record when the store
     * is empty so it receives ID 1, the ID loadSettings reads.
     */
    void saveSettings() {
        ByteArrayOutputStream bus = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bus);
        try {
            try {
                dos.writeBoolean(this.host.soundOn);
                for (int i = 0; i < saveSlots.length; i++) {
                    dos.writeInt(saveSlots[i]);
                }
            } catch (Exception ignored) {
            }
            dos.close();
            byte[] buf = bus.toByteArray();

            RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
            if (rs.getNumRecords() <= 0) {
                rs.addRecord(buf, 0, buf.length);
            } else {
                rs.setRecord(1, buf, 0, buf.length);
            }
            rs.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    /**
     * Sets the scroll offset so (x, y) sits at the centre of viewRect, clamped so the map's edges
     * do not come inside the view; with flag set, (x, y) is a cell converted by tileToPixel first.
     * For viewRect 0..240 and a map 960 pixels wide, x 50 gives 120 - 50 = 70, clamped to 0, and x
     * 1000 gives -880, raised to 240 - 960 = -720. Returns false, changing nothing else, when the
     * offset is unchanged and flagForce is false.
     */
    boolean centerView(int x, int y, boolean flag, boolean flagForce) {
        if (flag) {
            tileToPixel(x, y, viewState);
            x = viewState[0];
            y = viewState[1];
        }
        short oldX = viewState[6], oldY = viewState[7];
        viewState[6] = (short) ((viewRect[2] + viewRect[0] >> 1) - x);
        if (viewState[6] > viewRect[0]) viewState[6] = viewRect[0];
        if (viewRect[2] - viewState[6] > viewState[8]) {
            viewState[6] = (short) (viewRect[2] - viewState[8]);
        }
        viewState[7] = (short) ((viewRect[3] + viewRect[1] >> 1) - y);
        if (viewState[7] > viewRect[1]) viewState[7] = viewRect[1];
        if (viewRect[3] - viewState[7] > viewState[9]) {
            viewState[7] = (short) (viewRect[3] - viewState[9]);
        }
        if (!flagForce && oldX == viewState[6] && oldY == viewState[7]) return false;
        // On a plain grid the visible cells come from the offset with the end rounded up: 24-pixel
        // cells and offset -720 give columns 30 to 40, exclusive. cameraBounds adds a two-cell
        // margin. Other projections treat the whole map as visible.
        if (mapParams[0] < 2) {
            viewState[2] = (short) ((viewRect[0] - viewState[6]) / (mapParams[10]));
            viewState[4] = (short) ((viewRect[2] - viewState[6] + (mapParams[10]) - 1) / (mapParams[10]));
            viewState[3] = (short) ((viewRect[1] - viewState[7]) / (mapParams[11]));
            viewState[5] = (short) ((viewRect[3] - viewState[7] + (mapParams[11]) - 1) / (mapParams[11]));
            if (viewState[2] < 0) viewState[2] = 0;
            if (viewState[3] < 0) viewState[3] = 0;
            if (viewState[5] > viewState[11]) viewState[5] = viewState[11];
            if (viewState[4] > viewState[10]) viewState[4] = viewState[10];
            cameraBounds[0] = (short) (viewState[2] - 2);
            cameraBounds[1] = (short) (viewState[3] - 2);
            cameraBounds[2] = (short) (viewState[4] + 2);
            cameraBounds[3] = (short) (viewState[5] + 2);
            if (cameraBounds[0] < 0) cameraBounds[0] = 0;
            if (cameraBounds[1] < 0) cameraBounds[1] = 0;
            if (cameraBounds[3] > viewState[11]) cameraBounds[3] = viewState[11];
            if (cameraBounds[2] > viewState[10]) cameraBounds[2] = viewState[10];
        } else {
            viewState[2] = viewState[3] = 0;
            viewState[4] = viewState[10];
            viewState[5] = viewState[11];
        }
        // Dirty bit 0 makes the next paint draw the map.
        dirtyFlags |= 1;
        return true;
    }

    /**
     * Replaces field idx of the cell with v cut to the field mask; for mask 0xff at shift 8, v =
     * 0x1ab stores 0xab in bits 8-15 and leaves the other bits. Returns false, changing nothing,
     * for a bad field, an empty mask or a cell off the map.
     */
    boolean setCell(int x, int y, int idx, int v) {
        if (idx < 0 || idx > 4) {
            return false;
        }
        int mask = cellMask[idx];
        if (mask == 0) {
            return false;
        }
        byte b = mapParams[idx + 1];
        if (x < 0 || y < 0 || y >= cellGrid.length || x >= cellGrid[y].length) {
            return false;
        }
        cellGrid[y][x] &= ~(mask << b);
        cellGrid[y][x] |= (v & mask) << b;
        return true;
    }

    /**
     * Shifts the map and sprites by 2 pixels for the next paint only, since paint clears
     * shakeOffset.
     */
    public void shake() {
        shakeOffset = 2;
    }
    /**
     * Milliseconds added by accumulateTime during one update; update resets it and updateCount at
     * the start of each step.
     */
    int elapsedMs;
    long frameStartMs;
    long lastTickMs;

    /**
     * Counts one timed search and stamps its start time for accumulateTime.
     */
    private void startTimer() {
        updateCount++;
        frameStartMs = System.currentTimeMillis();
    }

    /**
     * Runs the script commands whose event kind matches.
     *
     * @param commands  packed script commands
     * @param kind      event kind to run
     * @param varEntity value matched by commands with bit 27 clear
     * @param varState  value matched by commands with bit 27 set
     * @param messages  text table used by message commands
     * @param entity    actor that triggered the event, or null
     * @return true if an interaction command ran or the level changed
     */
    boolean runScript(int[] commands, int kind, int varEntity, int varState, String[] messages, Actor entity) {
        // A varEntity of 7 is the value getStoreValue returns for a missing page or slot, and it
        // stops every command.
        if (commands != null && varEntity != 7) {
            int j, selector;
            boolean valid = false;
            for (j = 0; j < commands.length; j++) {
                // Bits 28-31 hold the event kind and bits 24-26 a selector. A selector of 0
                // matches any call; otherwise bit 27 chooses whether it is compared with varState
                // (bit set) or varEntity (bit clear).
                if (((commands[j] >> 28) & 15) == kind) {
                    selector = (commands[j] >> 24) & 7;
                    if (selector != 0 && (((commands[j] >> 27) & 1) == 0 ? selector != varEntity : selector != varState)) {
                        continue;
                    }
                    // A matching interaction command sets the player to action 3 with its state[9]
                    // when the player triggered it, clears pending input and makes the call return
                    // true.
                    if (kind == EVENT_INTERACT) {
                        if (entity == player) {
                            player.setAction(player.state[9], 3);
                        }
                        host.resetInput();
                        // blocking command
                        valid = true;
                    }

                    switch ((commands[j] >> 20) & 15) {
                        case CMD_TEXT: {
                            // Text index in bits 10-17 into messages. A line starting with @ is
                            // shown with the triggering actor's last frame and one starting with ^
                            // with the player's; the marker character is removed.
                            int textIndex = (commands[j] >> 10) & 255;
                            String[] t = host.splitLines(messages[textIndex]);
                            for (int y = 0; y < t.length; y++) {
                                int[] buf = null;
                                char c = t[y].charAt(0);
                                if (c == '@' && entity != null) {
                                    buf = entity.lastFrame();
                                    t[y] = t[y].substring(1);
                                } else if (c == '^') {
                                    buf = player.lastFrame();
                                    t[y] = t[y].substring(1);
                                }
                                host.drawStringWithIcons(t[y], buf);
                            }
                            break;
                        }
                        case CMD_CHANGE_LEVEL: {
                            // Level in bits 12-19, column in bits 7-11, row in bits 2-6, direction
                            // in bits 0-1. The old level's exit events run first, busy triggers
                            // runWipe on the next update, levelId stays 1-based and slot 0 is
                            // saved; returning here skips the rest of the old script.
                            int level = (commands[j] >> 12) & 255;
                            int col = (commands[j] >> 7) & 31;
                            int row = (commands[j] >> 2) & 31;
                            int dir = commands[j] & 3;
                            applyEvent(EVENT_EXIT, true);
                            notifySprites(EVENT_EXIT, 0);
                            busy = true;
                            startLevel(level, col, row, dir);
                            levelId = (byte) (level + 1);
                            saveGame(0);
                            dirtyFlags = (byte) 0x7f;
                            return true;
                        }
                        case CMD_SET_TIMER: {
                            // A 20-bit value: with an actor it goes to position[2]; otherwise it
                            // goes to level timer section 5 for the level script or section 4 for
                            // any other script, and each timer section holds 16 bits.
                            int value = commands[j] & 0xfffff;
                            // actor timer
                            if (entity != null) {
                                entity.position[2] = (short) value;
                            }
                            // level timers
                            else {
                                if (commands == levelData[0]) {
                                    getAttribute(5, value, true);
                                } else {
                                    getAttribute(4, value, true);
                                }
                            }
                            break;
                        }
                        case CMD_SET_STORE: {
                            // Page in bits 12-19 stored one higher, so 0 means the current map;
                            // slot in bits 4-11 and value in bits 0-3. On the current page, each
                            // actor bound to that slot through state[8] receives the value via
                            // onEvent.
                            int page = ((commands[j] >> 12) & 255) - 1;
                            int slot = (commands[j] >> 4) & 255;
                            int value = commands[j] & 15;
                            getStoreValue(page, slot, value, true);
                            if (page < 0 || page == getAttribute(2, 0, false)) {
                                for (int k = 0; k < activeEntities.size(); k++) {
                                    Actor actor = (Actor) activeEntities.elementAt(k);
                                    if (actor.state[8] == slot) {
                                        actor.onEvent(value);
                                    }
                                }
                            }
                            break;
                        }
                        case CMD_HOST_ACTION:
                            // The low byte of the command goes to the host's endLevel.
                            host.endLevel((byte) (commands[j] & 0xff));
                            break;
                        case CMD_SHOW_MESSAGE: {
                            // An index in bits 10-19 selects a line of text table 8.
                            int textIndex = (commands[j] >> 10) & 1023;
                            host.showMessage(host.splitLines(host.textTable[8])[textIndex], textIndex);
                            break;
                        }
                        case CMD_ACTOR_ACTION:
                            if (entity != null) {
                                // Action number in the low 3 bits, applied only when an actor
                                // triggered the event.
                                entity.setAction(commands[j] & 7, 0);
                            }
                            break;
                        case CMD_COUNTER: {
                            // Mode in bits 14-19. remaining is the low 10 bits minus 832, so a
                            // field of 858 gives 26 and the range is -832 to 191. Mode 1 starts
                            // curCount at 0, and mode 2 starts it at remaining.
                            int counterMode = (commands[j] >> 14) & 63;
                            remaining = (commands[j] & 1023) - 832;
                            mode = (byte) counterMode;
                            switch (mode) {
                                case 1:
                                    curCount = 0;
                                    break;
                                case 2:
                                    curCount = remaining;
                                    break;
                            }
                            break;
                        }
                        case CMD_SET_LEVEL_STORE: {
                            // Page in bits 10-17 used directly, slot in bits 0-4, value in bits
                            // 5-9. Nothing happens unless the page exists; a value of 0 leaves the
                            // byte unchanged, and on the current page the actors bound to the slot
                            // get state[7] set to -1 either way.
                            int currentPage = getAttribute(2, 0, false);
                            int page = (commands[j] >> 10) & 0xff;
                            int slot = commands[j] & 0x1f;
                            int value = (commands[j] >> 5) & 0x1f;
                            if (stores[page] != null) {
                                if (value > 0) {
                                    stores[page][slot] = (byte) value;
                                }
                                if (page == currentPage) {
                                    for (int k = 0; k < activeEntities.size(); k++) {
                                        Actor actor = (Actor) activeEntities.elementAt(k);
                                        if (actor.state[8] == slot) {
                                            actor.state[7] = -1;
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        case CMD_SAVE:
                            // Save slot number in the low 8 bits.
                            saveGame((commands[j] & 255));
                            break;
                        case CMD_SET_FLAG: {
                            // Bit index in bits 1-10 and value in bit 0; the largest index, 1023,
                            // falls in word 31, so every index stays within flags. For example,
                            // bit 70 is word 2, shift 6.
                            int bit = (commands[j] >> 1) & 0x3ff;
                            int value = commands[j] & 1;
                            int word = bit / 32;
                            int shift = bit % 32;
                            flags[word] &= ~(1 << shift);
                            flags[word] |= value << shift;
                            break;
                        }
                        case CMD_ENEMY_ACTION: {
                            // Applies only when the triggering actor is a tank whose slot matches
                            // bits 14-19; bits 8-13 set its patrol direction and the low byte its
                            // patrol distance.
                            int slot = (commands[j] >> 14) & 63;
                            int action = (commands[j] >> 8) & 63;
                            int value = commands[j] & 255;
                            if (entity != null && entity.type == Actor.TYPE_TANK) {
                                Enemy2 enemy = (Enemy2) entity;
                                if (enemy.slot == slot) {
                                    enemy.patrolDirection = (byte) action;
                                    enemy.patrolDistance = (short) value;
                                }
                            }
                            break;
                        }
                        case CMD_NOP:
                            break;
                        case CMD_PLACE_PLAYER: {
                            // Column in bits 10-15 and row in bits 4-9; the player's cell and its
                            // pixel position from tileToPixel are set together.
                            byte col = (byte) ((commands[j] >> 10) & 63);
                            byte row = (byte) ((commands[j] >> 4) & 63);
                            player.state[0] = col;
                            player.state[1] = row;
                            tileToPixel(col, row, player.position);
                            break;
                        }
                        case CMD_ENEMY_MODE: {
                            // For a tank actor: mode in bits 15-19, slot in bits 10-14, fallback
                            // option in bits 7-9 and aim time in bits 0-6.
                            int enemyMode = (commands[j] >> 15) & 31;
                            int slot = (commands[j] >> 10) & 31;
                            int option = (commands[j] >> 7) & 7;
                            int amount = commands[j] & 127;
                            if (entity != null && entity.type == Actor.TYPE_TANK) {
                                Enemy2 enemy = (Enemy2) entity;
                                enemy.mode = (byte) enemyMode;
                                enemy.fallbackBehavior = (byte) option;
                                enemy.aimTime = (byte) amount;
                                enemy.slot = (byte) slot;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
            // True only if an interaction command matched; a level change returns true earlier,
            // and every other run returns false.
            return valid;
        }
        return false;
    }

    /**
     * Level events run levelData[0] with slot 0 of the current store page as varEntity and the
     * level's text table 0 as messages, and they do nothing before a level is loaded. Program
     * events run the host's script with attribute section 1 as both compared values. In both cases
     * varState is attribute section 1.
     */
    private void applyEvent(int event, boolean isLevelEvent) {
        int varState = getAttribute(1, 0, false);
        if (isLevelEvent) {
            if (levelData != null) runScript(levelData[0], event, getStoreValue(-1, 0, 0, false), varState, textTable[0], null);
        } else {
            // apply program commands
            runScript(host.programScript, event, varState, varState, host.textTable, null);
        }
    }
}
