import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Main extends MIDlet implements PlayerListener, Runnable {

	protected volatile String errorMessage;

	protected GameCanvas canvas;

	protected Display display;

	static Main instance;

	protected Graphics graphics;

	protected int width;

	protected int height;

	// clip stack: six ints per entry (translate x/y, origin dx/dy, width, height)
	private int[] stack = new int[72];

	private int stackTop;

	private int originX;

	private int originY;

	private long[] timestamps = new long[10];

	private String pendingText = "";

	private boolean soundEnabled = true;

	private boolean flaggedAllowed = true;

	private boolean unflaggedAllowed = true;

	private final byte[] soundFlags = new byte[6];

	private final Object[] soundObjects = new Object[6];

	private int currentSoundIndex = -1;

	private Player player = null;

	private final String[] strings = new String[124];

	private final int[] stringLengths = new int[124];

	private String resourcePath;

	protected static final int[] sineTable = {
			0, 1144, 2287, 3430, 4572, 5712, 6850, 7987, 9121, 10252,
			11380, 12505, 13626, 14742, 15855, 16962, 18064, 19161, 20252, 21336,
			22415, 23486, 24550, 25607, 26656, 27697, 28729, 29753, 30767, 31772,
			32768, 33754, 34729, 35693, 36647, 37590, 38521, 39441, 40348, 41243,
			42126, 42995, 43852, 44695, 45525, 46341, 47143, 47930, 48703, 49461,
			50203, 50931, 51643, 52339, 53020, 53684, 54332, 54963, 55578, 56175,
			56756, 57319, 57865, 58393, 58903, 59396, 59870, 60326, 60764, 61183,
			61584, 61966, 62328, 62672, 62997, 63303, 63589, 63856, 64104, 64332,
			64540, 64729, 64898, 65048, 65177, 65287, 65376, 65446, 65496, 65526,
			65536
	};

	private static Random random = new Random();

	protected final byte[] buffer = new byte[20000];

	private int imageWidth;

	private int imageHeight;

	private byte[] imagePixels;

	private byte[][] imageHeaders = new byte[43][];

	private Object[] imageData = new Object[43];

	private int defaultTime;

	private static byte[][] fontData = new byte[5][];

	private static Font[] fonts = new Font[5];

	private int codeBuffer = -1;

	private long keyState;

	private long releasedKeys;

	private int lastKey;

	private long keyTime;

	private static int[][] tableData;

	private static int[] tableWidths;

	protected Stopwatch stopwatch = new Stopwatch();

	private static final int[] emptyInts = {};

	private final TextPager[] pagers = new TextPager[3];

	private static final byte[] signature = toBytes("\u0089PNG\r\n\u001a\n");

	private static final byte[] headerTemplate = toBytes("IHDR\0\0\0\0\0\0\0\0\b\u0003\0\0\0");

	private static final byte[] transparencyChunk = toBytes("tRNS\0");

	private static final byte[] endChunk = toBytes("IEND");

	private static final byte[] dataTemplate = toBytes("IDATx\u0001\u0001\0\0\0\0");

	private static final byte[] paletteChunk = new byte[196];

	private static long[] crcTable;

	private static int adlerState;

	int stage;

	private Thread[] threads = new Thread[2];

	private static long minSplashMillis;

	private Image logoImage;

	private volatile boolean loaded;

	private int[] loadProgress = new int[2];

	static final String[] keyLabels;

	static final String[] rewardLabels;

	Entity[] entities = new Entity[30];

	private int[] scores = new int[24];

	private String[] scoreNames = new String[24];

	Entity dormantEntity;

	int stageCount;

	private int entityCount;

	private int lastSpawnTime;

	private int lastDigit;

	private long lastDigitTime;

	private int score;

	private int rankIndex;

	private int lives;

	private boolean paused;

	int activeCount;

	int scene;

	boolean fillComplete = false;

	int hitTime;

	private int lastPeriodicTime;

	private int multiplier;

	private int boostStart;

	private int collectedBits;

	private int bonusStart;

	private int bonusTotal;

	private int stageStart;

	int gameMode;

	private boolean halted = true;

	private int hitCount;

	private int currentMusic;

	private int typeCounter;

	int bonusHits;

	int spawnStrength;

	int spawnDelay;

	int difficultyLevel;

	int nextSpawnTime;

	private int lastKeyDigit;

	private int cycleIndex;

	private int lastKeyStamp;

	String nameText = "";

	private int currentKey;

	private boolean cursorActive;

	private int blinkStart;

	private char[] digitChars = new char[6];

	private Image backgroundImage;

	private Graphics backgroundGraphics;

	private int scrollTop;

	private byte[] fillMap;

	private int shownStage;

	private int stageShownTime;

	private int displayedMinutes;

	private final int[] starPositions = new int[24];

	static {
		paletteChunk[0] = 80;
		paletteChunk[1] = 76;
		paletteChunk[2] = 84;
		paletteChunk[3] = 69;
		adlerState = 1;
		minSplashMillis = 2000L;
		keyLabels = new String[]{"0", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
		rewardLabels = new String[]{"F", "E", "D", "C", "B", "A", "AA"};
	}

	public Main() {
		initDisplay();
		initMenu();
		loadTables();
		initPool();
		onSetup();
		startSplash();
	}

	final void exit() {
		destroyApp(true);
		notifyDestroyed();
	}

	final void initDisplay() {
		display = Display.getDisplay(this);
		canvas = new GameCanvas(this);
	}

	final void tick() {
		if (errorMessage == null) {
			updateFrame();
			afterUpdate();
		} else {
			stopGameThread();
			log("Error", errorMessage);
		}
	}

	public final void setGraphics(Graphics graphics) {
		this.graphics = graphics;
		resetStack();
	}

	public final void detachGraphics() {
		graphics = null;
	}

	final long currentRect() {
		int top = stackTop;
		if (top < 6) {
			return packRect(0, 0, 176, 208);
		}
		return packRect(stack[top - 6], stack[top - 5], stack[top - 2], stack[top - 1]);
	}

	final void pushRect(long rect) {
		pushRectOffset(rect, 0, 0);
	}

	final void pushRectOffset(long rect, int dx, int dy) {
		int rectH = (int) rect & 0xffff;
		int rectW = (int) (rect >> 16) & 0xffff;
		int rectY = ((int) (rect >> 32) & 0xffff) - originY;
		int rectX = ((int) (rect >> 48) & 0xffff) - originX;
		pushClip(rectX + dx, rectY + dy, rectW, rectH, rectX, rectY);
	}

	final void pushRectXY(int x, int y, int w, int h) {
		pushClip(x, y, w, h, x, y);
	}

	final void popClip() {
		stackTop -= 2;
		int oy = stack[--stackTop];
		int ox = stack[--stackTop];
		int ty = stack[--stackTop];
		int tx = stack[--stackTop];
		int h = height = stack[stackTop - 1];
		int w = width = stack[stackTop - 2];
		graphics.translate(-tx, -ty);
		graphics.setClip(0, 0, w, h);
		originX -= ox;
		originY -= oy;
	}

	final void fillBackground(int color) {
		graphics.setColor(color);
		graphics.fillRect(0, 0, width, height);
	}

	final int drawTextAligned(int font, String text, int align) {
		if (text == null) {
			return 0;
		}
		int dx = 0;
		int dy = 0;
		if ((align & Graphics.RIGHT) != 0) {
			dx += width;
		} else if ((align & Graphics.HCENTER) != 0) {
			dx += width / 2;
		}
		if ((align & Graphics.BOTTOM) != 0) {
			dy += height;
		} else if ((align & Graphics.VCENTER) != 0) {
			dy += height / 2;
		} else if ((align & Graphics.BASELINE) != 0) {
			dy += getBaseline(font);
		}
		return drawText(font, text, dx, dy, align);
	}

	private final void pushClip(int tx, int ty, int w, int h, int dx, int dy) {
		stack[stackTop++] = tx;
		stack[stackTop++] = ty;
		stack[stackTop++] = dx;
		stack[stackTop++] = dy;
		stack[stackTop++] = w;
		this.width = w;
		stack[stackTop++] = h;
		this.height = h;
		graphics.translate(tx, ty);
		graphics.setClip(0, 0, w, h);
		originX += dx;
		originY += dy;
	}

	// packs x, y, width and height into 16 bits each
	static final long packRect(int x, int y, int w, int h) {
		return (long) x << 48 | (long) y << 32 | w << 16 | h;
	}

	static final int rectX(long rect) {
		return (int) (rect >> 48) & 0xffff;
	}

	static final int rectY(long rect) {
		return (int) (rect >> 32) & 0xffff;
	}

	static final int rectWidth(long rect) {
		return (int) (rect >> 16) & 0xffff;
	}

	static final int rectHeight(long rect) {
		return (int) rect & 0xffff;
	}

	private final void resetStack() {
		stackTop = 0;
		originX = 0;
		originY = 0;
		stack[stackTop++] = 176;
		width = 176;
		stack[stackTop++] = 208;
		height = 208;
	}

	public final void loadAudio() {
		try {
			InputStream resourceAsStream = getClass().getResourceAsStream("/audio");
			if (resourceAsStream == null) {
				return;
			}
			DataInputStream stream = new DataInputStream(resourceAsStream);
			int count = stream.readUnsignedByte();
			for (int i = 0; i < count; i++) {
				if (stream.readBoolean()) {
					boolean looping = stream.readBoolean();
					int kind = stream.readUnsignedByte();
					soundFlags[i] = (byte) (kind | (looping ? 2 : 0));
					byte reference = stream.readByte();
					if (reference == -1) {
						int length = stream.readUnsignedShort();
						soundObjects[i] = loadPlayer(i, stream, length);
					} else {
						soundObjects[i] = soundObjects[reference];
					}
				}
			}
			stream.close();
		} catch (Throwable e1) {
		}
	}

	final Object getSoundObject(int i) {
		return soundObjects[i];
	}

	final boolean isFlagged(int i) {
		return (soundFlags[i] & 1) == 1;
	}

	final boolean isLoopSound(int i) {
		return (soundFlags[i] & 2) != 0;
	}

	boolean canPlaySound(int i) {
		if (!soundEnabled) {
			return false;
		}
		if (isFlagged(i)) {
			return flaggedAllowed;
		}
		return unflaggedAllowed;
	}

	final void setSoundEnabled(boolean enabled) {
		if (enabled != soundEnabled) {
			soundEnabled = enabled;
			refreshAudio();
		}
	}

	final boolean isSoundEnabled() {
		return soundEnabled;
	}

	public final void loadAudioResources() {
		loadAudio();
	}

	public final Object loadPlayer(int i, DataInputStream stream, int length) {
		try {
			byte[] data = new byte[length];
			readBytes(stream, data, 0, length);
			Player player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
			configurePlayer(player, isLoopSound(i));
			return player;
		} catch (Throwable e1) {
			return null;
		}
	}

	public final void refreshAudio() {
		if (currentSoundIndex == -1) {
			return;
		}
		if (canPlaySound(currentSoundIndex)) {
			if (isLoopSound(currentSoundIndex)) {
				int index = currentSoundIndex;
				stopAudio();
				playAudio(index);
			}
		} else if (player != null) {
			stopPlayer(player);
			releasePlayer();
		}
	}

	public final void stopIfCurrent(int i) {
		if (currentSoundIndex == i) {
			stopAudio();
		}
	}

	public final void stopAudio() {
		if (player != null) {
			stopPlayer(player);
			releasePlayer();
			currentSoundIndex = -1;
		}
	}

	public final void playAudio(int index) {
		if (getSoundObject(index) == null) {
			return;
		}
		if (isPlaying(index) && isFlagged(index)) {
			return;
		}
		stopAudio();
		currentSoundIndex = index;
		if (!canPlaySound(index)) {
			return;
		}
		player = createPlayer(index);
		if (player == null) {
			return;
		}
		try {
			player.start();
		} catch (Throwable e1) {
		}
	}

	public final void playerUpdate(Player player, String event, Object data) {
		if ("deviceAvailable".equals(event)) {
			refreshAudio();
		}
	}

	private final boolean isPlaying(int i) {
		if (currentSoundIndex == i && player != null) {
			if (isLoopSound(i)) {
				return true;
			}
			if (player.getState() == Player.STARTED) {
				return true;
			}
		}
		return false;
	}

	private final void stopPlayer(Player player) {
		try {
			player.stop();
		} catch (Throwable e1) {
		}
	}

	private final void releasePlayer() {
		player.removePlayerListener(this);
		player = null;
	}

	private final Player createPlayer(int i) {
		Player player = null;
		try {
			player = (Player) getSoundObject(i);
			player.addPlayerListener(this);
			player.setMediaTime(0L);
			Control control = player.getControl("VolumeControl");
			if (control != null) {
				((VolumeControl) control).setLevel(50);
			}
		} catch (Throwable e1) {
		}
		return player;
	}

	private final void configurePlayer(Player player, boolean loop) {
		player.setLoopCount(loop ? -1 : 1);
		try {
			player.prefetch();
		} catch (Throwable e1) {
		}
	}

	final String getString(int i) {
		return strings[i];
	}

	final String getAltString(int i) {
		return strings[16 + i];
	}

	final void initResourcePath() {
		resourcePath = new StringBuffer().append('/').append(getResourceName()).toString();
		loadStrings();
	}

	private final void loadStrings() {
		try {
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(resourcePath));
			stream.readUnsignedByte();
			stream.readUnsignedByte();
			stream.readUnsignedByte();
			int count = stream.readUnsignedShort();
			for (int n = 0; n < count; n++) {
				int index = stream.readUnsignedShort();
				stream.readUnsignedShort();
				strings[index] = stream.readUTF();
			}
			stream.close();
		} catch (IOException e1) {
		}
	}

	final int wrapText(char[] chars, int length, int maxWidth, short[] lines, int font, int linesPerPage) {
		int count = 0;
		int next;
		for (int i = 0; i < length; i = next + 1) {
			lines[count++] = (short) i;
			next = findLineBreak(chars, length, i, maxWidth, font);
			if (count % linesPerPage == 1) {
				for (; next == i && chars[i] == '|'; i++, next = findLineBreak(chars, length, i, maxWidth, font)) {
				}
			}
		}
		return count;
	}

	final int findLineBreak(char[] chars, int length, int from, int maxWidth, int font) {
		int breakAt = -1;
		int used = 0;
		int dashWidth = getCharWidth(font, '-');
		for (int i = from; i < length; i++) {
			char ch = chars[i];
			if (i > from || ch != '\u00a7') {
				if (ch == '|') {
					return i;
				}
				if (ch == '_') {
					if (used + dashWidth <= maxWidth) {
						breakAt = i;
					}
				} else {
					if (ch == ' ' || ch == '-') {
						if (i < length - 1) {
							char following = chars[i + 1];
							if (following != ':' && following != '?' && following != '!') {
								breakAt = i;
							}
						} else {
							breakAt = i;
						}
					}
					used += getCharWidth(font, ch);
				}
				if (used >= maxWidth) {
					if (breakAt < from) {
						return max(i - 1, from);
					}
					return breakAt;
				}
			}
		}
		return chars.length;
	}

	static final int randomInt(int bound) {
		return abs(random.nextInt()) % bound;
	}

	static final int indexOfBit(int bit) {
		switch (bit) {
			case 1:
				return 0;
			case 2:
				return 1;
			case 4:
				return 2;
			case 8:
				return 3;
			default:
				return -1;
		}
	}

	static final int getDeltaX(int dir) {
		return ((dir & 2) == 0 ? 0 : 1) + ((dir & 8) == 0 ? 0 : -1);
	}

	static final int getDeltaY(int dir) {
		return ((dir & 4) == 0 ? 0 : 1) + ((dir & 1) == 0 ? 0 : -1);
	}

	static final int oppositeDirection(int dir) {
		switch (dir) {
			case 1:
				return 4;
			case 2:
				return 8;
			case 4:
				return 1;
			case 8:
				return 2;
			default:
				return 0;
		}
	}

	static final int rotateLeft(int dir) {
		switch (dir) {
			case 1:
				return 8;
			case 2:
				return 1;
			case 4:
				return 2;
			case 8:
				return 4;
			default:
				return 0;
		}
	}

	static final int rotateRight(int dir) {
		switch (dir) {
			case 1:
				return 2;
			case 2:
				return 4;
			case 4:
				return 8;
			case 8:
				return 1;
			default:
				return 0;
		}
	}

	static final int abs(int value) {
		return value < 0 ? -value : value;
	}

	static final int max(int a, int b) {
		return a > b ? a : b;
	}

	static final int min(int a, int b) {
		return a < b ? a : b;
	}

	static final int integerSqrt(int value) {
		int remainder = 0;
		int root = 0;
		for (int i = 0; i < 16; i++) {
			root <<= 1;
			remainder = (remainder << 2) + (value >>> 30);
			value <<= 2;
			int trial = (root << 1) + 1;
			if (trial <= remainder) {
				remainder -= trial;
				root++;
			}
		}
		return root;
	}

	static final int cosScaled(int angle, int scale) {
		return sinScaled(angle + 90, scale);
	}

	// sine in 16.16 fixed point from the quarter-wave table, scaled
	static final int sinScaled(int angle, int scale) {
		int a = angle % 360;
		long value = 0L;
		if (a < 0) {
			a = 360 + a;
		}
		switch (a / 90) {
			case 0:
				value = sineTable[a];
				break;
			case 1:
				value = sineTable[180 - a];
				break;
			case 2:
				value = -sineTable[a - 180];
				break;
			case 3:
				value = -sineTable[360 - a];
				break;
			default:
				break;
		}
		return (int) (value * scale >> 16);
	}

	static final int clamp(int value, int low, int high) {
		if (value < low) {
			return low;
		}
		if (value > high) {
			return high;
		}
		return value;
	}

	static final byte[] toBytes(String s) {
		byte[] data = new byte[s.length()];
		for (int i = 0; i < s.length(); i++) {
			data[i] = (byte) (0xff & s.charAt(i));
		}
		return data;
	}

	// replaces "$n" (n as a hex digit) with the given text
	static final void replacePlaceholder(StringBuffer buffer, int value, String s) {
		for (int i = 0; i < buffer.length() - 1; i++) {
			if (buffer.charAt(i) == '$') {
				char digit = buffer.charAt(i + 1);
				if (digit >= '0' && digit <= '9' && digit == '0' + value
						|| digit >= 'A' && digit <= 'F' && digit == 'A' + value - 10) {
					buffer.delete(i, i + 2);
					buffer.insert(i, s);
					i += s.length();
				}
			}
		}
	}

	static final void log(String tag, String message) {
	}

	final Image loadImage(String s) {
		int length = readResource(s);
		return createImage(buffer, length);
	}

	final Image readImage(DataInputStream stream) throws IOException {
		int length = stream.readUnsignedShort();
		readBytes(stream, buffer, 0, length);
		return createImage(buffer, length);
	}

	final int readBytes(DataInputStream stream, byte[] target, int offset, int length) throws IOException {
		stream.readFully(target, offset, length);
		return length;
	}

	final int readResource(String s) {
		int count = 0;
		try {
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(s));
			try {
				for (int n = 0; n != -1 && count < buffer.length; n = stream.read(buffer, count, buffer.length - count)) {
					count += n;
				}
			} finally {
				stream.close();
			}
		} catch (IOException e1) {
		}
		return count;
	}

	final void loadImageResource(String s, int[] progress) {
		try {
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(s));
			try {
				readResourceBody(stream, progress);
			} finally {
				stream.close();
			}
		} catch (IOException e1) {
		}
	}

	private final void readResourceBody(DataInputStream stream, int[] progress) throws IOException {
		stream.readUnsignedByte();
		stream.readUnsignedByte();
		stream.readUnsignedByte();
		byte[][] palettes = readPalettes(stream);
		Object[] objects = readObjects(stream, palettes, progress);
		int count = stream.readUnsignedShort();
		for (int i = 0; i < count; i++) {
			readObjectEntry(stream, palettes, objects);
		}
	}

	private final void readObjectEntry(DataInputStream stream, byte[][] palettes, Object[] objects) throws IOException {
		int index = stream.readUnsignedShort();
		int length = stream.readUnsignedShort();
		byte[] header = new byte[length];
		readBytes(stream, header, 0, length);
		int refCount = stream.readUnsignedByte();
		Object entry;
		if (refCount == 1) {
			entry = objects[stream.readUnsignedShort()];
		} else {
			Object[] frames = new Object[refCount];
			for (int i = 0; i < refCount; i++) {
				frames[i] = objects[stream.readUnsignedShort()];
			}
			entry = frames;
		}
		setImageEntry(index, entry, header);
	}

	private byte[][] readPalettes(DataInputStream stream) throws IOException {
		int count = stream.readUnsignedShort();
		byte[][] palettes = new byte[count][];
		for (int i = 0; i < count; i++) {
			int colors = stream.readUnsignedShort();
			byte[] palette = new byte[colors * 3];
			readBytes(stream, palette, 0, colors * 3);
			palettes[i] = palette;
		}
		return palettes;
	}

	private Object[] readObjects(DataInputStream stream, byte[][] palettes, int[] progress) throws IOException {
		int count = stream.readUnsignedShort();
		if (progress != null) {
			progress[0] = count;
			progress[1] = 0;
		}
		Object[] objects = new Object[count];
		for (int i = 0; i < objects.length; i++) {
			int kind = stream.readUnsignedByte();
			Object o = null;
			if (kind == 1) {
				o = readShortGrid(stream);
			}
			if (kind == 2) {
				o = readIndexedImage(stream, palettes);
			}
			if (o == null) {
				o = readImage(stream);
			}
			objects[i] = o;
			if (progress != null) {
				progress[1]++;
			}
		}
		imagePixels = null;
		return objects;
	}

	// raw 4444 pixels followed by width and height
	private final short[] readShortGrid(DataInputStream stream) throws IOException {
		short cols = (short) stream.readUnsignedShort();
		short rows = (short) stream.readUnsignedShort();
		short[] pixels = new short[cols * rows + 2];
		int i;
		for (i = 0; i < cols * rows; i++) {
			pixels[i] = stream.readShort();
		}
		pixels[i++] = cols;
		pixels[i++] = rows;
		return pixels;
	}

	private final Image readIndexedImage(DataInputStream stream, byte[][] palettes) throws IOException {
		int paletteIndex = stream.readUnsignedShort();
		int transform = stream.readUnsignedByte();
		boolean reusePixels = stream.readUnsignedByte() != 0;
		if (!reusePixels) {
			imageWidth = stream.readUnsignedShort();
			imageHeight = stream.readUnsignedShort();
			imagePixels = new byte[imageWidth * imageHeight];
			readBytes(stream, imagePixels, 0, imagePixels.length);
		}
		byte[] palette = palettes[paletteIndex];
		int length = encodePng(buffer, imagePixels, imageWidth, imageHeight, palette, transform, true);
		return createImage(buffer, length);
	}

	static final int imageWidthOf(Object o) {
		if (o instanceof short[]) {
			short[] pixels = (short[]) o;
			return pixels[pixels.length - 2];
		}
		return ((Image) o).getWidth();
	}

	static final int imageHeightOf(Object o) {
		if (o instanceof short[]) {
			short[] pixels = (short[]) o;
			return pixels[pixels.length - 1];
		}
		return ((Image) o).getHeight();
	}

	final void loadOutfits(int[] progress) {
		loadImageResource("outfits", progress);
	}

	final void setImageEntry(int i, Object o, byte[] header) {
		header[6] = (byte) countFrames(header, o);
		imageHeaders[i] = header;
		imageData[i] = o;
	}

	final void drawImageEntry(Graphics g, int id, int x, int y) {
		drawImageEntryAt(g, id, x, y, defaultTime);
	}

	final void drawImageEntryAt(Graphics g, int id, int x, int y, int time) {
		drawImageFrame(g, imageHeaders[id], imageData[id], x, y, time);
	}

	final void drawImageAligned(Graphics g, int id, int x, int y, int w, int h, int time) {
		byte anchor = imageHeaders[id][0];
		if ((anchor & Graphics.RIGHT) > 0) {
			x += w;
		} else if ((anchor & Graphics.HCENTER) > 0) {
			x += w / 2;
		}
		if ((anchor & Graphics.BOTTOM) > 0) {
			y += h;
		} else if ((anchor & Graphics.VCENTER) > 0) {
			y += h / 2;
		}
		drawImageFrame(g, imageHeaders[id], imageData[id], x, y, time);
	}

	// header: anchor, timing, offset x/y, cell w/h, frame count, then optional 4-byte frame records
	private final void drawImageFrame(Graphics g, byte[] header, Object o, int x, int y, int time) {
		int px = x + header[2];
		int py = y + header[3];
		int cellW = header[4] & 0xff;
		int cellH = header[5] & 0xff;
		byte anchor = header[0];
		int frames = header[6] & 0xff;
		byte timing = header[1];
		int period;
		if ((timing & 0x80) != 0) {
			period = (timing & 0x7f) * 10;
		} else {
			period = timing & 0x7f;
		}
		int frame = period > 0 ? time / period % frames : 0;
		byte transform = 0;
		if (header.length != 7) {
			int offset = 7 + frame * 4;
			transform = header[1 + offset];
			px += header[2 + offset];
			py += header[3 + offset];
			frame = header[offset];
		}
		if (cellW == 0) {
			drawRotated(g, selectFrame(o, frame), px, py, anchor, transform);
		} else {
			if ((anchor & Graphics.RIGHT) > 0) {
				px -= cellW;
			} else if ((anchor & Graphics.HCENTER) > 0) {
				px -= cellW / 2;
			}
			if ((anchor & Graphics.BOTTOM) > 0) {
				py -= cellH;
			} else if ((anchor & Graphics.VCENTER) > 0) {
				py -= cellH / 2;
			}
			if (transform % 2 == 1) {
				drawTiled(g, px, py, cellH, cellW, selectFrame(o, 0), frame, transform);
			} else {
				drawTiled(g, px, py, cellW, cellH, selectFrame(o, 0), frame, transform);
			}
		}
	}

	final int getFrameCount(int i) {
		return imageHeaders[i][6] & 0xff;
	}

	final int getFrameDuration(int i) {
		byte timing = imageHeaders[i][1];
		if ((timing & 0x80) != 0) {
			return (timing & 0x7f) * 10;
		}
		return timing & 0x7f;
	}

	final int getAnimationLength(int i) {
		return getFrameCount(i) * getFrameDuration(i);
	}

	final int getEntryWidth(int i) {
		int w = imageHeaders[i][4] & 0xff;
		if (w == 0) {
			return imageWidthOf(getFrameObject(i, 0));
		}
		return w;
	}

	final int getEntryHeight(int i) {
		int h = imageHeaders[i][5] & 0xff;
		if (h == 0) {
			return imageHeightOf(getFrameObject(i, 0));
		}
		return h;
	}

	final Object getFrameObject(int i, int frame) {
		return selectFrame(imageData[i], frame);
	}

	private final Object selectFrame(Object o, int i) {
		if (o instanceof Object[]) {
			return ((Object[]) o)[i];
		}
		return o;
	}

	private final int countFrames(byte[] header, Object o) {
		int length = header.length;
		if (length != 7) {
			return (length - 7) / 4;
		}
		if (o instanceof Object[]) {
			return ((Object[]) o).length;
		}
		int cellW = header[4] & 0xff;
		int cellH = header[5] & 0xff;
		if (cellW == 0) {
			return 1;
		}
		Object first = selectFrame(o, 0);
		return imageWidthOf(first) / cellW * (imageHeightOf(first) / cellH);
	}

	protected final void loadFonts() {
		loadFontData();
		createFonts();
	}

	final int drawText(int font, String s, int x, int y, int anchor) {
		return drawString(font, graphics, s, x, y, anchor);
	}

	final int drawTextRange(int font, Graphics g, Object text, int start, int count, int x, int y, int anchor) {
		int type = getFontType(font);
		if (type == 0) {
			return drawSystemText(font, g, text, start, count, x, y, anchor);
		}
		if (type == 1) {
			return drawBitmapText(font, g, text, start, count, x, y, anchor);
		}
		return drawCustomText(font, g, text, start, count, x, y, anchor);
	}

	final int drawString(int font, Graphics g, String s, int x, int y, int anchor) {
		return drawTextRange(font, g, s, 0, s.length(), x, y, anchor);
	}

	final int getCharWidth(int font, char ch) {
		int type = getFontType(font);
		if (type == 0) {
			return getSystemCharWidth(font, ch);
		}
		if (type == 1) {
			return getBitmapCharAdvance(font, ch);
		}
		byte[] data = fontData[font];
		switch (data[1]) {
			case 0:
				return getCharWidth(data[2], ch);
			case 1:
				return data[5];
			default:
				return getCustomCharWidth(font, ch);
		}
	}

	final int getTextWidth(int font, Object text) {
		if (text instanceof String) {
			return measureText(font, text, 0, ((String) text).length());
		}
		return measureText(font, text, 0, ((char[]) text).length);
	}

	final int measureText(int font, Object text, int start, int count) {
		int type = getFontType(font);
		if (type == 0) {
			if (count == 0) {
				return 0;
			}
			byte spacing = fontData[font][5];
			int width;
			if (text instanceof String) {
				width = fonts[font].substringWidth((String) text, start, count);
			} else {
				width = fonts[font].charsWidth((char[]) text, start, count);
			}
			return width + spacing * (count - 1);
		}
		if (type == 1) {
			return measureBitmapText(font, text, start, count);
		}
		byte[] data = fontData[font];
		switch (data[1]) {
			case 0:
				return measureText(data[2], text, start, count);
			case 1:
				return measureMonospaced(font, text, start, count);
			default:
				return measureCustomText(font, text, start, count);
		}
	}

	final int getBaseline(int font) {
		int type = getFontType(font);
		if (type == 0) {
			return fonts[font].getBaselinePosition() + fontData[font][6];
		}
		if (type == 1) {
			return getBitmapBaseline(font);
		}
		byte[] data = fontData[font];
		switch (data[1]) {
			case 0:
				return getBaseline(data[2]);
			default:
				return data[4];
		}
	}

	final int getTextHeight(int font) {
		int type = getFontType(font);
		if (type == 0) {
			return fonts[font].getHeight();
		}
		if (type == 1) {
			return getBitmapHeight(font);
		}
		byte[] data = fontData[font];
		switch (data[1]) {
			case 0:
				return getTextHeight(data[2]);
			default:
				return data[3];
		}
	}

	private final int drawSystemText(int font, Graphics g, Object text, int start, int count, int x, int y, int anchor) {
		byte[] data = fontData[font];
		g.setColor((data[2] & 0xff) << 16 | (data[3] & 0xff) << 8 | data[4] & 0xff);
		Font f = fonts[font];
		g.setFont(f);
		if ((anchor & Graphics.VCENTER) != 0) {
			anchor = anchor ^ Graphics.VCENTER | Graphics.TOP;
			y -= getTextHeight(font) / 2;
		}
		int drawY = y + data[6];
		boolean isString = text instanceof String;
		byte spacing = data[5];
		if (spacing != 0) {
			int startX = x;
			for (; count > 0; count--) {
				char ch = isString ? ((String) text).charAt(start) : ((char[]) text)[start];
				g.drawChar(ch, x, drawY, anchor);
				x += f.charWidth(ch) + spacing;
				start++;
			}
			return x - startX - spacing;
		}
		if (isString) {
			String s = (String) text;
			g.drawSubstring(s, start, count, x, drawY, anchor);
			return f.substringWidth(s, start, count);
		}
		char[] chars = (char[]) text;
		g.drawChars(chars, start, count, x, drawY, anchor);
		return f.charsWidth(chars, start, count);
	}

	private final int getSystemCharWidth(int font, char ch) {
		return fonts[font].charWidth(ch);
	}

	private final int drawBitmapText(int font, Graphics g, Object text, int start, int count, int x, int y, int anchor) {
		byte[] data = fontData[font];
		boolean isString = text instanceof String;
		int drawY = y + data[2];
		byte glyphImage = data[6];
		byte overlayImage = data[8];
		boolean hasOverlay = data[7] != 0;
		boolean proportional = data[9] != 0;
		int textHeight = getBitmapHeight(font);
		byte advance = data[1];
		byte overlayOffset = data[5];
		if ((anchor & Graphics.RIGHT) > 0) {
			x -= measureBitmapText(font, text, start, count);
		} else if ((anchor & Graphics.HCENTER) > 0) {
			x -= measureBitmapText(font, text, start, count) / 2;
		}
		if ((anchor & Graphics.BOTTOM) > 0) {
			drawY -= textHeight;
		} else if ((anchor & Graphics.VCENTER) > 0) {
			drawY -= textHeight / 2;
		} else if ((anchor & Graphics.BASELINE) > 0) {
			drawY -= textHeight - data[3];
		}
		int startX = x;
		for (int i = start; i < start + count; i++) {
			char ch = isString ? ((String) text).charAt(i) : ((char[]) text)[i];
			int glyph = getGlyphIndex(font, ch);
			if (glyph != -1) {
				drawImageEntryAt(g, glyphImage, x, drawY, glyph);
				if (hasOverlay) {
					int overlay = getOverlayIndex(font, ch);
					if (overlay != -1) {
						drawImageEntryAt(g, overlayImage, x, drawY + overlayOffset, overlay);
					}
				}
				if (proportional) {
					x += getBitmapCharWidth(data, ch);
				} else {
					x += advance;
				}
			} else {
				x += advance;
			}
		}
		if (count == 0) {
			return 0;
		}
		return x - startX - (advance - getEntryWidth(glyphImage));
	}

	private final int getBitmapCharWidth(byte[] data, char ch) {
		if (ch >= '!' && ch <= '\u00ff') {
			return data[456 + ch - 33];
		}
		return data[1];
	}

	private final int getGlyphIndex(int font, char ch) {
		if (ch >= '!' && ch <= '\u00ff') {
			return fontData[font][10 + ch - 33];
		}
		return -1;
	}

	private final int getOverlayIndex(int font, char ch) {
		if (ch >= '!' && ch <= '\u00ff') {
			return fontData[font][233 + ch - 33];
		}
		return -1;
	}

	private final int getBitmapCharAdvance(int font, char ch) {
		byte[] data = fontData[font];
		if (data[9] != 0) {
			return getBitmapCharWidth(data, ch);
		}
		return getEntryWidth(data[6]);
	}

	private final int measureBitmapText(int font, Object text, int start, int count) {
		byte[] data = fontData[font];
		if (count == 0) {
			return 0;
		}
		if (data[9] != 0) {
			int total = 0;
			if (text instanceof String) {
				String s = (String) text;
				for (int i = count - 1; i >= 0; i--) {
					total += getBitmapCharWidth(data, s.charAt(start + i));
				}
			} else {
				char[] chars = (char[]) text;
				for (int i = count - 1; i >= 0; i--) {
					total += getBitmapCharWidth(data, chars[start + i]);
				}
			}
			return total;
		}
		return (count - 1) * data[1] + getEntryWidth(data[6]);
	}

	private final int getBitmapHeight(int font) {
		byte[] data = fontData[font];
		return getEntryHeight(data[6]) + data[2] + data[3];
	}

	private final int getBitmapBaseline(int font) {
		byte[] data = fontData[font];
		return getEntryHeight(data[6]) + data[2] + data[4];
	}

	private final int measureMonospaced(int font, Object text, int start, int count) {
		byte[] data = fontData[font];
		if (count == 0) {
			return 0;
		}
		return (count - 1) * data[6] + data[5];
	}

	final int getFontType(int font) {
		return fontData[font][0];
	}

	private final Font createFont(int style) {
		return Font.getFont(style & 0x60, style & 7, style & 0x18);
	}

	private final void loadFontData() {
		readResource("/fonts");
		int i = 3;
		byte count = buffer[i++];
		for (int n = 0; n < count; n++) {
			int length = (buffer[i++] & 0xff) << 8 | buffer[i++] & 0xff;
			fontData[n] = new byte[length];
			System.arraycopy(buffer, i, fontData[n], 0, length);
			i += length;
		}
	}

	private final void createFonts() {
		for (int i = 0; i < 5; i++) {
			if (getFontType(i) == 0) {
				fonts[i] = createFont(fontData[i][1]);
			}
		}
	}

	public final int drawCustomText(int font, Graphics g, Object text, int start, int count, int x, int y, int anchor) {
		return 0;
	}

	public final int getCustomCharWidth(int font, char ch) {
		return 0;
	}

	public final int measureCustomText(int font, Object text, int start, int count) {
		return 0;
	}

	final int getDirection() {
		if (isKeyHeld(Canvas.UP)) {
			return 1;
		}
		if (isKeyHeld(Canvas.DOWN)) {
			return 4;
		}
		if (isKeyHeld(Canvas.LEFT)) {
			return 8;
		}
		if (isKeyHeld(Canvas.RIGHT)) {
			return 2;
		}
		return 0;
	}

	final boolean isKeyHeld(int action) {
		return (keyState & 1L << action) > 0L;
	}

	final void clearKeys() {
		keyState = 0L;
	}

	final void consumeKey() {
	}

	final int getLastKey() {
		return lastKey;
	}

	final long getKeyTime() {
		return keyTime;
	}

	final void clearReleased() {
		keyState &= ~releasedKeys;
		releasedKeys = 0L;
	}

	final int moveCursor(int index, int count, boolean wrap) {
		switch (getDirection()) {
			case 1:
				if (--index < 0) {
					index = wrap ? count - 1 : 0;
				}
				clearKeys();
				break;
			case 4:
				index++;
				if (index > count - 1) {
					index = wrap ? 0 : count - 1;
				}
				clearKeys();
				break;
			default:
				break;
		}
		return index;
	}

	final synchronized void onKeyPressed(int key) {
		if (!isActive()) {
			return;
		}
		lastKey = key;
		keyTime = GameFlow.now();
		if (handleSoftKey(key)) {
			return;
		}
		int action = toGameAction(key);
		if (action != 0) {
			keyState |= 1 << action;
		}
		handleCodeKey(key);
		if (handleMenuKey(key)) {
			return;
		}
		if (action != 0 && GameFlow.handleKey(action)) {
			return;
		}
		GameFlow.executeAction(25);
	}

	final synchronized void onKeyReleased(int key) {
		if (!isActive()) {
			return;
		}
		lastKey = 0;
		int action = toGameAction(key);
		if (action != 0) {
			releasedKeys |= 1L << action;
		}
	}

	private final boolean handleMenuKey(int key) {
		if (GameFlow.getQueueSize() == 0) {
			return false;
		}
		int selected = GameFlow.getCursor();
		int next = moveCursor(GameFlow.getCursor(), GameFlow.getQueueSize(), true);
		if (next != selected) {
			GameFlow.setCursor(next);
			return true;
		}
		if (isKeyHeld(Canvas.FIRE)) {
			GameFlow.executeCursorAction();
			return true;
		}
		return false;
	}

	private final int toGameAction(int key) {
		if (key == 0) {
			return Canvas.FIRE;
		}
		return canvas.getGameAction(key);
	}

	// collects digits between '*' and '#' into a code
	final void handleCodeKey(int key) {
		if (key == Canvas.KEY_STAR) {
			codeBuffer = 0;
		} else if (key == Canvas.KEY_POUND) {
			onCodeEntered(codeBuffer);
			codeBuffer = -1;
		} else if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
			codeBuffer <<= 4;
			codeBuffer |= key - Canvas.KEY_NUM0;
		}
	}

	final void loadRecordStore() {
		try {
			RecordStore store = RecordStore.openRecordStore("gamedata", false);
			try {
				if (store.getNumRecords() == 0) {
					resetSaveData();
					return;
				}
				store.getRecord(1, buffer, 0);
				readSaveData(buffer, 0);
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e1) {
			resetSaveData();
		}
	}

	final void saveRecordStore() {
		try {
			int length = writeSaveData(buffer, 0);
			RecordStore store = RecordStore.openRecordStore("gamedata", true);
			if (store.getNumRecords() == 0) {
				store.addRecord(buffer, 0, length);
			} else {
				store.setRecord(1, buffer, 0, length);
			}
			store.closeRecordStore();
		} catch (Exception e1) {
		}
	}

	final int writeShort(byte[] data, int i, int value) {
		data[i++] = (byte) (value & 0xff);
		data[i++] = (byte) (value >> 8 & 0xff);
		return i;
	}

	static final int getTableRowCount(int table) {
		return tableData[table].length / tableWidths[table];
	}

	static final int getTableValue(int table, int row, int col) {
		return tableData[table][tableWidths[table] * row + col];
	}

	final void loadTables() {
		readResource("/tables");
		int i = 3;
		byte count = buffer[i++];
		tableData = new int[count][];
		tableWidths = new int[count];
		for (int table = 0; table < count; table++) {
			byte cols = buffer[i++];
			byte[] sizes = new byte[cols];
			for (int col = 0; col < cols; col++) {
				sizes[col] = buffer[i++];
			}
			int rows = buffer[i++] & 0xff;
			int[] values = new int[rows * cols];
			int pos = 0;
			for (int row = 0; row < rows; row++) {
				for (int col = 0; col < cols; col++) {
					int value = 0;
					for (int b = 0; b < sizes[col]; b++) {
						int shifted = value << 8;
						int part = buffer[i++];
						if (b > 0) {
							part &= 0xff;
						}
						value = shifted | part;
					}
					values[pos++] = value;
				}
			}
			tableData[table] = values;
			tableWidths[table] = cols;
		}
	}

	final int getGameTime() {
		return stopwatch.getElapsed();
	}

	static final void drawRotated(Graphics g, Object o, int x, int y, int anchor, int transform) {
		int manipulation = (transform & 3) * 90 | (transform & 0xc) << 11;
		if (o instanceof short[]) {
			short[] pixels = (short[]) o;
			short w = pixels[pixels.length - 2];
			short h = pixels[pixels.length - 1];
			if (anchor != 0) {
				if ((anchor & Graphics.RIGHT) > 0) {
					x -= w;
				} else if ((anchor & Graphics.HCENTER) > 0) {
					x -= w / 2;
				}
				if ((anchor & Graphics.BOTTOM) > 0) {
					y -= h;
				} else if ((anchor & Graphics.VCENTER) > 0) {
					y -= h / 2;
				}
			}
			DirectUtils.getDirectGraphics(g).drawPixels(pixels, true, 0, w, x, y, w, h, manipulation, DirectGraphics.TYPE_USHORT_4444_ARGB);
			return;
		}
		Image image = (Image) o;
		if (manipulation == 0) {
			g.drawImage(image, x, y, anchor);
		} else {
			DirectUtils.getDirectGraphics(g).drawImage(image, x, y, anchor, manipulation);
		}
	}

	static final Image createImage(byte[] data, int length) {
		return Image.createImage(data, 0, length);
	}

	static final void drawTiled(Graphics g, int x, int y, int cellW, int cellH, Object o, int frame, int transform) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		int imgW = imageWidthOf(o);
		int imgH = imageHeightOf(o);
		int cols = imgW / cellW;
		int srcX = frame % cols * cellW;
		int srcY = frame / cols * cellH;
		int left = max(x, clipX);
		int top = max(y, clipY);
		g.setClip(left, top, min(x + cellW, clipX + clipWidth) - left, min(y + cellH, clipY + clipHeight) - top);
		boolean swap = false;
		switch (transform & 3) {
			case 1:
				{
					int t = srcY;
					srcY = imgW - srcX - cellW;
					srcX = t;
					swap = true;
					break;
				}
			case 2:
				srcX = imgW - srcX - cellW;
				srcY = imgH - srcY - cellH;
				break;
			case 3:
				{
					int t = imgH - srcY - cellH;
					srcY = srcX;
					srcX = t;
					swap = true;
					break;
				}
			default:
				break;
		}
		int dx;
		int dy;
		switch (transform & 0xc) {
			case 4:
				dx = x - (swap ? imgH - (srcX + cellH) : imgW - (srcX + cellW));
				dy = y - srcY;
				break;
			case 8:
				dx = x - srcX;
				dy = y - (swap ? imgW - (srcY + cellW) : imgH - (srcY + cellH));
				break;
			case 12:
				dx = x - (swap ? imgH - (srcX + cellH) : imgW - (srcX + cellW));
				dy = y - (swap ? imgW - (srcY + cellW) : imgH - (srcY + cellH));
				break;
			default:
				dx = x - srcX;
				dy = y - srcY;
				break;
		}
		drawRotated(g, o, dx, dy, Graphics.TOP | Graphics.LEFT, transform);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public final void runLoop() {
		try {
			while (!isThreadStale(1)) {
				long startMillis = System.currentTimeMillis();
				tick();
				int spent = (int) (System.currentTimeMillis() - startMillis);
				try {
					Thread.sleep(max(10, 60 - spent));
				} catch (InterruptedException e1) {
				}
			}
		} catch (Exception e1) {
		}
	}

	public final void initMenu() {
	}

	public final void startGameThread() {
		startThread(1);
	}

	public final void pauseGameThread() {
		clearThread(1);
	}

	public final void stopGameThread() {
		clearThread(1);
	}

	public final void renderFrame(Graphics g, int w, int h) {
		g.setClip(0, 0, w, h);
		GameFlow.render(g);
	}

	public final void updateFrame() {
		synchronized (this) {
			GameFlow.updateTimer();
			GameFlow.updateState();
			clearReleased();
		}
		canvas.requestRepaint();
	}

	public final void onSetup() {
	}

	public final boolean handleSoftKey(int key) {
		if (key == -6) {
			GameFlow.activateSlot(0);
		} else if (key == -7) {
			GameFlow.activateSlot(1);
		} else {
			if (key != 0) {
				return false;
			}
			GameFlow.activateSlot(3);
		}
		return true;
	}

	public final void onResume() {
	}

	public final void afterUpdate() {
	}

	public final String getResourceName() {
		return "lang";
	}

	public final void beforeLoad() {
	}

	public final void clearCanvas(Graphics g, int w, int h) {
		g.setClip(0, 0, w, h);
		g.setColor(0);
		g.fillRect(0, 0, w, h);
	}

	public final TextPager getCurrentPager() {
		TextPager pager = getActivePager();
		pager.setText(getPagerText());
		return pager;
	}

	final TextPager getPager(int i) {
		return pagers[i];
	}

	final TextPager getActivePager() {
		return pagers[getTableValue(0, GameFlow.getState(), 8)];
	}

	private final String getPagerText() {
		int slot = getTableValue(0, GameFlow.getState(), 9);
		return slot == 0 ? getDefaultText() : getString(40 + slot - 1);
	}

	final void createPager(int index, long rect, int font, int highlightFont) {
		TextPager pager = new TextPager(this);
		layoutPager(pager, rect, font, highlightFont);
		pagers[index] = pager;
	}

	final void layoutPager(TextPager pager, long rect, int font, int highlightFont) {
		pager.setLayout(rect, font, highlightFont);
	}

	// builds an indexed-colour PNG in memory
	int encodePng(byte[] out, byte[] pixels, int width, int height, byte[] palette, int transform, boolean transparent) {
		int pos = copyBytes(out, 0, signature, 0, signature.length);
		boolean turned = (transform & 1) != 0;
		int rowLength = turned ? height : width;
		writeInt(headerTemplate, 4, rowLength);
		writeInt(headerTemplate, 8, turned ? width : height);
		pos = writeChunk(out, pos, headerTemplate);
		for (int i = 0; i < palette.length; i++) {
			paletteChunk[i + 4] = palette[i];
		}
		pos = writeChunkBody(out, pos, paletteChunk, palette.length);
		if (transparent) {
			pos = writeChunk(out, pos, transparencyChunk);
		}
		return writeChunk(out, writeDataChunk(out, pos, transformPixels(pixels, width, height, transform), rowLength), endChunk);
	}

	private int writeChunk(byte[] out, int pos, byte[] chunk) {
		return writeChunkBody(out, pos, chunk, chunk.length - 4);
	}

	private int writeChunkBody(byte[] out, int pos, byte[] chunk, int length) {
		return writeCrc(out, copyBytes(out, writeInt(out, pos, length), chunk, 0, length + 4), chunk, 0, length + 4);
	}

	// stored (uncompressed) zlib block with a filter byte per row
	private int writeDataChunk(byte[] out, int offset, byte[] data, int width) {
		int rows = data.length / width;
		int length = data.length + rows;
		int pos = writeInt(out, offset, dataTemplate.length + length - 4 + 4);
		int chunkStart = pos;
		dataTemplate[7] = (byte) (0xff & length);
		dataTemplate[8] = (byte) (0xff & length >>> 8);
		dataTemplate[9] = (byte) (dataTemplate[7] ^ 0xff);
		dataTemplate[10] = (byte) (dataTemplate[8] ^ 0xff);
		pos = copyBytes(out, pos, dataTemplate, 0, dataTemplate.length);
		int dataStart = pos;
		for (int row = 0; row < rows; row++) {
			out[pos++] = 0;
			System.arraycopy(data, row * width, out, pos, width);
			pos += width;
		}
		pos = writeInt(out, pos, (int) adler32(out, dataStart, pos - dataStart));
		return writeCrc(out, pos, out, chunkStart, pos - chunkStart);
	}

	private int writeCrc(byte[] out, int pos, byte[] data, int offset, int length) {
		return writeInt(out, pos, (int) crc32(data, offset, length));
	}

	private int copyBytes(byte[] out, int pos, byte[] source, int offset, int length) {
		System.arraycopy(source, offset, out, pos, length);
		return pos + length;
	}

	private int writeInt(byte[] out, int pos, int value) {
		out[pos++] = (byte) (0xff & value >>> 24);
		out[pos++] = (byte) (0xff & value >>> 16);
		out[pos++] = (byte) (0xff & value >>> 8);
		out[pos++] = (byte) (0xff & value);
		return pos;
	}

	private byte[] transformPixels(byte[] pixels, int width, int height, int transform) {
		if (transform == 0) {
			return pixels;
		}
		byte[] result;
		switch (transform & 3) {
			case 1:
				result = rotate90(pixels, width, height);
				break;
			case 2:
				result = rotate180(pixels, width, height);
				break;
			case 3:
				result = rotate270(pixels, width, height);
				break;
			default:
				result = new byte[width * height];
				System.arraycopy(pixels, 0, result, 0, width * height);
				break;
		}
		if ((transform & 1) != 0) {
			int turnedWidth = height;
			height = width;
			width = turnedWidth;
		}
		if ((transform & 8) != 0) {
			flipVertical(result, width, height);
		}
		if ((transform & 4) != 0) {
			flipHorizontal(result, width, height);
		}
		return result;
	}

	private byte[] rotate90(byte[] pixels, int width, int height) {
		byte[] result = new byte[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				result[(width - x - 1) * height + y] = pixels[y * width + x];
			}
		}
		return result;
	}

	private byte[] rotate180(byte[] pixels, int width, int height) {
		byte[] result = new byte[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				result[(height - y - 1) * width + (width - x - 1)] = pixels[y * width + x];
			}
		}
		return result;
	}

	private byte[] rotate270(byte[] pixels, int width, int height) {
		byte[] result = new byte[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				result[x * height + (height - y - 1)] = pixels[y * width + x];
			}
		}
		return result;
	}

	private void flipHorizontal(byte[] pixels, int width, int height) {
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width / 2; x++) {
				int a = y * width + x;
				int b = y * width + width - x - 1;
				byte t = pixels[a];
				pixels[a] = pixels[b];
				pixels[b] = t;
			}
		}
	}

	private void flipVertical(byte[] pixels, int width, int height) {
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height / 2; y++) {
				int a = y * width + x;
				int b = (height - y - 1) * width + x;
				byte t = pixels[a];
				pixels[a] = pixels[b];
				pixels[b] = t;
			}
		}
	}

	private static void buildCrcTable() {
		crcTable = new long[256];
		for (int i = 0; i < 256; i++) {
			long l = i;
			for (int bit = 0; bit < 8; bit++) {
				if ((l & 1L) != 0L) {
					l = 0xedb88320L ^ l >> 1;
				} else {
					l >>= 1;
				}
			}
			crcTable[i] = l;
		}
	}

	private static long updateCrc(long crc, byte[] data, int offset, int length) {
		long c = crc;
		if (crcTable == null) {
			buildCrcTable();
		}
		for (int i = 0; i < length; i++) {
			c = crcTable[(int) ((c ^ data[offset + i]) & 0xffL)] ^ c >> 8;
		}
		return c;
	}

	private static long crc32(byte[] data, int offset, int length) {
		return updateCrc(4294967295L, data, offset, length) ^ 0xffffffffL;
	}

	private static void updateAdler(byte[] data, int offset, int length) {
		int s1 = adlerState & 0xffff;
		int s2 = adlerState >> 16 & 0xffff;
		while (length > 0) {
			int block = length < 5552 ? length : 5552;
			length -= block;
			while (block-- > 0) {
				s1 += data[offset++] & 0xff;
				s2 += s1;
			}
			s1 %= 65521;
			s2 %= 65521;
		}
		adlerState = s2 << 16 | s1;
	}

	private static long adler32(byte[] data, int offset, int length) {
		adlerState = 1;
		updateAdler(data, offset, length);
		return adlerState & ~0L;
	}

	final void createDefaultPagers() {
		createPager(0, 3940709813387428L, 0, 2);
		createPager(1, 3378039032840242L, 0, 2);
		createPager(2, 5066858827677780L, 0, 2);
	}

	public final String getDefaultText() {
		switch (GameFlow.getState()) {
			case 19:
				return getTitleText();
			default:
				return null;
		}
	}

	public final int getCursorValue() {
		switch (GameFlow.getState()) {
			case 7:
				return stage;
			case 9:
				return stage;
			default:
				return GameFlow.getCursor();
		}
	}

	public final void setCursorValue(int selected) {
		switch (GameFlow.getState()) {
			case 7:
				stage = selected;
				return;
			case 9:
				stage = selected;
				return;
			default:
				GameFlow.setCursor(selected);
				return;
		}
	}

	public final int getItemCount() {
		switch (GameFlow.getState()) {
			case 7:
				return getStageCount();
			case 9:
				return getStageCount();
			default:
				return GameFlow.getQueueSize();
		}
	}

	final int getOptionValue(int i) {
		switch (GameFlow.getState()) {
			case 7:
				return getOptionDefault(i);
			case 9:
				return getOptionDefault(i);
			default:
				return getOptionFlag(i);
		}
	}

	final String getItemLabel(int i) {
		switch (GameFlow.getState()) {
			case 7:
				return getStageName(i);
			case 9:
				return getStageName(i);
			default:
				return GameFlow.getQueueLabel(i);
		}
	}

	final void runPhase(int phase) {
		switch (phase) {
			case 0:
				loadResources();
				break;
			case 1:
				runLoop();
				break;
			default:
				break;
		}
	}

	public final void run() {
		int index;
		synchronized (threads) {
			index = currentThreadIndex();
			if (index == -1) {
				return;
			}
		}
		try {
			runPhase(index);
		} catch (Exception e1) {
		}
		synchronized (threads) {
			if (!isThreadStale(index)) {
				clearThread(index);
			}
		}
	}

	final boolean isThreadStale(int i) {
		boolean stale;
		synchronized (threads) {
			stale = threads[i] != Thread.currentThread();
		}
		return stale;
	}

	final void clearThread(int i) {
		synchronized (threads) {
			threads[i] = null;
		}
	}

	final void startThread(int i) {
		launchThread(i, 1);
	}

	final void launchThread(int i, int priority) {
		Thread thread = new Thread(this);
		thread.setPriority(priority);
		synchronized (threads) {
			threads[i] = thread;
		}
		thread.start();
	}

	private final int currentThreadIndex() {
		Thread thread = Thread.currentThread();
		for (int i = 0; i < threads.length; i++) {
			if (threads[i] == thread) {
				return i;
			}
		}
		return -1;
	}

	public final void startLoader() {
		startThread(0);
	}

	public final void paintLoading() {
		if (!loaded) {
			clearCanvas(graphics, 176, 208);
			return;
		}
		drawLogo();
		drawProgressBar();
		notifyAll();
	}

	public final void loadResources() {
		try {
			try {
				Thread.sleep(500L);
			} catch (InterruptedException e1) {
			}
			beforeLoad();
			loaded = true;
			loadFonts();
			loadOutfits(loadProgress);
			createDefaultPagers();
			prepareScreens();
			loadAudioResources();
			loadRecordStore();
			initResourcePath();
			prepareScores();
			long wait = minSplashMillis - GameFlow.elapsed();
			if (wait >= 100L) {
				try {
					Thread.sleep(wait);
				} catch (InterruptedException e1) {
				}
			}
			GameFlow.executeAction(29);
		} catch (Exception e1) {
		}
	}

	final void startSplash() {
		GameFlow.initialize(this, canvas);
		logoImage = loadImage("/logo.png");
	}

	final boolean isActive() {
		return true;
	}

	private final void drawLogo() {
		if (logoImage != null) {
			clearScreen();
			graphics.drawImage(logoImage, 88, 104, Graphics.VCENTER | Graphics.HCENTER);
			logoImage = null;
		}
	}

	private final void clearScreen() {
		graphics.setClip(0, 0, 176, 208);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 208);
	}

	private final void drawProgressBar() {
		graphics.setColor(13421772);
		int barW = 88;
		int barX = (176 - barW) / 2;
		graphics.fillRect(barX, 199, barW - 1, 1);
		int total = loadProgress[0];
		if (total > 0) {
			int filled = barW * loadProgress[1] / total;
			graphics.fillRect(barX, 198, filled, 3);
		}
	}

	protected void destroyApp(boolean unconditional) {
		GameFlow.resetTimer();
		stopGameThread();
		if (GameFlow.getState() == 33) {
			return;
		}
		saveRecordStore();
		stopAudio();
	}

	protected void startApp() {
		instance = this;
		display.setCurrent(canvas);
		GameFlow.resumeTimer();
		startGameThread();
		canvas.requestRepaint();
	}

	protected void pauseApp() {
		GameFlow.pauseTimer();
		pauseGameThread();
	}

	final synchronized void resumeGame() {
		GameFlow.markDirty(true);
		clearPaused();
	}

	final synchronized void pauseGame() {
		clearKeys();
		consumeKey();
		setPaused();
	}

	final synchronized void paintFrame(Graphics g, int w, int h) {
		renderFrame(g, w, h);
	}

	final int getNow() {
		return GameFlow.now();
	}

	final int getGameState() {
		return GameFlow.getState();
	}

	final int getElapsed() {
		return GameFlow.elapsed();
	}

	final int getRemaining() {
		return GameFlow.remaining();
	}

	final void requestAction(int event) {
		GameFlow.executeAction(event);
	}

	final void requestRepaint() {
		GameFlow.refreshEntries();
	}

	final void setDirty(boolean dirty) {
		GameFlow.markDirty(dirty);
	}

	final boolean showsSoftKeys() {
		return GameFlow.isUpdatePending();
	}

	public void initPool() {
		dormantEntity = Entity.createDormant(this);
	}

	public final void playStateSound() {
		playAudio(currentMusic);
	}

	public final void stopStateSound() {
		stopIfCurrent(currentMusic);
	}

	public final void resumeStateSound() {
		playAudio(currentMusic);
	}

	public final void setStateSound(int music) {
		if (music != currentMusic) {
			currentMusic = music;
			playAudio(currentMusic);
		}
	}

	public final void prepareScores() {
		fillDefaultNames();
		currentMusic = 4;
	}

	public final void clearPaused() {
		paused = false;
	}

	public final void setPaused() {
		paused = true;
	}

	public final void onCodeEntered(int code) {
		if (getGameState() == 17) {
			if (code == 9831) {
				triggerLoss();
				return;
			}
			if (code == 26226) {
				score += 1000;
				return;
			}
			if (code == 4660) {
				if (gameMode == 0) {
					finishStage();
				}
				return;
			}
			if (code == 21862) {
				if (!isBonusActive()) {
					startBonus();
				}
				return;
			}
		}
		if (code == 34389) {
			stageCount = 8;
			saveRecordStore();
		}
	}

	public final int readSaveData(byte[] data, int i) {
		setSoundEnabled(data[i++] != 0);
		stageCount = data[i++];
		stage = stageCount - 1;
		for (int n = 0; n < scores.length; n++) {
			scores[n] = data[i++] & 0xff | (data[i++] & 0xff) << 8;
		}
		StringBuffer buffer = new StringBuffer();
		for (int n = 0; n < scoreNames.length; n++) {
			buffer.setLength(0);
			byte length = data[i++];
			for (int c = 0; c < length; c++) {
				buffer.append((char) data[i++]);
			}
			scoreNames[n] = buffer.toString();
		}
		return i;
	}

	public final int writeSaveData(byte[] data, int i) {
		data[i++] = (byte) (isSoundEnabled() ? 1 : 0);
		data[i++] = (byte) stageCount;
		for (int n = 0; n < scores.length; n++) {
			i = writeShort(data, i, scores[n]);
		}
		for (int n = 0; n < scoreNames.length; n++) {
			String s = scoreNames[n];
			byte length = data[i++] = (byte) s.length();
			for (int c = 0; c < length; c++) {
				data[i++] = (byte) s.charAt(c);
			}
		}
		return i;
	}

	public final void resetSaveData() {
		stageCount = 1;
		int i = 0;
		for (int row = 0; row < 8; row++) {
			int top = getTableValue(4, row, 1);
			scores[i++] = top;
			scores[i++] = top / 2;
			scores[i++] = top / 4;
		}
	}

	public void beginGame() {
		lives = 2;
		halted = false;
		hitTime = getNow() - 2700 + 500;
	}

	public void startStage() {
		resetRun();
		enterScene(getTableValue(4, stage, 2));
		bonusTotal = 0;
		bonusStart = 0;
		typeCounter = 0;
	}

	private final void resetRun() {
		score = 0;
		rankIndex = -1;
		resetMultiplier();
	}

	private final void enterScene(int newScene) {
		setStateSound(newScene);
		scene = newScene;
		onSceneChanged();
		fillComplete = false;
		lastSpawnTime = getGameTime() - getTableValue(4, stage, 7);
		stageStart = getGameTime();
		hitTime = -1;
		lastPeriodicTime = 0;
		collectedBits = 0;
		bonusHits = 0;
	}

	public void endGame() {
		lives = 0;
		onHit();
		halted = true;
		enterMainMenu();
	}

	public void enterMainMenu() {
		setStateSound(4);
		scene = 4;
		onSceneChanged();
		fillComplete = false;
		saveRecordStore();
		stopwatch.reset();
		clearEntities();
	}

	public void startBonus() {
		retireEntities(true);
		bonusStart = getGameTime();
		enterScene(5);
	}

	public void endBonus() {
		removeBonusEntities();
		bonusTotal += getGameTime() - bonusStart;
		bonusStart = 0;
		enterScene(getTableValue(4, stage, 2));
	}

	public void saveGame() {
		saveRecordStore();
	}

	public void startStopwatch() {
		stopwatch.start();
	}

	public void stopStopwatch() {
		stopwatch.stop();
	}

	public void updateGame() {
		if (paused) {
			requestAction(26);
			return;
		}
		stopwatch.update();
		for (int i = 0; i < entities.length; i++) {
			Entity entity = entities[i];
			if (entity != null) {
				entity.update();
			}
		}
		updateBoost();
		handleInput();
		if (isBonusActive()) {
			updateBonus();
		} else {
			updateRound();
		}
	}

	private final void updateBonus() {
		trySpawnBonusVisitor();
		int now = getGameTime();
		if (now - lastPeriodicTime > 300) {
			lastPeriodicTime = now;
			addScore(bonusHits);
		}
		if (now - bonusStart > 62000) {
			endBonus();
			return;
		}
	}

	private final void updateRound() {
		updateDifficulty();
		trySpawnVisitor();
		trySpawnItem();
		if (gameMode == 0 && getRoundTime() > 59 && activeCount == 0) {
			finishStage();
			return;
		}
		if (collectedBits == 7) {
			startBonus();
			return;
		}
	}

	final void selectTimedMode() {
		gameMode = 0;
	}

	final void selectScoreMode() {
		gameMode = 1;
	}

	final boolean isEarlyStage() {
		return stage < 7;
	}

	final boolean hasMultipleStages() {
		return stageCount > 1;
	}

	final boolean isTimedMode() {
		return gameMode == 0;
	}

	final boolean isFirstStage() {
		return stage == 0;
	}

	final boolean canRecordScore() {
		if (gameMode == 0) {
			return false;
		}
		if (rankIndex == -1 && findScoreRank() != -1) {
			return true;
		}
		return false;
	}

	final void recordScore() {
		TextPager box = getPager(1);
		if (rankIndex == -1) {
			int rank = findScoreRank();
			if (rank != -1) {
				insertScore(rank);
				box.setText(getString(7 + rank));
				return;
			}
		}
	}

	private final void insertScore(int rank) {
		int base = stage * 3;
		for (int i = 2; i > rank; i--) {
			scores[base + i] = scores[base + i - 1];
			scoreNames[base + i] = scoreNames[base + i - 1];
		}
		scores[base + rank] = score;
		scoreNames[base + rank] = "-";
		rankIndex = rank;
	}

	final boolean hasNextStage() {
		return stage < stageCount - 1;
	}

	final void advanceStage() {
		stage++;
		stageCount = max(stageCount, stage + 1);
	}

	final void finishStage() {
		if (stage == 7) {
			halted = true;
		}
		requestAction(28);
	}

	final int findScoreRank() {
		for (int i = 0; i < 3; i++) {
			if (score > getScoreValue(stage, i)) {
				return i;
			}
		}
		return -1;
	}

	final boolean hasRank() {
		return rankIndex != -1;
	}

	final void setScoreName() {
		String s = nameText.trim();
		if (s.length() == 0) {
			s = "--";
		}
		scoreNames[stage * 3 + rankIndex] = s;
	}

	final String getScoreName(int stageIndex, int rank) {
		return scoreNames[stageIndex * 3 + rank];
	}

	final int getScoreValue(int stageIndex, int rank) {
		return scores[stageIndex * 3 + rank];
	}

	final int getEntityCount() {
		return entityCount;
	}

	final int getScore() {
		return score;
	}

	final String createWord() {
		int kind = getTableValue(4, stage, 4);
		switch (kind) {
			case -3:
				return getString(74 + randomInt(50));
			case -2:
				{
					StringBuffer buffer = new StringBuffer();
					buffer.append((char) ('0' + randomInt(10)));
					buffer.append((char) ('0' + randomInt(10)));
					return buffer.toString();
				}
			case -1:
				{
					StringBuffer buffer = new StringBuffer();
					buffer.append((char) ('A' + randomInt(26)));
					buffer.append((char) ('A' + randomInt(26)));
					return buffer.toString();
				}
			default:
				{
					boolean shuffled = getTableValue(4, stage, 5) != 0;
					if (shuffled && randomInt(100) == 0) {
						return getScoreName(stage, randomInt(3));
					}
					String s = getString(74 + kind * 10 + (shuffled ? randomInt(10) : typeCounter++ % 10));
					int swapChance = getTableValue(4, stage, 6);
					if (swapChance > 0 && s.length() > 4 && randomInt(100) < swapChance) {
						StringBuffer buffer = new StringBuffer(s);
						int pos = randomInt(buffer.length() - 3) + 1;
						char swapped = buffer.charAt(pos);
						buffer.setCharAt(pos, buffer.charAt(pos + 1));
						buffer.setCharAt(pos + 1, swapped);
						s = buffer.toString();
					}
					return s;
				}
		}
	}

	final int getRoundTime() {
		return min(60, ((bonusStart == 0 ? stopwatch.getElapsed() : bonusStart) - bonusTotal) / 2200);
	}

	final int getRewardIndex() {
		return getRewardTier(stage, score);
	}

	final int getRewardTier(int stageIndex, int value) {
		int full = getTableValue(4, stageIndex, 0);
		int length = rewardLabels.length;
		int tier = length * value / full;
		if (tier > length - 1) {
			tier = length - 1;
		}
		return tier;
	}

	final int getLives() {
		return lives;
	}

	final int getMultiplier() {
		return multiplier;
	}

	final boolean canUseItem(int item) {
		if (item == 6) {
			return false;
		}
		if (gameMode == 0) {
			if (item >= 0 && item <= 2) {
				return false;
			}
			if (item == 3) {
				return false;
			}
		}
		if (item == 4 && lives == 3) {
			return false;
		}
		return true;
	}

	final int getCollectedBits() {
		return collectedBits;
	}

	final void addScore(int points) {
		score += multiplier * points;
	}

	final boolean canAct() {
		if (halted) {
			return false;
		}
		return hitTime == -1 || getNow() - hitTime > 2700;
	}

	final boolean isBonusActive() {
		return bonusStart != 0;
	}

	final void loseLife() {
		onHit();
		lives--;
		resetMultiplier();
		if (lives == 0) {
			triggerLoss();
		}
	}

	final void triggerLoss() {
		halted = true;
		requestAction(27);
	}

	final void onHit() {
		if (isBonusActive()) {
			endBonus();
		}
		hitTime = getNow();
		stageStart = getGameTime();
		alertEntities();
	}

	final void resetMultiplier() {
		multiplier = 1;
		boostStart = -1;
	}

	final int getBonusElapsed() {
		if (bonusStart == 0) {
			return 0;
		}
		return getGameTime() - bonusStart;
	}

	final boolean isBoostActive() {
		return boostStart != -1 && getGameTime() - boostStart < 5000;
	}

	private final void updateDifficulty() {
		int now = getGameTime();
		int level = now / getTableValue(4, stage, 11);
		difficultyLevel = level;
		spawnStrength = min(getTableValue(4, stage, 9) + integerSqrt(level * level * getTableValue(4, stage, 10) / 100), 70);
		int delay = getTableValue(4, stage, 7);
		if (isBoostActive()) {
			delay *= 2;
		}
		int factor = getTableValue(4, stage, 8);
		for (int steps = min(level, (now - stageStart) / 500); steps > 0; steps--) {
			delay = delay * factor / 100;
		}
		spawnDelay = delay;
		nextSpawnTime = max(lastSpawnTime, stageStart) + delay;
	}

	final void applyItem(int item) {
		switch (item) {
			case 0:
			case 1:
			case 2:
				collectedBits |= 1 << item;
				break;
			case 3:
				multiplier = 2;
				break;
			case 4:
				if (lives < 3) {
					lives++;
				}
				break;
			case 5:
				boostStart = getGameTime();
				startleEntities();
				break;
			case 7:
				retireEntities(false);
				break;
			default:
				break;
		}
	}

	final void countHit() {
		hitCount++;
	}

	final void countBonusHit() {
		hitCount++;
		bonusHits++;
	}

	final char toUpper(char ch) {
		return Character.toUpperCase(ch);
	}

	final boolean isValidChar(char ch) {
		for (int i = 0; i < keyLabels.length; i++) {
			if (keyLabels[i].indexOf(ch) != -1) {
				return true;
			}
		}
		return false;
	}

	private final void alertEntities() {
		for (int i = 0; i < entities.length; i++) {
			Entity entity = entities[i];
			if (entity != null && entity.acceptsText()) {
				entity.onMiss();
			}
		}
	}

	private final void removeBonusEntities() {
		for (int i = 0; i < entities.length; i++) {
			Entity entity = entities[i];
			if (entity != null && entity.kind == 9) {
				entity.onMiss();
			}
		}
	}

	private final void startleEntities() {
		for (int i = 0; i < entities.length; i++) {
			Entity entity = entities[i];
			if (entity != null && entity.isEnemy()) {
				entity.clearIdle();
			}
		}
	}

	private final void retireEntities(boolean removeItems) {
		for (int i = 0; i < entities.length; i++) {
			Entity entity = entities[i];
			if (entity != null) {
				if (entity.isEnemy()) {
					entity.finishPrompt();
				} else if (removeItems && entity.kind == 5) {
					entity.remove();
				}
			}
		}
	}

	private final void clearEntities() {
		for (int i = 0; i < entities.length; i++) {
			Entity entity = entities[i];
			if (entity != null && !entity.isDormant()) {
				entities[i].remove();
			}
		}
	}

	private final void updateBoost() {
		if (boostStart == -1) {
			return;
		}
		int now = getGameTime();
		if (now - boostStart > 5000) {
			boostStart = -1;
			return;
		}
		if (activeCount == 0 && now - boostStart > 2500) {
			boostStart = -1;
			return;
		}
	}

	private final void trySpawnItem() {
		if (entityCount >= 30) {
			return;
		}
		int interval = getTableValue(4, stage, 12);
		if (isBoostActive()) {
			interval *= 2;
		}
		if (gameMode == 0) {
			interval *= 2;
		}
		if (interval == 0) {
			return;
		}
		int now = getGameTime();
		if (now - lastPeriodicTime < interval) {
			return;
		}
		Entity.spawnBonus(this);
		lastPeriodicTime = now;
	}

	private final void trySpawnVisitor() {
		if (entityCount >= 30) {
			return;
		}
		int now = getGameTime();
		if (activeCount >= 6) {
			stageStart = now;
			return;
		}
		if (hitTime != -1 && getNow() - hitTime < 4500) {
			return;
		}
		if (now - stageStart < 2700) {
			return;
		}
		if (activeCount > 0) {
			if (now < nextSpawnTime) {
				return;
			}
			if (randomInt(100) < 90) {
				return;
			}
		}
		if (gameMode == 0 && getRoundTime() > 58) {
			return;
		}
		Entity.spawnPrompt(this, spawnStrength);
		lastSpawnTime = now;
	}

	private final void trySpawnBonusVisitor() {
		if (entityCount >= 30) {
			return;
		}
		int now = getGameTime();
		if (activeCount >= 5) {
			return;
		}
		if (now - stageStart < 2700) {
			return;
		}
		if (now - lastSpawnTime < 3500) {
			return;
		}
		if (activeCount > 0 && randomInt(100) < 90) {
			return;
		}
		Entity.spawnWord(this);
		lastSpawnTime = now;
	}

	private final void handleInput() {
		if (!canAct()) {
			return;
		}
		hitCount = 0;
		int key = getLastKey();
		if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
			if (key == lastDigit && getKeyTime() == lastDigitTime) {
				return;
			}
			lastDigit = key;
			lastDigitTime = getKeyTime();
			if (!matchKeys(keyLabels[key - Canvas.KEY_NUM0])) {
				onMissedKey();
			}
			consumeKey();
		}
		if (hitCount >= 2) {
			awardCombo();
		}
	}

	private final void awardCombo() {
		addScore(1000 * hitCount - 1);
		Entity.spawnBurst(this, dormantEntity.posX, dormantEntity.posY);
		startleEntities();
		stageStart = getGameTime();
	}

	private final void onMissedKey() {
		Entity.spawnFlash(this, dormantEntity.posX, dormantEntity.posY);
		if (isBonusActive()) {
			bonusHits = 0;
		} else {
			for (int i = 0; i < entities.length; i++) {
				Entity entity = entities[i];
				if (entity != null) {
					entity.markIdle();
				}
			}
		}
	}

	private final boolean matchKeys(String keys) {
		boolean matched = false;
		for (int i = 0; i < entities.length; i++) {
			Entity entity = entities[i];
			if (entity != null && entity.acceptsKeys(keys)) {
				matched = true;
			}
		}
		return matched;
	}

	private final void fillDefaultNames() {
		for (int row = 0; row < 8; row++) {
			for (int rank = 0; rank < 3; rank++) {
				int index = row * 3 + rank;
				if (scoreNames[index] == null) {
					scoreNames[index] = getString(53 + rank);
				}
			}
		}
	}

	// bubble sort by screen depth so nearer entities draw last
	final void sortEntities() {
		boolean sorted = false;
		while (!sorted) {
			sorted = true;
			Entity previous = entities[0];
			for (int i = 1; i < entities.length; i++) {
				Entity current = entities[i];
				if (current != null && (previous == null || current.getIsoY() < previous.getIsoY())) {
					entities[i - 1] = current;
					entities[i] = previous;
					current = previous;
					sorted = false;
				}
				previous = current;
			}
		}
	}

	final void addEntity(Entity entity) {
		if (entity.kind == 1 || entity.kind == 9) {
			activeCount++;
		}
		for (int i = 0; i < entities.length; i++) {
			if (entities[i] == null) {
				entities[i] = entity;
				entityCount++;
				return;
			}
		}
	}

	final void removeEntity(Entity entity) {
		if (entity.kind == 1 || entity.kind == 9) {
			activeCount--;
		}
		for (int i = 0; i < entities.length; i++) {
			if (entities[i] == entity) {
				entities[i] = null;
				entityCount--;
				return;
			}
		}
	}

	final void drawNameEntry() {
		pushRect(6192939122360336L);
		drawFrameBorder(10079487, 0);
		pushRect(7037368347066382L);
		int cursorX = drawText(3, nameText, 0, height / 2, Graphics.VCENTER | Graphics.LEFT);
		if (!cursorActive && getNow() - lastKeyStamp >= 1000) {
			cursorActive = true;
			markBlink();
		}
		if (cursorActive && isBlinkOn()) {
			graphics.setColor(0);
			graphics.fillRect(cursorX + 1, 1, 2, height - 2);
		}
		popClip();
		popClip();
	}

	final void deleteChar() {
		if (nameText.length() > 0) {
			lastKeyDigit = -1;
			lastKeyStamp = (int) (getKeyTime() - 1000L);
			nameText = nameText.substring(0, nameText.length() - 1);
			GameFlow.refreshEntries();
		}
	}

	// multi-tap text entry: repeated presses of a digit cycle through its letters
	final void handleNameKey() {
		currentKey = getLastKey();
		int digit = currentKey - Canvas.KEY_NUM0;
		if (digit >= 0 && digit <= 9) {
			if (digit != Canvas.KEY_STAR && digit != Canvas.KEY_POUND) {
				int now = (int) getKeyTime();
				if (nameText.length() > 0 && digit == lastKeyDigit && now - lastKeyStamp < 1000) {
					cycleIndex++;
					if (cycleIndex >= keyLabels[lastKeyDigit].length()) {
						cycleIndex = 0;
					}
					nameText = new StringBuffer().append(nameText.substring(0, nameText.length() - 1))
							.append(keyLabels[lastKeyDigit].charAt(cycleIndex)).toString();
				} else {
					lastKeyDigit = digit;
					cycleIndex = 0;
					if (nameText.length() < 9) {
						nameText = new StringBuffer().append(nameText).append(keyLabels[lastKeyDigit].charAt(cycleIndex))
								.toString();
					}
				}
				lastKeyStamp = now;
				consumeKey();
				clearKeys();
				cursorActive = false;
				GameFlow.refreshEntries();
			} else {
				appendSpace();
			}
		} else {
			switch (canvas.getGameAction(currentKey)) {
				case Canvas.LEFT:
					deleteChar();
					break;
				case Canvas.RIGHT:
					appendSpace();
					break;
				case Canvas.FIRE:
					GameFlow.executeAction(0);
					break;
				default:
					break;
			}
			if (currentKey == -8) {
				deleteChar();
			}
			lastKeyDigit = -1;
			lastKeyStamp = (int) (getKeyTime() - 1000L);
		}
	}

	private final void appendSpace() {
		int length = nameText.length();
		if (length > 0 && length < 9) {
			if (lastKeyDigit != -1 && getNow() - lastKeyStamp < 1000) {
				return;
			}
			nameText = new StringBuffer().append(nameText).append(' ').toString();
			GameFlow.refreshEntries();
			return;
		}
	}

	private final void markBlink() {
		blinkStart = getNow();
	}

	private final boolean isBlinkOn() {
		return (getNow() - blinkStart) / 300 % 2 == 0;
	}

	public final void prepareScreens() {
		buildBackground();
		seedStars();
	}

	public final void drawDevelopmentScreen() {
		fillBackground(0);
		drawDevScreen();
	}

	public final void drawMenu() {
		drawScene();
		drawHeaderBar();
		drawLogoPanel();
		drawOptionPanel();
		drawSoftKeyBar();
	}

	public final void drawOptions() {
		drawScene();
		drawHeaderBar();
		drawLogoPanel();
		drawOptionPanel();
		drawSoftKeyBar();
	}

	public final void drawSoftKeysOnly() {
		drawSoftKeyBar();
	}

	private final void drawConveyor(Graphics g, int x, int y, int count, int step, int phase) {
		int tileW = getEntryWidth(32);
		int tileH = getEntryHeight(32);
		int rise = tileH / 3;
		int drawY = y + sinScaled(phase, 10);
		g.setColor(10079453);
		for (int i = 0; i < count; i++) {
			drawImageEntryAt(g, 32, x, drawY, step > 0 ? 0 : 1);
			g.fillRect(x, drawY + tileH, tileW, tileH);
			x += step * tileW;
			drawY += rise;
		}
	}

	public final void drawHelpOpening() {
		drawHelpPanelOpening();
	}

	public final void drawHelp() {
		drawHelpPanel();
	}

	public final void drawInfoOpening() {
		drawHelpPanelOpening();
	}

	public final void drawInfo() {
		drawHelpPanel();
	}

	public final void drawPagedOpening() {
		drawScene();
		drawTopBar();
		int start = getElapsed();
		drawGrowingPanel(3096495336849511L, 0, start, start + getRemaining());
		drawSoftKeyBar();
	}

	public final void drawPagedScreen() {
		drawBackgroundImage();
		drawTopBar();
		pushRect(3096495336849511L);
		drawInsetFrame(16777215, 10079487);
		popClip();
		drawPagerB();
		drawSoftKeyBar();
	}

	public final void drawMenuPagedOpening() {
		drawScene();
		drawHeaderBar();
		drawLogoPanel();
		int start = getElapsed();
		drawGrowingPanel(3096495336849511L, 0, start, start + getRemaining());
		drawSoftKeyBar();
	}

	public final void drawMenuPagedScreen() {
		drawBackgroundImage();
		drawHeaderBar();
		drawLogoPanel();
		pushRect(3096495336849511L);
		drawInsetFrame(16777215, 10079487);
		popClip();
		drawPagerA();
		drawSoftKeyBar();
	}

	public final void drawNoticeOpening() {
		drawScene();
		drawTopBar();
		int start = getElapsed();
		drawGrowingPanel(3096495336849511L, 0, start, start + getRemaining());
		drawSoftKeyBar();
	}

	public final void drawNoticeScreen() {
		drawBackgroundImage();
		drawTopBar();
		pushRect(3096495336849511L);
		drawInsetFrame(16777215, 10079487);
		popClip();
		drawPagerB();
		drawSoftKeyBar();
	}

	public final void drawPublisherScreen() {
		pushRect(11534544L);
		fillBackground(1127287);
		drawTextAligned(4, "game.example", Graphics.VCENTER | Graphics.HCENTER);
		popClip();
	}

	public final void drawStageSelectScreen() {
		drawScene();
		drawHeaderBar();
		drawLogoPanel();
		drawStageSelect();
		drawSoftKeyBar();
	}

	public final void drawHighScoresOpening() {
		drawScene();
		drawHeaderBar();
		drawLogoPanel();
		int start = getElapsed();
		drawGrowingPanel(1970625495302263L, 0, start, start + getRemaining());
		drawSoftKeyBar();
	}

	public final void drawHighScoresScreen() {
		drawScene();
		drawHeaderBar();
		drawLogoPanel();
		drawStageList();
		drawSoftKeyBar();
	}

	public final void drawPlainScreen() {
		drawScene();
		drawTopBar();
		drawSoftKeyBar();
	}

	public final void drawPlainScreenAlt() {
		drawScene();
		drawTopBar();
		drawSoftKeyBar();
	}

	public final void drawWaitScreen() {
		drawScene();
		drawTopBar();
		drawSoftKeyBar();
	}

	public final void drawIdleScreen() {
		drawScene();
		drawTopBar();
		drawSoftKeyBar();
	}

	public final void drawGameScreen() {
		drawScene();
		drawHud();
		drawSoftKeyBar();
	}

	public final void drawGameScreenAlt() {
		drawScene();
		drawHud();
		drawSoftKeyBar();
	}

	public final void drawResultOpening() {
		drawScene();
		drawHud();
		int start = getElapsed();
		drawGrowingPanel(1407679837110336L, 0, start, start + getRemaining());
		drawSoftKeyBar();
	}

	public final void drawResultScreen() {
		drawScene();
		drawHud();
		drawResultSummary();
		drawSoftKeyBar();
	}

	public final void drawMessageScreen() {
		drawScene();
		drawHud();
		drawMessagePanel();
		drawSoftKeyBar();
	}

	public final void drawMessageScreenAlt() {
		drawScene();
		drawHud();
		drawMessagePanel();
		drawSoftKeyBar();
	}

	public final void drawNameEntryScreen() {
		drawScene();
		drawHud();
		drawMessagePanel();
		drawNameEntry();
		drawSoftKeyBar();
	}

	public final void drawPlayScreen() {
		drawScene();
		drawHud();
		drawSoftKeyBar();
	}

	public final void drawPlayScreenAlt() {
		drawScene();
		drawHud();
		drawSoftKeyBar();
	}

	public final void drawCaptionScreen() {
		drawScene();
		drawCaption(getString(0));
		drawHud();
		drawSoftKeyBar();
	}

	public final void toggleSound() {
		setSoundEnabled(!isSoundEnabled());
	}

	public final String getTitleText() {
		if (stage == 1) {
			return getString(2);
		}
		StringBuffer buffer = new StringBuffer(getString(3));
		replacePlaceholder(buffer, 0, getStageName(stage));
		return buffer.toString();
	}

	public final int getOptionFlag(int i) {
		if (getItemLabel(i).equals(getString(37))) {
			return isSoundEnabled() ? 0 : 1;
		}
		return -1;
	}

	public final int getStageCount() {
		return stageCount;
	}

	public final int getOptionDefault(int i) {
		return 0;
	}

	public final String getStageName(int i) {
		return getString(45 + i);
	}

	private final void buildBackground() {
		backgroundImage = Image.createImage(176, 176);
		backgroundGraphics = backgroundImage.getGraphics();
		backgroundGraphics.setColor(0);
		backgroundGraphics.fillRect(0, 0, 176, 176);
		backgroundGraphics.translate(91, 109);
		scene = 4;
		fillMap = new byte[getFillString().length()];
		fillComplete = false;
		for (int i = 0; i < fillMap.length; i++) {
			fillMap[i] = -1;
		}
		while (!fillComplete) {
			fillTile();
		}
	}

	private final void seedStars() {
		int i = 0;
		while (i < starPositions.length) {
			starPositions[i++] = randomInt(176);
			starPositions[i++] = randomInt(176);
		}
	}

	final void onSceneChanged() {
	}

	private final void fillBackgroundTiles() {
		if (fillComplete) {
			return;
		}
		for (int i = 0; i < 100; i++) {
			fillTile();
			if (fillComplete) {
				break;
			}
		}
	}

	// paints one not yet drawn isometric floor tile of the 22x22 map
	private final void fillTile() {
		int index = randomInt(fillMap.length);
		int start = index;
		while (fillMap[index] == scene) {
			index++;
			if (index >= fillMap.length) {
				index = 0;
			}
			if (index == start) {
				fillComplete = true;
				return;
			}
		}
		fillMap[index] = (byte) scene;
		Graphics g = backgroundGraphics;
		int col = index % 22 - 11;
		int row = index / 22 - 11;
		int x = col * 16 - row * 16 - 2;
		int y = col * 8 + row * 8 + 5;
		int distance = abs(col) + abs(row);
		char tile = getFillString().charAt(index);
		switch (tile) {
			case '%':
				g.setClip(x - 32, y, 32, 15);
				drawImageEntryAt(g, 22, x, y, 1);
				g.setClip(x, y, 32, 15);
				drawImageEntryAt(g, 22, x, y, 2);
				g.setClip(-91, -109, 176, 176);
				g.setColor(0);
				g.drawLine(x, y, x, y + 15 - 1);
				break;
			case '-':
				drawImageEntryAt(g, 18 + scene, x, y, 2);
				drawImageEntryAt(g, 29, x, y, 1);
				break;
			case '|':
				drawImageEntryAt(g, 18 + scene, x, y, 1);
				drawImageEntryAt(g, 29, x, y, 0);
				break;
			default:
				{
					int frame = tile == 'X' ? 0 : tile == '+' ? 1 : 2;
					drawImageEntryAt(g, 18 + scene, x, y, frame);
					break;
				}
		}
	}

	private final String getFillString() {
		if (scene == 4) {
			return "XX..XX..XX..XX..XX..XX"
					+ "XX..XX..XX..XX..XX..XX"
					+ "..XX..XX..XX..XX..XX.."
					+ "..XX..XX..XX..XX..XX.."
					+ "XX..-------------X..XX"
					+ "XX..|%%%%%%%%%%%XX..XX"
					+ "..XX|.XX..XX..XX..XX.."
					+ "..XX|.XX..XX..XX..XX.."
					+ "XX..|X..XX.+XX..XX..XX"
					+ "XX..|X..XX+++X..XX..XX"
					+ "..XX|.XX.+++++XX..XX.."
					+ "..XX|.XX+++++++X..XX.."
					+ "XX..|X..X+++++..XX..XX"
					+ "XX..|X..XX+++X..XX..XX"
					+ "..XX|.XX..X+..XX..XX.."
					+ "..XX|.XX..XX..XX..XX.."
					+ "XX..|X..XX..XX..XX..XX"
					+ "XX..XX..XX..XX..XX..XX"
					+ "..XX..XX..XX..XX..XX.."
					+ "..XX..XX..XX..XX..XX.."
					+ "XX..XX..XX..XX..XX..XX"
					+ "XX..XX..XX..XX..XX..XX";
		}
		return "X.X.X.X.X.X.X.X.X.X.X."
					+ ".X.X.X.X.X.X.X.X.X.X.X"
					+ "X.X.X.X.X.X.X.X.X.X.X."
					+ ".X.---------------.X.X"
					+ "X.X|X.X.X.X.X.X.X.X.X."
					+ ".X.|.X.X.X.X.X.X.X.X.X"
					+ "X.X|X.X.X.X.X.X.X.X.X."
					+ ".X.|.X.X.X.X.X.X.X.X.X"
					+ "X.X|X.X.X.X.X.X.X.X.X."
					+ ".X.|.X.X.X.+.X.X.X.X.X"
					+ "X.X|X.X.X.+++.X.X.X.X."
					+ ".X.|.X.X.+++++.X.X.X.X"
					+ "X.X|X.X.X.+++.X.X.X.X."
					+ ".X.|.X.X.X.+.X.X.X.X.X"
					+ "X.X|X.X.X.X.X.X.X.X.X."
					+ ".X.|.X.X.X.X.X.X.X.X.X"
					+ "X.X|X.X.X.X.X.X.X.X.X."
					+ ".X.|.X.X.X.X.X.X.X.X.X"
					+ "X.X.X.X.X.X.X.X.X.X.X."
					+ ".X.X.X.X.X.X.X.X.X.X.X"
					+ "X.X.X.X.X.X.X.X.X.X.X."
					+ ".X.X.X.X.X.X.X.X.X.X.X";
	}

	private final void drawDevScreen() {
		pushRect(11534544L);
		drawTextAligned(4, "Development version", Graphics.VCENTER | Graphics.HCENTER);
		popClip();
	}

	private final void drawHelpPanelOpening() {
		drawScene();
		drawHeaderBar();
		drawLogoPanel();
		int start = getElapsed();
		drawGrowingPanel(1407396369203383L, 0, start, start + getRemaining());
		drawSoftKeyBar();
	}

	private final void drawGrowingPanel(long rect, int style, int start, int end) {
		int elapsed = end - start;
		int x = rectX(rect);
		int y = rectY(rect);
		int w = rectWidth(rect);
		int h = rectHeight(rect);
		int shrinkW = max(0, w * (elapsed - 90) / end);
		int shrinkH = max(0, h * (elapsed - 90) / end);
		pushRectXY(x + shrinkW / 2, y + shrinkH / 2, w - shrinkW, h - shrinkH);
		if (style == 0) {
			drawInsetFrame(16777215, 10079487);
		} else {
			drawFrameBorder(16777215, 10079487);
		}
		popClip();
	}

	private final void drawHelpPanel() {
		drawBackgroundImage();
		drawHeaderBar();
		pushRect(1407396369203383L);
		drawInsetFrame(16777215, 10079487);
		popClip();
		drawPagerB();
		drawSoftKeyBar();
	}

	public final boolean hasMorePages() {
		TextPager box = getActivePager();
		return box.getPageIndex() < box.getPageCount() - 1;
	}

	public final boolean isLastPage() {
		return !hasMorePages();
	}

	public final void nextPage() {
		getActivePager().nextPage();
		setDirty(true);
		requestRepaint();
	}

	public final boolean isOnScreen(int x, int y) {
		return x >= -91 && x < 85 && y >= -109 && y < 67;
	}

	private final void drawPagerA() {
		getActivePager().paint(graphics);
		if (hasMorePages()) {
			drawArrowDown(22800147424215046L, 10079487, 0);
		}
	}

	private final void drawPagerB() {
		getActivePager().paint(graphics);
		if (hasMorePages()) {
			drawArrowDown(23081716890206214L, 10079487, 0);
		}
	}

	private final void drawCaption(String s) {
		pushRect(3659526894387230L);
		drawInsetFrame(1122867, 10079453);
		drawTextAligned(4, s, Graphics.VCENTER | Graphics.HCENTER);
		popClip();
	}

	private final void drawResultSummary() {
		pushRect(1407679837110336L);
		drawInsetFrame(16777215, 10079487);
		drawScoreDetail(getScore(), getScoreValue(stage, 0), getRewardIndex());
		popClip();
	}

	public final void setEndText() {
		getPager(1).setText(getString(10));
	}

	private final void drawMessagePanel() {
		pushRect(1407679837110336L);
		drawInsetFrame(16777215, 10079487);
		getPager(1).paint(graphics);
		popClip();
	}

	private final void drawScoreDetail(int value, int best, int reward) {
		pushRect(4222463962644496L);
		pushRect(4222468253745166L);
		drawTextAligned(3, getString(5), Graphics.TOP | Graphics.LEFT);
		popClip();
		pushRect(29273741179027470L);
		int digits = formatDigits(value);
		drawTextRange(3, graphics, digitChars, digitChars.length - digits, digits, width, 0, Graphics.TOP | Graphics.RIGHT);
		popClip();
		popClip();
		pushRectOffset(4222468253745166L, 0, 16);
		pushRect(4222468253745166L);
		drawTextAligned(3, getString(6), Graphics.TOP | Graphics.LEFT);
		popClip();
		pushRect(29273741179027470L);
		int bestDigits = formatDigits(best);
		drawTextRange(3, graphics, digitChars, digitChars.length - bestDigits, bestDigits, width, 0, Graphics.TOP | Graphics.RIGHT);
		popClip();
		popClip();
		pushRectOffset(4222468253745166L, 0, 32);
		pushRect(4222468253745166L);
		drawTextAligned(3, getString(4), Graphics.TOP | Graphics.LEFT);
		popClip();
		pushRect(29273741179027470L);
		drawTextAligned(3, rewardLabels[reward], Graphics.TOP | Graphics.RIGHT);
		popClip();
		popClip();
	}

	private final void drawBackgroundImage() {
		fillBackgroundTiles();
		pushRect(68731011248L);
		graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		popClip();
	}

	private final void drawScene() {
		drawBackgroundImage();
		pushRect(68731011248L);
		if (isBonusActive()) {
			drawRainbow();
			drawBubbleColumns();
		}
		drawParticlesFar();
		drawEntities();
		drawParticlesNear();
		drawTitleSigns();
		if (isBonusActive()) {
			drawConveyors();
			drawBonusCounter();
		}
		drawHitRing();
		popClip();
	}

	private final void drawBonusCounter() {
		pushRect(68731011088L);
		fillBackground(0);
		pushRect(563022973304846L);
		drawTextAligned(4, getString(1), Graphics.TOP | Graphics.RIGHT);
		popClip();
		pushRect(24488395989254158L);
		int digits = formatDigits(bonusHits);
		drawTextRange(4, graphics, digitChars, digitChars.length - digits, digits, width, 0, Graphics.TOP | Graphics.RIGHT);
		popClip();
		popClip();
	}

	private final void drawTitleSigns() {
		if (fillComplete && scene == 4) {
			drawSign(11540989443178524L, 41);
			drawSign(32932868630052914L, 42);
		}
	}

	private final void drawConveyors() {
		int now = getGameTime();
		drawConveyor(graphics, width, height - 64, 4, -1, now / 7);
		drawConveyor(graphics, 0, height - 32, 3, 1, now / 10);
	}

	private final void drawParticlesFar() {
		if (scene != 3) {
			return;
		}
		int offset = getNow() / 15;
		int i = 12;
		while (i < 24) {
			int x = starPositions[i++];
			int y = 176 - (starPositions[i++] + offset) % 176;
			graphics.setColor(12303291);
			graphics.drawLine(x, y - 3, x, y - 2);
			graphics.setColor(6715289);
			graphics.drawLine(x, y - 1, x, y);
		}
	}

	private final void drawParticlesNear() {
		if (scene != 3) {
			return;
		}
		int offset = getNow() / 6;
		int i = 0;
		while (i < 12) {
			int x = starPositions[i++];
			int y = 176 - (starPositions[i++] + offset) % 176;
			graphics.setColor(12303291);
			graphics.drawLine(x, y - 5, x, y - 3);
			graphics.setColor(6715289);
			graphics.drawLine(x, y - 2, x, y);
		}
	}

	private final void drawRainbow() {
		graphics.translate(91, 176);
		int radius = getBonusElapsed() / 10 * 144 / 300 % 176 * 2;
		int size = 2 * radius;
		int ring = 16;
		graphics.setColor(3373055);
		graphics.fillArc(-radius, -radius, size, size, 0, 360);
		radius -= ring;
		size = 2 * radius;
		graphics.setColor(16724889);
		graphics.fillArc(-radius, -radius, size, size, 0, 360);
		radius -= ring;
		size = 2 * radius;
		graphics.setColor(16759552);
		graphics.fillArc(-radius, -radius, size, size, 0, 360);
		radius -= ring;
		size = 2 * radius;
		graphics.setColor(16776960);
		graphics.fillArc(-radius, -radius, size, size, 0, 360);
		radius -= ring;
		size = 2 * radius;
		graphics.setColor(7846911);
		graphics.fillArc(-radius, -radius, size, size, 0, 360);
		graphics.translate(-91, -176);
	}

	private final void drawBubbleColumns() {
		int elapsed = getBonusElapsed();
		int rise = elapsed * 176 / 3100;
		drawBubbles(88, 176 - rise % 176, elapsed, 124000);
		drawBubbles(44, 176 - (rise / 2 + 88) % 176, elapsed, 124000);
		drawBubbles(132, 176 - (rise / 3 - 32) % 176, elapsed, 124000);
	}

	private final void drawSign(long rect, int image) {
		pushRect(rect);
		int state = getGameState();
		if (state != 15 && state != 14) {
			drawImageEntryAt(graphics, image, 0, 0, 0);
		} else {
			int remaining = getRemaining();
			if (remaining >= 100) {
				if (remaining < 250) {
					drawImageEntryAt(graphics, image, 0, 0, 1);
				} else {
					drawImageEntryAt(graphics, image, 0, 0, 0);
				}
			}
		}
		popClip();
	}

	private final void drawHitRing() {
		if (hitTime == -1) {
			return;
		}
		int elapsed = getNow() - hitTime;
		if (elapsed > 1000) {
			return;
		}
		int radius = 352 * elapsed / 2700;
		graphics.setColor(16777215);
		int cx = 88 + getLives() * 13 + 6;
		int cy = 8;
		int left = cx - radius;
		int top = cy - radius;
		int size = radius * 2;
		graphics.drawArc(left, top, size, size, 0, 360);
		graphics.drawArc(left + 1, top, size, size, 0, 360);
		graphics.drawArc(left, top + 1, size, size, 0, 360);
		graphics.drawArc(left - 1, top, size, size, 0, 360);
		graphics.drawArc(left, top - 1, size, size, 0, 360);
	}

	private final void drawTopBar() {
		pushRect(11534352L);
		fillBackground(1127270);
		graphics.setColor(0);
		graphics.drawLine(0, height - 1, width - 1, height - 1);
		popClip();
	}

	private final void drawHud() {
		drawTopBar();
		if (gameMode == 1) {
			drawScorePanel();
			drawCollectedLetters();
		} else if (gameMode == 0) {
			drawClock();
		}
		drawLives();
	}

	private final void drawClock() {
		pushRect(18295882077372435L);
		drawImageEntry(graphics, 4, 0, 0);
		drawClockHands(19421803458527243L, 11 + stage, getRoundTime());
		popClip();
	}

	// hands move towards the target time in steps of ten minutes
	private final void drawClockHands(long rect, int hours, int minutes) {
		pushRect(rect);
		int target = hours * 60 + minutes;
		if (abs(displayedMinutes - target) >= 180) {
			displayedMinutes = target;
		}
		if (displayedMinutes < target) {
			displayedMinutes += 10;
			if (displayedMinutes > target) {
				displayedMinutes = target;
			}
		} else if (displayedMinutes > target) {
			displayedMinutes -= 10;
			if (displayedMinutes < target) {
				displayedMinutes = target;
			}
		}
		int hour = displayedMinutes / 60;
		int minute = displayedMinutes % 60;
		int cx = width / 2;
		int cy = height / 2;
		int hourAngle = 360 * hour / 12 - 90 + 30 * minute / 60;
		int minuteAngle = 360 * minute / 60 - 90;
		graphics.setColor(10066329);
		graphics.drawLine(cx, cy, cx + cosScaled(minuteAngle, cx - 1), cy + sinScaled(minuteAngle, cy - 1));
		graphics.setColor(3355443);
		graphics.drawLine(cx, cy, cx + cosScaled(hourAngle, cx / 2 + 1), cy + sinScaled(hourAngle, cy / 2 + 1));
		popClip();
	}

	private final void drawScorePanel() {
		if (getMultiplier() != 1) {
			pushRect(7036878713716749L);
			drawImageEntry(graphics, 39, 0, 0);
			popClip();
		}
		pushRect(12103428296278030L);
		formatDigits(getScore());
		drawTextRange(4, graphics, digitChars, 0, digitChars.length, width, 0, Graphics.TOP | Graphics.RIGHT);
		popClip();
	}

	private final void drawLives() {
		pushRect(24769810837995530L);
		for (int i = getLives() - 1; i >= 0; i--) {
			pushRectOffset(24769810836291594L, i * 13, 0);
			drawImageEntry(graphics, 40, 0, 0);
			popClip();
		}
		popClip();
	}

	private final void drawCollectedLetters() {
		int bits = getCollectedBits();
		if (bits != 0) {
			pushRect(37717655471652876L);
			int x = 0;
			int letterWidth = getEntryWidth(38);
			if ((bits & 1) != 0) {
				drawImageEntryAt(graphics, 38, x, 0, 0);
				x += letterWidth;
			}
			if ((bits & 2) != 0) {
				drawImageEntryAt(graphics, 38, x, 0, 1);
				x += letterWidth;
			}
			if ((bits & 4) != 0) {
				drawImageEntryAt(graphics, 38, x, 0, 2);
			}
			popClip();
		}
	}

	// writes value right-aligned into digitChars, returns the count of significant digits
	private final int formatDigits(int value) {
		int digits = 0;
		for (int i = digitChars.length - 1; i >= 0; i--) {
			if (value > 0) {
				digits++;
			}
			digitChars[i] = (char) ('0' + value % 10);
			value /= 10;
		}
		return max(1, digits);
	}

	private final void drawEntities() {
		graphics.translate(91, 109);
		sortEntities();
		for (int i = 0; i < entities.length; i++) {
			Entity entity = entities[i];
			if (entity != null) {
				drawEntity(entity);
			}
		}
		graphics.translate(-91, -109);
	}

	private final void drawEntity(Entity entity) {
		switch (entity.kind) {
			case 0:
				drawAvatar(entity);
				break;
			case 1:
				drawVisitor(entity);
				break;
			case 2:
				drawFloatingIcon(entity);
				break;
			case 3:
				drawBubblesFor(entity);
				break;
			case 4:
				drawFlash(entity);
				break;
			case 5:
				drawItem(entity);
				break;
			case 6:
				drawFloatingHeart(entity);
				break;
			case 8:
				drawMarker(entity);
				break;
			case 9:
				drawBonusVisitor(entity);
				break;
			default:
				break;
		}
	}

	private final void drawAvatar(Entity entity) {
		int x = entity.getIsoX();
		int y = entity.getIsoY();
		if (isBonusActive()) {
			y -= sinScaled(getBonusElapsed() / 28, 16);
		}
		boolean ready = canAct();
		if (!ready) {
			drawHitBurst(x, y);
		}
		boolean behind = scene == 3 || scene == 4;
		if (behind) {
			drawImageEntry(graphics, 24 + scene, x, y);
		}
		drawImageEntryAt(graphics, 2, x, y, ready ? 0 : 1);
		if (!ready) {
			drawImageEntryAt(graphics, 3, x, y, getNow() - hitTime);
		}
		if (scene != 5 && !behind) {
			drawImageEntry(graphics, 24 + scene, x, y);
		}
		if (ready) {
			drawSparkles(x, y);
		}
	}

	private final void drawHitBurst(int x, int y) {
		y -= 16;
		int duration = 450;
		int elapsed = getNow() - hitTime;
		if (elapsed > duration) {
			return;
		}
		graphics.setColor(10083822);
		int angle = elapsed / 30;
		int radius = 352 * elapsed / duration;
		int size = 2 * radius;
		int sweep = 15 * (duration - elapsed) / duration;
		for (int i = 0; i < 12; i++) {
			graphics.fillArc(x - radius, y - radius, size, size, angle, sweep);
			angle += 30;
		}
	}

	private final void drawSparkles(int x, int y) {
		int elapsed = getNow() - hitTime - 4000;
		if (hitTime != -1 && elapsed < 0) {
			return;
		}
		int length = getAnimationLength(15);
		int third = length / 3;
		int twoThirds = length * 2 / 3;
		drawSparkle(x, y, elapsed);
		if (elapsed > third) {
			drawSparkle(x, y, elapsed - third);
		}
		if (elapsed > twoThirds) {
			drawSparkle(x, y, elapsed - twoThirds);
		}
	}

	private final void drawSparkle(int x, int y, int time) {
		int length = getAnimationLength(15);
		int rise = 32 * (time % length) / length;
		int sx = x + sinScaled(time / 8, rise / 2);
		drawImageEntryAt(graphics, 15, sx, y - rise, time);
	}

	private final void drawVisitor(Entity entity) {
		int x = entity.getIsoX();
		int y = entity.getIsoY();
		int direction = entity.direction;
		int frame = entity.moves;
		int look = getTableValue(4, stage, 3);
		int labelY = y - 8;
		switch (look) {
			case 0:
				drawDirectionalSprite(x, y, 8, direction, frame);
				labelY -= 23;
				break;
			case 1:
				drawDirectionalSprite(x, y, 6, direction, frame);
				drawDirectionalSprite(x, y, 7, direction, frame);
				labelY -= 51;
				break;
			case 2:
				drawDirectionalSprite(x, y, 9, direction, frame);
				drawDirectionalSprite(x, y, 10, direction, frame);
				labelY -= 50;
				break;
			case 3:
				drawDirectionalSprite(x, y, 5, direction, frame);
				labelY -= 26;
				break;
			default:
				break;
		}
		drawLabel(entity, x, labelY);
	}

	// sprite sheets hold four equal runs of frames, one per direction
	private final void drawDirectionalSprite(int x, int y, int image, int direction, int frame) {
		int perDirection = getFrameCount(image) / 4;
		int index = indexOfBit(direction) * perDirection + frame % perDirection;
		drawImageEntryAt(graphics, image, x, y, index);
	}

	private final void drawItem(Entity entity) {
		int x = entity.getIsoX();
		int y = entity.getIsoY();
		int image = 0;
		int frame = 0;
		switch (entity.variant) {
			case 0:
			case 1:
			case 2:
				image = 33;
				frame = entity.variant;
				break;
			case 3:
				image = 34;
				break;
			case 4:
				image = 35;
				break;
			case 5:
				image = 36;
				break;
			case 7:
				image = 37;
				break;
			default:
				break;
		}
		drawImageEntryAt(graphics, image, x, y, frame);
		drawLabel(entity, x, y - getEntryHeight(image) - 5);
	}

	private final void drawBonusVisitor(Entity entity) {
		int x = entity.getIsoX();
		int y = entity.getIsoY() - sinScaled((getGameTime() - entity.spawnTime * 3) / 22, 4);
		drawDirectionalSprite(x, y, 11, entity.direction, entity.moves);
		drawLabel(entity, x, y - 33 - 5);
	}

	private final void drawFloatingIcon(Entity entity) {
		int image = entity.variant;
		int age = getGameTime() - entity.spawnTime;
		int w = getEntryWidth(image);
		int h = getEntryHeight(image);
		int x = entity.getIsoX() - w / 2;
		int y = entity.getIsoY() - h / 2 - 32 - age * 32 / 3 / 500;
		drawImageEntry(graphics, image, x, y);
	}

	private final void drawFloatingHeart(Entity entity) {
		int age = getGameTime() - entity.spawnTime;
		int x = entity.getIsoX();
		int y = entity.getIsoY() - 32 - age * 32 / 1000;
		drawImageEntry(graphics, 16, x, y);
	}

	private final void drawMarker(Entity entity) {
		int x = entity.getIsoX();
		int y = entity.getIsoY();
		drawImageEntry(graphics, 17, x, y);
	}

	private final void drawFlash(Entity entity) {
		int age = getGameTime() - entity.spawnTime;
		int x = entity.getIsoX();
		int y = entity.getIsoY();
		if (age >= 2000) {
			return;
		}
		int fade = 400;
		int color;
		if (entity.variant == 1) {
			int level = 128 + 127 * (fade - age) / fade;
			color = level | level << 8 | level << 16;
		} else {
			int level = 128 + 127 * (fade - age) / fade;
			color = level << 8 | level << 16;
		}
		graphics.setColor(color);
		int spread = max(0, 6 * (fade - age) / fade);
		if (spread > 0) {
			int angle = entity.spawnTime % 180 - 5;
			graphics.fillArc(x - 176, y - 176, 352, 352, angle - spread, spread * 2);
			int angle2 = entity.spawnTime * 7 % 100 + 30;
			graphics.fillArc(x - 176, y - 176, 352, 352, angle2 - spread / 2, spread);
			int angle3 = entity.spawnTime * 11 % 100 + 60;
			graphics.fillArc(x - 176, y - 176, 352, 352, angle3 - spread / 2, spread);
		}
		if (entity.variant == 1) {
			drawBubblesFor(entity);
		}
	}

	private final void drawBubblesFor(Entity entity) {
		drawBubbles(entity.getIsoX(), entity.getIsoY(), getGameTime() - entity.spawnTime, 2000);
	}

	private final void drawBubbles(int x, int y, int time, int duration) {
		if (time >= duration) {
			return;
		}
		int half = duration / 2;
		int phase = time / 2 % half;
		int radius = (half - phase) * 8 / half;
		int size = radius * 2;
		int sway = 5 + phase * 10 / half;
		int rise = phase * 48 / half;
		graphics.setColor(6711039);
		for (int i = 0; i < 4; i++) {
			int angle = phase + i * 220;
			int bx = x - sinScaled(angle, sway);
			int by = y - cosScaled(angle, 4) - rise;
			graphics.fillArc(bx - radius - 1, by - radius - 1, size + 2, size + 2, 0, 360);
		}
		for (int i = 0; i < 4; i++) {
			int angle = phase + i * 220;
			int bx = x - sinScaled(angle, sway);
			int by = y - cosScaled(angle, 4) - rise;
			graphics.setColor(13421823);
			graphics.fillArc(bx - radius, by - radius, size, size, 0, 360);
			if (size > 2) {
				graphics.setColor(16777215);
				graphics.fillArc(bx - radius + 2, by - radius + 2, size - 2, size - 2, 0, 360);
			}
		}
	}

	// speech label with the not yet typed part of the entity's word
	private final void drawLabel(Entity entity, int x, int y) {
		String label = entity.label;
		int charIndex = entity.charIndex;
		int remaining = label.length() - charIndex;
		int boxW = measureText(3, label, charIndex, remaining) + 2;
		int boxH = getTextHeight(3) + 2;
		int left = x - boxW / 2;
		int top = y - boxH / 2;
		int boxX = clamp(left, -91, 85 - boxW);
		graphics.setColor(16777215);
		graphics.fillRect(boxX - 1, top, boxW + 2, boxH);
		graphics.drawLine(boxX - 2, top + 1, boxX - 2, top + boxH - 2);
		graphics.drawLine(boxX + boxW + 1, top + 1, boxX + boxW + 1, top + boxH - 2);
		drawTextRange(3, graphics, label, charIndex, remaining, boxX + 1, top + 1, Graphics.TOP | Graphics.LEFT);
	}

	private final void drawHeaderBar() {
		pushRect(11534376L);
		fillBackground(6724095);
		graphics.setColor(0);
		graphics.drawLine(0, height - 1, width - 1, height - 1);
		popClip();
	}

	final void drawLogoPanel() {
		pushRect(8162804397047872L);
		drawImageAligned(graphics, 0, 0, 0, width, height, 0);
		popClip();
	}

	final void drawSoftKeyBar() {
		if (!showsSoftKeys()) {
			return;
		}
		pushRect(824645255184L);
		fillBackground(1127270);
		graphics.setColor(0);
		graphics.drawLine(0, 0, width - 1, 0);
		graphics.setColor(5596791);
		graphics.drawLine(0, 1, width - 1, 1);
		if (getGameState() == 17) {
			drawArrowDown(45318334539628550L, 16777215, 0);
		} else {
			pushRect(1408208118087693L);
			drawTextAligned(1, GameFlow.getSlotLabel(0), Graphics.VCENTER | Graphics.LEFT);
			drawTextAligned(1, GameFlow.getSlotLabel(1), Graphics.VCENTER | Graphics.RIGHT);
			popClip();
		}
		popClip();
	}

	private final void drawStageSelect() {
		pushRect(3096851819135013L);
		drawInsetFrame(16777215, 10079487);
		pushRect(6474590185521171L);
		drawImageEntry(graphics, 4, 0, 0);
		drawClockHands(7600511566675979L, 11 + stage, 0);
		popClip();
		pushRect(12667048269053968L);
		drawFrameBorder(10079487, 0);
		pushRect(14355902423498766L);
		drawTextAligned(3, getStageName(stage), Graphics.VCENTER | Graphics.HCENTER);
		popClip();
		popClip();
		if (stage > 0) {
			drawArrowUp(7600460027133958L, 3368703, 16777215);
		}
		if (stage < stageCount - 1) {
			drawArrowDown(7600575991250950L, 3368703, 16777215);
		}
		popClip();
	}

	private final void drawStageList() {
		if (stage != shownStage) {
			shownStage = stage;
			stageShownTime = getNow();
		}
		pushRect(1970625495302263L);
		drawInsetFrame(16777215, 10079487);
		pushRect(3096559761358896L);
		int count = getItemCount();
		if (stage < scrollTop) {
			scrollTop = stage;
		}
		if (stage >= scrollTop + 3) {
			scrollTop = stage - 3 + 1;
		}
		int end = min(count, scrollTop + 3);
		for (int row = scrollTop; row < end; row++) {
			drawStageRow(row);
		}
		popClip();
		if (scrollTop > 0) {
			drawArrowUp(22518303080316934L, 3368703, 16777215);
		}
		if (stageCount > scrollTop + 3) {
			drawArrowDown(23081493551906822L, 3368703, 16777215);
		}
		popClip();
		drawHighScores();
	}

	private final void drawHighScores() {
		int elapsed = getNow() - stageShownTime;
		if (elapsed >= 150) {
			if (elapsed < 400) {
				drawGrowingPanel(3096800279527474L, 1, elapsed - 150, 250);
			} else {
				pushRect(3096800279527474L);
				drawFrameBorder(16777215, 10079487);
				for (int rank = 2; rank >= 0; rank--) {
					drawHighScoreRow(rank);
				}
				popClip();
			}
		}
	}

	private final void drawHighScoreRow(int rank) {
		pushRectOffset(3378279550877712L, 0, 16 * rank);
		pushRect(4504183744364558L);
		drawTextAligned(3, getString(11 + rank), Graphics.VCENTER | Graphics.LEFT);
		popClip();
		pushRect(11259583188959246L);
		drawTextAligned(3, getScoreName(stage, rank), Graphics.VCENTER | Graphics.LEFT);
		popClip();
		pushRect(33214631370162190L);
		int value = getScoreValue(stage, rank);
		if (value > 0) {
			formatDigits(value);
			drawTextRange(3, graphics, digitChars, 0, digitChars.length, width, height / 2, Graphics.VCENTER | Graphics.RIGHT);
		}
		popClip();
		popClip();
	}

	private final void drawStageRow(int index) {
		pushRectOffset(3096559761358864L, 0, 16 * (index - scrollTop));
		if (stage == index) {
			drawFrameBorder(10079487, 0);
		}
		pushRect(4503938931228686L);
		int digits = formatDigits(index + 1);
		drawTextRange(3, graphics, digitChars, digitChars.length - digits, digits, 0, height / 2, Graphics.VCENTER | Graphics.LEFT);
		popClip();
		pushRect(11259338377265166L);
		drawTextAligned(3, getStageName(index), Graphics.VCENTER | Graphics.LEFT);
		popClip();
		pushRect(39406836043218958L);
		int tier = getRewardTier(index, getScoreValue(index, 0));
		if (tier > 0) {
			drawTextAligned(3, rewardLabels[tier], Graphics.VCENTER | Graphics.RIGHT);
		}
		popClip();
		popClip();
	}

	final void drawFrameBorder(int fill, int border) {
		graphics.setColor(fill);
		graphics.fillRect(1, 1, width - 2, height - 2);
		graphics.setColor(border);
		graphics.drawLine(1, 0, width - 2, 0);
		graphics.drawLine(1, height - 1, width - 2, height - 1);
		graphics.drawLine(0, 1, 0, height - 2);
		graphics.drawLine(width - 1, 1, width - 1, height - 2);
		graphics.drawLine(1, 1, 1, 1);
		graphics.drawLine(width - 2, 1, width - 2, 1);
		graphics.drawLine(1, height - 2, 1, height - 2);
		graphics.drawLine(width - 2, height - 2, width - 2, height - 2);
	}

	private final void drawOptionPanel() {
		int index = getCursorValue();
		String label = getItemLabel(index);
		pushRect(4222803263225878L);
		graphics.setColor(3386111);
		graphics.fillRect(1, 1, width - 2, height - 2);
		graphics.setColor(5618687);
		graphics.fillRect(5, 5, width - 10, height / 4);
		graphics.setColor(16777215);
		graphics.drawRect(1, 1, width - 3, height - 3);
		graphics.drawRect(2, 2, width - 5, height - 5);
		drawBorderLines(0);
		popClip();
		pushRect(7319045185470478L);
		drawTextAligned(4, label, Graphics.VCENTER | Graphics.HCENTER);
		popClip();
		int flag = getOptionValue(index);
		if (flag != -1) {
			drawValueBox(getString(14 + flag));
		}
		drawArrowUp(19140964137041926L, 16777215, 0);
		drawArrowDown(19141058626322438L, 16777215, 0);
	}

	private final void drawValueBox(String s) {
		pushRect(29555615587434512L);
		graphics.setColor(14535816);
		graphics.fillRect(1, 1, width - 2, height - 2);
		drawBorderLines(0);
		drawString(3, graphics, s, width / 2, height / 2, Graphics.VCENTER | Graphics.HCENTER);
		popClip();
	}

	private final void drawBorderLines(int color) {
		graphics.setColor(color);
		graphics.drawLine(1, 0, width - 2, 0);
		graphics.drawLine(1, height - 1, width - 2, height - 1);
		graphics.drawLine(0, 1, 0, height - 2);
		graphics.drawLine(width - 1, 1, width - 1, height - 2);
		graphics.drawLine(1, 1, 1, 1);
		graphics.drawLine(width - 2, height - 2, width - 2, height - 2);
		graphics.drawLine(width - 2, 1, width - 2, 1);
		graphics.drawLine(1, height - 2, 1, height - 2);
	}

	private final void drawInsetFrame(int fill, int border) {
		graphics.setColor(fill);
		graphics.fillRect(2, 2, width - 4, height - 4);
		graphics.setColor(border);
		graphics.fillRect(3, 1, width - 6, 2);
		graphics.fillRect(3, height - 3, width - 6, 2);
		graphics.fillRect(1, 3, 2, height - 6);
		graphics.fillRect(width - 3, 3, 2, height - 6);
		graphics.drawLine(2, 2, 3, 3);
		graphics.drawLine(2, height - 3, 3, height - 4);
		graphics.drawLine(width - 3, height - 3, width - 4, height - 4);
		graphics.drawLine(width - 3, 2, width - 4, 3);
		graphics.setColor(0);
		graphics.drawLine(3, 0, width - 4, 0);
		graphics.drawLine(3, height - 1, width - 4, height - 1);
		graphics.drawLine(0, 3, 0, height - 4);
		graphics.drawLine(width - 1, 3, width - 1, height - 4);
		graphics.drawLine(1, 2, 2, 1);
		graphics.drawLine(width - 2, height - 3, width - 3, height - 2);
		graphics.drawLine(1, height - 3, 2, height - 2);
		graphics.drawLine(width - 2, 2, width - 3, 1);
	}

	// triangle narrowing towards the top, outlined in the second colour
	private final void drawArrowUp(long rect, int fill, int outline) {
		pushRect(rect);
		int inset = 0;
		graphics.setColor(outline);
		for (int y = height - 1; y >= 0; y--) {
			graphics.drawLine(inset, y, width - inset - 1, y);
			inset++;
		}
		int innerInset = 2;
		graphics.setColor(fill);
		for (int y = height - 2; y >= 1; y--) {
			graphics.drawLine(innerInset, y, width - innerInset - 1, y);
			innerInset++;
		}
		popClip();
	}

	// triangle narrowing towards the bottom, outlined in the second colour
	private final void drawArrowDown(long rect, int fill, int outline) {
		pushRect(rect);
		int inset = 0;
		graphics.setColor(outline);
		for (int y = 0; y < height; y++) {
			graphics.drawLine(inset, y, width - inset - 1, y);
			inset++;
		}
		int innerInset = 2;
		graphics.setColor(fill);
		for (int y = 1; y < height - 1; y++) {
			graphics.drawLine(innerInset, y, width - innerInset - 1, y);
			innerInset++;
		}
		popClip();
	}
}
