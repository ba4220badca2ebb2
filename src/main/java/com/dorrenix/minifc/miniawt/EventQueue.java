/*
 * Holds input events as packed longs in a ring buffer of eight slots, shared across threads under
 * a lock on the array. push drops an event when all slots are full, and pop returns 0 when nothing
 * is queued.
 */
package com.dorrenix.minifc.miniawt;

public final class EventQueue {
    private int capacity;
    private final long[] events;
    private int head;
    private int size;

    EventQueue() {
        capacity = 8;
        events = new long[capacity];
    }

    final void push(long event) {
        synchronized(events) {
            if (size < capacity) {
                events[(head+size)%capacity]=event;
                size++;
            }
        }
    }

    final void clear() { 
        synchronized(events) {
            head=0;
            size=0;
        }
    }

    final long pop() {
        synchronized(events) {
            if (size == 0) return 0L;
            long event = events[head];
            head++;
            head=head%capacity;
            size--;
            return event;
        }
    }

    // param goes to the high 32 bits, type and subevent to the low ones
    static long packEvent(int type, int subevent, int param) {
        // packEvent(2, 1, 0x006400C8) gives 0x006400C800020001.
        int val = (type << 16) | subevent;
        return ((long) param << 32) | val;
    }
}
