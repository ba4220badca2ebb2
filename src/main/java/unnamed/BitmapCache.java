package unnamed;

import com.dorrenix.minifc.miniawt.Application;

import java.util.Enumeration;

public final class BitmapCache {
    private ObjectHashtable cache = new ObjectHashtable();

    /**
     * Loads a bitmap, or returns the cached one.
     *
     * @param basePath The base path to load the bitmap from.
     * @param fileName The specific name of the file being loaded.
     * @param pad Flag passed on to the bitmap.
     * @return The loaded bitmap, or null if the file name is null.
     */
    public final Bitmap2 load(String basePath, String fileName, boolean pad) {
        // Invoke the main load method with tiled set to false by default.
        return load(basePath, fileName, pad, false);
    }

    /**
     * Loads a bitmap, or returns the cached one.
     *
     * @param basePath The base path to load the bitmap from.
     * @param fileName The file name provided in the texture statement, which may contain multiple options separated by ';'.
     * @param pad Flag passed on to the bitmap.
     * @param tiled Second flag passed on to the bitmap.
     * @return The loaded bitmap, or null if the file name is null.
     */
    public final Bitmap2 load(String basePath, String fileName, boolean pad, boolean tiled) {
        // Return null if the file name is null.
        if (fileName == null) {
            return null;
        }

        // Initialize the variant index to 1.
        int variantIndex = 1;
        // Check if the file name contains ';' indicating multiple options.
        if (fileName.indexOf(59) != -1) {
            // Remove the given characters and split the file name using ';' as a delimiter.
            String[] options = StringUtil.split(StringUtil.removeChars(fileName, " \t()").toString(), ';');
            // Initialize the count to the length of the options array.
            int max = options.length;
            // Start the counter at the configured value.
            int counter = com.dorrenix.minifc.miniawt.Desktop.scaleCeil;

            // Loop through the options until a valid file is found.
            do {
                // Clamp the variant index to the range [1, max].
                variantIndex = MathUtils.clamp(counter, 1, max);
                // Update the file name to the option at the current variant index.
                fileName = options[variantIndex - 1];
                // If the file name is empty, continue to the next option.
            } while (--counter > 0 && (fileName.length() == 0
                    // Continue if the file does not exist.
                    || !Application.checkResourceExistence(basePath, fileName)));
        }

        // Derive the cache key from the file name.
        String fileNameOnly = StringUtil.getFileName(fileName);
        // Attempt to retrieve the bitmap from the cache.
        Bitmap2 bitmap = (Bitmap2) cache.get(fileNameOnly);

        // If the bitmap is not cached or has no info, create a new bitmap.
        if (bitmap == null || bitmap.frame == null) {
            // Build the full file path.
            String fullPath = StringUtil.normalizePath(basePath, fileName);
            // Create a new bitmap with the specified path and flags.
            bitmap = new Bitmap2(fullPath, pad, tiled);
            // Cache the bitmap by its file name.
            cache.put(fileNameOnly, bitmap);
        }

        // Set the variant of the bitmap.
        bitmap.playbackRate = variantIndex;
        // Return the bitmap, whether it was retrieved from the cache or created.
        return bitmap;
    }

    public final Bitmap2 loadTexture(String basePath, String fileName, boolean pad) {
        return load(basePath, fileName, pad, false);
    }

    /**
     * Releases a bitmap from the cache and disposes of it.
     *
     * @param bitmap The bitmap to be released.
     */
    public final void release(Bitmap2 bitmap) {
        // Create an enumeration of the keys in the cache.
        Enumeration keys = cache.keys();
        // Iterate through the keys to find the matching bitmap.
        while (keys.hasMoreElements()) {
            // Retrieve the key as a string.
            String key = (String) keys.nextElement();
            // Retrieve the bitmap associated with the key.
            Bitmap2 bufferedImage = (Bitmap2) cache.get(key);

            // Check if the bitmap matches the one to be released.
            if (bitmap == bufferedImage) {
                // Dispose of the bitmap.
                bitmap.dispose();
                // Remove the bitmap from the cache.
                cache.remove(key);
                // Exit the loop once the bitmap is released.
                return;
            }
        }
    }

    /**
     * Removes and disposes of all bitmaps that are not pinned.
     */
    public final void releaseUnused() {
        // Initialize an array to hold the keys of the cache.
        String[] keys = new String[cache.size()];
        // Initialize the index to 0.
        int index = 0;

        // Create an enumeration of the keys in the cache.
        Enumeration keysEnumeration = cache.keys();
        // Populate the keys array with the keys from the cache.
        while (keysEnumeration.hasMoreElements()) {
            // Keys are copied out first so removals do not disturb the enumeration.
            keys[index++] = (String) keysEnumeration.nextElement();
        }

        // Iterate through the keys array to find unpinned bitmaps.
        for (int i = 0; i < keys.length; i++) {
            Bitmap2 bitmap = (Bitmap2) cache.get(keys[i]);
            // Pinned bitmaps survive, and everything else is disposed even if render states still
            // reference it.
            if (!bitmap.reserved) {
                cache.remove(keys[i]);
                bitmap.dispose();
            }
        }
    }
}
