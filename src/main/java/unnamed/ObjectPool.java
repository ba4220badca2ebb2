package unnamed;

/**
 * Object pool for reusing Animatable objects
 */
public final class ObjectPool {

    /**
     * Pooled objects must be Animatable, because obtain casts them, and must have a no-argument
     * constructor for newInstance.
     */
    private ObjectList freeObjs;
    private ObjectList usedObjs;
    private Class objClass;
    private int initialSize;

    public ObjectPool(Class clazz, int size) {
        this.objClass = clazz;
        this.initialSize = size;
        this.freeObjs = new ObjectList(this.initialSize, 50, "ObjPool.freeObjs");
        this.usedObjs = new ObjectList(this.initialSize, 50, "ObjPool.usedObjs");
        allocate(this.initialSize);
    }

    /**
     * Get an object from the pool
     */
    public final Object obtain() {
        // If no free objects, reclaim finished ones
        if (this.freeObjs.size == 0) {
            // Walks backwards so removeAt does not skip the next element.
            for (int i = this.usedObjs.size - 1; i >= 0; i--) {
                Animatable obj = (Animatable) this.usedObjs.get(i);
                if (obj.isDone()) {
                    // Move to free list
                    this.usedObjs.removeAt(i);
                    this.freeObjs.add(obj);
                    obj.update();
                }
            }
        }

        // If still no free objects, allocate more
        if (this.freeObjs.size == 0) {
            // Grows by half the initial size, at least one. A pool of 10 grows by 5, and a pool of
            // 1 by 1.
            allocate(Math.max(this.initialSize >> 1, 1));
        }

        // Get object and mark as used
        int lastIndex = this.freeObjs.size - 1;
        Object obj = this.freeObjs.get(lastIndex);
        this.freeObjs.removeAt(lastIndex);
        this.usedObjs.add(obj);

        return obj;
    }

    /**
     * Allocate new objects
     */
    private void allocate(int count) {
        try {
            for (int i = 0; i < count; i++) {
                Object obj = this.objClass.newInstance();
                this.freeObjs.add(obj);
            }
        } catch (IllegalAccessException e) {
            // On failure allocation stops early and the pool holds fewer objects.
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
    }
}
