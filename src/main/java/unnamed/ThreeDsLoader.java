/*
 * Reads a 3DS model from a resource stream into a Group3D: load builds the resource path,
 * parseChunks walks the little-endian chunk stream, and the small helpers decode strings, shorts,
 * ints, colors and percentages. The parse state lives in static fields shared by all of these
 * methods, so loads must not overlap, and load clears the object references once parsing ends.
 * Chunks that hold children are entered by reading only their own fields, while unrecognised
 * chunks are skipped by their length.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Application;

import java.io.IOException;
import java.io.InputStream;

public final class ThreeDsLoader {
    public static boolean silent;
    private static int chunkId;
    private static int chunkLength;
    /**
     * Length of the chunk header read before the current one; the texture map cases test it.
     */
    private static int prevChunkLength;
    private static boolean eof;
    private static String currentName;
    private static String materialName;
    private static String basePath;
    private static BitmapCache resolver;
    private static InputStream input;
    private static Group3D model;
    private static Object3D mesh;
    /**
     * The material opened by the latest 0xAFFF chunk; each material property case writes into it.
     */
    private static Material2 material;

    /**
     * Loads a 3DS model file located in <b>baseDir/pathAndName</b> using the supplied TextureManager.
     * @return A Group3D, or null if the file could not be found or read.
     */
    public static Group3D load(String baseDir, String pathAndName, float scale, BitmapCache _resolver, String optionsParams, String worldCoords, String viewCoords) {
        resolver = _resolver;

        // baseDir must be non-empty, because its last character is tested below.
        String path = new String(baseDir);
        String name;

        // append a slash to baseDir if necessary
        if(baseDir.charAt(baseDir.length() - 1) != '/') {
            path += "/";
        }

        // enforce slashes, even if path separators have been provided
        pathAndName = pathAndName.replace('\\', '/');

        // separate the directory from the item name
        name = new String(pathAndName);
        int separator;
        // Example: baseDir "models" and "cars\red\car.3ds" give name "car.3ds" and path
        // "models/cars/red/".
        if((separator = name.lastIndexOf('/')) != -1) {
            name = name.substring(separator + 1);
            path += pathAndName.substring(0, separator + 1);
        }

        // use the texture base directory if specified
        basePath = viewCoords != null ? viewCoords : path;

        String fullName = StringUtil.normalizePath(path, name);
        InputStream input;

        if ((input = Application.getResourceAsStream(fullName)) != null) {
            // IO errors are printed and null is returned; the stream is closed either way
            Group3D result = null;
            try {
                try {
                    result = parseChunks(input, scale, optionsParams, worldCoords);
                } finally {
                    input.close();
                }
            } catch(IOException e) {
                e.printStackTrace();
            }
            // The object-valued statics are cleared for every file that was opened, including one
            // whose parse threw an IOException.
            currentName = null;
            materialName = null;
            basePath = null;
            resolver = null;
            ThreeDsLoader.input = null;
            model = null;
            mesh = null;
            material = null;
            return result;
        } else {
            // if not silent, throw  ResourceNotFoundException
            if (!silent) {
                Application.resourceNotFoundException(fullName);
            }

            return null;
        }
    }

    /**
     * Parses a 3DS file and returns its meshes along with their materials.
     */
    private static Group3D parseChunks(InputStream inputStream, float scale, String wOptions, String cName) throws IOException {
        input = inputStream;
        model = new Group3D();

        // The first chunk must be the 0x4D4D main chunk; any other id returns null.
        readChunkHeader();
        if(chunkId != 0x4D4D) {
            // not a 3DS file
            input.close();
            return null;
        }

        // Each known id consumes exactly its own fields and continues, so the next header read is
        // its first child or its next sibling; only unmatched ids fall through to skipChunk.
        while(!eof) {
            readChunkHeader();
            switch(chunkId) {
            // These ids have no fields read here, so their children are parsed in place.
            case 0x3D3D:
            case 0xA040:
                // process sub-chunks
                continue;
            case 0x4000: // object
                // The name is kept for the next mesh chunk, which registers itself under it.
                currentName = readString(false);
                continue;
            case 0x4100: // triangular mesh
                mesh = new Object3D();
                model.addObject(currentName, mesh);
                continue;
            case 0x4110: // vertices list
                int count = readUnsignedShort();
                for(int i = 0; i < count; ++i) {
                    float x = Float.intBitsToFloat(readInt());
                    float y = Float.intBitsToFloat(readInt());
                    float z = Float.intBitsToFloat(readInt());
                    // Axes are remapped from (x, y, z) to (-x, z, -y): a vertex (1, 2, 3) is
                    // stored as (-1, 3, -2).
                    mesh.addVertex(-x, z, -y);
                }
                continue;
            case 0x4120: // faces description
                count = readUnsignedShort();
                // Each face is three vertex indices followed by a flags short, which is read only
                // to keep the stream aligned.
                for(int i = 0; i < count; ++i) {
                    int i1 = readUnsignedShort();
                    int i2 = readUnsignedShort();
                    int i3 = readUnsignedShort();
                    readUnsignedShort(); // face info
                    mesh.addIndices(i1, i2, i3);
                }
                continue;
            case 0x4130: // material list for submesh
            {
                // Reads the material name; the whole mesh takes that material, so when a mesh has
                // several of these chunks the last one wins.
                String writeOptions = readString(false);
                count = readUnsignedShort();
                for(int i = 0; i < count; ++i) {
                    readUnsignedShort(); // index of face
                }
                // Get the material from our parsed materials
                mesh.skinInfo = model.getMaterial(writeOptions);
                continue;
            }
            case 0x4140: // vertices texture coords list
            {
                count = readUnsignedShort();
                ShortArrayBuffer buffer = mesh.texCoords;
                // Two shorts are stored per vertex, so the buffer needs count * 2 slots; 100
                // coordinates need 200.
                if ((count << 1) > buffer.capacity) {
                    Application._allocBlock(buffer, count << 1, true);
                }
                short[] data = buffer.data;
                int offset = buffer.offset;
                int capacity = buffer.capacity;
                for(int i = 0; i < count; ++i) {
                    float u = Float.intBitsToFloat(readInt());
                    // V is flipped and both values are stored as fixed point scaled by 256: u 0.5
                    // and raw v 0.25 give 128 and 192.
                    float v = 1.0f - Float.intBitsToFloat(readInt());
                    int slot = i << 1;
                    // Pairs that do not fit are still read, which keeps the stream in step with
                    // the chunk, but they are not stored.
                    if (slot + 1 >= capacity || offset + slot + 1 >= data.length) {
                        continue;
                    }
                    int index = offset + slot;
                    data[index] = (short) (u * 256.0f);
                    data[index + 1] = (short) (v * 256.0f);
                }
                continue;
            }
            case 0xA000: // material name
                materialName = readString(false);
                model.addMaterial(materialName, material);
                continue;
            case 0xA010:
                // These chunks are skipped whole, including any sub-chunks.
                skipChunk();
                continue;
            case 0xA020:
                int color = readColor();
                material.color = color;
                continue;
            case 0xA030:
                skipChunk();
                continue;
            case 0xA041: // transparency amount
            {
                // readPercentage already scales to 0..255: 50% gives 127.
                material.alpha = readPercentage();
                continue;
            }
            case 0xA050:
            {
                int falloff = readPercentage();
                material.tileV = falloff;
                continue;
            }
            case 0xA080:
                color = readColor();
                material.tileU = color;
                continue;
            case 0xA081:
                material.textured = true;
                continue;
            case 0xA085:
                material.twoSided = true;
                continue;
            case 0xA100:
                // Only the value 1 sets lit; the continue inside the inner switch continues the
                // outer loop.
                switch(readUnsignedShort()) {
                case 0x0001:
                    material.lit = true;
                    continue;
                }
                continue;
            case 0xA200: // diffuse texture map
            {
                // A percentage sub-chunk is consumed first unless the chunk header read before
                // this one had length 15.
                if ((prevChunkLength == 15 ? 1 : 0) == 0)
                    readPercentage(); // map amount
                // readKeyString steps over the name sub-chunk header and returns the file name in
                // lower case; without a resolver, a Bitmap2 is built from the joined path.
                String name = readKeyString();
                material.diffuseMap = resolver != null
                                      ? resolver.load(basePath, name, true)
                                      : new Bitmap2(StringUtil.normalizePath(basePath, name), true);
                continue;
            }
            case 0xA210:
            {
                if ((prevChunkLength == 15 ? 1 : 0) == 0)
                    readPercentage();
                String name = readKeyString();
                material.activeMap = resolver != null
                                     ? resolver.load(basePath, name, true)
                                     : new Bitmap2(StringUtil.normalizePath(basePath, name), true);
                continue;
            }
            case 0xA220:
            {
                if ((prevChunkLength == 15 ? 1 : 0) == 0)
                    readPercentage();
                String name = readKeyString();
                material.bumpMap = resolver != null
                                   ? resolver.load(basePath, name, true)
                                   : new Bitmap2(StringUtil.normalizePath(basePath, name), true);
                continue;
            }
            case 0xAFFF: // material block
                // Starts a fresh material, which the following property chunks fill until the next
                // 0xAFFF.
                material = new Material2();
                continue;
            }

            // skip unknown chunks
            skipChunk();
        }

        ObjectList materials = model.materials;
        // Textures are resolved only after the whole stream has been read, walking the materials
        // from last to first.
        for(int i = materials.size - 1; i >= 0; --i) {
            ((Material2) materials.elementAt(i)).resolveTexture();
        }

        // Adjust size
        model.fitSize(scale, wOptions, cName);

        return model;
    }

    private static String readString(boolean force_lowercase) throws IOException {
        CharBuffer sb = CharBuffer.obtain();
        char ch;
        // Reads bytes up to a zero terminator or the end of the stream, whose -1 casts to 0xFFFF.
        while((ch = (char) input.read()) != 0 && ch != 0xFFFF) {
            // Only A to Z are lowered; each byte becomes one char with no charset decoding.
            if (force_lowercase && ch <= 'Z' && ch >= 'A') {
                ch += ('a' - 'A');
            }

            sb.append(ch);
        }

        String str = sb.toString();
        sb.release();

        return str;
    }

    private static int readUnsignedShort() throws IOException {
        // Little-endian, low byte first: bytes 0x10 0x41 give 0x4110. A -1 from either read makes
        // the result negative, which readChunkHeader treats as end of stream.
        return input.read() |
                input.read() << 8;
    }

    private static int readInt() throws IOException {
        return input.read() |
                input.read() << 8 |
                input.read() << 16 |
                input.read() << 24;
    }

    private static int readColor() throws IOException {
        int colorType = readUnsignedShort();
        readInt(); // size
        int color = 0;

        switch(colorType) {
        case 0x0011: // COLOR_24 (RGB components on one byte each)
            // Packs the color as 0xRRGGBB from bytes read in red, green, blue order.
            color |= input.read() << 16;
            color |= input.read() << 8;
            color |= input.read();
            break;

        case 0x0010: // COLOR_F (RGB components on one float each)
            // Each float component 0..1 is scaled to 0..255 and rounded by adding 0.5 before
            // truncation.
            color |= (int) (0.5f + 255.0f * Float.intBitsToFloat(readInt())) << 16;
            color |= (int) (0.5f + 255.0f * Float.intBitsToFloat(readInt())) << 8;
            color |= (int) (0.5f + 255.0f * Float.intBitsToFloat(readInt()));
            break;

        default:
            // Any other type throws, and load then prints the exception and returns null.
            throw new IOException("COLOR_F/COLOR_24 expected");
        }

        return color;
    }

    private static int readPercentage() throws IOException {
        int percentageType = readUnsignedShort();
        readInt(); // size
        int percentage = 0;

        switch(percentageType) {
        case 0x0030: // INT_PERCENTAGE (one unsigned short)
            percentage = readUnsignedShort();
            // Scales 0..100 to 0..255 with integer division: 100 gives 255, and 10 gives 25.
            percentage = 0xFF * percentage / 100;
            break;

        case 0x0031: // FLOAT_PERCENTAGE (one float)
            // The float is multiplied by 255 and truncated: 0.5 gives 127.
            percentage = (int) (0xFF * Float.intBitsToFloat(readInt()));
            break;
        default:
            throw new IOException("INT_PERCENTAGE/FLOAT_PERCENTAGE expected");
        }

        return percentage;
    }

    private static String readKeyString() throws IOException {
        readUnsignedShort(); // sub-chunk id
        readInt(); // sub-chunk size
        return readString(true);
    }

    private static void readChunkHeader() throws IOException {
        // The outgoing length is saved before the new header overwrites it.
        prevChunkLength = chunkLength;
        chunkId = readUnsignedShort();
        // Each header is 6 bytes, a 2-byte id then a 4-byte length that counts the header itself,
        // as skipChunk assumes.
        chunkLength = readInt();

        // A negative id means a read hit the end of the stream.
        eof = chunkId < 0;
    }

    private static void skipChunk() throws IOException {
        // the 6 header bytes have already been read
        int bytesRemaining = chunkLength - 6;

        // Bytes are read one at a time and the loop stops early at end of stream; a length under 6
        // skips nothing.
        for(int i = 0; i < bytesRemaining; ++i){
            if (eof)
                break;

            int c = input.read();
            eof = c < 0;
        }
    }
}
