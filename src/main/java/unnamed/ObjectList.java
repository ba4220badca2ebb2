package unnamed;

import com.dorrenix.minifc.miniawt.Application;

/**
 * Mutable list class backed by a resizable heap-allocated buffer array.
 */
public final class ObjectList implements ArrayBuffer{
    
	/** 
	 * The list of elements for this list.
     */
    public Object[] elements;

    /**
    * The number of elements in this list.
    * This field is initialized to 0 and updated by methods in this class.
    */
    public int size;
    
    /**
    * Offset to the start of elements.
    */
    public int offset;
    
    /**
     * Current heap-allocated buffer capacity.
     */
    private int capacity;
    
    /**
     * Good-for-debug human readable resource label.
     */
    public String label;
    
    /**
     * Growth increment factor.
     */
    private int growthPercent;

	/**
	 * Initial capacity for reset operations.
	 */
    private int initialCapacity;
    
    /**
     * <code>ObjectList</code> instances default constructor.
     */
    public ObjectList(){
        // Storage comes from Application._allocBlock, which sets elements, offset and capacity
        // through the ArrayBuffer methods below.
        this(8, 50, "");
    }
 
    /**
     * <code>ObjectList</code> constructor; the argument is ignored and
     * an initial capacity of 16 is used.
     */
    public ObjectList(int capacity){
        this(16, 50, "");
    }
    
    /**
     * Constructs a list with the given initial capacity.
     * @param   initialCapacity the initial capacity.
     * @param   label the list label.
     */
    public ObjectList(int initialCapacity, String label){
        this(initialCapacity, 50, label);
    }
    
    /**
     * Constructs a list with the given initial capacity.
     * @param   initialCapacity the initial capacity.
     * @param   growthPercent ignored, the growth factor is always 50 percent.
     * @param   label the list label.
     */
    public ObjectList(int initialCapacity,
        int growthPercent, String label){
        this.label = label;
        this.initialCapacity = initialCapacity;
        Application._allocBlock(this,
            initialCapacity, false);
        // Always 50 whatever the argument, so the default capacity grows 8, 12, 18, 27.
        this.growthPercent = 50;
    }
    
    // -- Array and pseudo-array manipulation --
    
    /**
     * Frees the buffer heap block.
     * Makes nothing if the array is zero-sized.
     */
    public final void free(){
        if(this.elements != null){
            size = 0;
            Application._freeBlock(this);
            this.elements = null;
        }
    }
    
    /**
     * Clear the list.
     * @see MathUtils#fill(Object[], int, int, Object)
     */
    public final void clear(){
        clear(true);
    }

    /**
     * Clears the list, optionally shrinking it to the initial capacity.
     * @see MathUtils#fill(Object[], int, int, Object)
     */
    public final void clear(boolean shrink){
        // Used slots are nulled so that the list keeps no references to removed objects. Capacity
        // is kept unless shrink is true.
        MathUtils.fill(elements, offset, size, null);
        size = 0;
        
        // Shrink to initial capacity
        if(!shrink || capacity == initialCapacity){
            return;
        }
        Application._allocBlock(this,
            initialCapacity, false);
    }
    
    /**
     * Tests if the specified object is a component in this list.
     * @param elem an object.
     * @return <code>true</code> if the specified object is the same as a 
     * component in this list, <code>false</code> otherwise.
     */
    public final boolean contains(Object elem){
        int last = offset;
        for(int i = 0; i < size; i++){
            // equals is called on each stored element, so the list must not hold null elements
            // here. The same applies to indexOf and remove.
            if(elements[last++].equals(elem)){
                return true;
            }
        }
        return false;
    }
    
    /**
     * Searches the list for the given element and return the index of the 
     * first occurrence of an element that is equal to the specified object.
     * @param object the desired compared element to search for.
     * @return the index of the first occurrence, else -1.
     */
    public final int indexOf(Object object){ 
        int last = offset;
        for(int i = 0; i < size; i++){
            if(elements[last++].equals(object)){
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Searches the list for the given element and return the element stored in the corresponding slot. 
     * If there is no object stored in the slot, it returns <code>null</code>.
     * @return the found element or <code>null</code>
     * @param name the desired compared element to search for.
     */
    public final Object getByName(String name){
        int index;
        if((index = indexOf(name)) == -1){
            return null;
        }
        return elements[offset + index];
    }
    
    /**
     * Returns the element at the specified <code>index</code> in this list. 
     * @param index index of element to return.
     * @return the element at the specified <code>index</code>. Returns
     * <code>null</code> if the index is outside the buffer capacity.
     */
    public final Object get(int index){
        // Checked against capacity, not size, so indexes from size up to capacity-1 return
        // whatever the slot holds.
        if(index < 0 || index > capacity - 1){
            return null;
        }
        return this.elements[offset + index];
    }

    public final Object elementAt(int index){
        return get(index);
    }
    
    /**
     * Removes the element at the specified <code>index</code> in this list.
     * @param index index of element to remove.
     */
    public final void removeAt(int index){
        // There is no bounds check, so index must be in 0..size-1.
        System.arraycopy(
            elements, (offset + index + 1), 
            elements, (offset + index), (size - (index + 1)));
        size -= 1;
    }
    
    /**
     * Removes the first occurrence of the specified element in this list.
     * If the list does not contain the element, it is unchanged. 
     * @param   elem the component to be removed.
     * @return <code>true</code> if the specified element has been removed, <code>false</code> otherwise.
     */
    public final boolean remove(Object elem){
        int last = offset;
        for(int i = 0; i < size; i++){
            if(elements[last++].equals(elem)){
                System.arraycopy(elements, (offset + i + 1),
                    elements, (offset + i), (size - (i + 1)));
                size -= 1;
                return true;
            }
        }
        return false;
    }

	/**
     * Appends the specified component to the end of this list.
     * @param element the component to be added.
     */
    public final void add(Object element){
        if(size >= capacity){
            // Grows by 50%, rounded down. The +1 guarantees growth at capacity 0 or 1; for
            // example, 1 grows to 2.
            int capacity = this.capacity + ((this.capacity * growthPercent) / 100);
            if(capacity == this.capacity){
                capacity++;
            }
            Application._allocBlock(this, capacity, true);
        }
        elements[offset + size] = element;
        size++;
    }
    
    /**
     * Copies the elements into the specified array.
     * @param arr the destination array
     * @return the destination array
     */
    public final Object[] toArray(Object[] arr){
        // arr must hold at least size elements.
        System.arraycopy(
            this.elements, offset, arr, 0, size);
        return arr;
    }
    
    /**
     * @see ArrayBuffer#getIndex()
     */
    public final int getIndex(){
        // Always 0.
        return 0;
    }
    
    /**
     * @see ArrayBuffer#getPayload()
     */
    public final Object getPayload(){
        return this.elements;
    }
    
    /**
     * @see ArrayBuffer#setPayload(Object)
     */
    public final void setPayload(Object payload){
        this.elements = (Object[])payload;
    }
    
    /**
     * @see ArrayBuffer#getArrayOffset()
     */
    public final int getArrayOffset(){
        // The ArrayBuffer array offset is the element offset.
        return offset;
    }
    
    /**
     * @see ArrayBuffer#setArrayOffset(int)
     */
    public final void setArrayOffset(int p){
        this.offset = p;
    }
    
    /**
     * @see ArrayBuffer#getLength()
     */
    public final int getLength(){
        // The ArrayBuffer length is the capacity, not the number of elements.
        return this.capacity;
    }
    
    /**
     * @see ArrayBuffer#setLength(int)
     */
    public final void setLength(int length){
        this.capacity = length;
    }
}
