package unnamed;

/**
 * The entry in the hashtable.
 */
final class HashEntry implements Animatable {
	/**
     * The hash code of the entry.
     */
    int hash;

    /**
     * The key.
     */
    Object key;

    /**
     * The value.
     */
    Object value;

    /**
     * Next entry.
     */
    HashEntry next;
    
    public HashEntry(){}
    
    public void update(){}
    
    /**
     * Done once the key is cleared, meaning the entry no longer holds a mapping.
     */
    public boolean isDone(){
        if(key == null){
            return true;
        }
        return false;
    }
}
