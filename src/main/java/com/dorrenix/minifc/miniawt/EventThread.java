package com.dorrenix.minifc.miniawt;

/**
 * Event dispatching thread. Internal use only.
 */
final class EventThread extends Thread {
    /** Control variables. */
    private boolean running, paused;

    public final void start() {
        running = true;
        paused = false;
        super.start();
    }

    public final void pause() {
        // The flag is read without the lock first, to skip redundant transitions.
        if (paused) return;
        synchronized (this) {paused = true;}
    }

    public final void unpause() {
        if (!paused) return;
        synchronized (this) {paused = false; notify();}
    }

    /** Ends the loop after the event at hand, waking the thread if it waits paused. */
    public final void quit() {
        synchronized (this) {running = false; paused = false; notify();}
    }

    /**
     * Blocks while paused and dispatches one event per loop. When the queue is empty it throttles
     * and runs scheduled work. Any Throwable is reported and ends the thread.
     */
    public final void run() {
        try {
            for (; running;) {
                synchronized (this) {
                    while (paused) {
                        try {wait();} catch (InterruptedException e) {}
                    }
                }

                long rawEvent;
                if ((rawEvent = Application.eventQueue.pop()) != 0) {
                    // Events popped while user input is disabled are discarded.
                    if (Application.userInputEnabled) {
                        Desktop sysdt = Application.desktop;
                        // Decodes packEvent: type is the upper half of the low word, action the
                        // lower half, and param the high word.
                        int type = ((int)rawEvent) >> 16;
                        int action = ((int)rawEvent) & 0xFFFF;
                        int param = (int)(rawEvent >> 32);

                        // Key events carry pressed (1) or released (0) as action and the key code as param.
                        if (type == 1) // key
                            sysdt.dispatchKey(action, param);
                        else if (type == 2) // pointer, param holds x and y
                            sysdt.dispatchPointer(action, param >> 16, param & 0xFFFF);
                        else if (type == 3) // repaint
                            Window.repaint();
                        else if (type == 4) // activate window
                            sysdt.setFocusedWindow(sysdt.getWindow(param));
                    }
                } else {
                    Application.throttle();
                    Application.runScheduledTask();
                }
            }
        } catch (Throwable e) {
            Application.reportError(e);
        }
    }
}
