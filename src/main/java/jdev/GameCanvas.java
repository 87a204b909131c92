/*
 * Builds the game's whole screen layer on one MIDP canvas: the constructor reads a packed resource
 * header into offset tables, text, sprite and frame tables, then starts a thread whose run method
 * steps through logo, loading, sound prompt, menu and game states. Modal screens such as menus,
 * message boxes, scrolling text, help, credits and the loadout picker are blocking loops. Each one
 * polls the key state left by keyPressed and keyReleased, sets overlay fields, then calls
 * repaintNow and sleeps. paint draws from the current screenState and those overlay fields, so the
 * fields must be set before a repaint and cleared afterwards. Sprite sets are loaded by section
 * offset, and images come from a second resource on demand through per-image reference counts.
 * selectedIndex, frameCount and rowCount are shared by many of these loops and mean something
 * different in each one.
 */
package jdev;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Also the Runnable for its own main thread, so every modal loop below runs on that thread, while
 * paint runs through repaint and serviceRepaints.
 */
public class GameCanvas extends Canvas implements Runnable {
	/**
	 * RECT_* index a rect: left, top, right, bottom.
	 */
	static final byte RECT_LEFT = 0;
	/**
	 * The MODE_* and CMD_* values overlap each other and the RECT_* indexes (MODE_FILL and
	 * MODE_FOUR are both 4, for example), so a value's meaning depends only on where it is passed.
	 */
	static final byte MODE_ZERO = 0;
	static final byte RECT_TOP = 1;
	static final byte MODE_ONE = 1;
	static final byte MODE_LINE = 7;
	static final byte MODE_RING = 6;
	static final byte MODE_ALL = 5;
	static final byte MODE_FILL = 4;
	static final byte MODE_FOUR = 4;
	static final byte MODE_EDGE = 3;
	static final byte RECT_BOTTOM = 3;
	static final byte RECT_RIGHT = 2;
	static final byte MODE_DOT = 2;
	static final byte MODE_BAR = 1;
	static final byte MODE_ICON = 2;
	static final byte MODE_EIGHT = 8;
	static final byte CMD_DRAW = 13;
	/**
	 * As showMessageBox flags, 11 is 8|2|1: confirm gives result 1, cancel gives result 2, and the
	 * screen is redrawn after closing.
	 */
	static final byte CMD_CHECK = 11;
	static final byte CMD_FLAG = 12;
	static final byte CMD_SHOW = 10;

	// 界面状态
	private final byte STATE_LOGO = 0;
	/**
	 * paint and run switch on these; screenState is also set to the bare values 3 (credits) and 4
	 * (help), which lie outside this set. updateImageRefs shows its progress bar only when
	 * screenState is above 1, so it is hidden during logo and loading.
	 */
	private final byte STATE_LOADING = 1;
	private final byte STATE_MENU = 100;
	private final byte STATE_GAME = 101;
	private final byte STATE_EXIT = 102;
	private final byte STATE_SPLASH = 103;
	private final byte STATE_MESSAGE = 120;

	/**
	 * Raw key codes as keyPressed receives them after keyMap translation; the loops also accept
	 * the digit characters '2', '4', '5', '6' and '8' as directions and fire.
	 */
	static final int KEY_BACK = -8;
	static final int KEY_MENU = -9;
	public static final int KEY_UP = -1;
	public static final int KEY_DOWN = -2;
	public static final int KEY_LEFT = -3;
	public static final int KEY_RIGHT = -4;
	public static final int KEY_FIRE = -5;
	public static final int KEY_SOFT_LEFT = -6;
	public static final int KEY_SOFT_RIGHT = -7;

	private final byte FLAG_ZERO = 0;

	private final byte FLAG_ONE = 1;

	private final byte FLAG_TWO = 2;

	private final byte FLAG_THREE = 3;

	private final byte FLAG_FOUR = 4;

	private final byte FLAG_FIVE = 5;

	/**
	 * Static defaults that the resource header overwrites when its key-data bit is set; all layout
	 * uses these two values.
	 */
	static short screenWidth = 176;
	static short screenHeight = 220;
	/**
	 * Taken from the optional header block; this class stores it and does not read it.
	 */
	static byte settingsFlag = 0;

	/**
	 * Packed data resource; every section loader reopens it from the start and skips to that
	 * section's offset in levelOffsets.
	 */
	private String dataResource = "/res.png";
	/**
	 * Image blob resource: each image is a short length followed by its bytes, at the positions
	 * listed in levelOffsets[3].
	 */
	private String imgRes = "/resimg.png";
	/**
	 * One offset row per section kind, as read here: [1] text table sets, [2] raw byte blocks, [3]
	 * image starts in imgRes (its length sets the image count), [4] sprite sets, [5] levels (may
	 * be null).
	 */
	private int[][] levelOffsets;
	protected String textTable[];
	protected Font font;
	byte lineHeight;
	GameMap world;
	protected Image images[];
	/**
	 * Reference count per image, parallel to images; an image stays loaded only while its count is
	 * above zero and a reload pass runs.
	 */
	private byte[] imageRefCounts;
	protected int[] layerTags;
	protected int[][][] layerFrames;
	protected int[] programScript;
	/**
	 * Two ints per sprite. The first holds the image index in bits 24-31, then the x and y source
	 * offsets in bits 12-23 and 0-11, each biased by 2048. The second holds a draw flag in bits
	 * 24-31, then width in bits 12-23 and height in bits 0-11.
	 */
	int[] spriteData;
	/**
	 * Multi-part frames; each int holds a sprite id in bits 20-30 and the x and y offsets in bits
	 * 10-19 and 0-9, each biased by 512.
	 */
	protected int[][] frameTable;
	/**
	 * Pairs of (device code, game code) read from the header; keyPressed replaces the first code
	 * with the second.
	 */
	private byte[] keyMap;
	String[] bodyLines;
	int spareCounter;
	int spareInt;
	private boolean menuCancellable = true;
	private boolean showLoadBar = true;
	private boolean quit;
	private boolean paused;
	boolean gameRunning;
	boolean soundOn = true;

	/**
	 * Selects what paint draws and what the main loop in run does each frame.
	 */
	private byte screenState;
	/**
	 * Percent shown by paint's progress bar while above zero; -1 hides it after a reload.
	 */
	private byte loadState;

	/**
	 * Key protocol: keyChar is the held code; keyDirection becomes nonzero on release so the next
	 * pollKey clears state; keyRepeatCounter delays repeats; keyHoldDelay counts polls after a
	 * release.
	 */
	private int keyDirection;
	private int keyChar;
	private byte keyRepeatCounter;
	private byte keyHoldDelay;
	/**
	 * Loadout cursor: cursorRow runs 0..7 and cursorCol 0..5, both wrapping.
	 */
	int cursorRow;
	int cursorCol;
	/**
	 * Starts at 10 for the logo countdown in run, then serves as the animation tick that each
	 * modal loop resets and advances.
	 */
	private int frameCount = 10;
	private Thread mainThread;

	/**
	 * Radar crosshair centre and arm length in pixels; moveStep is the pixels moved per frame.
	 */
	int reticleX;
	int reticleY;
	int reticleRadius = 40;
	int moveStep = 3;

	/**
	 * Set by showMessage for drawTextBox; both are null when no scrolling message is up.
	 */
	String[] wrappedLines;
	private short[] textRect;
	/**
	 * Meaning depends on the active loop: menu selection, first visible line of a list, or the
	 * text's y pixel in showMessage.
	 */
	private int selectedIndex;
	/**
	 * Number of scroll positions; paint draws the down arrow while selectedIndex + 1 is below it.
	 */
	private int rowCount;
	/**
	 * While non-null, drawPopup shows these lines as a menu.
	 */
	private String[] popupLines;
	private byte menuRows;
	private int menuX;
	private int menuY;

	/**
	 * While non-null, paint draws the bottom message box over the current screen.
	 */
	private String[] listItems;
	private String[] subItems;
	private int[] iconIds;
	private byte subSelected;
	/**
	 * The flags passed to showMessageBox; the low three bits decide which keys close it and which
	 * markers paint draws.
	 */
	private byte scrollFlags;
	private short menuWidth;
	private short boxHeight;
	/**
	 * Current top y of the message box, animated from screenHeight up to its resting position.
	 */
	private short listViewHeight;

	/**
	 * -1 means no wipe; 0..3 choose the edge the stripes grow from, and wipeStep is the stripe
	 * thickness in pixels.
	 */
	private byte wipeMode = -1;
	private byte wipeStep;
	/**
	 * -1 draws no result icon; otherwise it is the part drawn from iconSheet frame 8.
	 */
	public byte resultIcon = -1;

	private String title;
	/**
	 * Field initialisers run before the constructor body reads the header, so this size uses the
	 * static values as they stand then (146 by 170 with the defaults).
	 */
	int popupWidth = screenWidth - 30;
	int popupHeight = screenHeight - 50;
	private String[] creditLines;

	/**
	 * Each sprite-set vector holds what loadSpriteSet stores: element 0 is a short[] of image ids
	 * and element 1 is an int[] of frames.
	 */
	Vector iconSheet = new Vector();
	private Vector wipeEffects = new Vector();
	protected Vector helpSprites = new Vector();
	Vector shipSprites = new Vector();
	Vector choiceSprites = new Vector();

	/**
	 * Path and MIME type pairs: track n uses entries 2n and 2n + 1.
	 */
	private String mediaTable[] = { "/title.mid", "audio/midi", "/shell.wav",
									"audio/x-wav", "/missle.wav", "audio/x-wav", "/laser.wav", "audio/x-wav",
									"/explosion.wav", "audio/x-wav", "/cExplosion.wav", "audio/x-wav",
									"/change.wav", "audio/x-wav", "/boneBreak.wav", "audio/x-wav",
									"/fire.wav", "audio/x-wav", "/goodjob.wav", "audio/x-wav" };
	private Player players[] = new Player[mediaTable.length];
	private InputStream midiStream = null;
	/**
	 * Last track passed to playTrackLoop while sound was on.
	 */
	int musicTrack;

	public GameCanvas() {
		// 初始化字体
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// Two extra pixels of line spacing; every list, menu and wrap height is measured in this
		// unit.
		lineHeight = (byte) (font.getHeight() + 2);
		// The read order below must match the resource layout exactly, because each field is read
		// straight after the one before it.
		try {
			// 启动全屏模式
			setFullScreenMode(true);

			// 打开主资源文件
			InputStream res = getClass().getResourceAsStream(dataResource);
			DataInputStream in = new DataInputStream(res);

			// The top byte is the number of offset rows, and bit 23 flags the trailing settings
			// block; for example, 0x06800000 gives 6 rows with the block present.
			int options = in.readInt();
			int hasKeyData = ((options >> 23) & 1) != 0 ? 1 : 0;

			// 读取各段偏移表
			levelOffsets = new int[options >> 24][];
			// readArray reads each row's short length first.
			for (int i = 0; i < levelOffsets.length; i++)
				levelOffsets[i] = (int[]) readArray(in, 0, 1);

			// 初始化图片引用计数
			images = new Image[levelOffsets[3].length];
			// Java zero-fills new arrays, so counts start at zero even without the loop below.
			imageRefCounts = new byte[images.length];
			for (int i = 0; i < imageRefCounts.length; i++)
				imageRefCounts[i] = 0;

			// This string is read only to step past it.
			in.readUTF();
			// 读取文本表
			textTable = (String[]) readArray(in, 0, 0);
			// Stored for other code; nothing in this class reads it.
			programScript = (int[]) readArray(in, 0, 1);
			// 读取精灵数据表
			spriteData = new int[in.readShort() << 1];
			// The length is passed in, so readArray reads no length prefix here; a count of 100
			// sprites reads 200 ints.
			spriteData = (int[]) readArray(in, spriteData.length, 1);
			// 读取帧表
			short num_frames = in.readShort();
			// Frames whose packed value has bit 31 set index this table.
			frameTable = new int[num_frames][];
			for (int i = 0; i < num_frames; i++)
				frameTable[i] = (int[]) readArray(in, 0, 1);
			// 读取分层帧数据
			byte num_layers = in.readByte();
			// Each layer has an int tag, then a byte-sized count of frame arrays.
			layerTags = new int[num_layers];
			layerFrames = new int[num_layers][][];
			for (int i = 0; i < num_layers; i++) {
				layerTags[i] = in.readInt();
				short count = (short) in.readByte();
				layerFrames[i] = new int[count][];
				for (int j = 0; j < count; j++)
					layerFrames[i][j] = (int[]) readArray(in, 0, 1);
			}

			// Screen size and key map read here replace the static defaults.
			if (hasKeyData != 0) {
				settingsFlag = in.readByte();
				screenWidth = in.readShort();
				screenHeight = in.readShort();

				// 按键映射表
				byte size = in.readByte();
				// size is the number of pairs, so twice that many bytes are read.
				if (size > 0)
					keyMap = (byte[]) readArray(in, size << 1, 3);
			}
			in.close();

			// Set 0 is the logo background; passing true loads its images straight away.
			loadSpriteSet(0, wipeEffects, true);

			// Started last so run sees every table filled; any exception above is swallowed and
			// leaves no main thread running.
			mainThread = new Thread(this);
			mainThread.start();
		} catch (Exception e) {
		}
	}

	/**
	 * Entries from index 3 of iconSheet's frame array are icon frames, so id 0 uses spr[3].
	 */
	void drawIcon(String text, int id) {
		int[] spr = (int[]) iconSheet.elementAt(1);
		drawStringWithIcons(text, new int[]{ spr[id + 3] });
	}

	void drawStringWithIcons(String text, int[] icons) {
		// A leading digit picks the icon instead of the icons argument; the text must not be
		// empty.
		char c = text.charAt(0);
		try {
			// 首字符为数字时用它选择图标
			int i = Integer.parseInt(c + "");
			int[] spr = (int[]) iconSheet.elementAt(1);
			int[] id = { spr[i + 3] };
			// For example, "2Hello" shows "Hello" with the frame at spr[5].
			text = text.substring(1, text.length());
			showMessageBox(text, 8, 0, null, id);
		} catch (NumberFormatException ex) {
			// Flags 8 set no close-key bits, so either soft key closes the box with result 4.
			showMessageBox(text, 8, 0, null, icons);
		}
	}

	/**
	 * True only when the user confirms; cancel returns 2.
	 */
	boolean testFlag(String fmt) {
		return showMessageBox(fmt, CMD_CHECK, 0, null, null) == 1;
	}

	/**
	 * Clears the whole key protocol, so a key still held is not read again until it is pressed
	 * anew.
	 */
	protected void resetInput() {
		keyDirection = 0;
		keyChar = 0;
		keyRepeatCounter = 0;
		keyHoldDelay = 0;
	}

	/**
	 * Blocking picker over 8 rows by 6 columns. paint shows paintRadar while gameRunning is true,
	 * and the loop ends on confirm or soft right.
	 */
	public void runLoadout() {
		cursorCol = world.player.variant;
		cursorRow = world.player.kind;
		gameRunning = true;
		// Starts the reticle in the middle half of the screen, offset by a quarter of each
		// dimension.
		reticleX = world.randomInt(screenWidth / 2) + screenWidth / 4;
		reticleY = world.randomInt(screenHeight / 2) + screenHeight / 4;
		// dt indexes GameMap.DIRECTIONS, of which four entries are used here.
		int dt = world.randomInt(4);
		final int cols = 6;
		final int rows = 8;

		// gameRunning also switches paint to the radar, so it must be false again before the game
		// screen draws normally.
		while (gameRunning) {
			frameCount++;
			int key = pollKey();
			if (key != 0) {
				switch (key) {
				case KEY_SOFT_RIGHT:// 返回
					gameRunning = false;
					break;
				case KEY_SOFT_LEFT:
				case KEY_FIRE:
				case '5':
					// The choice is applied only when the column's unlock level and the row's
					// unlock level are both reached and the column's value [0] is at least the
					// row's value [0]; otherwise the picker closes without change.
					if (world.patternTable[cursorCol][3] <= world.levelId && world.gridTable[cursorRow][5] <= world.levelId && world.patternTable[cursorCol][0] >= world.gridTable[cursorRow][0]) {
						world.player.variant = (byte) cursorCol;
						world.player.kind = (byte) cursorRow;
						world.player.updateStats();
					}
					// Confirm always closes the picker, whether or not the choice was applied.
					gameRunning = false;
					break;
				case KEY_RIGHT:
				case '6':
					// Left and right walk rows and up and down walk columns, each wrapping at its
					// end.
					cursorRow++;
					if (cursorRow > rows - 1)
						cursorRow = 0;
					break;
				case KEY_LEFT:
				case '4':
					cursorRow--;
					if (cursorRow < 0)
						cursorRow = rows - 1;
					break;
				case KEY_DOWN:
				case '8':
					cursorCol++;
					if (cursorCol > cols - 1)
						cursorCol = 0;
					break;
				case KEY_UP:
				case '2':
					cursorCol--;
					if (cursorCol < 0)
						cursorCol = cols - 1;
					break;
				default:
					break;
				}
				// Clearing after each key makes a held key act once per press.
				resetInput();
			}
			// Skipped after a closing key so the last frame does not repaint the radar.
			if (gameRunning) {
				// Next reticle position one step along the current direction.
				int tx = reticleX + GameMap.DIRECTIONS[dt][0] * moveStep;
				int ty = reticleY + GameMap.DIRECTIONS[dt][1] * moveStep;
				// The move is taken only while it stays at least 20 px inside every edge and
				// randomInt(60) is not 0; otherwise the direction changes.
				if (tx >= 20 && tx <= screenWidth - 20 && ty >= 20 && ty <= screenHeight - 20 && world.randomInt(60) != 0) {
					reticleX = tx;
					reticleY = ty;
				} else {
					// 换方向
					int t = dt;
					// Draws again until the direction differs from the old one.
					while (t == dt)
						t = world.randomInt(4);
					dt = t;
				}
				repaintNow();
				sleepFrame(50);
			}
		}
		resetInput();
	}

	/**
	 * mode is the index returned by showMenu, and -1 (cancel) falls to default. Indexes 0, 1 and 5
	 * act differently in game than in the main menu.
	 */
	private void handleMenuAction(int mode) {
		byte pss;
		int rows;
		// In game: 0 shows a hint, 1 opens the loadout and 5 asks to return to the menu. In the
		// main menu: 0 loads, 1 starts anew, 2 toggles sound, 3 shows credits, 4 shows help and 5
		// exits.
		switch (mode) {
		case 0:
			if (screenState == STATE_GAME) {
				// The hint's title and body are the first two lines of that level text entry.
				String[] tips = splitLines(world.textTable[0][1]);
				showHint(tips[0], tips[1]);
				break;
			}
			repaintNow();
			// Releases the menu background's image refs before the level load needs memory.
			clearShortVector(wipeEffects);
			// If loadGame fails the error line is shown and resetGame is tried. If that also fails
			// the menu set is reloaded and the state is left as is.
			if (!world.loadGame(screenState == STATE_GAME, 0)) {
				loadSpriteSet(1, wipeEffects, true);
				drawStringWithIcons(getLine(textTable[4], 2), (int[]) null);//出错提示
				if (!world.resetGame()) {
					loadSpriteSet(1, wipeEffects, true);
					break;
				}
				screenState = STATE_GAME;
			}
			// Reached both after a successful load and after the fallback reset succeeds.
			screenState = STATE_GAME;
			break;
		case 1:
			if (screenState == STATE_GAME) {
				runLoadout();
				break;
			}
			repaintNow();
			clearShortVector(wipeEffects);
			if (world.resetGame()) {
				screenState = STATE_GAME;
				break;
			}
			// 无存档
			drawStringWithIcons(getLine(textTable[4], 3), (int[]) null);
			break;
		case 2:
			// 开关声音
			soundOn = !soundOn;
			// With sound off, playTrackLoop takes its stop-all branch, so track -1 is never used
			// as an index.
			if (!soundOn)
				playTrackOnce(-1);
			break;
		case 3:
			// The caller's state is saved so runChoicePopup can restore it when the popup closes.
			pss = screenState;
			screenState = 3;
			// Scroll positions are the credit lines plus 5 minus the lines that fit; for example,
			// 30 lines with lineHeight 15 on a 220-pixel screen give 30 + 5 - 14 = 21.
			rows = creditLines.length + 5 - screenHeight / lineHeight;
			if (rows < 0)
				rows = 0;
			runChoicePopup(rows, pss);
			break;
		case 4:
			// 帮助
			pss = screenState;
			// State 4 makes paint draw the help text.
			screenState = 4;
			// Help graphics are loaded only while the help screen is up and are released
			// afterwards.
			loadSpriteSet(3, helpSprites, true);
			short[] sd = { 0, 0, 0, 0 };
			vectorSpriteBounds(0, 0, helpSprites, 0, sd);
			// The sprite height in lines plus the text lines, less the lines that fit, plus one;
			// for example, a 40-pixel sprite, 20 text lines and lineHeight 15 give 2 + 20 - 14 + 1
			// = 9, raised to 10 below.
			rows = (4 + sd[3] - sd[1]) / lineHeight + splitLines(textTable[2]).length - screenHeight / lineHeight + 1;
			if (rows < 0)
				rows = 0;
			else
				rows++;
			runChoicePopup(rows, pss);
			// Drops the help set's image refs once the popup returns.
			clearShortVector(helpSprites);
			break;
		case 5:
			if (screenState == STATE_GAME) {
				// 返回主菜单
				if (world.confirmExit(true)) {
					// The menu background must be reloaded, because starting a game cleared it.
					loadSpriteSet(1, wipeEffects, true);
					screenState = STATE_MENU;
				}
				break;
			}
			// 退出游戏
			screenState = STATE_EXIT;
			break;
		default:
			break;
		}
	}

	/**
	 * Draws the loadout radar. Slot positions come from the parts of shipSprites frame 0, and each
	 * choice marker is centred in its slot's bounding box.
	 */
	public void paintRadar(Graphics g) {
		g.setColor(0x0d2503);//背景色
		g.fillRect(0, 0, screenWidth, screenHeight);
		// Frame 0 is drawn with all parts, and frame 1 only with part 0 or 1 as frameCount
		// alternates.
		drawVectorSprite(g, shipSprites, screenWidth >> 1, screenHeight >> 1, 0, -1);
		drawVectorSprite(g, shipSprites, screenWidth >> 1, screenHeight >> 1, 1, frameCount % 2);
		short[] bounds = new short[4];
		// Part 1 of ship frame 0 is the slot for the current choice.
		boundsOfVectorSprite(screenWidth >> 1, screenHeight >> 1, shipSprites, 0, bounds, 1);
		// Part 7 of choice frame 0 is drawn when both the column and the row are above levelId,
		// and part 6 when column [0] is below row [0]; otherwise the column and row markers are
		// drawn.
		if (world.patternTable[cursorCol][3] > world.levelId && world.gridTable[cursorRow][5] > world.levelId) {
			drawVectorSprite(g, choiceSprites, bounds[0] + (bounds[2] - bounds[0]) / 2, bounds[1] + (bounds[3] - bounds[1]) / 2, 0, 7);
		} else if (world.patternTable[cursorCol][0] < world.gridTable[cursorRow][0]) {
			drawVectorSprite(g, choiceSprites, bounds[0] + (bounds[2] - bounds[0]) / 2, bounds[1] + (bounds[3] - bounds[1]) / 2, 0, 6);
		} else {
			// Column markers use choice frame 0 and row markers frame 1. When both are drawn, the
			// row marker is shifted by world.mapGrid at [row*2][col*4] and [row*2+1][col*4].
			if (world.patternTable[cursorCol][3] <= world.levelId)
				drawVectorSprite(g, choiceSprites, bounds[0] + (bounds[2] - bounds[0]) / 2, bounds[1] + (bounds[3] - bounds[1]) / 2, 0, cursorCol);
			if (world.gridTable[cursorRow][5] <= world.levelId) {
				if (world.patternTable[cursorCol][3] <= world.levelId)
					drawVectorSprite(g, choiceSprites, bounds[0] + (bounds[2] - bounds[0]) / 2 + world.mapGrid[cursorRow * 2][cursorCol * 4], bounds[1] + (bounds[3] - bounds[1]) / 2 + world.mapGrid[cursorRow * 2 + 1][cursorCol * 4], 1, cursorRow);
				else
					drawVectorSprite(g, choiceSprites, bounds[0] + (bounds[2] - bounds[0]) / 2, bounds[1] + (bounds[3] - bounds[1]) / 2, 1, cursorRow);
			}
		}
		// Row offsets shown in the side slots, parts 2 to 4 of ship frame 0.
		int[] tmp = { -1, 1, 2 };
		// 相邻的行
		for (int i = 0; i < tmp.length; i++) {
			// Reuses bounds; each call overwrites it with the next slot's box.
			boundsOfVectorSprite(screenWidth >> 1, screenHeight >> 1, shipSprites, 0, bounds, i + 2);
			// Wraps over the 8 rows, so from row 0 the offset -1 shows row 7.
			int off = cursorRow + tmp[i];
			if (off < 0)
				off += 8;
			if (off >= 8)
				off -= 8;
			if (world.gridTable[off][5] > world.levelId) {
				drawVectorSprite(g, choiceSprites, bounds[0] + (bounds[2] - bounds[0]) / 2, bounds[1] + (bounds[3] - bounds[1]) / 2, 0, 7);
			} else
				drawVectorSprite(g, choiceSprites, bounds[0] + (bounds[2] - bounds[0]) / 2, bounds[1] + (bounds[3] - bounds[1]) / 2, 1, off, false);
		}
		// Column offsets shown in parts 5 to 8, after the three row slots.
		int[] tmp2 = { -1, 1, 2, 3 };
		// 相邻的列
		for (int i = 0; i < tmp2.length; i++) {
			// Slot part is i + 2 + 3, so column slots follow the row slots.
			boundsOfVectorSprite(screenWidth >> 1, screenHeight >> 1, shipSprites, 0, bounds, i + 2 + tmp.length);
			// Wraps over the 6 columns, so column 5 with offset 3 shows column 2.
			int off = cursorCol + tmp2[i];
			if (off < 0)
				off += 6;
			if (off >= 6)
				off -= 6;
			if (world.patternTable[off][3] > world.levelId) {
				drawVectorSprite(g, choiceSprites, bounds[0] + (bounds[2] - bounds[0]) / 2, bounds[1] + (bounds[3] - bounds[1]) / 2, 0, 7);
			} else
				drawVectorSprite(g, choiceSprites, bounds[0] + (bounds[2] - bounds[0]) / 2, bounds[1] + (bounds[3] - bounds[1]) / 2, 0, off);
		}
		// Ship frames 2 to 7 are the six column views, drawn only when the column is reached.
		if (world.patternTable[cursorCol][3] <= world.levelId) {
			drawVectorSprite(g, shipSprites, screenWidth >> 1, screenHeight >> 1, 1, 2);
			drawVectorSprite(g, shipSprites, screenWidth >> 1, screenHeight >> 1, cursorCol + 2, -1);
		}
		// Ship frames 8 to 15 are the eight row views.
		if (world.gridTable[cursorRow][5] <= world.levelId) {
			drawVectorSprite(g, shipSprites, screenWidth >> 1, screenHeight >> 1, 1, 3);
			drawVectorSprite(g, shipSprites, screenWidth >> 1, screenHeight >> 1, cursorRow + 8, -1);
		}
		// 准星 - 十字 +
		g.setColor(0x1b8139);
		g.fillRect(reticleX, 0, 1, screenHeight);
		g.fillRect(0, reticleY, screenWidth, 1);
		// A brighter segment of twice reticleRadius on each axis over the dim full-screen lines.
		g.setColor(0x01d83a);
		g.fillRect(reticleX, reticleY - reticleRadius, 1, reticleRadius * 2);
		g.fillRect(reticleX - reticleRadius, reticleY, reticleRadius * 2, 1);
	}

	/**
	 * A shadowColor of 0 skips the shadow, so black cannot be used as a shadow colour.
	 */
	static void drawShadowText(String txt, int x, int y, Graphics g, int color, int shadowColor) {
		if (shadowColor != 0) {
			g.setColor(shadowColor);
			g.drawString(txt, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);//阴影
		}
		g.setColor(color);
		g.drawString(txt, x, y, Graphics.TOP | Graphics.LEFT);//文字
	}

	/**
	 * Any nonzero flag draws only horizontal stripes on every other row and skips the border and
	 * black fill; the clip is reset to the full screen first.
	 */
	protected void drawPanel(Graphics g, int x, int y, int width, int height, int flag) {
		g.setClip(0, 0, screenWidth, screenHeight);
		if (flag != 0) {
			// 条纹
			for (int i = 0; i < height / 2; i++) {
				g.setColor(0x1a511a);
				g.fillRect(x, y + i * 2 + 1, width, 1);
			}
			return;
		}
		// Four one-pixel border edges in different tones around a black fill.
		g.setColor(0xfce654);
		g.fillRect(x - 1, y, 1, height + 1);//左
		g.setColor(0xbc8f38);
		g.fillRect(x + width + 1, y, 1, height + 1);//右
		g.setColor(0xe7b656);
		g.fillRect(x - 1, y - 1, width + 2, 1);//上
		g.setColor(0x98742e);
		g.fillRect(x, y + height + 1, width, 1);//下
		g.setColor(0);
		g.fillRect(x, y, width, height);
	}

	/**
	 * frame wraps modulo dd.length, and locus picks one part (-1 draws all). save true applies
	 * each part's packed offset, while false draws every part at x, y.
	 */
	void drawSpriteGroup(Graphics g, int[] dd, int x, int y, int frame,
			int locus, short[] clip, boolean save) {
		// A single packed part unless bit 31 marks a frameTable index.
		int[] used = { dd[frame % dd.length] };
		// 最高位表示帧表索引
		if (used[0] >> 31 != 0)
			used = frameTable[used[0] & 0x7fffffff];
		for (int i = 0; i < used.length; i++) {
			if (locus < 0 || i == locus) {
				// For example, 0x00A815FD gives sprite 10, dx 0x205 - 512 = 5 and dy 0x1FD - 512 =
				// -3.
				int sprite = used[i] >> 20 & 0x7ff;
				if (save) {
					int dx = (used[i] >> 10) & 0x3ff;
					dx -= 512;
					int dy = (used[i]) & 0x3ff;
					dy -= 512;
					drawSprite(g, sprite, x + dx, y + dy, clip, 0);
				} else {
					drawSprite(g, sprite, x, y, clip, 0);
				}
			}
		}
	}

	/**
	 * Always applies part offsets.
	 */
	void drawSpriteSet(Graphics g, int[] dd, int x, int y, int frame,
			int locus, short[] clip) {
		drawSpriteGroup(g, dd, x, y, frame, locus, clip, true);
	}

	/**
	 * rect is used as x, y, width and height for setClip, not as left, top, right and bottom.
	 */
	private void drawTextBox(Graphics g, String[] lines, short[] rect) {
		if (rect == null || lines == null)
			return;
		// Clears the screen and draws the wipeEffects set at a quarter height behind the text.
		g.setColor(0x0);
		g.fillRect(0, 0, screenWidth, screenHeight);//黑底
		drawVectorSprite(g, wipeEffects, screenWidth / 2, screenHeight / 4, 0, -1);
		// 画文本
		g.setClip(rect[0], rect[1], rect[2], rect[3]);
		g.setColor(0xffffff);

		// selectedIndex is the y of the first line here, and showMessage lowers it to scroll.
		for (int i = 0; i < lines.length; i++)
			g.drawString(lines[i], rect[0], selectedIndex + i * lineHeight, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws a sprite centred on x, y. frame is added to the source x offset, which lets drawNumber
	 * step along a glyph strip.
	 */
	void drawSprite(Graphics g, int spr, int x, int y, short[] clip, int frame) {
		int idx = spr;
		idx <<= 1;
		// Index into images from the top byte; an image whose count dropped to zero is null and
		// the sprite is skipped.
		Image img = images[spriteData[idx] >> 0x18 & 0x000000ff];
		// Source offset in the image, so the region starting there lands at the sprite's top-left.
		int off = (spriteData[idx] >> 12) & 0x0fff;
		off -= 2048;
		off += frame;
		int offy = spriteData[idx];
		int yy = (offy) & 0x0fff;
		yy -= 2048;
		// Only flag 0 is drawn.
		int flag = spriteData[idx + 1] >> 0x18 & 0x000000ff;
		int w = spriteData[idx + 1];
		w = w >> 0xc & 0x0fff;
		int h = spriteData[idx + 1] & 0x0fff;
		if (img == null)
			return;
		// Top-left of a w by h sprite centred on x, y; for example, 16 by 16 at (100, 50) gives
		// (92, 42).
		int a = x - (w >> 1);
		int b = y - (h >> 1);
		int c = a;
		int d = b;
		int mw = w;
		int nh = h;
		mw += c;
		nh += d;
		// clip is a left, top, right, bottom rect; it narrows the sprite's own rect, which also
		// becomes the graphics clip.
		if (clip != null) {
			// 裁剪
			if (c < clip[0])
				c = clip[0];
			if (d < clip[1])
				d = clip[1];
			if (mw > clip[2])
				mw = clip[2];
			if (nh > clip[3])
				nh = clip[3];
		}
		// Stops when the clipped rect is empty or lies wholly off screen.
		if (mw <= c || nh <= d)
			return;
		if (c >= screenWidth || d >= screenHeight)
			return;
		if (mw <= 0 || nh <= 0)
			return;
		// The clip limits drawImage to one sprite's cell of the larger image.
		g.setClip(c, d, mw - c, nh - d);
		switch (flag) {
		case 0:
			g.drawImage(img, a - off, b - yy, Graphics.TOP | Graphics.LEFT);
			break;
		default:
			break;
		}
		// Restored so later drawing is not clipped to this sprite.
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * fact bit 1 draws a raised block (lighter top and left, darker bottom and right) and bit 2
	 * adds a darker outline. Without bit 1, the block is sunken: a fixed fill with the shading
	 * swapped.
	 */
	void drawBlock(int x, int y, int w, int h, Graphics g, int fact, int color) {
		// Tints of +40 and -60 per channel are clamped by setTintedColor.
		if ((fact & 1) != 0) {
			// 凸起样式
			if ((fact & 2) != 0) {
				setTintedColor(g, color, -120);
				g.drawRect(x - 1, y - 1, w + 1, h + 1);//边
			}
			g.setColor(color);
			g.fillRect(x, y, w, h);//块
			setTintedColor(g, color, 40);
			g.fillRect(x, y + 1, 1, h - 2);//左竖
			g.fillRect(x + 1, y, w - 2, 1);//上长条
			setTintedColor(g, color, -60);
			g.fillRect(x + 1, y + h - 1, w - 2, 1);//下长条
			g.fillRect(x + w - 1, y + 1, 1, h - 2);//右竖
			return;
		}
		// The fill colour is fixed here, so color only sets the edge tints.
		g.setColor(0x2f2f);
		g.fillRect(x + 1, y + 1, w - 2, h - 2);//块
		setTintedColor(g, color, -60);
		g.fillRect(x, y + 1, 1, h - 2);//左竖,上长条
		g.fillRect(x + 1, y, w - 2, 1);
		setTintedColor(g, color, 40);
		g.fillRect(x + 1, y + h - 1, w - 2, 1);//下长条
		g.fillRect(x + w - 1, y + 1, 1, h - 2);//右竖
	}

	/**
	 * x, y is the bottom-left corner, or the bottom-right when rightAlign is true.
	 */
	void drawButton(int x, int y, Graphics g, String caption, boolean rightAlign, int color) {
		// Four pixels of padding on each side of the caption.
		int w = font.stringWidth(caption) + (0x4 << 1);
		int h = lineHeight + (0x1 << 2);
		if (rightAlign)
			x -= w;
		// Size 3 selects the raised block with an outline.
		y -= h;
		drawBlock(x, y, w, h, g, 0x3, color);
		// 最后画文本
		drawShadowText(caption, x + 4, y + 3, g, 0x3f3f3f, 0xffffff);
	}

	/**
	 * Draws a centred list of items with the selection marked. Negative x or y centres it, and
	 * rows <= 0 shows every item.
	 */
	protected void drawMenu(Graphics g, String[] items, int x, int y, int rows, int frame) {
		int[] len = new int[items.length];
		// len receives each item's width, which is used for centring and for the arrow positions.
		int w = measureLines(items, len);
		w += (0x8 << 1);
		// A rows of 1 gives a nonzero panel flag, so a one-row menu gets stripes instead of a
		// frame.
		if (rows <= 0)
			rows = items.length;
		int th = lineHeight;
		int totalHeight = th * rows;
		// 负坐标表示居中
		if (x < 0)
			x = (screenWidth - w) >> 1;
		if (y < 0)
			y = (screenHeight - totalHeight) >> 1;
		drawPanel(g, x, y, w, totalHeight, rows == 1 ? 0xebffb4 : 0);
		// The window ends at the selection once it passes the last row; for example, 5 items, rows
		// 1 and selection 3 give start 3.
		int start = selectedIndex - rows + 1;
		if (start < 0)
			start = 0;
		// One-pixel inset from the panel top.
		y++;
		int cx = x + (w / 2);
		for (int i = 0; i < rows; i++) {
			// The modulo keeps indexes in range while the window is moved.
			int idx = (i + start) % items.length;
			drawShadowText(items[idx], cx - len[idx] / 2, y, g, idx == selectedIndex ? 0x6cc634 : 0x509127, 0);
			if (idx == selectedIndex) {
				// frame / 2 % 3 makes the side arrows move 0 to 2 pixels; frame 9 gives 4 % 3 = 1.
				int xx = frame / 2 % 3 + (1 + len[idx] / 2);
				drawVectorSprite(g, iconSheet, cx - xx, y + th / 2, 2, 0);
				drawVectorSprite(g, iconSheet, cx + xx, y + th / 2, 2, 1);
			}
			y += th;
		}
	}

	/**
	 * A null caption clears the area from t to the screen bottom and draws iconSheet frame 6 at
	 * the top; otherwise it draws a framed panel with the caption centred.
	 */
	void drawList(Graphics g, int l, int t, int w, int h, String caption, String[] items, int firstLine, int[] icons) {
		if (caption == null) {
			g.setColor(0);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.fillRect(l, t, w, screenHeight - t);
			drawVectorSprite(g, iconSheet, screenWidth >> 1, t, 6, 0);
		} else {
			drawPanel(g, l, t, w, h, 0);
		}
		// tx indents the text by the width of the first icon when icons are given.
		int tx = 0;
		if (icons != null) {
			short[] sd = { 0, 0, 0, 0 };
			unionBounds(0, 0, icons[0], sd, -1);
			drawSpriteSet(g, icons, l, t, frameCount, -1, null);
			tx += sd[2] - sd[0];
		}
		// Text is clipped to the list box.
		g.setClip(l, t, w, h);
		t++;
		// Visible lines, less one for the caption and one for the button row when a message box
		// with close flags is up.
		int lineCount = h / lineHeight;
		if (caption != null)
			lineCount--;
		if (listItems != null && (scrollFlags & 7) != 0)
			lineCount--;
		if (caption != null) {
			g.setColor(0x6cc634);
			g.drawString(caption, (screenWidth >> 1), t, Graphics.HCENTER | Graphics.TOP);//标题
			t += lineHeight;
		}
		// Starts at firstLine, so selectedIndex scrolls the list.
		for (int i = 0; i < lineCount; i++) {
			int idx = i + firstLine;
			if (idx >= items.length)
				break;
			// 以#开头的行上下多留一像素
			if (items[idx].length() > 0 && items[idx].charAt(0) == '#') {
				// A line starting with '#' is drawn without the '#' and gets an extra pixel above
				// and below.
				t++;
				drawShadowText(items[idx].substring(1), l + tx + 1, t, g, 0x6cc634, 0);
				t++;
			} else
				drawShadowText(items[idx], tx + l + 1, t, g, 0x6cc634, 0);
			t += lineHeight;
		}
		// Arrows use the full-screen clip so they can sit outside the list box.
		g.setClip(0, 0, screenWidth, screenHeight);
		//上下方箭头
		if (selectedIndex > 0)
			drawVectorSprite(g, iconSheet, screenWidth / 2 + 1, screenHeight - 1, 1, 0);
		// rowCount sets how far the list can scroll.
		if (selectedIndex + 1 < rowCount)
			drawVectorSprite(g, iconSheet, screenWidth / 2 - 1, screenHeight - 1, 1, 3);
	}

	/**
	 * Passes a null caption.
	 */
	void drawUntitledList(Graphics g, int l, int t, int w, int h, String[] items, int firstLine, int[] icons) {
		drawList(g, l, t, w, h, null, items, firstLine, icons);
	}

	/**
	 * Draws only while a menu is open through showMenu.
	 */
	private void drawPopup(Graphics g) {
		if (popupLines != null)
			drawMenu(g, popupLines, menuX, menuY, menuRows, frameCount);
	}

	/**
	 * Draws digits from a glyph strip; each character moves right 5 px, and rightAlign shifts the
	 * start left by 5 per character.
	 */
	protected void drawNumber(Graphics g, int x, int y, String num, boolean rightAlign, short[] sd) {
		// 右对齐
		if (rightAlign)
			x -= num.length() * 5;
		// Part 0 of iconSheet's frame array gives the strip sprite and its offset; fewer than 4
		// entries draws nothing.
		int[] sv = (int[]) iconSheet.elementAt(1);
		if (sv.length < 4)
			return;
		byte map = 0;
		int sprite = (sv[map] >> 0x14) & 0x07ff;
		int dx = (sv[map] >> 10) & 0x3ff;
		dx -= 512;
		int dy = (sv[map]) & 0x3ff;
		dy -= 512;

		// For example, "12/3" right-aligned at 100 starts at 80.
		for (int i = 0; i < num.length(); i++) {
			char c = num.charAt(i);
			int n = c - '0';
			// Codes '0' through '<' map to 0 to 12 and '/' to 10; any other character only
			// advances like a space.
			switch (c) {
			case '/':
				n = 10;
				break;
			default:
				break;
			}
			if (n < 0 || n > 12) {
				// 空格
				x += 5;
				continue;
			}
			// The glyph for value n starts 4n pixels along the strip.
			int offy = n * 4;
			n <<= 1;
			int off = spriteData[n];
			drawSprite(g, sprite, dx + x, dy + y, sd, offy);
			spriteData[n] = off;
			x += 5;
		}
	}

	/**
	 * The fifth argument is passed on as the frame index.
	 */
	void drawVectorSprite(Graphics g, Vector vs, int x, int y, int mode, int locus) {
		drawVectorSprite(g, vs, x, y, mode, locus, true);
	}

	/**
	 * A vector with fewer than 2 elements (an unloaded set) draws nothing.
	 */
	void drawVectorSprite(Graphics g, Vector vs, int x, int y, int frame, int locus, boolean save) {
		if (vs.size() < 2)
			return;
		drawSpriteGroup(g, (int[]) vs.elementAt(1), x, y, frame, locus, null, save);
	}

	/**
	 * "%d" with a digit d inserts args[d], and '%' before any other character outputs that
	 * character. A missing or null argument inserts nothing, and a trailing '%' is dropped.
	 */
	String formatText(String s, String[] args) {
		String str = "";
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c != '%') {
				// 非转义
				str += c;
				continue;
			}
			// The character after '%' is consumed here.
			if (++i >= s.length())
				break;
			c = s.charAt(i);
			// For example, "%%" outputs a single '%'.
			if (c < '0' || c > '9') {
				str += c;
				continue;
			}
			// For example, "Sound %0" with {"on"} gives "Sound on", and "%5" with one argument
			// gives "".
			int n = c - '0';
			if (n >= args.length || args[n] == null)
				continue;
			str += args[n];
		}
		return str;
	}

	/**
	 * Empties a level's entities and drops its arrays. Its image refs are only decremented, so the
	 * images stay in memory until a later call with bit 2 frees them.
	 */
	void releaseLevel(GameMap gm) {
		gm.sprites.removeAllElements();
		gm.activeEntities.removeAllElements();
		// Must run before spriteBounds is nulled, since that array lists the image ids to release.
		updateImageRefs(gm.spriteBounds, 0);
		gm.spriteBounds = null;
		gm.caption = null;
		gm.mapParams = null;
		gm.cellMask = null;
		gm.tileIds = null;
		gm.levelData = null;
		gm.textTable = null;
		gm.cellGrid = null;
	}

	/**
	 * Decrements the refs of element 0's image ids without freeing them, then empties the vector.
	 */
	void clearShortVector(Vector v) {
		short[] sd;
		if (v.size() > 0) {
			sd = (short[]) v.elementAt(0);
			updateImageRefs(sd, 0);
		}
		v.removeAllElements();
	}

	/**
	 * Writes into sd the left, top, right, bottom box covering the chosen parts of one frame. The
	 * first matching part sets sd and later parts only widen it.
	 */
	void unionBounds(int x, int y, int frame, short[] sd, int locus) {
		short[] sb = { 0, 0, 0, 0 };
		int[] used = { frame };
		boolean flag = false;
		// Bit 31 set means the frame is a frameTable index instead of a single part.
		if (frame >> 31 != 0)
			used = frameTable[frame & 0x7fffffff];
		// An empty frame leaves sd unchanged.
		if (used.length <= 0)
			return;
		// sb is reused as scratch for each later part.
		for (int i = 0; i < used.length; i++) {
			if (locus < 0 || i == locus) {
				int sprite = used[i] >> 20 & 0x7ff;
				int dx = (used[i] >> 10) & 0x3ff;
				dx -= 512;
				int dy = (used[i]) & 0x3ff;
				dy -= 512;
				if (!flag) {
					spriteBounds(x + dx, y + dy, sprite, sd);
					flag = true;
				} else {
					spriteBounds(x + dx, y + dy, sprite, sb);
					if (sd[RECT_LEFT] > sb[RECT_LEFT])
						sd[RECT_LEFT] = sb[RECT_LEFT];
					if (sd[RECT_TOP] > sb[RECT_TOP])
						sd[RECT_TOP] = sb[RECT_TOP];
					if (sd[RECT_RIGHT] < sb[RECT_RIGHT])
						sd[RECT_RIGHT] = sb[RECT_RIGHT];
					if (sd[RECT_BOTTOM] < sb[RECT_BOTTOM])
						sd[RECT_BOTTOM] = sb[RECT_BOTTOM];
				}
			}
		}
	}

	/**
	 * Bounds of one part (or all parts with locus -1) of a set's frame, with frame wrapped modulo
	 * the frame count.
	 */
	void boundsOfVectorSprite(int x, int y, Vector vs, int frame, short[] sd, int locus) {//获取边界
		if (vs.size() < 2)
			return;
		int[] dd = (int[]) vs.elementAt(1);
		unionBounds(x, y, dd[frame % dd.length], sd, locus);
	}

	/**
	 * For example, a 16 by 10 sprite at (50, 40) gives 42, 35, 58, 45.
	 */
	void spriteBounds(int x, int y, int spr, short[] sd) {
		int idx = spr;
		idx <<= 1;
		int w = spriteData[idx + 1];
		w = w >> 0xc & 0x0fff;
		int h = spriteData[idx + 1] & 0x0fff;
		sd[RECT_LEFT] = (short) (x - (w >> 1));
		sd[RECT_TOP] = (short) (y - (h >> 1));
		sd[RECT_RIGHT] = (short) (sd[0] + w);
		sd[RECT_BOTTOM] = (short) (sd[1] + h);
	}

	/**
	 * Covers all parts of the frame.
	 */
	void vectorSpriteBounds(int x, int y, Vector vs, int frame, short[] sd) {
		if (vs.size() < 2)
			return;
		int[] dd = (int[]) vs.elementAt(1);
		unionBounds(x, y, dd[frame % dd.length], sd, -1);
	}

	/**
	 * Returns the held code, -1000 while a repeat delay runs (nonzero but matching no key), or 0.
	 * A release seen on this poll clears the key and starts a 16-poll hold delay.
	 */
	protected int pollKey() {
		int key = 0;
		// Counts the polls since the last release.
		if (keyHoldDelay > 0)
			keyHoldDelay--;
		// 重复等待期间返回 -1000
		if (keyRepeatCounter > 0) {
			// After a fresh press keyRepeatCounter is -1: the first poll returns the key and sets
			// 4, so the next 4 polls return -1000.
			keyRepeatCounter--;
			key = -1000;
		} else if (keyChar != 0) {
			key = keyChar;
			// Only the -1 set by a fresh press starts the delay; a counter of 0 lets the key be
			// returned on every poll.
			if (keyRepeatCounter < 0)
				keyRepeatCounter = 4;
		}
		// 按键已释放，清空状态
		if (keyDirection != 0) {
			// Reached on the poll after keyReleased, which clears the key after it has been
			// returned once.
			keyDirection = 0;
			keyChar = 0;
			keyRepeatCounter = 0;
			keyHoldDelay = 0x10;
		}
		return key;
	}

	/**
	 * Returns the widest line width and, when sizes is non-null, fills in each line's width; null
	 * lines gives 0, and the array must not be empty.
	 */
	int measureLines(String[] lines, int[] sizes) {
		int w = 0;
		if (lines == null)
			return w;
		w = font.stringWidth(lines[0]);
		if (sizes != null)
			sizes[0] = w;
		for (int i = 1; i < lines.length; i++) {
			int mm = font.stringWidth(lines[i]);
			if (sizes != null)
				sizes[i] = mm;
			if (w < mm)
				w = mm;
		}
		return w;
	}

	/**
	 * cancellable false ignores back and soft right, so the menu cannot be cancelled. Returns -1 on
	 * cancel.
	 */
	int showMenu(String[] items, int height, int x, int y, boolean cancellable) {
		// Blocks until confirm or cancel; paint draws the menu through popupLines while this loop
		// repaints.
		if (height > items.length)
			height = items.length;
		// Read by the back and soft-right case below.
		menuCancellable = cancellable;
		popupLines = items;
		selectedIndex = 0;
		frameCount = 0;
		menuRows = (byte) height;
		menuX = x;
		menuY = y;
		// Set to 127 here and when the menu closes, as the other overlays do when they open or
		// close.
		world.dirtyFlags = 127;
		resetInput();
		boolean flag = true;
		while (flag) {
			frameCount++;
			int key = pollKey();
			if (key != 0) {
				// Mode 7 moves on both axes and wraps; for example, with 4 items, down on item 3
				// selects 0.
				selectedIndex = moveCursorStep(selectedIndex, popupLines.length, key, 7);
				switch (key) {
				// 退
				case KEY_BACK:
				case KEY_SOFT_RIGHT:
					// A menu that cannot be cancelled ignores these keys and keeps looping.
					if (!menuCancellable)
						break;
					flag = false;
					selectedIndex = -1;
					break;
				// 确
				case KEY_SOFT_LEFT:
				case KEY_FIRE:
					flag = false;
					break;
				default:
					break;
				}
				resetInput();
			}
			// No repaint after the closing key, so the last frame is not redrawn with the menu.
			if (flag) {
				repaintNow();
				sleepFrame(50);
			}
		}
		// 清空 + 重绘
		popupLines = null;
		world.dirtyFlags = 127;
		// The main menu reopens straight away, so it is not repainted here.
		if (screenState != STATE_MENU)
			repaintNow();
		return selectedIndex;
	}

	/**
	 * null for an out-of-range table index, the whole entry for a negative j, otherwise line j of
	 * the entry.
	 */
	String getText(int i, int j) {
		if (i < 0 || i >= textTable.length)
			return null;
		if (j < 0)
			return textTable[i];
		return getLine(textTable[i], j);
	}

	/**
	 * Returns the zero-based line, the first line for a negative index, and "" past the end; for
	 * example, "a\nb\nc" with 1 gives "b".
	 */
	String getLine(String s, int lineIndex) {
		while (s.length() > 0) {
			String line;
			// Text after the last newline counts as a final line.
			int p = s.indexOf('\n');
			if (p < 0) {
				// 只剩一行
				line = s;
				s = "";
			} else {
				line = s.substring(0, p);
				s = s.substring(p + 1);
			}
			if (lineIndex <= 0)
				return line;
			lineIndex--;
		}
		return "";
	}

	/**
	 * Scrolls s upward through the lower half of the screen until every line has passed the top,
	 * or until soft right is pressed. dir picks sprite set dir + 6 as the backdrop, and dir 2
	 * halts the world afterwards.
	 */
	protected void showMessage(String s, int dir) {
		// The sound cue plays even when the text is empty.
		playTrackOnce(0);
		if (s == null || s == "")
			return;
		// Lower half as x, y, width, height for drawTextBox; for example, on a 176 by 220 screen
		// with lineHeight 15: 8, 110, 160, 95.
		textRect = new short[4];
		textRect[0] = 8;
		textRect[1] = (short) (screenHeight / 2);
		textRect[2] = (short) (screenWidth - (0x8 << 1));
		textRect[3] = (short) (screenHeight / 2 - lineHeight);
		wrappedLines = wrapText(s, textRect[2]);
		// Text starts just below the rect at y = 205 in that example.
		selectedIndex = textRect[3] + textRect[1];
		frameCount = 0;
		// Replaces the current wipeEffects set; it is cleared again when the message ends.
		loadSpriteSet(dir + 6, wipeEffects, true);
		byte pss = screenState;
		screenState = STATE_MESSAGE;
		resetInput();
		boolean flag = true;
		while (flag) {
			// The text moves lineHeight / 3 px every 5 frames, 5 px with lineHeight 15. In that
			// example, 3 lines end at y <= 65, after 28 moves or 140 frames.
			frameCount++;
			// 文字向上滚动
			if (frameCount > 4) {
				frameCount = 0;
				// selectedIndex holds the text's y pixel during this loop.
				selectedIndex -= lineHeight / 3;
				if (selectedIndex <= textRect[1] - wrappedLines.length * lineHeight)
					flag = false;
			}
			// Keys are not reset here, so a held down key repeats under pollKey's rules.
			int key = pollKey();
			if (key != 0) {
				switch (key) {
				case KEY_SOFT_RIGHT:
					flag = false;
					break;
				case KEY_DOWN:
				case '8':
					// Lets the next frame move the text at once, which speeds it up while down is
					// held.
					frameCount = 4;
					break;
				default:
					break;
				}
			}
			if (flag) {
				repaintNow();
				sleepFrame(50);
			}
		}
		// Restores the caller's screen state before the backdrop set is cleared.
		screenState = pss;
		clearShortVector(wipeEffects);
		wrappedLines = null;
		textRect = null;
		selectedIndex = 0;
		// The world is halted only for dir 2.
		if (dir == 2)
			world.halted = true;
	}

	/**
	 * run's main loop only sleeps while paused is true.
	 */
	protected void hideNotify() {
		paused = true;
	}

	/**
	 * intersectRects writes the intersection into its second argument, so r is narrowed to the 1
	 * by 1 point rect when the test passes.
	 */
	static boolean pointInRect(short[] r, int x, int y) {
		return intersectRects(new short[]{ (short) x, (short) y, (short) (x + 1), (short) (y + 1) }, r);
	}

	/**
	 * Overwrites b with the intersection of a and b and returns whether it is non-empty; for
	 * example, a = {0,0,10,10} and b = {5,5,20,20} make b {5,5,10,10} and return true.
	 */
	static boolean intersectRects(short[] a, short[] b) {
		b[RECT_LEFT] = (short) Math.max(a[RECT_LEFT], b[RECT_LEFT]);
		b[RECT_RIGHT] = (short) Math.min(a[RECT_RIGHT], b[RECT_RIGHT]);
		// On false, b may already have its left and right edges changed.
		if (b[RECT_RIGHT] <= b[RECT_LEFT])
			return false;
		b[RECT_TOP] = (short) Math.max(a[RECT_TOP], b[RECT_TOP]);
		b[RECT_BOTTOM] = (short) Math.min(a[RECT_BOTTOM], b[RECT_BOTTOM]);
		if (b[RECT_BOTTOM] <= b[RECT_TOP])
			return false;
		return true;
	}

	/**
	 * Stores the translated code for pollKey to read. During the logo it shortens the countdown
	 * instead.
	 */
	protected void keyPressed(int code) {
		// 按键映射
		if (keyMap != null)
			for (int i = 0; i < keyMap.length; i += 2)
				if (code == keyMap[i]) {
					code = keyMap[i + 1];
					break;
				}
		// '*' 切换声音
		if (code == 42 && world != null) {
			soundOn = !soundOn;
			if (!soundOn)
				playTrackOnce(-1);
		}
		// The logo reads no keys: a press lowers frameCount to 7, and a second press lowers it to
		// 1. Since run counts down every 500 ms, this cuts the logo short.
		if (screenState == STATE_LOGO) {
			if (frameCount > 1) {
				if (frameCount > 7)
					frameCount = 7;
				else
					frameCount = 1;
			}
		} else {
			// A repeated event for the same code changes nothing.
			if (keyChar != code) {
				// A fresh press after the hold delay gets the 4-poll repeat pause; a press within
				// 16 polls of a release is returned on every poll without a pause.
				if (keyChar == 0 && keyHoldDelay <= 0)
					keyRepeatCounter = -1;
				else
					keyRepeatCounter = 0;
				keyChar = code;
				keyDirection = 0;
			}
		}
	}

	/**
	 * Marks the release for pollKey; keyHoldDelay is set to 8 only if no delay is already running.
	 */
	protected void keyReleased(int keyCode) {
		if (keyChar != 0) {
			keyDirection = -1;
			if (keyHoldDelay <= 0)
				keyHoldDelay = 8;
		}
	}

	/**
	 * tp 0 reads strings, 1 ints, 2 shorts and 3 bytes. A len of 0 or less reads a short length
	 * prefix first, and a resulting length of 0 or less returns null.
	 */
	protected Object readArray(DataInputStream in, int len, int tp) throws Exception {
		if (len <= 0)
			len = in.readShort();
		// An empty array written by writeArray reads back as null.
		if (len <= 0)
			return null;
		Object o;
		switch (tp) {
		case 0:
			String[] t = new String[len];
			for (int i = 0; i < len; i++)
				t[i] = in.readUTF();
			o = t;
			break;
		case 1:
			int[] sd = new int[len];
			for (int i = 0; i < len; i++)
				sd[i] = in.readInt();
			o = sd;
			break;
		case 2:
			short[] sf = new short[len];
			for (int i = 0; i < len; i++)
				sf[i] = in.readShort();
			o = sf;
			break;
		case 3:
			byte[] b = new byte[len];
			// Unlike the other types, the bytes are read in one call.
			in.read(b);
			o = b;
			break;
		default:
			o = null;
		}
		return o;
	}

	/**
	 * Draws the base screen for screenState, then the progress bar or message box overlay, then
	 * the wipe stripes on top.
	 */
	protected void paint(Graphics g) {
		g.setFont(font);
		// States 3 and 4 are the credits and help screens set by handleMenuAction.
		switch (screenState) {
		case STATE_LOGO:
		case STATE_LOADING:
		case STATE_MENU:
			// Only a loaded set is drawn, at frame frameCount.
			if (wipeEffects.size() > 0) {
				g.setColor(0xffffff);
				g.fillRect(0, 0, screenWidth, screenHeight);
				drawVectorSprite(g, wipeEffects, screenWidth / 2, screenHeight / 2, frameCount, -1);
			}
			// The main menu is the popup over this background.
			if (screenState == STATE_MENU) {
				drawPopup(g);
				break;
			}
			String s;
			// The logo line inserts frameCount (the countdown) into %0.
			if (screenState == STATE_LOGO) {
				s = formatText(getLine(textTable[4], 0), new String[]{ "" + frameCount });
			} else {
				s = getLine(textTable[4], 1);
			}
			drawShadowText(s, 2, screenHeight - lineHeight, g,
						   0x305030, 0xe0e0e0);
			break;
		// Credits: selectedIndex is the first visible line, and rowCount sets where the arrows
		// stop.
		case 3:
			drawUntitledList(g, 0, 0, screenWidth, screenHeight, creditLines, selectedIndex, null);
			drawVectorSprite(g, iconSheet, screenWidth - 4, screenHeight - 1, 1, 2);
			break;
		case 4: {
			// 说明文
			String[] ds = splitLines(textTable[2]);
			short[] rec = { 0, 0, 0, 0 };
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0xffffe0);
			g.drawRect(20, 20, screenWidth - 40, screenHeight - 40);
			// Help: each step of selectedIndex moves the text up one line.
			int y = 40 - selectedIndex * lineHeight;
			for (int i = 0; i < ds.length; i++) {
				g.drawString(ds[i], 40, y, Graphics.LEFT | Graphics.TOP);
				y += lineHeight;
			}
			if (selectedIndex > 0)//上下方箭头
				drawVectorSprite(g, iconSheet, screenWidth / 2 + 1, screenHeight - 1, 1, 0);
			if (selectedIndex + 1 < rowCount)
				drawVectorSprite(g, iconSheet, screenWidth / 2 - 1, screenHeight - 1, 1, 3);
			break;
		}
		// During the loadout, only the radar is drawn.
		case STATE_GAME:
			// gameRunning is true only inside runLoadout.
			if (gameRunning) {
				paintRadar(g);
				break;
			}
			// 显示文字
			if (title != null)
				drawList(g, screenWidth - popupWidth >> 1, screenHeight - popupHeight >> 1, popupWidth, popupHeight, title, bodyLines, selectedIndex, null);
			// 画地图
			world.paint(g);
			// 画图标
			if (resultIcon >= 0)
				drawVectorSprite(g, iconSheet, screenWidth >> 1, screenHeight >> 1, 8, resultIcon);
			// While the world is playing and no menu is open, the popup is skipped.
			if (world.isPlaying() && popupLines == null)
				break;
			drawPopup(g);
			break;
		case STATE_SPLASH: {
			drawVectorSprite(g, wipeEffects, screenWidth / 2, screenHeight / 2, frameCount, -1);
			String text = getLine(textTable[4], 6);
			int width = font.stringWidth(text);
			int x = (screenWidth / 2) - (width / 2);
			g.setColor(0x6cc634);
			int y = screenHeight - lineHeight * 2;
			g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
			y += lineHeight;
			g.drawString(getLine(textTable[5], 5), 2, y, Graphics.TOP | Graphics.LEFT);
			String right = getLine(textTable[5], 6);
			g.drawString(right, screenWidth - 2 - font.stringWidth(right), y, Graphics.TOP | Graphics.LEFT);
			break;
		}
		// Drawn only while showMessage has set wrappedLines and textRect.
		case STATE_MESSAGE:
			drawTextBox(g, wrappedLines, textRect);
			break;
		default:
			break;
		}
		// The bar covers the whole screen; for example, loadState 55 fills 58 * 55 / 100 = 31 px.
		if (loadState > 0 && showLoadBar) {
			// 加载进度条
			g.setColor(0);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.fillRect(0, 0, screenWidth, screenHeight);
			int w = 60, h = 5;
			int x = (screenWidth - w) >> 1;
			int y = screenHeight - 6 - 16;
			g.setColor(0xffffff);
			g.drawRect(x, y, w, h);
			g.setColor(0xff9a00);
			g.fillRect(x + 2, y + 2, (w - 2) * loadState / 100, 2);
		} else if (listItems != null) {
			// 画消息框
			int x = (screenWidth - menuWidth) / 2;
			// The box slides in through listViewHeight.
			short top = listViewHeight;
			int y2 = top + boxHeight;
			drawUntitledList(g, x, top, menuWidth, boxHeight, listItems, selectedIndex, iconIds);
			g.setClip(x, top, menuWidth, boxHeight);
			// Choices are drawn below the wrapped text, clipped to the box, with the selection
			// marked by side arrows.
			if (subItems != null) {
				// Choices start after all the text lines, so with long text they can fall below
				// the visible box.
				int y = top + (listItems.length * lineHeight + 2);
				int cx = x + menuWidth / 2;
				for (int i = 0; i < subItems.length && y < y2; y += lineHeight, i++) {
					int half = font.stringWidth(subItems[i]) / 2;
					drawShadowText(subItems[i], cx - half, y, g, i == subSelected ? 0x9200b1 : 0x700088, 0xcfcfcf);
					if (i == subSelected) {
						drawVectorSprite(g, iconSheet, cx - half - 2, y + lineHeight / 2, 2, 0);
						drawVectorSprite(g, iconSheet, cx + half + 2, y + lineHeight / 2, 2, 1);
					}
				}
			}
			int y = y2 - 2;
			g.setClip(0, 0, screenWidth, screenHeight);
			splitLines(textTable[5]);
			// With no close flags, a marker blinks: it is shown while frameCount / 3 % 3 is 1 or
			// 2.
			if ((scrollFlags & 7) == 0 && frameCount / 3 % 3 != 0)
				drawVectorSprite(g, iconSheet, screenWidth - 1, y2 + 2, 1, 2);
			// Bits 4 and 2 draw a marker at the bottom right, and bit 1 at the bottom left.
			if ((scrollFlags & 4) == 4)
				drawVectorSprite(g, iconSheet, screenWidth - 8, y, 1, 2);
			if ((scrollFlags & 2) == 2)
				drawVectorSprite(g, iconSheet, screenWidth - 8, y, 1, 2);
			if ((scrollFlags & 1) == 1)
				drawVectorSprite(g, iconSheet, 8, y, 1, 1);
		}
		// Black stripes wipeStep thick every 10 px across the screen. Modes 0 and 2 use vertical
		// stripes from the left or right of each 10 px cell, and modes 1 and 3 use horizontal ones
		// from the top or bottom.
		if (wipeMode >= 0) {
			// 画转场效果
			int pos = 0;
			boolean flag = true;
			while (flag) {
				int sx;
				int sy;
				short sw;
				short sh;
				// For example, mode 0 with wipeStep 4 fills x 0-3, 10-13, 20-23 and so on.
				switch (wipeMode) {
				case 1:
				case 3:
					// Stops once the next cell would reach within 10 px of the far edge.
					if (pos + 10 >= screenHeight)
						flag = false;
					sy = (wipeMode == 1) ? pos : screenHeight - pos - wipeStep;
					sx = 0;
					sw = screenWidth;
					sh = wipeStep;
					break;
				default:
					if (pos + 10 >= screenWidth)
						flag = false;
					sx = (wipeMode == 0) ? pos : screenWidth - pos - wipeStep;
					sy = 0;
					sw = wipeStep;
					sh = screenHeight;
					break;
				}
				g.setColor(0);
				g.fillRect(sx, sy, sw, sh);//黑帘
				// Cells are a fixed 10 px apart, so a wipeStep of 10 or more covers the screen.
				pos += 10;
			}
		}
	}

	//播放音频

	void playTrackLoop(int track, int n, boolean pause) {
		// With sound off, every player is stopped and nothing starts.
		if (!soundOn) {
			try {
				stopOtherSounds(-1);
			} catch (Exception e) {
			}
			return;
		}
		try {
			musicTrack = track;
			// pause true stops every other player first.
			if (pause)
				stopOtherSounds(track);//关其它
			// Players are created lazily from the track's path and type, and then kept.
			if (players[track] == null) {
				midiStream = getClass().getResourceAsStream(mediaTable[track * 2]);
				players[track] = Manager.createPlayer(midiStream, mediaTable[track * 2 + 1]);
			}
			// A player that is already running is not restarted, so repeated calls do not
			// retrigger it; n is the loop count.
			if (players[track].getState() != Player.STARTED) {
				players[track].setLoopCount(n);
				players[track].start();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Plays the track once.
	 */
	void playTrack(int track, boolean pause) {
		playTrackLoop(track, 1, pause);
	}

	/**
	 * Plays once without stopping other tracks; -1 is passed only to stop sound.
	 */
	void playTrackOnce(int i) {
		playTrackLoop(i, 1, false);
	}

	/**
	 * Fills container as [names, values, then strings and ints for each group], which matches
	 * readPackedValue's indexing. Read errors leave it partly filled, and the method always
	 * returns true.
	 */
	boolean loadTextTable(int index, Vector container) {
		// Old contents are dropped even if the read then fails.
		container.removeAllElements();
		InputStream in = getClass().getResourceAsStream(dataResource);
		DataInputStream ins = new DataInputStream(in);
		try {
			try {
				// Skips to the start of set index.
				ins.skip(levelOffsets[1][index]);
				// count is the number of descriptor names and values; groups is the number of
				// records.
				short count = ins.readShort();
				short groups = ins.readShort();
				String[] names = (String[]) readArray(ins, count, 0);
				int[] values = (int[]) readArray(ins, count, 1);
				// Element 1 (values) holds the packed descriptors that readPackedValue decodes.
				container.addElement(names);
				container.addElement(values);
				short strCount = ins.readShort();
				short intCount = ins.readShort();
				// Every group has the same strCount strings and intCount ints.
				for (int k = 0; k < groups; k++) {
					String[] ss = new String[strCount];
					for (int i = 0; i < strCount; i++)
						ss[i] = ins.readUTF();
					container.addElement(ss);
					int[] is = new int[intCount];
					for (int i = 0; i < intCount; i++)
						is[i] = ins.readInt();
					container.addElement(is);
				}
			} catch (Exception e) {
			}
			ins.close();
		} catch (Exception e) {
		}
		return true;
	}

	/**
	 * Reads level index into into. It returns false only when there is no level table or the index
	 * is out of range; read errors still return true with partial data. The previous level is
	 * released first.
	 */
	boolean loadLevel(int index, GameMap into, boolean flag) {//取关
		// 清空
		releaseLevel(into);
		// Release happens before this check, so a bad index still clears the old level.
		if (levelOffsets[5] == null || index < 0 || index >= levelOffsets[5].length)
			return false;
		InputStream in = getClass().getResourceAsStream(dataResource);
		DataInputStream ins = new DataInputStream(in);
		try {
			try {
				// Fields below must be read in this exact order.
				ins.skip(levelOffsets[5][index]);
				into.caption = ins.readUTF();
				// Image ids the level uses, counted in updateImageRefs after the stream closes.
				into.spriteBounds = (short[]) readArray(ins, 0, 2);
				String[] ss = (String[]) readArray(ins, 0, 0);
				int[] sd = (int[]) readArray(ins, 0, 1);
				// Always exactly 12 bytes.
				into.mapParams = new byte[12];
				ins.read(into.mapParams);
				// A fixed 5 ints with no length prefix.
				into.cellMask = (int[]) readArray(ins, 5, 1);
				// The count is in pairs, so twice as many shorts are read.
				short len = ins.readShort();
				if (len > 0)
					into.tileIds = (short[]) readArray(ins, len * 2, 2);
				// Two length-prefixed byte tables.
				for (int i = 0; i < 2; i++) {
					short size = ins.readShort();
					into.tileSets[i] = new byte[size];
					ins.read(into.tileSets[i]);
				}
				// Entry 0 of textTable and levelData holds the first string and int arrays read
				// above, and each layer follows them.
				short layerCount = ins.readShort();
				into.textTable = new String[layerCount + 1][];
				into.levelData = new int[layerCount + 1][];
				into.textTable[0] = ss;
				into.levelData[0] = sd;
				for (int i = 0; i < layerCount; i++) {
					into.textTable[i + 1] = (String[]) readArray(ins, 0, 0);
					into.levelData[i + 1] = (int[]) readArray(ins, 0, 1);
				}
				// Grid width and height are bytes, and each row is w ints.
				byte w = ins.readByte();
				byte h = ins.readByte();
				into.cellGrid = new int[h][];
				for (int i = 0; i < h; i++)
					into.cellGrid[i] = (int[]) readArray(ins, w, 1);
				// Derived from the grid size and map params; for example, w 10, h 8, params[6] 12
				// and params[9] 4 give 10 * 12 + 8 * 4 = 152.
				into.viewState[8] = (short) (w * into.mapParams[6] + h * into.mapParams[9]);
				into.viewState[9] = (short) (h * into.mapParams[8] + w * into.mapParams[7]);
				into.viewState[10] = (short) w;
				into.viewState[11] = (short) h;
			} catch (Exception e) {
			}
			ins.close();
			// flag true also frees unused images and loads missing ones now; false only counts.
			updateImageRefs(into.spriteBounds, flag ? 3 : 1);
		} catch (Exception e) {
		}
		return true;
	}

	/**
	 * Returns a short-length-prefixed byte block from section 2, or null if it cannot be read.
	 */
	byte[] readRawBytes(int index) {//读数据
		InputStream in = getClass().getResourceAsStream(dataResource);
		DataInputStream ins = new DataInputStream(in);
		byte[] result = null;
		try {
			try {
				ins.skip(levelOffsets[2][index]);
				result = new byte[ins.readShort()];
				ins.read(result);
			} catch (Exception e) {
			}
			ins.close();
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Replaces vs with set index: element 0 is a short[] of image ids and element 1 is an int[] of
	 * frames. flag true loads the images at once. It always returns true; after a failed read, vs
	 * stays empty.
	 */
	boolean loadSpriteSet(int index, Vector vs, boolean flag) {
		// The old set's refs are released before the new ones are added.
		clearShortVector(vs);
		InputStream in = getClass().getResourceAsStream(dataResource);
		DataInputStream ins = new DataInputStream(in);
		short[] sd = null;
		try {
			try {
				ins.skip(levelOffsets[4][index]);
				Object obj;
				obj = readArray(ins, 0, 2);
				sd = (short[]) obj;
				int[] sf;
				obj = readArray(ins, 0, 1);
				sf = (int[]) obj;
				// Both elements are added only after both reads succeed.
				vs.addElement(sd);
				vs.addElement(sf);
			} catch (Exception e) {
			}
			ins.close();
			// With flag false, new images are counted but loaded only by a later call with bit 2.
			updateImageRefs(sd, flag ? 3 : 1);
		} catch (Exception e) {
		}
		return true;
	}

	// 位 1: 增加/减少引用计数；位 2: 释放无引用图片并加载所需图片
	void updateImageRefs(short[] used, int op) {
		// A null used skips the counting and still runs the reload when bit 2 is set; ids out of
		// range are skipped, and a repeated id counts twice.
		if (used != null)
			for (int i = 0; i < used.length; i++) {
				short idx = used[i];
				if (idx < 0 || idx >= images.length)
					continue;
				if ((op & 1) != 0)
					imageRefCounts[idx]++;
				else
					imageRefCounts[idx]--;
			}
		// Frees images with no refs, then reads the missing ones from imgRes in index order.
		if ((op & 2) != 0) {
			int required = 0;
			for (int i = 0; i < imageRefCounts.length; i++) {
				// Counts of zero or below drop the image.
				if (imageRefCounts[i] <= 0) {
					images[i] = null;
					continue;
				}
				if (images[i] == null) {
					required++;
				}
			}
			// Nothing to load, so the stream is not opened.
			if (required <= 0)
				return;
			if (screenState > 1) {
				loadState = 10;
				repaintNow();
			}
			int loaded = 0;
			try {
				InputStream in = getClass().getResourceAsStream(imgRes);
				DataInputStream ins = new DataInputStream(in);
				// Images are stored one after another from levelOffsets[3][0].
				ins.skipBytes(levelOffsets[3][0]);
				for (int i = 0; i < imageRefCounts.length; i++) {
					if (imageRefCounts[i] > 0 && images[i] == null) {
						// Each image is a short length and its bytes, so reading it leaves the
						// stream at the next image's start.
						short size = ins.readShort();
						byte[] buf = new byte[size];
						ins.read(buf);
						images[i] = Image.createImage(buf, 0, size);
						loaded++;
						if (screenState > 1) {
							// For example, with 3 images to load, the bar reaches 40, 70 and then
							// 100.
							loadState = (byte) (10 + 90 * loaded / required);
							repaintNow();
						}
					} else if (i + 1 < imageRefCounts.length)
						ins.skipBytes(levelOffsets[3][i + 1] - levelOffsets[3][i]);
				}
				// -1 hides the bar; this also runs when loadState was 0 during logo loads.
				if (loadState >= 0) {
					loadState = -1;
					repaintNow();
				}
				ins.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Holds the logo for 10 ticks of 500 ms, loads the shared sets, creates the world and asks
	 * about sound. After that, it runs the 50 ms frame loop until quit.
	 */
	public void run() {
		// Counts down the logo; keyPressed can shorten this.
		frameCount = 10;
		while (frameCount > 0) {
			frameCount--;
			// Loads the menu background just as the loading screen appears.
			if (frameCount <= 0) {
				loadSpriteSet(1, wipeEffects, true);
				screenState = STATE_LOADING;
			}
			sleepFrame(500);
			repaintNow();
		}
		// Loaded before the world is created, because menus, lists and the radar draw from them.
		loadSpriteSet(2, iconSheet, true);
		loadSpriteSet(4, shipSprites, true);
		loadSpriteSet(5, choiceSprites, true);
		// Credits are wrapped once; the raw text is then released.
		creditLines = wrapText(textTable[3], screenWidth - 8);
		textTable[3] = null;
		// The level count is 0 when the level section is absent.
		world = new GameMap(this, levelOffsets[5] == null ? 0 : levelOffsets[5].length);
		screenState = STATE_MENU;
		repaintNow();
		// Settings are loaded while the menu background is shown.
		world.loadSettings();
		// 询问是否开启声音
		screenState = STATE_SPLASH;
		boolean flag = true;
		// Reset to true here; only the soft keys below end the prompt.
		soundOn = true;
		resetInput();
		while (flag) {
			// Keys are not reset here, and only the soft keys end the prompt.
			switch (pollKey()) {
			case KEY_SOFT_RIGHT:
				soundOn = false;
				flag = false;
				break;
			case KEY_SOFT_LEFT:
				soundOn = true;
				flag = false;
				break;
			default:
				break;
			}
			if (flag) {
				sleepFrame(50);
				repaintNow();
			}
		}
		screenState = STATE_MENU;
		try {
			// Each pass sleeps the rest of a 50 ms frame; for example, 20 ms of work gives a 30 ms
			// sleep.
			long lastTime = System.currentTimeMillis();
			while (!quit) {
				// While hidden, no state logic runs.
				if (paused) {
					sleepFrame(50);
				} else {
					switch (screenState) {
					// Main menu: one row near the bottom that cannot be cancelled, with %0
					// replaced by one of two fixed strings chosen by soundOn.
					case STATE_MENU: {
						String[] ss = { "\u5f00" };
						if (!soundOn)
							ss[0] = "\u5173";
						// 显示主菜单
						handleMenuAction(showMenu(splitLines(formatText(textTable[0], ss)), 1, -1, screenHeight - lineHeight * 2 - 10, false));
						// Drops any key left by the menu's last press.
						resetInput();
						break;
					}
					case STATE_GAME: {
						// The world gets every key, including 0 and -1000.
						int k = pollKey();
						// 更新世界
						if (world.update(k)) {
							// A true result from update returns to the menu and reloads its
							// background.
							screenState = STATE_MENU;
							loadSpriteSet(1, wipeEffects, true);
							break;
						}
						// The game menu opens only while the world is not playing.
						if (k != 0 && !world.isPlaying()) {
							switch (k) {
							// The game menu is centred, shows every row and can be cancelled,
							// which gives -1 and does nothing.
							case KEY_MENU:
							case KEY_SOFT_LEFT: {
								String[] ss = { "\u5f00" };
								if (!soundOn)
									ss[0] = "\u5173";
								// 显示游戏菜单
								handleMenuAction(showMenu(splitLines(formatText(textTable[1], ss)), 0, -1, -1, true));
								resetInput();
								break;
							}
							default:
								break;
							}
						}
						break;
					}
					// Saves settings before calling CatMID.quit.
					case STATE_EXIT:
						// 保存
						world.saveSettings();
						quit = true;
						// 退出
						CatMID.quit();
						break;
					default:
						break;
					}
				}
				long time = System.currentTimeMillis();
				// 等待下一帧
				if (time - lastTime < 50L)
					mainThread.sleep(50L - (time - lastTime));
				// Measured after the sleep, so time spent sleeping counts toward the next frame.
				lastTime = System.currentTimeMillis();
				frameCount++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * dir > 0 uncovers the screen by thinning the stripes from 9 px to below 0 and then switches
	 * the wipe off. dir < 0 covers it by thickening from 1 px past 10, and the wipe stays on. dir
	 * must not be 0, or neither loop's step changes.
	 */
	void runWipe(int dir) {
		// A random edge from 0 to 3 for each wipe.
		wipeMode = (byte) world.randomInt(4);
		if (dir > 0) {
			wipeStep = 9;
			// For example, dir 3 draws at 9, 6, 3 and 0.
			while (wipeStep >= 0) {
				world.dirtyFlags = 127;
				repaintNow();
				sleepFrame(10);
				wipeStep -= dir;
			}
			// The world is marked for redraw once the stripes are gone.
			wipeMode = -1;
			world.dirtyFlags = 127;
		} else {
			wipeStep = 1;
			// For example, dir -3 draws at 1, 4, 7 and 10 and leaves wipeStep at 13 with the
			// screen covered.
			while (wipeStep <= 10) {
				repaintNow();
				sleepFrame(10);
				wipeStep -= dir;
			}
		}
	}

	// keyMode: 位 1 左右键, 位 2 上下键, 位 4 循环
	static int moveCursorStep(int selectedIndex, int count, int key,
			int keyMode) {
		// For example, with count 5 and index 4, KEY_DOWN gives 0 in mode 6 and stays at 4 in mode
		// 2.
		if ((key == KEY_DOWN && (keyMode & 2) != 0) || (key == KEY_RIGHT && (keyMode & 1) != 0)) {
			if (selectedIndex + 1 < count)
				selectedIndex++;
			else if ((keyMode & 4) != 0)
				selectedIndex = 0;
		}
		// With count 0 and wrapping, up from 0 gives -1.
		if ((key == KEY_UP && (keyMode & 2) != 0) || (key == KEY_LEFT && (keyMode & 1) != 0)) {
			if (selectedIndex > 0)
				selectedIndex--;
			else if ((keyMode & 4) != 0)
				selectedIndex = count - 1;
		}
		return selectedIndex;
	}

	/**
	 * Scroll-only viewer for credits and help, with maxRows positions. Back, soft right or fire
	 * closes it and restores pss.
	 */
	private void runChoicePopup(int maxRows, byte pss) {
		// paint uses rowCount to decide on the down arrow.
		rowCount = (short) maxRows;
		selectedIndex = 0;
		int key;
		boolean flag = true;
		frameCount = 0;
		repaintNow();
		while (flag) {
			key = pollKey();
			if (key != 0) {
				// Mode 2 means up and down only, with no wrap.
				selectedIndex = moveCursorStep(selectedIndex, maxRows, key, 2);
				switch (key) {
				case KEY_BACK:
				case KEY_SOFT_RIGHT:
				case KEY_FIRE:
					flag = false;
					screenState = pss;
					resetInput();
					world.dirtyFlags = 127;
					break;
				default:
					break;
				}
				resetInput();
				repaintNow();
			}
			frameCount++;
			sleepFrame(50);
		}
	}

	/**
	 * Shows s with args as choices and returns the chosen index, or -1 unless the user confirmed;
	 * for example, a result of 0x201 returns 2.
	 */
	int parseValue(String s, String[] args) {
		int n = showMessageBox(s, CMD_CHECK, 0, args, null);
		if ((n & 0xff) != 1)
			return -1;
		return n >> 8;
	}

	/**
	 * Adds msk to each 8-bit channel and clamps to 0..255; for example, 0x80C0F0 with +40 gives
	 * 0xA8E8FF.
	 */
	void setTintedColor(Graphics g, int color, int msk) {
		int[] c = new int[3];
		for (int i = 0; i < 3; i++) {
			// c[0] is blue and c[2] is red, which is why they are passed to setColor in reverse.
			c[i] = (color >> (i << 3)) & 0xff;
			c[i] += msk;
			c[i] = Math.min(0xff, Math.max(0, c[i]));
		}
		g.setColor(c[2], c[1], c[0]);
	}

	// 底部消息框；flags 位 1 确认、位 2 取消、位 4 任意键关闭、位 8 关闭后重绘
	int showMessageBox(String text, int flags, int timeout, String[] choices, int[] icons) {
		// The box spans the whole width and slides up from the bottom. Results are 1 for confirm
		// or timeout, 2 for cancel and 4 for close; when choices are given, bits 8 and up carry
		// the chosen index.
		menuWidth = screenWidth;
		iconIds = icons;
		// Text is wrapped 8 px narrower than the box, and narrower still by the icon's width.
		int textWidth = menuWidth - 8;
		int minHeight = lineHeight * 2;
		// With an icon, the box is at least the icon's height instead of two lines.
		if (iconIds != null) {
			short[] sd = { 0, 0, 0, 0 };
			unionBounds(0, 0, iconIds[0], sd, -1);
			textWidth -= sd[2] - sd[0];
			minHeight = sd[3] - sd[1];
		}
		// paint and the key switch below read these flags.
		scrollFlags = (byte) flags;
		listItems = wrapText(text, textWidth);
		subItems = choices;
		// At least minHeight, then limited to two lines below.
		boxHeight = (short) Math.max(listItems.length * lineHeight, minHeight);
		int maxHeight = lineHeight * 2;
		if (boxHeight > maxHeight) {
			// Extra lines become scroll positions; for example, 5 lines at 15 px give 75 > 30, so
			// rowCount is 45 / 15 + 1 = 4.
			rowCount = (boxHeight - maxHeight) / lineHeight + 1;
			boxHeight = (short) maxHeight;
		} else {
			rowCount = 0;
		}
		int result = 0;
		selectedIndex = 0;
		subSelected = 0;
		// Each frame's step grows by 4; for example, a 30 px box on a 220 px screen rests at 186
		// and passes 216, 208, 196 and then 186, clamped from 180.
		int step = 4;
		listViewHeight = screenHeight;
		int top = screenHeight - boxHeight - 4;
		// 从屏幕底部滑入
		while (listViewHeight > top) {
			// The box slides in before any keys are read.
			listViewHeight -= step;
			if (listViewHeight < top)
				listViewHeight = (short) top;
			step += 4;
			repaintNow();
			sleepFrame(10);
		}
		int ticks = 0;
		resetInput();
		// Stays open until a close key is pressed or the timeout passes.
		while (result == 0) {
			int key = pollKey();
			if (key != 0) {
				if (choices != null) {
					// Mode 6 means up and down, wrapping; scrolling follows the choice only one
					// way.
					subSelected = (byte) moveCursorStep(subSelected, choices.length, key, 6);
					if (rowCount > 0 && choices.length - subSelected > rowCount - selectedIndex)
						selectedIndex++;
				} else if (rowCount > 0) {
					// Without choices, up and down scroll the text.
					selectedIndex = moveCursorStep(selectedIndex, rowCount, key, 2);
				}
				switch (key) {
				// With no close bits, both soft keys give 4; bit 2 gives 2 here, and bit 4 gives
				// 4.
				case KEY_BACK:
				case KEY_SOFT_RIGHT:
					if ((scrollFlags & 7) == 0)
						result = 4;
					// The break keeps result 2 when bit 4 is also set.
					if ((scrollFlags & 2) == 2) {
						result = 2;
						break;
					}
					if ((scrollFlags & 4) == 4)
						result = 4;
					break;
				// Bit 1 gives 1, but bit 4 gives 4 even when bit 1 is also set.
				case KEY_SOFT_LEFT:
				case KEY_FIRE:
					if ((scrollFlags & 7) == 0)
						result = 4;
					if ((scrollFlags & 1) == 1)
						result = 1;
					if ((scrollFlags & 4) == 4)
						result = 4;
					break;
				default:
					break;
				}
			}
			repaintNow();
			sleepFrame(50);
			ticks++;
			frameCount++;
			// timeout is counted in 50 ms polls, and it closes the box only when bit 4 is set or
			// flags are 0.
			if (timeout > 0 && (ticks > timeout && ((scrollFlags & 4) == 4 || scrollFlags == 0)))
				result = 1;
		}
		resetInput();
		iconIds = null;
		// The choice index is packed above the low byte, which parseValue unpacks.
		if (subItems != null)
			result |= subSelected << 8;
		listItems = null;
		subItems = null;
		// Only bit 8 redraws the screen after the box closes.
		if ((flags & 8) != 0) {
			world.dirtyFlags = 127;
			repaintNow();
		}
		return result;
	}

	/**
	 * Shows title and info in the game-screen list popup until back, soft right or fire is
	 * pressed; paint draws it while title is non-null.
	 */
	void showHint(String title, String info) {
		int h = lineHeight;
		int lines = (short) (popupHeight / h + 1);
		// Wrapped to the popup width computed at construction.
		bodyLines = wrapText(info, popupWidth);
		if (lines > info.length())
			lines = info.length();
		if (lines > popupHeight / h)
			lines = 0;
		// title being non-null is what makes paint draw the popup.
		this.title = title;
		rowCount = (short) lines;
		selectedIndex = 0;
		boolean cond = true;
		frameCount = 0;
		repaintNow();
		// A key is read at most once per 50 ms poll.
		while (cond) {
			int k = pollKey();
			if (k != 0) {
				// Mode 2 means up and down without wrapping.
				selectedIndex = moveCursorStep(selectedIndex, lines, k, 2);
				switch (k) {
				case KEY_BACK:
				case KEY_SOFT_RIGHT:
				case KEY_FIRE:
					cond = false;
					this.title = null;
					resetInput();
					world.dirtyFlags = 127;
					break;
				default:
					break;
				}
				// 重绘
				repaintNow();
			}
			// 延时
			frameCount++;
			sleepFrame(50);
		}
	}

	/**
	 * Marks the world for full redraw when the canvas is shown again, provided the world exists.
	 */
	protected void showNotify() {
		paused = false;
		// world is null until run has created it.
		if (world != null)
			world.dirtyFlags = 0x007f;
	}

	/**
	 * Shows the icon for 10 frames, about 500 ms. Result 0 plays track 9 and advances the level;
	 * anything else halts.
	 */
	public void endLevel(byte result) {
		// paint draws this icon while it is 0 or above.
		this.resultIcon = result;
		int i = 10;
		while (i > 0) {
			i--;
			repaintNow();
			sleepFrame(50);
		}
		// Only result 0 plays the cue and advances levelId.
		if (result == 0) {
			playTrackOnce(9);
			world.levelId++;
		} else {
			world.halted = true;
		}
		// Clearing it stops paint from drawing the icon.
		resultIcon = -1;
	}

	/**
	 * Sleeps the calling thread; Thread.sleep is static, and an interrupt just ends the sleep
	 * early.
	 */
	void sleepFrame(int i) {
		try {
			mainThread.sleep(i);
		} catch (Exception e) {
		}
	}

	/**
	 * Wraps by character width: each character is added until the line would be wider than i, and
	 * then a new line starts with that character. '\n' forces a break.
	 */
	String[] wrapText(String s, int i) {
		// 按字体宽度折行
		Vector row = new Vector();
		// A character wider than i on its own first emits an empty line.
		String line = "", word;
		int len = s.length();
		char c;
		int w;
		for (int i2 = 0; i2 < len; i2++) {
			c = s.charAt(i2);
			// Consecutive newlines keep their empty lines.
			if (c == '\n') {
				row.addElement(line);
				line = "";
				continue;
			}
			word = line + c;
			w = font.stringWidth(word);
			// Breaks fall between characters, not at spaces.
			if (w > i) {
				row.addElement(line);
				line = "" + c;
				continue;
			}
			line = word;
		}
		// A trailing newline adds no final empty line.
		if (line.length() > 0)
			row.addElement(line);
		String[] arr = new String[row.size()];
		for (int i2 = 0; i2 < row.size(); i2++)
			arr[i2] = (String) row.elementAt(i2);
		row.removeAllElements();
		return arr;
	}

	/**
	 * Splits on newlines, but a newline at position 0 stops the loop, so an empty line and
	 * everything after it, that newline included, become the last element.
	 */
	String[] splitLines(String t) {
		Vector lines = new Vector();
		String[] array;
		int i;
		// For example, "a\nb" gives {"a", "b"}, and "a\n\nb" gives {"a", "\nb"}.
		while ((i = t.indexOf('\n')) > 0) {
			lines.addElement(t.substring(0, i));
			t = t.substring(i + 1);
		}
		// The last piece is always added, so "" gives {""}.
		lines.addElement(t);
		array = new String[lines.size()];
		for (int i2 = 0; i2 < lines.size(); i2++)
			array[i2] = (String) lines.elementAt(i2);
		lines.removeAllElements();
		return array;
	}

	/**
	 * A t of -1 stops every created player.
	 */
	void stopOtherSounds(int t) throws Exception {
		for (int i = 0; i < players.length; i++)
			if (i != t && players[i] != null)
				players[i].stop();
	}

	void repaintNow() {
		repaint();
		// Blocks until paint has run, so each loop's frame is drawn before it sleeps.
		serviceRepaints();
	}

	/**
	 * Reads or, when flag is true, writes one field of group index in a container built by
	 * loadTextTable. datum picks a descriptor from element 1: bits 0-7 are the type (0 for a
	 * string), bits 8-15 the slot, bits 16-23 the bit offset and bits 24-31 the bit length.
	 */
	int readPackedValue(Vector vs, int index, int datum, int val, String[] ss, boolean flag) {
		// Group index's strings are at element index*2+2 and its ints one element later.
		index = index * 2 + 2;
		if (index + 1 >= vs.size())
			return 0;
		// A missing group or descriptor returns 0, which cannot be told apart from a stored 0.
		int[] dd = (int[]) vs.elementAt(1);
		if (datum >= dd.length)
			return 0;
		byte map = 0;
		int cd = dd[datum];
		int one = cd >> 0x8 & 0x000000ff;
		int off = cd >> 0x10 & 0x000000ff;
		int len = cd >> 0x18 & 0x000000ff;
		byte type = (byte) (cd & 0x000000ff);
		// String fields are copied through ss[0] in the direction flag gives, and the method
		// returns 0.
		if (type == map) {
			// 字符串字段
			if (ss != null) {
				if (flag)
					((String[]) vs.elementAt(index))[one] = ss[0];
				else
					ss[0] = ((String[]) vs.elementAt(index))[one];
			}
		} else {
			// The int field lives in bits off to off+len-1 of other[one].
			int[] other = (int[]) vs.elementAt(index + 1);
			int mask;
			if (!flag) {
				// 读取位段
				int result = other[one] >> off;
				// For example, cd 0x04050201 (length 4, offset 5, slot 2) with other[2] = 0x1E0
				// gives 0x1E0 >> 5 = 15, masked to 15.
				if (len >= 0x20)
					return result;
				mask = (1 << len) - 1;
				return result & mask;
			}
			// 写入
			mask = val;
			// A length of 32 or more replaces the whole int.
			if (len >= 0x20)
				other[one] = mask;
			else {
				// In that example, writing 3 clears bits 5-8 and sets them to 0x60.
				int m = (1 << len) - 1;
				mask &= m;
				other[one] &= ~(m << off);
				other[one] |= (mask << off);
			}
		}
		return 0;
	}

	/**
	 * Writes the layout readArray reads back: a short length, then the elements. A null arr writes
	 * length 0, which readArray returns as null.
	 */
	protected void writeArray(DataOutputStream out, Object arr, int tp) throws Exception {
		// Null and empty arrays both come back from readArray as null.
		if (arr == null) {
			out.writeShort(0);
			return;
		}
		switch (tp) {
		case 0:
			String[] t = (String[]) arr;
			out.writeShort(t.length);
			for (int i = 0; i < t.length; i++)
				out.writeUTF(t[i]);
			break;
		case 1:
			int[] sd = (int[]) arr;
			out.writeShort(sd.length);
			for (int i = 0; i < sd.length; i++)
				out.writeInt(sd[i]);
			break;
		case 2:
			short[] sf = (short[]) arr;
			out.writeShort(sf.length);
			for (int i = 0; i < sf.length; i++)
				out.writeShort(sf[i]);
			break;
		case 3:
			byte[] b = (byte[]) arr;
			out.writeShort(b.length);
			out.write(b);
			break;
		default:
			break;
		}

	}

}
