/*
 * Builds the game's data pack in memory and writes it to src/main/resources, along with silent
 * sound files. sprite, part and row fill the shared images, spriteData and frameTable lists, and
 * layer records tags and frame sets. Sprite sets, text tables and levels are then encoded as byte
 * sections. header writes all the shared lists, so every sprite, row and layer must exist before
 * it runs. The header is built twice: once to learn its length and place the sections after it,
 * then again with the real offsets. The second build is the same length, because only fixed-width
 * int values changed.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's data pack: src/main/resources/res.png (the pack that GameCanvas reads),
 * resimg.png (its images) and the silent sound files of GameCanvas.mediaTable.
 * Run from the repository root: java tools/MakePack.java
 *
 * All art is placeholder: each sprite is a plain block of one colour, and the sounds are silence.
 * The same input always writes the same bytes.
 */
public class MakePack {

	/**
	 * Output directory, relative to the working directory; write creates it if it is missing.
	 */
	static final String OUT = "src/main/resources/";

	// ---- sprites and images ----

	static List<byte[]> images = new ArrayList<>();
	/**
	 * Two words per sprite, in the index order that part refers to.
	 */
	static List<int[]> spriteData = new ArrayList<>();
	/**
	 * Rows of parts, referred to by index with bit 31 set.
	 */
	static List<int[]> frameTable = new ArrayList<>();

	/** A sprite drawn from its own image: a w x h block of one colour. */
	static int sprite(int w, int h, int rgb) {
		// The image is as wide as the sprite, so there is only one cell.
		return sprite(w, h, w, rgb);
	}

	/** imageWidth > w makes a strip whose cells drawNumber reaches by shifting the source x. */
	static int sprite(int w, int h, int imageWidth, int rgb) {
		// Fills every pixel of the full image width, so each cell of a strip has the same colour.
		BufferedImage img = new BufferedImage(imageWidth, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < imageWidth; x++)
				img.setRGB(x, y, rgb);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", png);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		images.add(png.toByteArray());
		// Image index, stored in the top 8 bits of word 0, which is where imagesOf reads it back.
		int image = images.size() - 1;
		// word 0: image index, source x and y biased by 2048; word 1: draw flag 0, width, height
		spriteData.add(new int[] { image << 24 | 2048 << 12 | 2048, w << 12 | h });
		return spriteData.size() - 1;
	}

	/** One part: the sprite, moved by dx, dy from the drawing point (both biased by 512). */
	static int part(int spr, int dx, int dy) {
		// Example: part(arrow, 0, -4) stores 512 and 508 in its two 10-bit fields. The sprite
		// index starts at bit 20, and bit 31 stays clear while the index is below 2048, which
		// keeps a part distinct from a row.
		return spr << 20 | (dx + 512) << 10 | (dy + 512);
	}

	/** Several parts drawn together: a frameTable row, referred to with bit 31 set. */
	static int row(int... parts) {
		frameTable.add(parts);
		// Bit 31 makes the entry negative, which imagesOf tests with entry >> 31.
		return 0x80000000 | (frameTable.size() - 1);
	}

	/** The image indices that the parts of these entries use. */
	static short[] imagesOf(int[]... sets) {
		List<Short> used = new ArrayList<>();
		for (int[] set : sets)
			for (int entry : set) {
				// For a negative entry the arithmetic shift gives -1, so rows are expanded into
				// their parts and single parts are wrapped. Rows hold plain parts only, so one
				// level of expansion is enough.
				int[] parts = entry >> 31 != 0 ? frameTable.get(entry & 0x7fffffff) : new int[] { entry };
				for (int p : parts) {
					// The 11-bit sprite index, then that sprite's image index.
					short img = (short) (spriteData.get(p >> 20 & 0x7ff)[0] >> 24 & 0xff);
					// Keeps each image once, in the order it was first used.
					if (!used.contains(img))
						used.add(img);
				}
			}
		short[] r = new short[used.size()];
		for (int i = 0; i < r.length; i++)
			r[i] = used.get(i);
		return r;
	}

	static int[] repeat(int entry, int n) {
		int[] r = new int[n];
		for (int i = 0; i < n; i++)
			r[i] = entry;
		return r;
	}

	// Screen step along each facing: 0 down-right, 1 up-right, 2 up-left, 3 down-left.
	static final int[][] STEP = { { 2, 1 }, { 2, -1 }, { -2, -1 }, { -2, 1 } };

	// ---- script commands: event << 28 | bit 27 (compare varState) | selector << 24 | opcode << 20 ----

	static int cmd(int event, int selector, int opcode, int payload) {
		// The same layout as ScriptRulesTest.cmd, with bit 27 always clear, so selectors here
		// always compare with varEntity.
		return event << 28 | selector << 24 | opcode << 20 | payload;
	}

	static int text(int event, int selector, int index) {
		return cmd(event, selector, 0, index << 10);
	}

	static int changeLevel(int event, int level, int col, int row, int dir) {
		// Example: changeLevel(12, 1, 4, 16, 2) gives payload 4096 + 512 + 64 + 2 = 4674: 5 bits
		// each for column and row, 2 for facing.
		return cmd(event, 0, 1, level << 12 | col << 7 | row << 2 | dir);
	}

	static int timer(int event, int ticks) {
		return cmd(event, 0, 2, ticks);
	}

	/** page 0 is the current map. */
	static int store(int event, int selector, int slot, int value) {
		// Page field at bit 12, slot at bit 4 and value in the low 4 bits.
		return cmd(event, selector, 3, 0 << 12 | slot << 4 | value);
	}

	static int hostAction(int event, int value) {
		return cmd(event, 0, 4, value);
	}

	static int actorAction(int event, int dir) {
		return cmd(event, 0, 5, dir);
	}

	static int message(int event, int index) {
		return cmd(event, 0, 6, index << 10 | 500);
	}

	static int counter(int event, int mode, int remaining) {
		// The runtime subtracts 832 again: 2 is stored as 834, and level 2's 191 as 1023.
		return cmd(event, 0, 7, mode << 14 | (remaining + 832));
	}

	static int mapStore(int event, int page, int slot, int value) {
		// Unlike store, the slot is in the low 5 bits and the value above it.
		return cmd(event, 0, 8, page << 10 | value << 5 | slot);
	}

	static int save(int event, int slot) {
		return cmd(event, 0, 9, slot);
	}

	static int flag(int event, int bit, int value) {
		return cmd(event, 0, 10, bit << 1 | value);
	}

	static int enemyAction(int event, int slot, int patrolDirection, int patrolDistance) {
		return cmd(event, 0, 11, slot << 14 | patrolDirection << 8 | patrolDistance);
	}

	static int placePlayer(int event, int col, int row) {
		return cmd(event, 0, 13, col << 10 | row << 4);
	}

	static int enemyMode(int event, int mode, int slot, int fallback, int aimTime) {
		return cmd(event, 0, 14, mode << 15 | slot << 10 | fallback << 7 | aimTime);
	}

	// ---- layer tags: delay | range or type << 4 | count << 10 | half width << 16 | half height << 24 ----

	static int tag(int delay, int type, int count, int halfWidth, int halfHeight) {
		// Example: tag(2, 1, 1, 6, 8) = 2 | 16 | 1024 | 6 << 16 | 8 << 24, the tag of the free
		// infantry.
		return delay | type << 4 | count << 10 | halfWidth << 16 | halfHeight << 24;
	}

	static List<Integer> layerTags = new ArrayList<>();
	static List<int[][]> layers = new ArrayList<>();

	static int layer(int tag, int[][] frames) {
		// Tags and frame sets are appended together, so one index selects both.
		layerTags.add(tag);
		layers.add(frames);
		return layers.size() - 1;
	}

	public static void main(String[] args) throws Exception {
		// ---- menus and screens ----
		int logo = sprite(100, 40, 0x2e7d32);
		int menuBack = sprite(176, 220, 0x0d2503);
		// A 56-pixel strip of fourteen 4-pixel cells; drawNumber picks a cell by its source x.
		int digit = sprite(4, 6, 13 * 4 + 4, 0xffffff);
		int arrow = sprite(6, 4, 0x6cc634);
		int confirm = sprite(6, 6, 0x6cc634);
		int back = sprite(6, 6, 0xc64034);
		int icon = sprite(16, 16, 0xe7b656);
		int alert = sprite(16, 16, 0xc64034);
		int info = sprite(16, 16, 0x3470c6);
		int listHeader = sprite(176, 6, 0x1a511a);
		int cursor = sprite(12, 12, 0xffff00);
		int locked = sprite(12, 12, 0xff0000);
		int win = sprite(60, 24, 0x6cc634);
		int lose = sprite(60, 24, 0xc64034);
		int helpPicture = sprite(80, 30, 0x305030);
		int briefing = sprite(100, 50, 0x24405a);
		int report = sprite(100, 50, 0x2e7d32);
		int ending = sprite(100, 50, 0x7a5a14);

		int[] hullColours = { 0x8a8a40, 0x6a7a30, 0x5a6a6a, 0x806040, 0x404a60, 0x707070 };
		int[] turretColours = { 0xd0d0a0, 0xb0b080, 0xe08030, 0xa0a0e0, 0x40e0e0, 0xe04040, 0xe0e0e0, 0x909090 };
		int[] hulls = new int[6];
		int[] turrets = new int[8];
		for (int i = 0; i < 6; i++)
			hulls[i] = sprite(24, 14, hullColours[i]);
		for (int i = 0; i < 8; i++)
			turrets[i] = sprite(12, 6, turretColours[i]);

		// radar screen
		int radarShip = sprite(90, 70, 0x1b8139);
		int radarSlot = sprite(28, 18, 0x0d2503);
		int radarNeighbour = sprite(10, 8, 0x0d2503);
		int radarLight = sprite(4, 4, 0x01d83a);
		int radarMark = sprite(32, 4, 0x01d83a);
		int radarInfo = sprite(60, 8, 0x1b8139);
		int heavy = sprite(20, 12, 0xe7b656);
		int lockedChoice = sprite(20, 12, 0xc64034);

		// ---- the level's things ----
		int tileA = sprite(48, 24, 0x4a7a30);
		int tileB = sprite(48, 24, 0x55873a);
		int flash = sprite(6, 6, 0xffe060);
		int blast = sprite(24, 24, 0xff8000);
		int shell = sprite(4, 4, 0xffff80);
		int flame = sprite(12, 12, 0xff6020);
		int bomb = sprite(8, 12, 0x303030);
		int spark = sprite(10, 10, 0xffd040);
		int enemyHull = sprite(24, 14, 0x8a3030);
		int enemyTurret = sprite(12, 6, 0xc05050);
		int soldier = sprite(8, 12, 0x3a5a20);
		int officer = sprite(10, 14, 0x20305a);
		int fallen = sprite(12, 6, 0x2a3a18);
		int bunker = sprite(32, 24, 0x807060);
		int bunkerBehind = sprite(32, 24, 0x605548);
		int ruin = sprite(32, 24, 0x504840);
		int ruinBehind = sprite(32, 24, 0x3c3630);
		int depot = sprite(32, 24, 0x706050);
		int depotGround = sprite(40, 16, 0x5a4a3a);
		int tower = sprite(24, 24, 0x606070);
		int towerUp = sprite(24, 32, 0x707088);
		int wreckA = sprite(32, 16, 0x3a3a3a);
		int wreckB = sprite(28, 18, 0x444030);

		// ---- sprite sets (offset table 4) ----
		List<int[]> spriteSets = new ArrayList<>();
		// 0 logo, 1 menu background
		spriteSets.add(new int[] { part(logo, 0, 0) });
		spriteSets.add(new int[] { part(menuBack, 0, 0) });
		// 2 icon sheet
		spriteSets.add(new int[] {
				part(digit, 0, 0),
				row(part(arrow, 0, -4), part(confirm, 0, -4), part(back, 0, -4), part(arrow, 0, -4)),
				row(part(arrow, -3, 0), part(arrow, 3, 0)),
				part(icon, 10, 10), part(alert, 10, 10), part(info, 10, 10),
				part(listHeader, 0, 3),
				row(part(cursor, 0, 0), part(locked, 0, 0)),
				row(part(win, 0, 0), part(lose, 0, 0)) });
		// 3 help
		spriteSets.add(new int[] { part(helpPicture, 0, 0) });
		// 4 radar ship: entry 0 the ship, the slot (part 1), 3 turret neighbours and 4 hull neighbours;
		// entry 1 two lights and the two selected marks; entries 2..7 hull notes, 8..15 turret notes
		int[] ship = new int[16];
		// The first part is the ship at the origin, followed by the slot and seven neighbours; the
		// offsets place three neighbours left and four right.
		ship[0] = row(part(radarShip, 0, 0), part(radarSlot, 0, 0),
				part(radarNeighbour, -36, -20), part(radarNeighbour, -36, 0), part(radarNeighbour, -36, 20),
				part(radarNeighbour, 36, -24), part(radarNeighbour, 36, -8), part(radarNeighbour, 36, 8),
				part(radarNeighbour, 36, 24));
		ship[1] = row(part(radarLight, -40, -30), part(radarLight, 40, -30), part(radarMark, 0, 40), part(radarMark, 0, 46));
		// Notes 2 to 7 are drawn at y 56, notes 8 to 15 at y 66.
		for (int i = 2; i < 16; i++)
			ship[i] = part(radarInfo, 0, i < 8 ? 56 : 66);
		spriteSets.add(ship);
		// 5 radar choices: entry 0 the hulls, then too heavy (6) and locked (7); entry 1 the turrets
		int[] hullChoices = new int[8];
		int[] turretChoices = new int[8];
		for (int i = 0; i < 6; i++)
			hullChoices[i] = part(hulls[i], 0, 0);
		hullChoices[6] = part(heavy, 0, 0);
		hullChoices[7] = part(lockedChoice, 0, 0);
		for (int i = 0; i < 8; i++)
			turretChoices[i] = part(turrets[i], 0, 0);
		// Each entry is one row, so a whole column of choices is a single frameTable entry.
		spriteSets.add(new int[] { row(hullChoices), row(turretChoices) });
		// 6..8 the pictures of script command 6's messages
		spriteSets.add(new int[] { part(briefing, 0, 0) });
		spriteSets.add(new int[] { part(report, 0, 0) });
		spriteSets.add(new int[] { part(ending, 0, 0) });

		// ---- layers ----
		// 0 the player: sets 0..23 hulls (hull * 4 + facing), 24..87 turrets
		// ((kind * 2 + 6 + firing) * 4 + facing), 88 the death
		int[][] player = new int[89][];
		// Each hull set has two frames, the second one pixel lower.
		for (int h = 0; h < 6; h++)
			for (int f = 0; f < 4; f++)
				player[h * 4 + f] = new int[] { part(hulls[h], 0, 0), part(hulls[h], 0, 1) };
		for (int k = 0; k < 8; k++)
			for (int f = 0; f < 4; f++) {
				// The turret sits two screen steps along its facing, and the muzzle flash six
				// steps along it.
				int barrel = part(turrets[k], STEP[f][0] * 2, STEP[f][1] * 2);
				int muzzle = part(flash, STEP[f][0] * 6, STEP[f][1] * 6);
				// Example: kind 3, facing 2 uses set (3 * 2 + 6) * 4 + 2 = 50 when still and (3 *
				// 2 + 7) * 4 + 2 = 54 when firing.
				player[(k * 2 + 6) * 4 + f] = new int[] { barrel };
				// The firing set shows the flash in frames 0 and 2, and the bare barrel between
				// them.
				player[(k * 2 + 7) * 4 + f] = new int[] { row(barrel, muzzle), barrel, row(barrel, muzzle) };
			}
		// Set 88 is the death: three blast frames, then the fallen body.
		player[88] = new int[] { part(blast, 0, 0), part(blast, 0, -2), part(blast, 0, -4), part(fallen, 0, 0) };
		layer(tag(0, 0, 0, 12, 12), player);

		// 1..11 projectiles of kinds 0..10: sets 0..3 flying, 4 the impact
		for (int kind = 0; kind <= 10; kind++) {
			// Kind 2 uses the flame sprite and kind 10 the bomb; every other kind uses the shell.
			int body = kind == 2 ? flame : kind == 10 ? bomb : shell;
			int[][] frames = new int[5][];
			for (int f = 0; f < 4; f++)
				frames[f] = kind == 2 ? repeat(part(body, STEP[f][0] * 4, STEP[f][1] * 4), 4) : new int[] { part(body, 0, 0) };
			frames[4] = new int[] { part(spark, 0, 0), part(spark, 0, -2), part(blast, 0, 0) };
			layer(tag(0, 0, 0, 4, 4), frames);
		}

		// 12 enemy tank (Enemy2, type 2, weapon kind 0): sets 0..3 moving, 4..7 firing, 8 the death
		int[][] tank = new int[9][];
		for (int f = 0; f < 4; f++) {
			// A shared turret-on-hull row, reused as frame 1 of the firing set.
			int body = row(part(enemyHull, 0, 0), part(enemyTurret, STEP[f][0] * 2, STEP[f][1] * 2));
			// Frame 1 moves the hull and turret down one pixel together.
			tank[f] = new int[] { body, row(part(enemyHull, 0, 1), part(enemyTurret, STEP[f][0] * 2, STEP[f][1] * 2 + 1)) };
			tank[4 + f] = new int[] { row(part(enemyHull, 0, 0), part(enemyTurret, STEP[f][0] * 2, STEP[f][1] * 2),
					part(flash, STEP[f][0] * 6, STEP[f][1] * 6)), body };
		}
		// The death ends on the second wreck sprite.
		tank[8] = new int[] { part(blast, 0, 0), part(blast, 0, -2), part(wreckB, 0, 0) };
		layer(tag(0, 2, 0, 12, 12), tank);

		// 13, 14 infantry (CatUnit, type 1), free (count 1) and locked (count 0): sets 0..15 walk and
		// aim (stance * 4 + aiming * 8 + facing), 16..23 dying, 24..31 killed at once, 32..35 recoil,
		// 36..39 calling the air strike
		for (int u = 0; u < 2; u++) {
			int body = u == 0 ? soldier : officer;
			int[][] frames = new int[40][];
			for (int s = 0; s < 16; s++)
				frames[s] = new int[] { part(body, 0, 0), part(body, 0, -1) };
			for (int s = 16; s < 32; s++)
				frames[s] = new int[] { part(body, 0, 0), part(spark, 0, 0), part(fallen, 0, 3) };
			for (int s = 32; s < 36; s++)
				frames[s] = new int[] { part(body, 0, 0), part(body, 0, 1) };
			for (int s = 36; s < 40; s++)
				frames[s] = new int[] { row(part(body, 0, 0), part(flash, 4, -8)), part(body, 0, 0) };
			// Delay 2, type 1. The soldier's count of 1 makes it free and the officer's count of 0
			// makes it locked.
			layer(tag(2, 1, u == 0 ? 1 : 0, 6, 8), frames);
		}

		// 15 structure kind 10 (count 1): poses 0 and 1 whole (1 while the tank is behind it), 2 and 3
		// ruined, 4 falling
		layer(tag(0, 10, 1, 16, 12), new int[][] {
				{ part(bunker, 0, 0) }, { part(bunkerBehind, 0, 0) },
				{ part(ruin, 0, 0) }, { part(ruinBehind, 0, 0) },
				{ part(blast, 0, 0), part(blast, 0, -4), part(ruin, 0, 0) } });
		// 16 structure kind 11 whose count 17 names its partner, type id 18 (17 in tileSets[1])
		layer(tag(0, 11, 17, 16, 12), new int[][] { { part(depot, 0, 0) } });
		// 17 the partner: kind 12 lies beneath the others
		layer(tag(0, 12, 0, 20, 8), new int[][] { { part(depotGround, 0, 10) } });
		// 18 structure kind 13 (count 1): 0 down, 1 rising, 2 up, 3 firing, 4 lowering, 5 falling
		layer(tag(0, 13, 1, 12, 12), new int[][] {
				{ part(tower, 0, 0) },
				{ part(tower, 0, 0), part(towerUp, 0, -4), part(towerUp, 0, -4) },
				{ part(towerUp, 0, -4) },
				{ row(part(towerUp, 0, -4), part(flash, -12, 0)), part(towerUp, 0, -4) },
				{ part(towerUp, 0, -4), part(tower, 0, 0) },
				{ part(blast, 0, 0), part(blast, 0, -4), part(wreckA, 0, 4) } });
		// 19, 20 the wrecks that spawnWreck places (type ids 28 and 29)
		int wreck1 = layer(tag(0, 12, 0, 16, 8), new int[][] { { part(wreckA, 0, 0) } });
		// Both wrecks use type 12 in their tags and are reached only through types[27] and
		// types[28].
		int wreck2 = layer(tag(0, 12, 0, 16, 8), new int[][] { { part(wreckB, 0, 0) } });

		// tileSets[1]: type id - 1 to layer. 0 player, 1..11 projectiles, 12 tank, 13 infantry,
		// 14 locked infantry, 15 kind 10, 16 kind 11, 17 partner, 18 kind 13, 19..26 unused,
		// 27 and 28 wrecks
		byte[] types = new byte[29];
		// Layers 0 to 18 were created in this order, so type id i + 1 maps to layer i. Entries 19
		// to 26 keep the byte default of 0.
		for (int i = 0; i <= 18; i++)
			types[i] = (byte) i;
		// Layer indices returned by layer, here 19 and 20.
		types[27] = (byte) wreck1;
		types[28] = (byte) wreck2;
		// Type ids, one above their tileSets[1] index: TANK 13 is layer 12, and TOWER 19 is layer
		// 18.
		final int TANK = 13, SOLDIER = 14, OFFICER = 15, BUNKER = 16, DEPOT = 17, TOWER = 19;

		// ---- text tables (offset table 1) ----
		List<byte[]> textTables = new ArrayList<>();
		// 0 mapGrid: rows kind * 2 and kind * 2 + 1 hold the turret's x and y offset for each hull
		// and facing (column hull * 4 + facing); the turret sits on the hull's centre
		String[] gridColumns = new String[24];
		// Column names such as hull2facing3, one for each of the 24 hull-and-facing pairs.
		for (int j = 0; j < 24; j++)
			gridColumns[j] = "hull" + j / 4 + "facing" + j % 4;
		// Twenty rows of zeros: an x and a y row for each of kinds 0 to 9, so every turret sits on
		// its hull's centre.
		textTables.add(intTable(gridColumns, new int[20][24]));
		// 1 spawnTable: where the shot leaves the turret, along the facing
		int[][] muzzles = new int[11][];
		for (int k = 0; k < 11; k++)
			muzzles[k] = new int[] { 8, 4 };
		textTables.add(intTable(new String[] { "dx", "dy" }, muzzles));
		// 2 the level list
		textTables.add(stringTable("name", new String[] { "第一关：前哨", "第二关：指挥部" }));
		// 3 patternTable, the hulls: capacity, speed * 10, health, unlock level
		textTables.add(intTable(new String[] { "capacity", "speed", "health", "unlock" }, new int[][] {
				{ 30, 40, 60, 1 }, { 40, 40, 80, 1 }, { 50, 20, 110, 1 },
				{ 60, 40, 90, 2 }, { 90, 20, 120, 2 }, { 100, 40, 100, 3 } }));
		// 4 gridTable, the weapons by kind: weight, damage, health bonus, range, reload, unlock
		// level, sound track. Kinds 0..7 are the turrets, 8 the infantry's rifle, 9 unused, 10 the
		// air strike.
		textTables.add(intTable(new String[] { "weight", "damage", "health", "range", "reload", "unlock", "sound" },
				new int[][] {
					{ 20, 10, 0, 4, 10, 1, 1 }, { 35, 20, 10, 4, 16, 1, 1 }, { 30, 4, 0, 1, 4, 1, 8 },
					{ 40, 25, 0, 5, 20, 2, 2 }, { 45, 15, 10, 6, 12, 2, 3 }, { 50, 30, 0, 6, 24, 2, 2 },
					{ 70, 60, 20, 8, 30, 3, 3 }, { 90, 40, 30, 5, 28, 3, 1 }, { 0, 5, 0, 3, 20, 9, 8 },
					{ 0, 8, 0, 3, 20, 9, 1 }, { 0, 30, 0, 0, 0, 9, 4 } }));

		// ---- levels (offset table 5) ----
		List<byte[]> levels = new ArrayList<>();
		// One image list for both levels: the two tiles plus every image used by any layer,
		// gathered through concat.
		short[] levelImages = imagesOf(new int[] { part(tileA, 0, 0), part(tileB, 0, 0) },
				concat(layers));

		// level 1 (index 0): the player starts at tile 4,4 facing 0 (the program script)
		int[][] grid1 = checker(10, 20);
		// Type 0 with script 1: a tile that only runs a script.
		put(grid1, 2, 2, 0, 1);          // trigger tile, script 1
		put(grid1, 6, 6, BUNKER, 0);     // kind 10
		put(grid1, 6, 2, DEPOT, 0);      // kind 11 with its partner
		put(grid1, 8, 12, TOWER, 0);     // kind 13
		put(grid1, 2, 14, TANK, 2);      // enemy tanks, scripts 2 and 3
		put(grid1, 7, 17, TANK, 3);
		put(grid1, 5, 10, SOLDIER, 0);   // infantry
		put(grid1, 3, 17, SOLDIER, 0);
		// Event 1 is the enter event that ScriptTest checks. Event 8 runs when the 600-tick timer
		// ends and writes 3 to slot 1, which, like the tunnel's own store, takes the slot off 1 so
		// the tunnel's selector-1 commands stop running.
		levels.add(level("第一关", levelImages, new int[] { tileA, tileB }, types,
				new String[] { "第一关", "第一关：前哨\n摧毁两辆敌军坦克即可过关。按右软键打开雷达更换装备。",
					"0任务开始：消灭两辆敌军坦克！", "^总部：援军已封锁地道，继续前进！" },
				new int[] {
					message(0, 0),
					counter(1, 1, 2), text(1, 0, 2), timer(1, 600), flag(1, 1, 1),
					text(8, 0, 3), mapStore(8, 0, 1, 3),
					hostAction(12, 0), changeLevel(12, 1, 4, 16, 2),
					flag(3, 1, 0) },
				new String[][] {
					{ "0发现地道！坦克穿过地道。" },
					{ "@停下！这里是我们的防区！" },
					{} },
				new int[][] {
					// 1 the tunnel: once (selector 1 against its store slot, which it then sets to 2)
					{ text(4, 1, 0), placePlayer(4, 8, 9), save(4, 0), store(4, 1, 1, 2) },
					// 2 tank A: always attacks in view, patrols otherwise; turns at random on its timer
					{ enemyMode(1, 0, 1, 1, 20), enemyAction(1, 1, 1, 30), timer(1, 100),
						actorAction(8, 4), timer(8, 100), text(4, 1, 0), store(4, 1, 2, 2) },
					// 3 tank B: flees in view, wanders otherwise
					{ enemyMode(1, 2, 2, 4, 15), enemyAction(1, 2, 0, 20) } },
				grid1));

		// level 2 (index 1): the player arrives at tile 4,16 facing 2
		int[][] grid2 = checker(10, 20);
		// Count 0 in layer 14's tag makes this infantry locked.
		put(grid2, 5, 12, OFFICER, 0);   // locked infantry, the commander
		put(grid2, 1, 18, 0, 1);         // trigger tile: the minefield
		put(grid2, 7, 3, TANK, 2);
		put(grid2, 3, 5, SOLDIER, 0);
		put(grid2, 6, 4, SOLDIER, 0);
		put(grid2, 2, 6, BUNKER, 0);
		// Counter mode 2 with 191 sets curCount. The timer's event 8 writes 2 to slot 1 and so
		// ends the minefield's selector-1 commands.
		levels.add(level("第二关", levelImages, new int[] { tileA, tileB }, types,
				new String[] { "第二关", "第二关：指挥部\n消灭敌军指挥官，或坚守到倒计时结束。小心空袭！",
					"0敌军指挥官就在前方！" },
				new int[] {
					message(0, 1),
					counter(1, 2, 191), text(1, 0, 2), timer(1, 150),
					store(8, 0, 1, 2),
					message(12, 2) },
				new String[][] {
					{ "1踩到地雷！坦克被摧毁。" },
					{} },
				new int[][] {
					// 1 the minefield, until the level timer clears it
					{ text(4, 1, 0), hostAction(4, 1) },
					// 2 the tank: always attacks
					{ enemyMode(1, 1, 1, 0, 10), enemyAction(1, 1, 2, 25) } },
				grid2));

		// ---- the program's text table and script ----
		String[] programText = {
			"继续游戏\n新游戏\n声音：%0\n制作群\n帮助\n退出游戏",
			"关卡提示\n更换装备\n声音：%0\n制作群\n帮助\n返回主菜单",
			// help: splitLines stops at an empty line, so there is none
			// and its lines fit the help frame (x 40 to 156, y 40 to 200) on the 176 x 220 screen
			"操作说明\n方向键或2/4/6/8：移动\n1、3：转动炮塔\n5或确认键：开火\n左软键菜单，右软键换装\n*键：开关声音\n"
				+ "摧毁敌人，完成任务。\n小心瞄准圈和空袭。\n重车体才能装强炮塔。\n新装备随关卡解锁。\n装甲为零即被摧毁。",
			"制作群\n\n策划\njdev\n\n程序\njdev\n\n美术\n占位图\n\n音效\n占位音效\n\n测试\njdev\n\n感谢游玩！",
			"jdev %0\n载入中……\n没有存档，开始新游戏。\n无法开始新游戏。\n\n\n开启声音？",
			"\n\n\n\n\n开\n关",
			"读取存档？",
			"",
			"前线急报：敌军正在集结，指挥部命令你立即出击。\n第一关完成，向敌军指挥部推进！\n胜利！敌军指挥部已被攻陷。全剧终。",
			"找不到关卡 %0" };
		// event 0 (new game): level index 0 at tile 4,4 facing 0
		int[] programScript = { changeLevel(0, 0, 4, 4, 0) };

		// ---- write res.png: the header with 6 offset tables, then the sections they point at ----
		List<byte[]> setBytes = new ArrayList<>();
		// Each sprite set is written as the image indices its parts use, followed by its entries.
		for (int[] set : spriteSets) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream o = new DataOutputStream(b);
			writeShorts(o, imagesOf(set));
			writeInts(o, set);
			setBytes.add(b.toByteArray());
		}
		int[] imageOffsets = new int[images.size()];
		ByteArrayOutputStream imageFile = new ByteArrayOutputStream();
		DataOutputStream imageOut = new DataOutputStream(imageFile);
		for (int i = 0; i < images.size(); i++) {
			// Offsets count from the start of resimg.png and point at each image's length short.
			imageOffsets[i] = imageFile.size();
			// writeShort keeps a length only up to 65535 bytes.
			imageOut.writeShort(images.get(i).length);
			imageOut.write(images.get(i));
		}

		// Tables 0 and 2 are empty. Table 3 points into resimg.png; tables 1, 4 and 5 point into
		// res.png.
		int[][] offsets = new int[6][];
		offsets[0] = new int[0];
		offsets[1] = new int[textTables.size()];
		offsets[2] = new int[0];
		offsets[3] = imageOffsets;
		offsets[4] = new int[setBytes.size()];
		offsets[5] = new int[levels.size()];
		// First build: the offsets are still 0, and only the header's length is needed.
		byte[] header = header(offsets, programText, programScript);
		int at = header.length;
		// Sections follow the header in the order text tables, sprite sets, levels, the same order
		// the writes below use.
		at = place(offsets[1], textTables, at);
		at = place(offsets[4], setBytes, at);
		place(offsets[5], levels, at);
		// Rebuilt with the real offsets; its length equals the first build's, so the offsets stay
		// valid.
		header = header(offsets, programText, programScript);

		ByteArrayOutputStream pack = new ByteArrayOutputStream();
		pack.write(header);
		for (byte[] b : textTables)
			pack.write(b);
		for (byte[] b : setBytes)
			pack.write(b);
		for (byte[] b : levels)
			pack.write(b);
		write("res.png", pack.toByteArray());
		write("resimg.png", imageFile.toByteArray());

		// ---- silent sounds ----
		write("title.mid", silentMidi());
		// One silent WAV file per name, all with the same content.
		String[] wavs = { "shell", "missle", "laser", "explosion", "cExplosion", "change", "boneBreak", "fire", "goodjob" };
		for (String w : wavs)
			write(w + ".wav", silentWav());
	}

	static byte[] header(int[][] offsets, String[] text, int[] script) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		// option word: 6 offset tables, no screen and key data
		o.writeInt(offsets.length << 24);
		// Each table is a short count followed by its ints.
		for (int[] t : offsets)
			writeInts(o, t);
		o.writeUTF("jdev");
		o.writeShort(text.length);
		for (String s : text)
			o.writeUTF(s);
		writeInts(o, script);
		// The sprite, frame-row and layer counts are written as shorts and a byte, which bound how
		// many of each the pack can hold.
		o.writeShort(spriteData.size());
		for (int[] s : spriteData) {
			o.writeInt(s[0]);
			o.writeInt(s[1]);
		}
		o.writeShort(frameTable.size());
		for (int[] r : frameTable)
			writeInts(o, r);
		o.writeByte(layers.size());
		for (int i = 0; i < layers.size(); i++) {
			o.writeInt(layerTags.get(i));
			// Frame-set count as a byte, then each set as a counted int list.
			o.writeByte(layers.get(i).length);
			for (int[] set : layers.get(i))
				writeInts(o, set);
		}
		return b.toByteArray();
	}

	static int place(int[] offsets, List<byte[]> sections, int at) {
		// Running offsets: with a header of length H and sections of 10 and 20 bytes, the offsets
		// are H and H + 10, and H + 30 is returned for the next group.
		for (int i = 0; i < sections.size(); i++) {
			offsets[i] = at;
			at += sections.get(i).length;
		}
		return at;
	}

	/** A table of whole-int fields, one group per row: readPackedValue(row, column). */
	static byte[] intTable(String[] columns, int[][] rows) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeShort(columns.length);
		o.writeShort(rows.length);
		for (String c : columns)
			o.writeUTF(c);
		// descriptor: type 1 (int), slot j, bit offset 0, length 32 (the whole int)
		for (int j = 0; j < columns.length; j++)
			o.writeInt(1 | j << 8 | 0 << 16 | 32 << 24);
		o.writeShort(0);
		o.writeShort(columns.length);
		// Values are written row by row, one int per column.
		for (int[] r : rows)
			for (int v : r)
				o.writeInt(v);
		return b.toByteArray();
	}

	/** A table of one string field, one group per value. */
	static byte[] stringTable(String column, String[] values) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeShort(1);
		o.writeShort(values.length);
		o.writeUTF(column);
		// A single descriptor int of 0 for the string column.
		o.writeInt(0);
		o.writeShort(1);
		o.writeShort(0);
		// Strings are written one after another in the order given.
		for (String v : values)
			o.writeUTF(v);
		return b.toByteArray();
	}

	/**
	 * A level in the order GameCanvas.loadLevel reads it. Cells hold the tile in bits 0..7, the
	 * type id in bits 8..15 and the script layer in bits 16..23. The map is a plain grid (layout 0)
	 * of 48 x 24 cells.
	 */
	static byte[] level(String caption, short[] images, int[] tiles, byte[] types, String[] texts, int[] script,
			String[][] layerTexts, int[][] layerScripts, int[][] grid) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		// The fields follow in the exact order loadLevel reads them; moving any one shifts every
		// field after it.
		o.writeUTF(caption);
		writeShorts(o, images);
		writeStrings(o, texts);
		writeInts(o, script);
		// layout, the shifts of the five cell fields, column step x and y, row step y and x, cell size
		o.write(new byte[] { 0, 0, 0, 8, 16, 0, 48, 0, 24, 0, 48, 24 });
		// the masks of the five cell fields: tile, other tiles (unused), type id, script, unused
		for (int m : new int[] { 0xff, 0, 0xff, 0xff, 0 })
			o.writeInt(m);
		// the tiles, as pairs whose first entry is the sprite
		o.writeShort(tiles.length);
		// Each tile is a sprite index followed by 0.
		for (int t : tiles) {
			o.writeShort(t);
			o.writeShort(0);
		}
		o.writeShort(0);
		o.writeShort(types.length);
		o.write(types);
		// One entry per layer script: its texts, then its commands. A cell's script n uses entry n
		// - 1.
		o.writeShort(layerScripts.length);
		for (int i = 0; i < layerScripts.length; i++) {
			writeStrings(o, layerTexts[i]);
			writeInts(o, layerScripts[i]);
		}
		// Width first (10 columns), then height (20 rows); writeByte keeps only the low 8 bits of
		// each.
		o.writeByte(grid[0].length);
		o.writeByte(grid.length);
		// Cells are written row by row.
		for (int[] r : grid)
			for (int c : r)
				o.writeInt(c);
		return b.toByteArray();
	}

	static int[][] checker(int w, int h) {
		int[][] g = new int[h][w];
		// Tile 1 or 2 by the parity of row plus column: (0, 0) gets 1 and (0, 1) gets 2.
		for (int r = 0; r < h; r++)
			for (int c = 0; c < w; c++)
				g[r][c] = 1 + (r + c) % 2;
		return g;
	}

	static void put(int[][] grid, int col, int row, int type, int script) {
		// ORs over the tile in bits 0 to 7, so the checker tile stays under the type and script
		// fields.
		grid[row][col] |= type << 8 | script << 16;
	}

	static int[] concat(List<int[][]> ls) {
		// Every entry of every frame set of every layer, in layer order.
		List<Integer> all = new ArrayList<>();
		for (int[][] l : ls)
			for (int[] set : l)
				for (int e : set)
					all.add(e);
		int[] r = new int[all.size()];
		for (int i = 0; i < r.length; i++)
			r[i] = all.get(i);
		return r;
	}

	static void writeInts(DataOutputStream o, int[] a) throws IOException {
		// The count is a short, so a list is limited to 65535 entries.
		o.writeShort(a.length);
		for (int v : a)
			o.writeInt(v);
	}

	static void writeShorts(DataOutputStream o, short[] a) throws IOException {
		o.writeShort(a.length);
		for (short v : a)
			o.writeShort(v);
	}

	static void writeStrings(DataOutputStream o, String[] a) throws IOException {
		o.writeShort(a.length);
		for (String s : a)
			o.writeUTF(s);
	}

	/** Half a second of silence: 8 kHz, 8-bit, mono PCM. */
	static byte[] silentWav() throws IOException {
		// 4000 samples at 8000 per second is half a second.
		int n = 4000;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write("RIFF".getBytes("US-ASCII"));
		// The RIFF size counts everything after this field: the 36 header bytes after it plus the
		// data.
		le32(b, 36 + n);
		b.write("WAVEfmt ".getBytes("US-ASCII"));
		// A 16-byte PCM fmt chunk: format 1, one channel, 8000 Hz, byte rate 8000 (8000 × 1 × 1),
		// block align 1, 8 bits.
		le32(b, 16);
		le16(b, 1);
		le16(b, 1);
		le32(b, 8000);
		le32(b, 8000);
		le16(b, 1);
		le16(b, 8);
		b.write("data".getBytes("US-ASCII"));
		le32(b, n);
		// 8-bit PCM is unsigned, so 0x80 is the centre line, which is silence.
		for (int i = 0; i < n; i++)
			b.write(0x80);
		return b.toByteArray();
	}

	/** A one-track MIDI file with no notes, one beat long. */
	static byte[] silentMidi() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeBytes("MThd");
		// The MThd chunk: length 6, format 0, one track, 96 ticks per quarter note.
		o.writeInt(6);
		o.writeShort(0);
		o.writeShort(1);
		o.writeShort(96);
		byte[] track = { 0, (byte) 0xff, 0x51, 3, 0x07, (byte) 0xa1, 0x20, 0x60, (byte) 0xff, 0x2f, 0 };
		o.writeBytes("MTrk");
		// The track chunk's length is the byte count of its events.
		o.writeInt(track.length);
		o.write(track);
		return b.toByteArray();
	}

	static void le32(ByteArrayOutputStream b, int v) {
		// Low half first. Example: 8000 (0x1F40) is written as 0x40, 0x1F, 0, 0.
		le16(b, v & 0xffff);
		// The unsigned shift moves the high half down without sign bits, even for negative values.
		le16(b, v >>> 16);
	}

	static void le16(ByteArrayOutputStream b, int v) {
		b.write(v & 0xff);
		b.write(v >> 8 & 0xff);
	}

	static void write(String name, byte[] data) throws IOException {
		new File(OUT).mkdirs();
		// Overwrites any existing file, and the try-with-resources block closes the stream even if
		// write fails.
		try (FileOutputStream f = new FileOutputStream(OUT + name)) {
			f.write(data);
		}
	}
}
