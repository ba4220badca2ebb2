/*
 * Maps keys to non-null values by separate chaining: each bucket holds a singly linked list of
 * HashEntry nodes, all taken from one static pool shared by every table. A key's bucket is its
 * hash with the sign bit cleared, modulo the table length, and lookups compare the stored hash
 * before calling equals. put and putInt grow the table through rehash once count reaches three
 * quarters of the capacity, then retry against the new length. Integer-keyed entries share the
 * buckets with object-keyed ones, and getInt finds them by hash alone.
 */
package unnamed;

import java.util.Enumeration;

public class ObjectHashtable {
   /**
    * Bucket array whose length is always at least one, so the modulo in every lookup never divides
    * by zero.
    */
   private transient HashEntry[] table;
   private transient int count;
   /**
    * Entry count at which the next insertion of a new key rehashes; it stays at three quarters of
    * the table length, e.g. 64 buckets give 192 >> 2 = 48.
    */
   private int threshold;
   
   /**
    * put and putInt take new nodes from this pool, which every table shares; rehash relinks the
    * existing nodes and allocates none.
    */
   private static ObjectPool entryPool = new ObjectPool(new HashEntry().getClass(), 300);

    public ObjectHashtable() {
        this(64);
    }

    public ObjectHashtable(int initialCapacity) {
        if(initialCapacity < 0) {
            throw new IllegalArgumentException();
        }
        // A zero capacity becomes one so that bucket indexing stays valid; its threshold is then 3
        // >> 2 = 0, so the first put rehashes at once to three buckets.
        if(initialCapacity == 0) {
            initialCapacity = 1;
        }

        this.table = new HashEntry[initialCapacity];
        this.threshold = initialCapacity * 3 >> 2;
    }

    public final int size() {
        return this.count;
    }

    public final Enumeration keys() {
        return new HashEnumerator(this.table, true);
    }

    public final Enumeration elements() {
        return new HashEnumerator(this.table, false);
    }

    public final boolean containsKey(Object key) {
        HashEntry[] table = this.table;
        int hash = key.hashCode();
        // Clearing the sign bit keeps the index non-negative: a hash of -1 becomes 0x7FFFFFFF,
        // which lands in bucket 63 of 64.
        HashEntry entry = table[(hash & Integer.MAX_VALUE) % table.length];

        do {
            if(entry == null) {
                return false;
            }

            if(entry.hash == hash && entry.key.equals(key)) {
                return true;
            }

            entry = entry.next;
        } while(true);
    }

   public Object put(Object key, Object value) {
        if(value == null) {
            throw new NullPointerException();
        }
        else {
        HashEntry[] table = this.table;
        int hash = key.hashCode();
        int index = (hash & Integer.MAX_VALUE) % table.length;
        HashEntry entry = table[index];

        do {
            if(entry == null) {
               // The table grows only when the key is new, and the call then starts over because
               // the bucket index depends on the length that rehash just changed.
               if(this.count >= this.threshold) {
                  this.rehash();
                  return this.put(key, value);
               }
               
                HashEntry newEntry = (HashEntry)entryPool.obtain();
                
                 newEntry.hash = hash;
                 newEntry.key = key;
                 newEntry.value = value;
                 newEntry.next = table[index];
                 table[index] = newEntry;
                 ++this.count;
                 return null;
            }

            if(entry.hash == hash && entry.key.equals(key)) {
                Object oldValue = entry.value;
                entry.value = value;
                return oldValue;
            }

            entry = entry.next;
        } while(true);
      }
   }

    // Entries stored by integer key use the table itself as their key object
    public final Object putInt(int key, Object value) {
        if(value == null) {
            throw new NullPointerException();
        } else {
            HashEntry[] table;
            int index;
            HashEntry entry;
            do {
                table = this.table;
                index = (key & Integer.MAX_VALUE) % table.length;
                entry = table[index];

                do {
                    if(entry == null) {
                        // After a rehash the inner loop breaks, and the outer loop reloads the
                        // grown table and recomputes the index.
                        if(this.count >= this.threshold) {
                            this.rehash();
                            break;
                        }
                        
                     HashEntry newEntry = (HashEntry)entryPool.obtain();
                
                    newEntry.hash = key;
                    newEntry.key = this;
                    newEntry.value = value;
                    newEntry.next = table[index];
                    table[index] = newEntry;
                    ++this.count;
                    return null;
                    }

                    // Only the stored hash is compared, not the key object.
                    if(entry.hash == key) {
                        Object oldValue = entry.value;
                        entry.value = value;
                        return oldValue;
                    }

                    entry = entry.next;
                } while(true);
            } while(true);
        }
    }

    public final Object get(Object key) {
        HashEntry[] table = this.table;
        int hash = key.hashCode();
        HashEntry entry = table[(hash & Integer.MAX_VALUE) % table.length];

        do {
            if(entry == null) {
                return null;
            }

            if(entry.hash == hash && entry.key.equals(key)) {
                return entry.value;
            }

            entry = entry.next;
        } while(true);
    }

    public final Object getInt(int key) {
        HashEntry[] table = this.table;
        int index = (key & Integer.MAX_VALUE) % table.length;
        HashEntry entry = table[index];

        do {
            if(entry == null) {
                return null;
            }

            if(entry.hash == key) {
                return entry.value;
            }

            entry = entry.next;
        } while(true);
    }

    private void rehash() {
    int oldCapacity = this.table.length;
    HashEntry[] oldTable = this.table;
    // The capacity grows to twice plus one: 64 buckets become 129, with threshold 129 * 3 >> 2 =
    // 96.
    int newCapacity = (oldCapacity << 1) + 1;
    this.threshold = newCapacity * 3 >> 2;
    HashEntry[] newTable = new HashEntry[newCapacity];
    this.table = newTable;

    // Old buckets are walked from last to first, and each node moves to the front of its new
    // bucket, so order within a chain may change.
    while(oldCapacity-- > 0) {
      HashEntry entry = oldTable[oldCapacity];

      while(entry != null) {
         HashEntry moved = entry;
         entry = entry.next;
         int index = (moved.hash & Integer.MAX_VALUE) % newCapacity;
         moved.next = newTable[index];
         newTable[index] = moved;
      }
   }
}

    public Object remove(Object key) {
        HashEntry[] table = this.table;
        int hash = key.hashCode();
        int index = (hash & Integer.MAX_VALUE) % table.length;
        HashEntry entry = table[index];

        for(HashEntry previous = null; entry != null; entry = entry.next) {
            if(entry.hash == hash && entry.key.equals(key)) {
                if(previous != null) {
                    previous.next = entry.next;
                } else {
                    table[index] = entry.next;
                }

                --this.count;
                Object oldValue = entry.value;
                // The unlinked node has its key and value cleared; a key that is absent leaves the
                // table unchanged and returns null.
                entry.key = null;
                entry.value = null;
                return oldValue;
            }

            previous = entry;
        }

        return null;
    }

    public void clear() {
        HashEntry[] table = this.table;
      // The for-update clause empties each bucket after its chain's keys and values are cleared;
      // capacity and threshold stay as they were.
      for(int index = table.length; --index >= 0; table[index] = null) {
          if(table[index] != null) {
              for(HashEntry entry = table[index]; entry != null; entry = entry.next) {
                  entry.key = null;
                  entry.value = null;
              }
          }
      }

        this.count = 0;
    }

    public String toString() {
        // For an empty table last is -1, so the loop is skipped and the result is "{}".
        int last = this.size() - 1;
        StringBuffer buffer = new StringBuffer();
        // Each step takes one key and one value, which relies on both enumerations visiting the
        // entries in the same order.
        Enumeration keys = this.keys();
        Enumeration values = this.elements();
        buffer.append("{");

        for(int i = 0; i <= last; ++i) {
            String key = keys.nextElement().toString();
            String value = values.nextElement().toString();
            buffer.append(key + "=" + value);
            if(i < last) {
                buffer.append(", ");
            }
        }

        buffer.append("}");
        return buffer.toString();
    }
}
