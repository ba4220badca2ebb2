package unnamed;

import com.dorrenix.minifc.miniawt.Application;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Persistent configuration container stored by MIDP RecordStore but also backed by text resource.
 * <p>Input file:</p>
 *
 * <pre class="example"><code>
 * // comment
 * blah=blah
 * foo=bar
 * foo1={foo}
 * </code></pre>
 */
public final class PersistentProperties extends ObjectHashtable
{    
    /** The number of comments. */
    private int commentCount;
    
    /** The key-value separator. */
    private char keySeparator;
    
    /** The array-element separator. */
    private char arraySeparator;
    
    /** The name-value separator. */
    private char nameSeparator;
    
    /** Currently loaded input file name. */
    private String resourceName;
    
    /** Collects keys newly added while loading, if not <code>null</code>. */
    private ObjectList addedKeys;
    
    /** Parent properties set. */
    private PersistentProperties parent;
    
    /**
     * A scratch buffer.
     */
    private static CharBuffer scratch = CharBuffer.create();
    
    /**
     * Set by readLine when the reader reports end of stream. It is the only way out of the read
     * loop in parseResource.
     */
    private boolean endOfInput;
    
    /**
     * Helper for reading and writing members of nested entries.
     */
    private static ConfigFile sectionHelper = new ConfigFile();
    
    /**
     * Default constructor.
     */
    public PersistentProperties(){
        // By default '=' splits the key from the value, ',' separates array elements and ':'
        // separates names from values.
        this('=', ',', ':');
    }
    
    /**
     * Creates a <code>PersistentProperties</code> object with the specified 
     * key-value separator and array separator.
     * @param keySeparator the key-value separator character.
     * @param arraySeparator the array-element separator character.
     * @param nameSeparator the name-value separator character.
     */
    private PersistentProperties(char keySeparator, 
        char arraySeparator, char nameSeparator){
        super(256);
        this.keySeparator = keySeparator;
        this.arraySeparator = arraySeparator;
        this.nameSeparator = nameSeparator;
    }
    
    // -- Properties Manipulation --

	/**
     * Clears the hashtable completely.
     */
    public final void clear(){
        // Keys and values are released before the table is emptied, because after super.clear()
        // they can no longer be enumerated.
        Enumeration e = keys();
        while(e.hasMoreElements()){
            CharBuffer k = (CharBuffer)e.nextElement();
            CharBuffer v = (CharBuffer)get(k);
            k.release();
            v.release();
        }
        // scratch is a static buffer shared by every instance and used only for lookups, so it is
        // reset here as well. It is never stored as a key.
        scratch.reset();
        super.clear();
    }

    /**
     * Returns the entry (value part) specified by key.
     * @param key the lookup key
     * @return the found entry or <code>null</code> if the specified value does 
     * not match any entry in the properties set
     */
    public final CharBuffer getEntry(String key){
        // The lookup goes through the shared static scratch buffer. The value returned is the
        // stored buffer, not scratch.
        scratch.setText(key);
        return getEntry(scratch);
    }
    
    /**
     * Returns the entry (value part) specified by key.
     * @param key the lookup key
     * @return the found entry or <code>null</code> if the specified value does 
     * not match any entry in the properties set
     */
    public final CharBuffer getEntry(CharBuffer key){
        return (CharBuffer)get(key);
    }
    
    /**
     * Returns the integer value associated with the key specified.
     * @param key the lookup string
     * @param defValue the default value
     * @return the associated value or default value if the key is not found
     */
    public final int getInt(String key, int defValue){
        CharBuffer entry;
        scratch.setText(key);        
        // A missing key and an empty value both give defValue. Any other text is parsed by toInt.
        if((entry = getEntry(scratch)) == null || entry.matchesString("")){
            return defValue;
        }
        return entry.toInt();
    }
    
    /**
     * Associates the specified key-value with the <code>value</code> string value specified.
     * @param key the key string
     * @param value the value string
     */
    public final void putString(String key, String value){
        // Both new buffers are handed to replaceEntry, which owns them from here on.
        replaceEntry(CharBuffer.of(key),
            CharBuffer.of(value));
    }
    
    /**
     * Maps the specified <code>key</code> to the specified
     * <code>value</code> in this hashtable, releasing the replaced value
     * and the passed key if an entry for the key already existed.
     *
     * @param      key     the hashtable key.
     * @param      value   the value.
     * @return     <code>true</code> if an existing entry was replaced,
     *             <code>false</code> otherwise.
     */
    private boolean replaceEntry(CharBuffer key, CharBuffer value){
        // On replacement the previous value and the passed-in key are released, so a caller must
        // not use key after a true result. On insertion the table owns both buffers.
        if(containsKey(key)){
            CharBuffer replaced = (CharBuffer)get(key);
            put(key, value);
            replaced.release();
            key.release();
            return true;
        }        
        put(key, value);
        return false;
    }
    
    /**
     * Maps the specified <code>key</code> to the specified
     * <code>value</code> in this hashtable. 
     * <p>The value can be retrieved by calling the <code>get</code> method 
     * with a key that is equal to the original key.
     *
     * @param      key     the hashtable key.
     * @param      value   the value.
     * @return     the previous value of the specified key in this hashtable,
     *             or <code>null</code> if it did not have one.
     */
    public final Object put(Object key, Object value){
        // containsKey has to run before super.put, or every key would already be present and none
        // would be recorded. Only keys new to the table are collected, so replacing a value adds
        // nothing.
        if(addedKeys != null){
            if(!containsKey(key)){
                addedKeys.add(key);
            }
        }
        return super.put(key, value);
    }
    
    /**
     * Removes the key (and its corresponding value) from this 
     * hashtable. This method does nothing if the key 
     * is not in the hashtable.
     *
     * @param      key   the key that needs to be removed.
     * @return     the value to which the key had been mapped in this hashtable,
     *             or <code>null</code> if the key did not have a mapping.
     */
    public final Object remove(Object key) {
        return super.remove(key);
    }
    
	/**
     * Loads a resource given by its name and package path.
     *
     * @param packageName the resource package name (can be <code>null</code>).
     * @param resourceName the resource name.
     */
    public final boolean load(String packageName, String resourceName){
        return loadPath(packageName, resourceName, null);
    }
    
    public final boolean load(String packageName, 
        String resourceName, ObjectList keysAdded){
        return loadPath(packageName, resourceName, keysAdded);
    }
    
    /**
     * Loads a resource given by its name and package path.
     *
     * @param packageName the resource package name (can be <code>null</code>).
     * @param resourceName the resource name.
     */
    private boolean loadPath(String packageName, String resourceName, ObjectList keysAdded){
        // The package and resource names are joined into one path. RMS overrides are applied on
        // top because includeParent is true here.
        return parseResource(StringUtil.normalizePath(packageName, resourceName), true, keysAdded);
    }
    
    /**
     * Deletes all entries in the properties and
     * sets the input file to <code>null</code>.
     */
    public final void unload(){
        // With resourceName null, a later save() returns without touching the record store until
        // the next load.
        clear();
        resourceName = null;
    }
    
    /**
     * Saves changes to the RMS.
     */
    public final void save(boolean saveParentChanges){
        
        // Without a loaded resource there is no record store name to write to.
        if(resourceName == null){
            return;
        }
        
        // Load the resource file to filter out changes
        PersistentProperties original = new PersistentProperties(
            keySeparator, arraySeparator, nameSeparator);
        // Builds a throw-away set with the values from the resource alone, without RMS overrides.
        // Its parent is this set, so {name} references resolve as they did during load.
        original.parent = this;                                                       
        original.parseResource(resourceName, false, null);
        original.parent = this;
        
        try{
            RecordStore config = RecordStore.openRecordStore(recordStoreName(), true, RecordStore.AUTHMODE_PRIVATE, true);
            
            // Find modified records
            Enumeration e = keys();
            // Only keys that exist in the resource and whose value now differs are written. Keys
            // absent from the resource, or equal to the resource value, are not stored.
            while(e.hasMoreElements()){
                
                boolean modified = false;
                CharBuffer key = (CharBuffer)e.nextElement();
                CharBuffer value = getEntry(key);

                // Find modified values
                if(original.get(key) == null){ 
                    modified = false;
                }
                else if(!value.equals(original.getEntry(key))){
                    modified = true;
                }
                if(modified){
                    
                    int recordId = findRecordId(config, key);
                    
                    try{
                        // Add new timestamped + encrypted entry
                        CharBuffer entry = CharBuffer.copyOf(key);
                        // Record layout is an 8-character timestamp followed by the scrambled
                        // "key=value" text. decryptRecord splits at exactly 8 characters, so the
                        // timestamp must keep that width.
                        entry.append(keySeparator);
                        entry.append(value);
                        
                        // The millisecond clock is truncated to int. It serves only as the
                        // scrambling key written in front of the record.
                        String timestamp = TextScrambler.toPaddedHex((int)System.currentTimeMillis());
                        TextScrambler.scramble(entry, timestamp);
                        entry.insert(timestamp, 0);
                        
                        byte[] record = entry.toBytes();
                        int len = record.length;
                        
                        // An existing record for this key is overwritten in place rather than
                        // duplicated.
                        if(recordId != -1){
                            config.setRecord(recordId, record, 0, len);
                        }
                        else{
                            config.addRecord(record, 0, len);
                        }
                        
                        entry.release();
                    }
                    catch(RecordStoreException ex){
                        ex.printStackTrace();
                    }
                }
                
            }
            
            // Delete records that no longer match the current entries
            RecordEnumeration re = config.enumerateRecords(null, null, false);
            // This second pass deletes every stored record whose key is gone or whose value
            // differs from the current one. A value changed back to its resource value therefore
            // loses its stale override.
            while(re.hasNextElement()){
                
                int recordId = re.nextRecordId();
                byte[] rs = config.getRecord(recordId);                
                CharBuffer entry = CharBuffer.of(new String(rs));
                
                decryptRecord(entry);
                
                CharBuffer k = CharBuffer.create();
                CharBuffer v = CharBuffer.create();
                StringUtil.splitAtChar(entry, keySeparator, k, v);
                entry.release();
                
                CharBuffer found = getEntry(k);
                if(found == null || !found.equals(v)){
                    config.deleteRecord(recordId);
                }
                k.release();
                v.release();
            }
            
            config.closeRecordStore();
        }
        catch(RecordStoreException e){
            e.printStackTrace();
        }
        // Releases every buffer held by the throw-away set.
        original.clear();
    }
    
    /**
     * Loads this properties set from the specified resource.
     * @param resourceName the resource name
     * @param includeParent whether values stored in the RMS are loaded as well
     * @param keysAdded collects keys newly added while loading (can be <code>null</code>)
     * @return <code>true</code> on success, <code>false</code> if the resource was not found
     */
    private boolean parseResource(String resourceName, boolean includeParent, ObjectList keysAdded){
        // Recorded before the lookup, so recordStoreName() and save() refer to this resource even
        // when it is missing.
        this.resourceName = resourceName;        
        
        InputStream in = null;
        // A missing resource is reported through Application.throwException. false is returned in
        // case that call comes back.
        if((in = Application.getResourceAsStream(this.resourceName)) == null){
            Application.throwException("Error: can not find resource: " + resourceName);
            return false;
        }
        // detectEncoding needs mark/reset to inspect the first bytes and rewind, so streams
        // without mark support are wrapped.
        if(!in.markSupported()){
            in = new ReadAheadInputStream(in);
        }
        
        // Get encoding
        int encoding = detectEncoding(in);
        
        InputStreamReader reader = null;
        try{
            String encstr = null;
            // Only a UTF-8 mark selects an explicit charset. The other cases use the default
            // reader, and readLine assembles UTF-16 units itself.
            if(encoding == 3){
                encstr = "UTF-8";
            }
            reader = encstr != null ? new InputStreamReader(in, encstr) :
                new InputStreamReader(in);
        }
        catch(UnsupportedEncodingException e){
            e.printStackTrace();
        }
        
            CharBuffer l;
            boolean first = true;
            
            // Active only during this load. put() records new keys into it until it is reset to
            // null at the end.
            addedKeys = keysAdded;
            
            while(true){
                // readLine returns null for empty lines, so blank lines are skipped. The loop ends
                // only through the endOfInput branch, which runs after the current line is
                // handled, so a last line without a line break is still parsed.
                if((l = readLine(reader, encoding)) != null){
                
                if(first){
                    // detectEncoding rewound to before the byte order mark, so the mark arrives as
                    // the first character of the first line and is cut off here.
                    if(encoding != 0){
                        /* skip the byte order mark */
                        l.trimStart(1);
                    }
                    first = false;
                }
                
                //  look for multiline definition beginning
                if(l.length() > 0){
                    boolean concat;
                    do{
                        int pos = l.length() - 1;
                        // A line is joined with the next only when its first backslash is also its
                        // last character. A backslash earlier in the line stops continuation.
                        if(concat = (l.indexOf('\\') == pos)){
                            CharBuffer ll = readLine(reader, encoding);
                            if(ll != null){
                                l.deleteRange(pos, 1);
                                l.append(ll);
                                ll.release();
                            }

                        }
                        // At end of input there is no next line, so the last backslash stays in the
                        // value.
                    } while(concat && !endOfInput);
                }

                // readLine has already cut trailing "//" text, so a line of only a "//" comment or
                // blanks is empty here. It is counted and dropped like a '#' in the first column,
                // which marks a whole-line comment.
                if(l.length() == 0 || l.charAt(0) == '#'){
                    /* comment */
                    commentCount++;
                    l.release();                    
                    continue;
                }
                
                boolean loop;
                // Each pass examines only the first '{' and the first '}'. A resolved reference is
                // replaced and the scan restarts, so chained references expand too. The first
                // unresolved pair stops expansion for the rest of the line. Example: with foo=bar,
                // "foo1={foo}" becomes "foo1=bar".
                do{
                    loop = false;
                    
                    int a, b;
                    a = l.findChar('{');
                    b = l.findChar('}');
                    
                    if(a != -1 && b != -1 && a < b ){
                        
                        // Is variable - resolve
                        CharBuffer rg = l.substring(a + 1, b - a - 1);
                        rg.trim();
                        
                        // Find a variable in this map first and then in the parent set
                        
                        CharBuffer rt = (CharBuffer)get(rg);                        
                        // Names are looked up in this set first, so values read earlier in the
                        // same file take precedence over the parent set.
                        if(rt == null && parent != null){
                            rt = (CharBuffer)parent.get(rg);
                        }
                        
                        if(rt != null){
                            
                            CharBuffer r = l.substring(a, b - a + 1);
                            l.replace(r, rt);
                            r.release();
                            
                            rg.release();                            
                            loop = true;
                        }
                        else{
                            rg.release();                            
                        }
                    }
                    
                } while(loop);
                
                // Get {key,value}
                CharBuffer k = CharBuffer.create();
                CharBuffer v = CharBuffer.create();
                
                // The line is split at the key separator, and replaceEntry takes ownership of both
                // parts. A later duplicate key replaces the earlier value.
                StringUtil.splitAtChar(l, keySeparator, k, v);
                                
                replaceEntry(k, v);
                l.release();
                }
            if(endOfInput){
                try{
                    reader.close();
                    in.close();
                }
                catch(IOException e){
                    e.printStackTrace();
                }
                // Stored records are applied after the whole resource is read, so they override
                // resource values. save() passes false, so its reference copy holds resource
                // values only.
                if(includeParent){
                    // ONLY when loading top-level elements
                    
                    // Load stored keys, overriding the values read from the resource
                    
                    try{
                        RecordStore config = null;
                        try{
                            // The store is opened without being created. A missing store just
                            // means no overrides were saved.
                            config = RecordStore.openRecordStore(recordStoreName(), false, 0, false);
                        }
                        catch(RecordStoreNotFoundException e){
                            // Not an error
                        }
                        if(config != null){
                            RecordEnumeration re = config.enumerateRecords(null, null, false);
                            while(re.hasNextElement()){
                                int recordId = re.nextRecordId();
                                byte[] rs = config.getRecord(recordId);
                                CharBuffer entry = CharBuffer.of(new String(rs));
                                
                                decryptRecord(entry);
                                
                                CharBuffer k = CharBuffer.create();
                                CharBuffer v = CharBuffer.create();
                                StringUtil.splitAtChar(entry, keySeparator, k, v);
                                
                                replaceEntry(k, v);
                                entry.release();
                            }
                            config.closeRecordStore();
                        }
                    }
                    catch(RecordStoreException e){
                        e.printStackTrace();
                    }
                }
                // Stops put() from collecting keys once loading is finished.
                addedKeys = null;
                return true;
            }
            }
    }
    
    /**
     * Detects the unicode encoding used for the specified input stream. The
     * stream should be capable of 4-byte mark-reset.
     *
     * @return <code>0</code>, if no byte order mark was found,
     *         <code>1</code> for FF FE, <code>2</code> for FE FF (UTF-16),
     *         <code>3</code> for the UTF-8 byte order mark.
     */
    private static int detectEncoding(InputStream in){
        
        int encoding = 0;
        try{
            // Reads at most 3 bytes, within the 4-byte mark limit. The reset lets the reader see
            // the whole stream, including the mark.
            in.mark(4);
            
            // Read without wrapping into a reader
            byte[] b = new byte[3];
            int l;
            
            if((l = in.read(b)) >= 2){
                if(b[0] == -1 && b[1] == -2){
                    encoding = 1;
                }
                else if(b[0] == -2 && b[1] == -1){
                    encoding = 2;
                }
            }
            // This test runs independently of the two-byte test and takes precedence if it
            // matches. On an empty stream l is -1, which matches neither test.
            if(l >= 3 && b[0] == -17 && b[1] == -69 && b[2] == -65){
                encoding = 3;
            }
            in.reset();
        }
        catch(IOException e){
            // ignored
        }
        return encoding;
    }
    
    /**
     * Attempts to read a line from the current reader implementing
     * buffered functionality.
     * @param reader the reader
     * @return the trimmed line without a trailing // comment, or
     * <code>null</code> if the line is empty
     */
    private CharBuffer readLine(InputStreamReader reader, int encoding){
        
        CharBuffer buffer;
        boolean be16;
        char x;
        int r, h, l;
        
        buffer = CharBuffer.withCapacity(256);
        
        try{
            // Cleared on every call, so it reflects only this read.
            endOfInput = false;
            
            switch(encoding){
                
                // UTF-8
                case 3:
                    // No byte order mark
                case 0:
                    int c;
                    while(true){                        
                        if((c = reader.read()) == -1){
                            endOfInput = true;
                            break;
                        }
                        x = (char)c;
                        // Both '\r' and '\n' end a line, so a "\r\n" pair yields an empty line in
                        // between. That line is returned as null and skipped.
                        if(x == '\r' || x == '\n'){
                            break;
                        }
                        buffer.append(x);
                    }
                    break;
                    
                    /* UTF-16 */
                default:
                    // Each 16-bit unit takes two reads. For encoding 1 the pair is swapped so that
                    // h is the high byte. Example: reading 0x0A then 0x00 gives h=0x00, l=0x0A and
                    // r=0x000A, a line break.
                    be16 = encoding == 2;
                    while(true){
                        h = reader.read();
                        l = reader.read();
                        if(h == -1 || l == -1){
                            endOfInput = true;
                            break;
                        }
                        if(!be16){
                            r = h;
                            h = l;
                            l = r;
                        }
                        r = (h << 8) | l;
                        // The whole unit is compared, so U+010A is a character, not a line break.
                        if((char)r == '\r' || (char)r == '\n'){
                            break;
                        }
                        buffer.append((char)r);
                    }
            }
            
            // An empty line, or end of input with nothing read, returns null instead of an empty
            // buffer.
            if(buffer.length() == 0){
                buffer.release();
                buffer = null;
            }
            else{
                
                // Remove the trailing // comment
                int com;
                // Everything from the first "//" on is cut, even inside a value, so values cannot
                // contain "//".
                if((com = buffer.indexOfString("//", 0)) != -1){
                    buffer.truncate(com);
                }
                buffer.trim();
            }
        }
        catch(IOException e){
            e.printStackTrace();
        }
        return buffer;
    }
    
    /**
     * Decrypts a stored record in place, using its 8-character prefix as the key.
     * @param entry the record to be processed
     */
    private static void decryptRecord(CharBuffer entry){
        
        // The first 8 characters are the key the record was scrambled with in save(). The rest is
        // the scrambled "key=value" text.
        CharBuffer key = entry.substring(0, 8);
        entry.trimStart(8);
        
        TextScrambler.unscramble(entry, key.toString());
        key.release();
    }
    
    /**
     * Finds the id of the stored record matching the specified key.
     * @param key the key
     * @return the record id, or -1 if none was found
     */
    private int findRecordId(RecordStore config, CharBuffer key){        

        try{
            // Every record is decoded on every lookup, so save() costs keys times records. A
            // record matches when its decoded text starts with the key and the key separator, and
            // -1 results when none matches or the store cannot be read.
            RecordEnumeration re = config.enumerateRecords(null, null, false);
            while(re.hasNextElement()){
                                
                int recordId = re.nextRecordId();
                byte[] rs = config.getRecord(recordId);                
                CharBuffer entry = CharBuffer.of(new String(rs));
                
                decryptRecord(entry);
                int cmp = entry.indexOfString(key.toString() + keySeparator, 0);
                entry.release();
                
                if(cmp == 0){
                    return recordId;
                }
                
            }
        }
        catch(RecordStoreException e){
            e.printStackTrace();
        }
        return -1;
    }
    
    /**
     * Sets a member value of the nested entry specified by key.
     *
     * @param   keyName the data element key name
     * @param   member the specified member name
     * @param   value the new value
     */
    public final void putEntryValue(String keyName, String member, String value){
        CharBuffer entry;
        // A member can only be set on an existing entry. A missing key does nothing.
        if((entry = getEntry(keyName)) == null){
            return;
        }            
        // sectionHelper is one static instance shared by all sets. It is loaded, used and cleared
        // within a single call.
        sectionHelper.load(entry);            
        sectionHelper.put(member, value);
        
        // The key already exists, so replaceEntry releases this new key buffer along with the old
        // value.
        replaceEntry(CharBuffer.of(keyName), sectionHelper.toText());
        sectionHelper.clear();
    }
    
    public final int getInt(String keyName, String member){
        // Missing members read as 0.
        return getInt(keyName, member, 0);
    }
    
    /**
     * Returns the integer value of a member nested in the entry specified by key.
     * @param keyName the entry key
     * @param member the nested member key, or <code>null</code> to read the entry itself
     * @param def the default value
     * @return the integer value
     */
    public final int getInt(String keyName, String member, int def){
        // A null member reads the entry itself as an integer.
        if(member == null){
            return getInt(keyName, def);
        }
        CharBuffer entry;
        if((entry = getEntry(keyName)) == null){
            return def;
        }
        sectionHelper.load(entry);
        int value = sectionHelper.getInt(member, def);        
        sectionHelper.clear();
        
        return value;
    }
    
    /**
     * Builds the record store name from the resource file name.
     * @return the record store name
     */
    private String recordStoreName(){
        
        // The name is TextScrambler.key, then '-', then the resource file name without folder and
        // extension.
        CharBuffer s = CharBuffer.of(TextScrambler.key);
        s.append('-');
        
        // Create an alias from the file name
        
        CharBuffer r = CharBuffer.of(resourceName);
        int a, b;
        
        // Only the first '/', then the first '\\', are cut, and the extension is removed from the
        // first '.'. Example: "data/game.cfg" gives "game".
        if((a = r.indexOf('/')) != -1){
            r.trimStart(a + 1);
        }
        if((b = r.indexOf('\\')) != -1){
            r.trimStart(b + 1);
        }
        if((b = r.indexOf('.')) != -1){
            r.trimEnd(r.length() - b);
        }
        s.append(r);
        
        // Shorten names over 20 characters from both ends
        
        int len;
        // MIDP limits record store names to 32 characters. A name over 20 characters loses over/2,
        // rounded down, at each end, so an odd excess leaves 21. Example: 25 characters lose 2 at
        // each end.
        if((len = s.length()) > 20){
            int over = len - 20;            
            s.trimStart(over >> 1);
            s.trimEnd(over >> 1);
        }
        
        String name = s.toString();
        
        r.release();
        s.release();
        
        return name;
    }
}
