/*
 * Caches loaded Group3D models. The first acquire for a key loads through ThreeDsLoader, stores
 * the result and returns that same instance, and later calls return a copy, refitted when
 * targetSize differs from its size2. wasCached records which case happened, and release and
 * releaseAll dispose the stored models.
 */
package unnamed;

import java.util.Enumeration;

public final class ObjectCache {



    private ObjectHashtable entries = new ObjectHashtable();

    public boolean wasCached;


    public final Group3D acquire(String path, String basePath, float targetSize, BitmapCache texManager) {
        return acquire(path, basePath, targetSize, texManager, null, null, null);
    }

    public final Group3D acquire(String path, String basePath, float targetSize, BitmapCache texManager, String textureDir, String params) {
        return acquire(path, basePath, targetSize, texManager, textureDir, params, null);
    }

    public final Group3D acquire(String path, String basePath, float targetSize, BitmapCache texManager, String textureDir, String params, String options) {
        // Keyed by basePath alone, so different paths that share a basePath get one entry.
        Group3D cached = (Group3D) entries.get(basePath);
        if (cached == null) {
            Group3D loaded = ThreeDsLoader.load(path, basePath, targetSize, texManager, textureDir, params, null);
            // A failed load stores nothing, so the next acquire for that key loads again.
            if (loaded != null) {
                entries.put(basePath, loaded);
            }
            wasCached = false;
            return loaded;
        } else {
            Group3D copy = cached.copy();
            if (targetSize != copy.size2) {
                copy.fitSize(targetSize, textureDir, params);
            }
            wasCached = true;
            return copy;
        }
    }

    public final void release(String key) {
        Group3D mgr = (Group3D) entries.get(key);
        if (mgr != null) {
            mgr.dispose();
            entries.remove(key);
        }
    }

    public final void releaseAll() {
        Enumeration elems = entries.elements();
        while (elems.hasMoreElements()) {
            ((Group3D) elems.nextElement()).dispose();
        }
        entries.clear();
    }

}
