package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Class implementing compatible Enumeration.
 */
final class HashEnumerator implements Enumeration {
    /**
     * True if keys are to be enumerated.
     */
    private boolean returnKeys;

    /**
     * Current index into the entry table, counting down to zero.
     */
    private int index;

    /**
     * The entry table.
     */
    private HashEntry[] table;

    /**
     * Pointer to the next entry in the element's chain of entries
     * that collided.
     */
    private HashEntry nextEntry;

    /**
     * @see Enumeration#hasMoreElements()
     */
    public final boolean hasMoreElements(){
        if(nextEntry != null){
            return true;
        }
        // Buckets are visited from the last index down to 0. The chain head found here is kept in
        // nextEntry, so nextElement returns it rather than skipping it.
        while(index-- > 0){
            if((nextEntry = table[index]) != null){
                return true;
            }
        }
        return false;
    }

    /**
     * @see Enumeration#nextElement()
     */
    public final Object nextElement(){
        
        // Find a new nextEntry if none is pending
        if(nextEntry == null){
            while((index-- > 0) &&
                ((nextEntry = table[index]) == null));
        }
        if(nextEntry != null){
            HashEntry se = nextEntry;
            // The collision chain is followed before moving on to the next bucket.
            nextEntry = se.next;
            return (returnKeys ? se.key : se.value);
        }
        throw new NoSuchElementException("HashMapEnumerator");
    }

    /**
     * Constructs a new <code>HashEnumerator</code>
     */
    HashEnumerator(HashEntry[] table, boolean keys){
        this.table = table;
        this.returnKeys = keys;
        index = table.length;
    }
}
