/*
 * Writes the game's data files (tables, lang, fonts, outfits, audio, logo.png) from the readable
 * data below into the folder given as the first argument. Maven runs it while building:
 * java src/build/MakeResources.java target/classes
 * The art is a blank placeholder: every image is a plain block of one flat colour per frame,
 * and every sound is a silent looping MIDI file.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Turns the int and string tables held in this class into byte files for the game. main calls one
 * builder per file; each builder fills a DataOutputStream over a ByteArrayOutputStream, and write
 * copies the finished buffer to disk. STRINGS is filled by the static block when the class loads,
 * before main reads it through strings(). Every builder except audio() opens with three zero
 * bytes. The five tables go through table(), which stores each column's byte width ahead of the
 * rows. outfits() writes all pixel data first and then descriptors that point back to it by
 * position.
 */
public class MakeResources {

    // Table 0, one row per state: state, timeout ms, FIRE entry, view, entry effect, per-frame
    // effect, exit effect, pager, pager text. Tip effects are all 0; every state but 0 redraws
    // every frame.
    static final int[][] STATES = {
        {0, 0, -1, 0, 0, 0, 0, 0, 0},
        {33, 0, -1, 0, 1, 0, 0, 0, 0},
        {32, 1500, -1, 0, 0, 0, 0, 0, 0},
        {1, 1500, -1, 0, 0, 0, 0, 0, 0},
        {3, 0, -1, 0, 2, 0, 0, 0, 0},
        {2, 0, -1, 0, 0, 0, 8, 0, 0},
        {4, 0, -1, 0, 0, 0, 0, 0, 0},
        {7, 0, -1, 2, 0, 0, 0, 0, 0},
        {8, 300, -1, 0, 0, 0, 0, 0, 0},
        {9, 0, -1, 2, 0, 0, 0, 0, 0},
        {10, 300, -1, 0, 0, 0, 0, 0, 0},
        {11, 0, 11, 1, 0, 0, 0, 0, 1},
        {12, 300, -1, 0, 0, 0, 0, 0, 0},
        {13, 0, 11, 1, 0, 0, 0, 0, 2},
        {14, 500, -1, 0, 0, 0, 0, 0, 0},
        {15, 500, -1, 0, 0, 0, 0, 0, 0},
        {18, 300, -1, 0, 6, 0, 0, 0, 0},
        {19, 0, 0, 1, 0, 0, 0, 2, 0},
        {16, 500, -1, 0, 0, 0, 0, 0, 0},
        {23, 700, -1, 0, 0, 0, 0, 0, 0},
        {17, 0, -1, 0, 9, 11, 10, 0, 0},
        {26, 0, 0, 0, 3, 0, 4, 0, 0},
        {31, 0, -1, 0, 0, 0, 0, 0, 0},
        {30, 800, -1, 0, 0, 0, 0, 0, 0},
        {29, 2500, -1, 0, 22, 0, 0, 0, 0},
        {27, 0, 0, 0, 22, 0, 0, 0, 0},
        {24, 0, -1, 0, 0, 0, 0, 0, 0},
        {22, 1000, -1, 0, 0, 0, 0, 0, 0},
        {25, 300, -1, 0, 0, 0, 0, 0, 0},
        {28, 0, 0, 0, 0, 0, 0, 0, 0},
        {20, 300, -1, 0, 8, 0, 0, 0, 0},
        {21, 0, 0, 1, 0, 0, 0, 2, 4},
        {5, 300, -1, 0, 0, 0, 0, 0, 0},
        {6, 0, 0, 1, 0, 0, 0, 2, 3},
    };

    // Table 1, one row per entry 0..23: 2 = menu list item, else the soft-key slot.
    static final int[] ENTRIES = {0, 0, 3, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 1, 0, 1, 0, 0, 2, 2, 2, 2, 2, 2};

    // Table 2, sequences (op 34 + row): condition, op if true, op if false, effect if true,
    // effect if false.
    static final int[][] SEQUENCES = {
        {2, 7, 14, 0, 0},
        {4, 12, 18, 0, 0},
        {3, 29, 27, 0, 0},
        {5, 24, 2, 14, 7},
        {7, 8, 2, 7, 7},
        {1, 40, 5, 0, 0},
        {6, 18, 20, 15, 15},
    };

    // Table 3, bindings: state, entry, op, effect, condition.
    static final int[][] BINDINGS = {
        {33, 29, 32, 0, 0}, {32, 24, 1, 0, 0}, {1, 24, 3, 0, 0}, {3, 25, 2, 0, 0},
        {2, 5, -2, 0, 0}, {2, 9, -1, 0, 0}, {2, 18, 4, 0, 0}, {2, 19, 8, 0, 0}, {2, 20, 10, 0, 0},
        {2, 21, 2, 20, 0},
        {4, 5, -2, 0, 0}, {4, 7, 2, 0, 0}, {4, 22, 34, 12, 0}, {4, 23, 34, 13, 0},
        {7, 5, 15, 0, 0}, {7, 7, 4, 0, 0}, {8, 24, 9, 0, 0}, {9, 5, 2, 0, 0}, {9, 7, 2, 0, 0},
        {10, 24, 11, 0, 0}, {11, 11, 0, 21, 8}, {11, 8, 2, 0, 0}, {12, 24, 13, 0, 0},
        {13, 11, 0, 21, 8}, {13, 8, 18, 0, 0},
        {14, 24, 35, 0, 0}, {15, 24, 35, 0, 0}, {18, 24, 19, 0, 0}, {19, 0, 16, 5, 9},
        {19, 11, 0, 21, 8}, {16, 24, 23, 0, 0},
        {23, 24, 17, 0, 0}, {17, 12, 0, 16, 0}, {17, 13, 31, 0, 0}, {17, 26, 26, 0, 0},
        {17, 27, 30, 0, 0}, {17, 28, 22, 0, 0},
        {26, 0, 17, 17, 0}, {31, 14, 2, 7, 0}, {31, 15, 17, 0, 0}, {30, 24, 36, 0, 0},
        {29, 24, 2, 7, 0}, {27, 0, 37, 0, 0},
        {24, 25, 0, 19, 0}, {24, 0, 38, 18, 0}, {22, 24, 25, 0, 0}, {25, 24, 28, 0, 0},
        {28, 0, 39, 7, 0}, {28, 10, 2, 7, 0},
        {20, 24, 21, 0, 0}, {21, 0, 18, 0, 9}, {21, 11, 0, 21, 8}, {5, 24, 6, 0, 0},
        {6, 0, 2, 0, 9}, {6, 11, 0, 21, 8},
    };

    // Table 4, stages: top-grade score, default best, scene, visitor look, words, random order,
    // letter-swap %, spawn delay ms, delay factor %, base speed, speed growth, level length ms,
    // item interval ms.
    static final int[][] STAGES = {
        {12000, 3000, 0, 0, -2, 1, 0, 4000, 97, 16, 20, 20000, 0},
        {14000, 4000, 0, 1, -1, 1, 0, 3800, 97, 18, 25, 20000, 12000},
        {16000, 5000, 1, 2, 0, 1, 0, 3600, 96, 20, 30, 20000, 11000},
        {18000, 6000, 1, 3, 1, 1, 10, 3400, 96, 22, 35, 20000, 10000},
        {21000, 7000, 2, 0, 2, 1, 15, 3200, 95, 24, 40, 20000, 9000},
        {24000, 8000, 2, 1, 3, 1, 20, 3000, 95, 26, 45, 20000, 9000},
        {27000, 9000, 3, 2, 4, 1, 25, 2800, 94, 28, 50, 20000, 8000},
        {30000, 10000, 3, 0, -3, 1, 30, 2600, 94, 30, 60, 20000, 8000},
    };

    // Strings by index; '|' breaks a line, a section sign starts highlighted text up to the next '|'.
    static final String[] STRINGS = new String[124];

    static {
        // The short alias keeps the assignments compact. The indexes left null (17 to 20, 22, 32,
        // 33 and 44) are skipped by strings() and never written.
        String[] s = STRINGS;
        s[0] = "Quit game?";
        s[1] = "BONUS";
        // The section-sign escape opens the highlighted heading and takes two bytes in UTF-8,
        // which the length field written by strings() already counts.
        s[2] = "\u00a7Items|From this stage on, items fly by. Type their words to collect them.";
        s[3] = "\u00a7$0|Type the words of the visitors before they reach you.";
        s[4] = "Grade";
        s[5] = "Score";
        s[6] = "Best";
        s[7] = "A new record! You are first. Enter your name.";
        s[8] = "Well done! You are second. Enter your name.";
        s[9] = "Good! You are third. Enter your name.";
        s[10] = "Game over";
        s[11] = "1st";
        s[12] = "2nd";
        s[13] = "3rd";
        // MenuTest reads getString(14 + flag), so On and Off must stay at 14 and 15 in that order:
        // flag 0 gives On, flag 1 gives Off.
        s[14] = "On";
        s[15] = "Off";
        // The tests compare soft-key labels such as OK, Menu, More and Done word for word, so
        // changing these strings means changing the tests.
        s[16] = "OK";
        s[21] = "Select";
        s[23] = "Back";
        s[24] = "Done";
        s[25] = "Exit";
        s[26] = "Menu";
        s[27] = "More";
        s[28] = "Pause";
        s[29] = "Quit";
        s[30] = "Yes";
        s[31] = "No";
        // The tests find menu items by their text ("Play", "High scores", "Help", "Sound",
        // "Timed", "Score"), so these labels and the tests must change together.
        s[34] = "Play";
        s[35] = "High scores";
        s[36] = "Help";
        s[37] = "Sound";
        s[38] = "Timed";
        s[39] = "Score";
        // Each "||" leaves an empty line between sections; the help is long enough that MenuTest
        // expects it to fill at least three pages.
        s[40] = "\u00a7The game|Visitors walk up to you from every side, each with a word. Type the "
                + "word before its visitor reaches you.||"
                + "\u00a7Typing|One press of a key fits every letter on it: 2 fits A, B, C and 2. "
                + "Each letter that fits disappears from the word. A finished word sends its "
                + "visitor away. A key that fits nothing makes the visitors hurry.||"
                + "\u00a7Points|20 points a letter and 250 a word. One key that finishes two "
                + "words gives a combo and extra points.||"
                + "\u00a7Lives|A visitor that reaches you costs a life, and all visitors leave. "
                + "When no life is left, the game is over.||"
                + "\u00a7Items|From the second stage on, items fly by. Type their words to "
                + "collect them. The three letters start a bonus round. Double doubles your "
                + "points, Life gives a life, Slow slows the visitors for a moment and Clear "
                + "sends them all away.||"
                + "\u00a7Modes|Timed: the stage lasts one hour of its clock. Finish it to open "
                + "the next stage. Score: play for as many points as you can and enter your name "
                + "in the high scores.||"
                + "\u00a7Keys|Left soft key pauses, right soft key quits. Up and Down turn the "
                + "pages of a text.";
        s[41] = "\u00a7How to play|Visitors bring you words. Type each word on the keypad before "
                + "its visitor reaches you. One press fits every letter on a key.||"
                + "\u00a7Example|For CAB press 2, 2, 2.||"
                + "A visitor that reaches you costs a life.";
        s[42] = "\u00a7Congratulations|You have finished all eight stages. Play again for "
                + "better grades!";
        s[43] = "\u00a7Next stage|A new stage is open. You can also choose it when you play "
                + "again.";
        String[] stages = {"Garden", "Harbour", "Market", "Station", "Museum", "Airport",
                "Stadium", "Rooftop"};
        // Stage names fill 45..52, one for each of the eight STAGES rows. Each arraycopy count
        // must equal its source array's length: a larger count throws, a smaller one silently
        // drops entries.
        System.arraycopy(stages, 0, s, 45, 8);
        // Three names fill 53..55.
        String[] names = {"ANNA", "BEN", "CARL"};
        System.arraycopy(names, 0, s, 53, 3);
        // Item words fill 56..63.
        String[] items = {"ALPHA", "BRAVO", "CHARLIE", "DOUBLE", "LIFE", "SLOW", "NONE", "CLEAR"};
        System.arraycopy(items, 0, s, 56, 8);
        // Bonus-round words fill 64..73.
        String[] bonus = {"STAR", "MOON", "SUN", "SKY", "RAIN", "SNOW", "WIND", "CLOUD", "BOW",
                "GLOW"};
        System.arraycopy(bonus, 0, s, 64, 10);
        // Fifty words in five groups of ten, ordered by length from three to seven letters.
        String[] words = {
            "CAT", "DOG", "SUN", "HAT", "CUP", "BOX", "PEN", "KEY", "BUS", "MAP",
            "BOOK", "LAMP", "DOOR", "TREE", "FISH", "MILK", "SHOE", "BIRD", "CAKE", "BELL",
            "APPLE", "HOUSE", "CHAIR", "TABLE", "PHONE", "WATER", "BREAD", "CLOCK", "PLANT", "MOUSE",
            "GARDEN", "WINDOW", "PENCIL", "BASKET", "CASTLE", "ORANGE", "ROCKET", "BOTTLE", "CANDLE",
            "TICKET",
            "KITCHEN", "BLANKET", "PICTURE", "TEACHER", "BICYCLE", "LANTERN", "PARCELS", "RAINBOW",
            "MONSTER", "COMPASS",
        };
        // 74 + 50 = 124 ends exactly at STRINGS.length, so adding a word also means growing the
        // array.
        System.arraycopy(words, 0, s, 74, 50);
    }

    // Fonts: type 0 (system), face|style|size, RGB, spacing, y offset.
    static final int[][] FONTS = {
        {0, 64 | 0 | 8, 0, 0, 0, 0, 0},
        {0, 64 | 1 | 8, 255, 255, 255, 0, 0},
        {0, 64 | 1 | 8, 0, 0, 128, 0, 0},
        {0, 64 | 0 | 8, 0, 0, 0, 0, 0},
        {0, 64 | 1 | 8, 255, 255, 255, 0, 0},
    };

    // Placeholder colours; index 0 is transparent.
    static final int[] PALETTE = {
        0x000000, 0x6fa84a, 0x5b9140, 0x7fbd58, 0x9c8a6a, 0x8a7a5c, 0xb09c7a, 0x6a8fb8, 0x5a7da6,
        0x7da2cc, 0x9a9aa8, 0x868694, 0xb0b0bc, 0xd9c27a, 0xc4ae66, 0xe8d28c, 0xe06ab0, 0xc85a9c,
        0xf07cc4, 0x3355ff, 0xffcc33, 0xff5555, 0xffffff, 0x228844,
    };

    // Images: id, anchor, timing, cell width, cell height, frames, first colour index. Each frame
    // is a flat block of its own colour (the first, then the next ones).
    static final int[][] IMAGES = {
        {0, 3, 0, 117, 64, 1, 19},
        {2, 33, 1, 16, 30, 2, 20},
        {3, 33, 0x80 | 10, 24, 24, 4, 21},
        {4, 20, 0, 19, 19, 1, 22},
        {5, 33, 1, 14, 24, 8, 7},
        {6, 33, 1, 16, 50, 8, 10},
        {7, 33, 1, 10, 10, 8, 13},
        {8, 33, 1, 14, 22, 8, 16},
        {9, 33, 1, 16, 48, 8, 4},
        {10, 33, 1, 10, 10, 8, 13},
        {11, 33, 1, 16, 32, 8, 16},
        {15, 33, 0x80 | 15, 4, 4, 4, 20},
        {16, 33, 0, 12, 11, 1, 21},
        {17, 33, 0, 8, 8, 1, 22},
        {18, 17, 1, 32, 15, 3, 1},
        {19, 17, 1, 32, 15, 3, 4},
        {20, 17, 1, 32, 15, 3, 7},
        {21, 17, 1, 32, 15, 3, 10},
        {22, 17, 1, 32, 15, 3, 13},
        {23, 17, 1, 32, 15, 3, 16},
        {24, 33, 0, 20, 10, 1, 5},
        {25, 33, 0, 20, 10, 1, 5},
        {26, 33, 0, 20, 10, 1, 8},
        {27, 33, 0, 20, 10, 1, 11},
        {28, 33, 0, 20, 10, 1, 14},
        {29, 17, 1, 32, 8, 2, 4},
        {30, 20, 0, 16, 12, 1, 20},
        {31, 20, 0, 16, 12, 1, 22},
        {32, 20, 1, 24, 12, 2, 10},
        {33, 33, 1, 14, 14, 3, 19},
        {34, 33, 0, 14, 14, 1, 21},
        {35, 33, 0, 14, 14, 1, 16},
        {36, 33, 0, 14, 14, 1, 7},
        {37, 33, 0, 14, 14, 1, 22},
        {38, 20, 1, 12, 12, 3, 19},
        {39, 20, 0, 15, 13, 1, 20},
        {40, 20, 0, 13, 10, 1, 21},
        {41, 20, 1, 30, 28, 2, 19},
        {42, 20, 1, 33, 50, 2, 20},
    };

    /**
     * Needs the output folder as args[0]; without it the method throws
     * ArrayIndexOutOfBoundsException. mkdirs creates any missing parents and does nothing if the
     * folder exists. Existing files are replaced.
     */
    public static void main(String[] args) throws IOException {
        File dir = new File(args[0]);
        dir.mkdirs();
        write(new File(dir, "tables"), tables());
        write(new File(dir, "lang"), strings());
        write(new File(dir, "fonts"), fonts());
        write(new File(dir, "outfits"), outfits());
        write(new File(dir, "audio"), audio());
        // The logo is one flat 120 by 60 block of palette entry 19 (0x3355ff). TYPE_INT_RGB has no
        // alpha, so no transparency is stored.
        BufferedImage logo = new BufferedImage(120, 60, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 60; y++) {
            for (int x = 0; x < 120; x++) {
                logo.setRGB(x, y, PALETTE[19]);
            }
        }
        ImageIO.write(logo, "png", new File(dir, "logo.png"));
    }

    /**
     * Copies the whole buffer in one call. Any earlier contents of the file are replaced.
     */
    static void write(File file, ByteArrayOutputStream data) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        data.writeTo(out);
        out.close();
    }

    /**
     * Table 0 is rebuilt so that a row's position is its state id. The id column is dropped and
     * each row is placed into a 34-slot array by its id. This works because STATES lists each of
     * 0..33 exactly once. A missing id would leave a null row that table() then fails on; a
     * duplicate would overwrite the earlier row.
     */
    static ByteArrayOutputStream tables() throws IOException {
        int[][] states = new int[34][];
        for (int[] s : STATES) {
            // Output row: a leading 0, the timeout, a redraw flag that is 0 only for state 0, then
            // the other seven STATES columns unchanged. Example: {11, 0, 11, 1, 0, 0, 0, 0, 1}
            // becomes {0, 0, 1, 11, 1, 0, 0, 0, 0, 1}.
            states[s[0]] = new int[] {0, s[1], s[0] == 0 ? 0 : 1, s[2], s[3], s[4], s[5], s[6], s[7], s[8]};
        }
        // Table 1 becomes a one-column table of 24 rows, one for each entry.
        int[][] entries = new int[ENTRIES.length][];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = new int[] {ENTRIES[i]};
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Three zero bytes lead, then the count 5, which must match the number of table() calls
        // below.
        out.write(new byte[3]);
        out.writeByte(5);
        // Column 1, the timeout, is two bytes because values such as 2500 ms do not fit in one.
        // The other columns are single bytes, so -1 in the FIRE column goes out as 0xFF.
        table(out, states, new int[] {1, 2, 1, 1, 1, 1, 1, 1, 1, 1});
        table(out, entries, new int[] {1});
        table(out, SEQUENCES, new int[] {1, 1, 1, 1, 1});
        table(out, BINDINGS, new int[] {1, 1, 1, 1, 1});
        // Every stage column is two bytes: scores up to 30000 and times up to 20000 need the room.
        // Negatives such as -2 go out as 0xFFFE.
        table(out, STAGES, new int[] {2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2});
        return bytes;
    }

    /**
     * Writes a self-describing table: the column count, one width byte per column, the row count,
     * then the cells row by row. The counts are single bytes, so a table can hold at most 255
     * rows. Each row needs at least sizes.length values; any extra values are ignored.
     */
    static void table(DataOutputStream out, int[][] rows, int[] sizes) throws IOException {
        out.writeByte(sizes.length);
        for (int size : sizes) {
            out.writeByte(size);
        }
        out.writeByte(rows.length);
        for (int[] row : rows) {
            for (int col = 0; col < sizes.length; col++) {
                // Width 1 keeps only the low 8 bits, so 300 would be written as 44. Any column
                // whose values can leave -128..255 needs width 2.
                if (sizes[col] == 1) {
                    out.writeByte(row[col]);
                } else {
                    // Any width other than 1 writes a big-endian short holding the low 16 bits.
                    out.writeShort(row[col]);
                }
            }
        }
    }

    /**
     * Writes three zero bytes and the number of non-null strings. Each string then follows as its
     * index, a length and the text, so gaps in the index range cost nothing.
     */
    static ByteArrayOutputStream strings() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[3]);
        // The strings are counted in a first pass because the count has to come before the
        // records.
        int count = 0;
        for (String s : STRINGS) {
            if (s != null) {
                count++;
            }
        }
        out.writeShort(count);
        for (int i = 0; i < STRINGS.length; i++) {
            if (STRINGS[i] != null) {
                out.writeShort(i);
                // The length covers writeUTF's own two-byte prefix plus the text bytes. For
                // example, "OK" gives 2 + 2 = 4, matching the four bytes 00 02 'O' 'K' that
                // writeUTF writes. Text over 65535 encoded bytes makes writeUTF throw
                // UTFDataFormatException.
                out.writeShort(STRINGS[i].getBytes("UTF-8").length + 2);
                out.writeUTF(STRINGS[i]);
            }
        }
        return bytes;
    }

    /**
     * Each font is written as a short holding its value count (7), then each value as one byte.
     * The style value 64 | 1 | 8 is 73 and fits in a byte, but any value above 255 would be cut to
     * its low byte.
     */
    static ByteArrayOutputStream fonts() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[3]);
        // The font count is a single byte.
        out.writeByte(FONTS.length);
        for (int[] font : FONTS) {
            out.writeShort(font.length);
            for (int b : font) {
                out.writeByte(b);
            }
        }
        return bytes;
    }

    // One palette; one indexed image per id, its frames side by side as cells.
    static ByteArrayOutputStream outfits() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Three zero bytes, then a palette count of 1.
        out.write(new byte[3]);
        out.writeShort(1);
        // The palette is a short count, then each colour as red, green and blue bytes. writeByte
        // keeps the low 8 bits of each shift, so 0x6fa84a gives 0x6f, 0xa8, 0x4a.
        out.writeShort(PALETTE.length);
        for (int rgb : PALETTE) {
            out.writeByte(rgb >> 16);
            out.writeByte(rgb >> 8);
            out.writeByte(rgb);
        }
        // First list: the pixel data of each image, in IMAGES order.
        out.writeShort(IMAGES.length);
        for (int[] image : IMAGES) {
            int w = image[3];
            int h = image[4];
            int frames = image[5];
            // These five header fields hold the same constants for every image.
            out.writeByte(2);
            out.writeShort(0);
            out.writeByte(0);
            out.writeByte(0);
            // All frames sit side by side in one strip. Image 2 is 16 by 30 with 2 frames, so it
            // is stored 32 wide.
            out.writeShort(w * frames);
            out.writeShort(h);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w * frames; x++) {
                    // Each pixel is one palette index chosen by its frame, since x / w is the
                    // frame number. In image 2, with first colour 20, columns 0..15 use index 20
                    // and columns 16..31 use 21.
                    out.writeByte(image[6] + x / w);
                }
            }
        }
        // Second list: one descriptor per image, again in IMAGES order. The short i at the end of
        // each is the image's position in the first list, so both loops must walk the array in the
        // same order.
        out.writeShort(IMAGES.length);
        for (int i = 0; i < IMAGES.length; i++) {
            int[] image = IMAGES[i];
            // Single-frame images write 0 for the cell size, so only strips with several frames
            // carry a cell width and height.
            boolean cells = image[5] > 1;
            out.writeShort(image[0]);
            // 7 is the length of the byte block written next.
            out.writeShort(7);
            // Casting to byte keeps the low 8 bits, so a timing of 0x80 | 10 goes out as 0x8A.
            out.write(new byte[] {(byte) image[1], (byte) image[2], 0, 0, (byte) (cells ? image[3] : 0),
                    (byte) (cells ? image[4] : 0), (byte) image[5]});
            out.writeByte(1);
            out.writeShort(i);
        }
        return bytes;
    }

    // Sounds 0..5: the music of scenes 0..5, each a silent looping MIDI file of one bar.
    static ByteArrayOutputStream audio() throws IOException {
        // One MIDI byte array is shared by all six sounds.
        byte[] midi = {
            'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 12,
            0, (byte) 0xff, 0x51, 3, 0x07, (byte) 0xa1, 0x20,
            (byte) 0x83, 0, (byte) 0xff, 0x2f, 0,
        };
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A count byte, then six entries. Each entry holds two true flags, a 0 byte, a 0xFF byte,
        // the MIDI length as a short, and the MIDI bytes.
        out.writeByte(6);
        for (int i = 0; i < 6; i++) {
            out.writeBoolean(true);
            out.writeBoolean(true);
            out.writeByte(0);
            out.writeByte(-1);
            // The length comes before the data so each entry can be sized. It is 34 bytes here.
            out.writeShort(midi.length);
            out.write(midi);
        }
        return bytes;
    }
}
