package com.dorrenix.snowrallycitystagejava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dorrenix.minifc.miniawt.Application;

import unnamed.CharBuffer;
import unnamed.ConfigFile;
import unnamed.ObjectList;
import unnamed.PersistentProperties;
import unnamed.StringUtil;
import unnamed.TextScrambler;

/**
 * The text formats of the GUI templates (C-gui.md §4.1, §4.3) and the settings saved to RMS (§4.5), inside the
 * running game, loaded as SceneCanvas.loadTemplate, GenericApp.onCreate and GamePage load and save them.
 * src/test/resources/gui-test/syntax.txt starts with a UTF-8 byte order mark, has CRLF line ends and no line
 * break after its last line; settings.txt is a small settings file; utf16.txt is UTF-16LE with a byte order mark and
 * CRLF line ends, and holds a comment-only line, a blank line, a value with U+010A and U+010D and a last line that
 * ends with a '\'.
 */
public class TemplateAndSettingsTest {

    /**
     * The game is started once for the whole class, so every test body runs in the same game and
     * shares its static state.
     */
    @BeforeClass
    public static void startGame() throws Throwable {
        Emulator.start(null);
        // the bodies share the parsers' buffers with the start-up's loading: let it end first
        Emulator.run(new LifeCycleTest(), "cover");
    }

    @AfterClass
    public static void stopGame() throws Exception {
        Emulator.stop();
    }

    @Test
    public void templateAndLanguageTableSyntax() throws Throwable {
        Emulator.run(this, "syntax");
    }

    @Test
    public void attributesOfATemplateLine() throws Throwable {
        Emulator.run(this, "attributes");
    }

    /**
     * If the '\' at the end of the input did not end the load, the test would hang; the limit
     * turns that into a failure.
     */
    @Test(timeout = 60000)
    public void utf16TemplateWithEmptiedLinesAndAnOpenLastLine() throws Throwable {
        Emulator.run(this, "utf16");
    }

    @Test
    public void stringUtilitiesAndAnAttributeLineBuiltByPut() throws Throwable {
        Emulator.run(this, "utilities");
    }

    @Test
    public void settingsSavedScrambledToRmsAndReloaded() throws Throwable {
        Emulator.run(this, "settings");
    }

    /**
     * Emulator.run calls this by the name passed in templateAndLanguageTableSyntax, so renaming it
     * means changing that string too.
     */
    public void syntax() {
        PersistentProperties template = new PersistentProperties();
        ObjectList keys = new ObjectList(64, "test");
        assertTrue(template.load("/gui-test/", "syntax.txt", keys));

        // keys in order of first appearance: no byte order mark on the first, no comment line, no pieces of
        // joined lines, a repeated key where it first stood, the last line read without a line break
        String[] order = { "first", "cut", "joined", "win", "next", "base", "img", "both", "unresolved", "eq",
            "spaced key", "=lead", "dup", "mid", "empty", "last" };
        // A key that is repeated is counted once, so this equals the number of distinct keys.
        assertEquals(order.length, keys.size);
        for (int i = 0; i < order.length; i++) {
            assertEquals(order[i], keys.get(i).toString());
        }
        // The set holds no entries beyond the keys listed, so no comment, piece of a joined line
        // or byte order mark became a key.
        assertEquals(order.length, template.size());

        // everything from the first "//" on is cut
        assertEquals("kept", text(template, "cut"));

        // a line whose first '\' is its last character goes on in the next line, over empty ones
        assertEquals("one two three", text(template, "joined"));
        // Here the first '\' comes before the end of the line, so the line is not joined and the
        // trailing '\' stays in the value.
        assertEquals("C:\\dir\\", text(template, "win"));

        // {name} takes an earlier value, again and again; an unknown name ends the substitution
        assertEquals("/gui//gui/pic.gif", text(template, "both"));
        // The substitution stops at {nothing}, so the {base} after it is left as it is.
        assertEquals("{nothing}{base}", text(template, "unresolved"));

        // split at the first '=', both sides trimmed; a line starting with '=' is all key
        assertEquals("a=b", text(template, "eq"));
        assertEquals("spaced value", text(template, "spaced key"));
        // The "=lead" line has nothing after its key, so its value is empty rather than missing.
        assertEquals("", text(template, "=lead"));

        // a repeated key takes the later value
        assertEquals("2", text(template, "dup"));

        // the same file as a language table: found texts, and the default for an empty or a missing one
        PersistentProperties previous = Application.languageTable;
        try {
            Application.setLanguageTable("/gui-test/", "syntax.txt");
            assertEquals("after win", Application.getTextFromLT("next", "default"));
            // An empty value falls back to the default, the same as a missing key.
            assertEquals("default", Application.getTextFromLT("empty", "default"));
            assertEquals("default", Application.getTextFromLT("hidden", "default"));
        } finally {
            Application.languageTable = previous;
        }
    }

    public void attributes() {
        // Each group below ends with clear, so the next group's sizes and lookups see only its own
        // pairs.
        ConfigFile line = new ConfigFile();

        // no ':' at all: no attributes
        line.load(CharBuffer.of("just text, no pairs"));
        assertEquals(0, line.size());

        // ',' splits; each piece at its first ':'; names and values trimmed; names case-sensitive
        line.load(CharBuffer.of("type: Sprite ,time:12:30"));
        assertEquals("Sprite", line.getEntry("type").toString());
        assertEquals("12:30", line.getEntry("time").toString());
        assertNull(line.getEntry("Type"));
        line.clear();

        // no split inside quotes; a piece without ':' is glued to the one before, a leading one is dropped
        line.load(CharBuffer.of("junk,text:\"a, b:c\",note:Hello, world,y:2"));
        // There are three entries because "junk" is dropped and " world" is glued onto note.
        assertEquals(3, line.size());
        assertEquals("a, b:c", line.getEntry("text").toString());
        assertEquals("Hello, world", line.getEntry("note").toString());
        assertEquals(2, line.getInt("y"));
        line.clear();
        // ... also when no piece before the last has a ':', and a leading separator is dropped too
        line.load(CharBuffer.of("a,b,c:d"));
        assertEquals(1, line.size());
        assertEquals("d", line.getEntry("c").toString());
        line.clear();
        line.load(CharBuffer.of(",a:1"));
        assertEquals("1", line.getEntry("a").toString());
        line.clear();

        // text getters strip blanks and '"', number getters blanks and parentheses
        line.load(CharBuffer.of("t:(x),n: (12) ,f:(1.5)"));
        // getEntry gives the raw text, so the parentheses remain; only the number getters strip
        // them.
        assertEquals("(x)", line.getEntry("t").toString());
        assertEquals(12, line.getInt("n"));
        assertEquals(1.5f, line.getFloat("f", 0), 0);
        line.clear();

        // booleans: TRUE, FALSE, else a number; empty or missing gives the default
        line.load(CharBuffer.of("a:TRUE,b:FALSE,c:true,d:1,e:"));
        assertTrue(line.getBoolean("a", false));
        assertFalse(line.getBoolean("b", true));
        // Lowercase "true" is neither TRUE nor FALSE, so it is read as a number and gives false.
        assertFalse(line.getBoolean("c", true));
        assertTrue(line.getBoolean("d", false));
        assertTrue(line.getBoolean("e", true));
        line.clear();

        // ints stop at the first non-digit; missing gives the default
        line.load(CharBuffer.of("w:50%,n:-7,z:abc"));
        assertEquals(50, line.getInt("w", -1));
        assertEquals(-7, line.getInt("n", -1));
        // A key that is present but has no digits gives 0, not the default.
        assertEquals(0, line.getInt("z", -1));
        assertEquals(-1, line.getInt("missing", -1));
        line.clear();

        // colours in hex, plain or after '#' or "0x"; FFFFFFFF is -1 ("none")
        line.load(CharBuffer.of("c:FF8000,none:FFFFFFFF,h:#00ff00,x:0x10"));
        assertEquals(0xff8000, line.getHex("c", 0));
        // The eight hex digits wrap to a 32-bit int, so FFFFFFFF reads as -1.
        assertEquals(-1, line.getHex("none", 0));
        assertEquals(0x00ff00, line.getHex("h", 0));
        assertEquals(16, line.getHex("x", 0));
        assertEquals(0x123456, line.getHex("missing", 0x123456));
        line.clear();
    }

    public void utf16() {
        PersistentProperties template = new PersistentProperties();
        ObjectList keys = new ObjectList(64, "test");
        // the comment-only and blank lines are dropped, and the '\' at the end of input ends the load
        assertTrue(template.load("/gui-test/", "utf16.txt", keys));
        // The two keys are name and open.
        assertEquals(2, keys.size);
        // a unit whose low byte is '\n' or '\r' is a character, not a line break
        assertEquals("\u010aA\u010d", text(template, "name"));
        // The trailing '\' has no next line to join, so it stays in the value.
        assertEquals("first \\", text(template, "open"));
    }

    public void utilities() {
        // split takes the separator given
        String[] parts = StringUtil.split("a.gif, b.gif", ',');
        assertEquals(2, parts.length);
        assertEquals("b.gif", parts[1]);

        // a char above 127 is not ASCII, even when each of its bytes is
        assertTrue(StringUtil.isAscii(CharBuffer.of("Ann")));
        // U+0141 is the char 0x0141, whose two bytes 0x01 and 0x41 are each below 128.
        assertFalse(StringUtil.isAscii(CharBuffer.of("\u0141ukasz")));

        // an attribute line filled by put alone reads back
        ConfigFile line = new ConfigFile();
        line.put("type", "Sprite");
        line.put("text", "Ann");
        ConfigFile back = new ConfigFile();
        // Whatever toText writes must parse back to the same pairs through load.
        back.load(line.toText());
        assertEquals("Sprite", back.getString("type"));
        assertEquals("Ann", back.getString("text"));
        line.clear();
        back.clear();
    }

    /** settings.txt gives the store name "y City Stage-gui-test" with the MIDlet-Name "Snow Rally City Stage". */
    static final String STORE = "y City Stage-gui-test";

    /**
     * RMS records outlive the method, so whatever these saves leave in STORE is still there for a
     * later run.
     */
    public void settings() throws Exception {
        PersistentProperties settings = new PersistentProperties();
        settings.load("/gui-test/", "settings.txt");
        settings.putString("volume", "7");
        settings.putEntryValue("player", "text", "Ann");
        // "extra" is not a key of the file, so it gets no record and is gone after the reload.
        settings.putString("extra", "1");
        settings.putString("level", "1");
        settings.save(true);
        // saving again overwrites the records: still one for each key
        settings.save(true);

        // only the changed keys that the file has are stored, each scrambled behind its 8-digit hex key
        String[] records = records();
        assertEquals(2, records.length);
        boolean volume = false, entry = false;
        for (int i = 0; i < records.length; i++) {
            String key = records[i].substring(0, 8);
            String rest = records[i].substring(8);
            assertTrue(key, key.matches("[0-9a-f]{8}"));
            // The stored text must not start with the plain key, so it has to be scrambled.
            assertFalse(rest, rest.startsWith("volume=") || rest.startsWith("player="));
            CharBuffer plain = CharBuffer.of(rest);
            // This unscrambles the buffer in place with the record's own 8-digit key.
            TextScrambler.unscramble(plain, key);
            volume |= plain.toString().equals("volume=7");
            entry |= plain.toString().startsWith("player=");
        }
        assertTrue(volume && entry);

        // a new set loaded from the file takes the stored values over the file's
        PersistentProperties reloaded = new PersistentProperties();
        reloaded.load("/gui-test/", "settings.txt");
        assertEquals("7", text(reloaded, "volume"));
        assertNull(reloaded.getEntry("extra"));
        ConfigFile player = new ConfigFile();
        player.load(reloaded.getEntry("player"));
        assertEquals("Ann", player.getEntry("text").toString());
        assertTrue(player.getBoolean("persistent", false));
        player.clear();

        // a value set back to the file's loses its record
        reloaded.putString("volume", "5");
        reloaded.save(true);
        // Only the player record is left.
        assertEquals(1, records().length);
    }

    static String[] records() throws Exception {
        // The false means the store is not created, so this throws RecordStoreNotFoundException if
        // no save ever made it.
        RecordStore store = RecordStore.openRecordStore(STORE, false);
        // The enumeration order is not fixed, so callers match records by content, not by
        // position.
        String[] records = new String[store.getNumRecords()];
        RecordEnumeration e = store.enumerateRecords(null, null, false);
        for (int i = 0; e.hasNextElement(); i++) {
            records[i] = new String(e.nextRecord());
        }
        store.closeRecordStore();
        return records;
    }

    static String text(PersistentProperties p, String key) {
        CharBuffer value = p.getEntry(key);
        // A missing key gives null here, so assertNull and assertEquals can take the result
        // directly.
        return value == null ? null : value.toString();
    }
}
