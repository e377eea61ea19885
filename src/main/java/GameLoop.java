/*
 * Runs a MIDlet as a few numbered worker threads that share static state. dispatchEvent moves a
 * phase value through its transitions and starts threads. Thread 2 builds the canvas, starts
 * render thread 0 and command thread 1, then creates the engine. Thread 3 makes a delayed phase
 * switch, and thread 4 stops the other threads and destroys the MIDlet. Commands queued by enqueue
 * run in FIFO order on thread 1, and screen changes requested by setScreen take effect on thread
 * 0, which also ticks and repaints the current screen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Each instance runs as one thread whose role is chosen by threadId, and the constructor starts
 * that thread immediately.
 */
public final class GameLoop implements Runnable {
    public static MIDlet midlet;
    public static GameCanvas canvas;
    public static AppMain engine;

    private static Screen currentScreen = null;
    private static Screen nextScreen = null;

    /**
     * Holds one slot per thread id 0 to 4. run sets a slot to 2 on entry and to 1 on exit, and
     * shutdown sets running slots to 3 to make their loops end. Only entry, exit and the shutdown
     * marking lock the array; the loops read it without locking.
     */
    private static int[] threadStates = new int[5];
    private final int threadId;

    /**
     * commandCount hands out ids 1, 2, 3 and so on, and lastCommandId is the id of the last
     * command taken off the queue. Because the queue is drained in order, an id at or below
     * lastCommandId has been processed.
     */
    private static Vector commandQueue;
    private static int commandCount = 0;
    private static int lastCommandId = 0;

    /**
     * Starts at 1, and initialization sets it to 2. Events 2 and 12 move 2 to 3 and 4 to 6. Events
     * 3 and 11 move 3 to 4, starting thread 3, and move 6 back to 4. requestExit sets 7. The
     * render and command loops only do work at 2 or 7.
     */
    private static int phase = 1;
    /**
     * While this is 2, dispatchEvent drops events 11 and 12.
     */
    public static int mode = 1;

    private static final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    /**
     * keyMask keeps one bit per pressed key code, and the other three fields hold the multi-tap
     * state: the time and code of the last tap and how many times it was repeated.
     */
    private static int keyMask = 0;
    private static long lastKeyTime = 0;
    private static int lastKeyCode = 0;
    private static int repeatCount = 0;

    private GameLoop(int type) {
        threadId = type;
        new Thread(this).start();
    }

    public static void dispatchEvent(int event) {
        // Clearing the mask on every event stops keys from staying marked as held after a
        // lifecycle change.
        keyMask = 0;
        if ((event == 11 || event == 12) && mode != 1)
            return;
        switch (event) {
        case 1:
            // start the initialization thread
            new GameLoop(2);
            return;
        case 12:
        case 2:
            // Before initialization phase is 1, so these events do nothing and the null engine is
            // never reached.
            if (phase == 2) {
                engine.onAppEvent(2);
                phase = 3;
            } else if (phase == 4) {
                phase = 6;
            }
            return;
        case 3:
        case 11:
            if (phase == 3) {
                phase = 4;
                new GameLoop(3);
            } else if (phase == 6) {
                phase = 4;
            }
            return;
        }
    }

    /**
     * commandQueue is null until thread 2 creates it, so calling this earlier throws a
     * NullPointerException. The returned id can be passed to isDone.
     */
    public static int enqueue(int type, Object params) {
        commandCount++;
        Object[] cmd = { new Integer(type), new Integer(commandCount), params };
        commandQueue.addElement(cmd);
        return commandCount;
    }

    public static boolean isDone(int cmdId) {
        return cmdId <= lastCommandId;
    }

    /**
     * Only records the request, because thread 0 makes the swap between ticks. With wait set, it
     * polls every 50 ms until thread 0 has made the screen current.
     */
    public static void setScreen(Screen screen, boolean wait) {
        if (currentScreen != screen) {
            nextScreen = screen;
            while (wait && currentScreen != screen) {
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                    // ignore
                }
            }
        }
    }

    public static Screen getScreen() {
        return currentScreen;
    }

    public static void setMode(boolean ignoreShowHide) {
        mode = ignoreShowHide ? 2 : 1;
    }

    public static void requestExit() {
        // Phase 7 keeps the render and command loops working while thread 4 shuts down.
        phase = 7;
        new GameLoop(4);
    }

    public final void run() {
        try {
            synchronized (threadStates) {
                // A slot already marked 3 means stop was requested, so the thread returns at once
                // and leaves the slot at 3.
                if (threadStates[threadId] == 3)
                    return;
                threadStates[threadId] = 2;
            }

            if (threadId == 2) {
                // Initialization thread: set up the canvas, start render and command threads, then the engine
                commandQueue = new Vector(5);
                canvas = new GameCanvas();
                Display.getDisplay(midlet).setCurrent(canvas);
                Screen.screenWidth = canvas.getWidth();
                Screen.screenHeight = canvas.getHeight();

                Sprites.init();

                // Resets every slot, this thread's own included, so that each new thread sets its
                // own slot to 2 when it starts.
                for (int i = 0; i < 5; i++)
                    threadStates[i] = 1;

                // Both loops idle while phase is still 1, so they wait for phase 2, which is set
                // just before engine event 1 runs on this thread.
                new GameLoop(0);
                new GameLoop(1);
                engine = new AppMain();
                phase = 2;
                engine.onAppEvent(1);

            } else if (threadId == 3) {
                // Delayed phase switch: runs engine phase 3 unless resumed within 700 ms
                Thread.sleep(700L);
                // Example: event 3 at t=0 sets phase 4. With no event 2 by t=700, engine event 3
                // runs under phase 5, and phase then returns to 2.
                if (phase == 4) {
                    phase = 5;
                    try {
                        engine.onAppEvent(3);
                    } catch (Throwable t) {
                        // ignore
                    }
                    phase = 2;
                } else {
                    phase = 3;
                }

            } else if (threadId == 4) {
                // Shutdown thread: stop the other threads, then destroy the MIDlet
                try {
                    // Marks only running threads, so their loops exit and each sets its slot back
                    // to 1.
                    synchronized (threadStates) {
                        for (int i = 0; i < 5; i++) {
                            if (threadStates[i] == 2)
                                threadStates[i] = 3;
                        }
                    }
                    try {
                        engine.onAppEvent(4);
                    } catch (Throwable t) {
                        // ignore
                    }
                    // This thread clears its own slot so the wait below counts only the others.
                    // The wait polls every 100 ms and gives up after 1500 ms.
                    threadStates[4] = 1;
                    boolean running = true;
                    long startTime = System.currentTimeMillis();
                    while (running && System.currentTimeMillis() - startTime < 1500L) {
                        running = false;
                        for (int i = 0; i < 5; i++) {
                            running = running || threadStates[i] != 1;
                        }
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException e) {
                            // ignore
                        }
                    }
                } catch (Throwable t) {
                    // ignore
                }
                // Reached even if stopping the threads failed, because the block above catches
                // every Throwable.
                midlet.notifyDestroyed();

            } else if (threadId == 0) {
                // Render thread: tick and repaint the current screen
                long lastTime = System.currentTimeMillis();
                while (threadStates[threadId] == 2) {
                    if (phase == 2 || phase == 7) {
                        if (currentScreen != null) {
                            long now = System.currentTimeMillis();
                            long dt = now - lastTime;
                            // Example: after 2000 ms without ticks, for instance while paused,
                            // tick gets 500.
                            if (dt > 500L) {
                                dt = 500L;
                            }
                            lastTime = System.currentTimeMillis();
                            currentScreen.tick((int) dt);
                            canvas.repaint();
                            canvas.serviceRepaints();
                        } else {
                            // Resetting the time while no screen is set keeps the first tick of a
                            // new screen small.
                            lastTime = System.currentTimeMillis();
                        }
                    } else {
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException e) {
                            // ignore
                        }
                    }
                    // Both the outgoing and the incoming screen get refresh(). The swap runs on
                    // every pass, even when the phase blocks ticking.
                    if (currentScreen != nextScreen) {
                        if (currentScreen != null) {
                            currentScreen.refresh();
                        }
                        currentScreen = nextScreen;
                        if (currentScreen != null) {
                            currentScreen.refresh();
                        }
                    }
                    Thread.sleep(1L);
                }

            } else if (threadId == 1) {
                // Command pump: poll queue → engine.performAction()
                while (threadStates[threadId] == 2) {
                    while (phase != 2 && phase != 7) {
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException e) {
                            // ignore
                        }
                    }
                    if (!commandQueue.isEmpty()) {
                        Object[] cmd = (Object[]) commandQueue.firstElement();
                        commandQueue.removeElementAt(0);
                        try {
                            engine.performAction(((Integer) cmd[0]).intValue(), cmd[2]);
                        } catch (Throwable t) {
                            // ignore
                        }
                        // Set even when performAction threw, so isDone still advances past a
                        // failed command.
                        lastCommandId = ((Integer) cmd[1]).intValue();
                    }
                    Thread.sleep(1L);
                }
            }
        } catch (Throwable t) {
            // A render or command thread that fails while still marked running is restarted after
            // 200 ms. Returning here keeps its slot at 2, so the new instance passes the check at
            // entry.
            if (threadStates[threadId] == 2 && (threadId == 0 || threadId == 1)) {
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException e) {
                    // ignore
                }
                new GameLoop(threadId);
                return;
            }
        }
        synchronized (threadStates) {
            threadStates[threadId] = 1;
        }
    }

    /**
     * Draws texts[0] at the bottom left and texts[1] at the bottom right. The second pass of the
     * loop switches x, anchor and label. Null or empty labels are skipped.
     */
    private static final void drawLabels(Graphics g, Screen screen) {
        g.setFont(font);
        g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
        String label = screen.texts[0];
        String rightLabel = screen.texts[1];
        int labelY = Screen.screenHeight - 2;
        int anchor = Graphics.BOTTOM | Graphics.LEFT;
        int x = 2;
        for (int side = 0; side < 2; side++) {
            if (label != null && label.length() > 0) {
                // Black copies offset by one pixel up, right, left and down, with white on top,
                // outline the text so it shows on any background.
                g.setColor(0);
                g.drawString(label, x, labelY - 1, anchor);
                g.drawString(label, x + 1, labelY, anchor);
                g.drawString(label, x - 1, labelY, anchor);
                g.drawString(label, x, labelY + 1, anchor);
                g.setColor(16777215);
                g.drawString(label, x, labelY, anchor);
            }
            x = Screen.screenWidth - 2;
            anchor = Graphics.BOTTOM | Graphics.RIGHT;
            label = rightLabel;
        }
    }

    public static void paint(Graphics g) {
        try {
            // A local copy keeps one screen for the whole paint even if thread 0 swaps screens
            // meanwhile.
            Screen screen = currentScreen;
            if (screen != null) {
                g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
                screen.paint(g);
                drawLabels(g, screen);
            }
        } catch (Throwable t) {
            // ignore
        }
    }

    public static void handleKey(int keyCode, int type) {
        try {
            Screen screen = currentScreen;
            if (screen == null)
                return;
            // Type 1 is a press and type 2 a release. A key code of -1 leaves keyMask unchanged.
            if (type == 1) {
                if (keyCode != -1) {
                    keyMask |= 1 << keyCode;
                }
                // On inputMode 3, keys 10 to 21 go to multi-tap text entry instead of keyPressed.
                if (screen.inputMode == 3 && keyCode >= 10 && keyCode <= 21) {
                    onKeyPress(keyCode, screen);
                    return;
                }
                // Input mode 2 maps codes 15, 12, 14, 18 and 16 to 7, 1, 3, 2 and 4. The release
                // path applies the same map, so presses and releases match.
                if (screen.inputMode == 2) {
                    if (keyCode == 15)
                        keyCode = 7;
                    else if (keyCode == 12)
                        keyCode = 1;
                    else if (keyCode == 14)
                        keyCode = 3;
                    else if (keyCode == 18)
                        keyCode = 2;
                    else if (keyCode == 16)
                        keyCode = 4;
                }
                screen.keyPressed(keyCode);
            } else if (type == 2) {
                if (keyCode != -1) {
                    keyMask &= ~(1 << keyCode);
                }
                // Releases cover codes 10 to 19, so releases of 20 and 21 still go to keyReleased.
                if (screen.inputMode == 3 && keyCode >= 10 && keyCode <= 19) {
                    long now = System.currentTimeMillis();
                    if (now - lastKeyTime > 1200L) {
                        // A release more than 1200 ms after the last tap commits the last
                        // character in that key's sequence as event 102. Other releases on input
                        // mode 3 are swallowed.
                        screen.handleKey(102, keyCode, GameCanvas.keySequences[keyCode - 10][GameCanvas.keySequences[keyCode - 10].length - 1]);
                        repeatCount = 0;
                        lastKeyTime = 0;
                    }
                    return;
                }
                if (screen.inputMode == 2) {
                    if (keyCode == 15)
                        keyCode = 7;
                    else if (keyCode == 12)
                        keyCode = 1;
                    else if (keyCode == 14)
                        keyCode = 3;
                    else if (keyCode == 18)
                        keyCode = 2;
                    else if (keyCode == 16)
                        keyCode = 4;
                }
                screen.keyReleased(keyCode);
            }
        } catch (Throwable t) {
            // ignore
        }
    }

    /**
     * A tap of the same key within 700 ms of the previous one increments repeatCount, and the
     * character is chosen by repeatCount modulo the sequence length. Example: with a
     * three-character sequence, four quick taps give indexes 0, 1, 2, 0, sent as event 100 and
     * then 101 three times.
     */
    private static final void onKeyPress(int keyCode, Screen screen) {
        long now = System.currentTimeMillis();
        if (now - lastKeyTime < 700L && keyCode == lastKeyCode) {
            repeatCount++;
        } else if (keyCode != 21) {
            repeatCount = 0;
        }
        // Key 21 sends event 103 and stores neither time nor code, so it leaves the current
        // multi-tap run as it was.
        if (keyCode == 21) {
            screen.handleKey(103, keyCode, (char) 0);
            return;
        }
        int idx = keyCode - 10;
        lastKeyTime = now;
        lastKeyCode = keyCode;
        // A code past the table or an empty sequence sends nothing, but still counts as the last
        // tap.
        if (idx < GameCanvas.keySequences.length && GameCanvas.keySequences[idx].length > 0) {
            char ch = GameCanvas.keySequences[idx][repeatCount % GameCanvas.keySequences[idx].length];
            screen.handleKey(repeatCount > 0 ? 101 : 100, keyCode, ch);
        }
    }

    /**
     * Returns record 1 of the named store. The store is opened without being created, so a missing
     * store throws, and a store without records throws a NullPointerException. The finally block
     * closes the store on every path.
     */
    public static byte[] readRecord(String name) throws Exception {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            if (rs == null || rs.getNumRecords() < 1) {
                throw new NullPointerException();
            }
            return rs.getRecord(1);
        } finally {
            try {
                if (rs != null)
                    rs.closeRecordStore();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    public static void writeRecord(byte[] data, String name) throws Exception {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            // A new store gets a blank record first so that record id 1 exists before setRecord
            // overwrites it.
            if (rs.getNumRecords() < 1) {
                rs.addRecord(null, 0, 0);
            }
            rs.setRecord(1, data, 0, data.length);
        } finally {
            try {
                if (rs != null)
                    rs.closeRecordStore();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Narrows the clip to where the requested rectangle overlaps the current clip, and first
     * writes the old clip into saved[0..3] so the caller can restore it. Example: with a clip of
     * (0,0,100,100), a request of (-10,90,30,30) becomes (0,90,20,10).
     */
    public static boolean clipTo(Graphics g, int newX, int newY, int newW, int newH, int[] saved) {
        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldW = g.getClipWidth();
        int oldH = g.getClipHeight();
        saved[0] = oldX;
        saved[1] = oldY;
        saved[2] = oldW;
        saved[3] = oldH;
        int x1 = newX;
        int y1 = newY;
        int w1 = newW;
        int h1 = newH;
        if (newX < oldX) {
            w1 -= oldX - newX;
            x1 = oldX;
        }
        if (newY < oldY) {
            h1 -= oldY - newY;
            y1 = oldY;
        }
        if (x1 + w1 > oldX + oldW) {
            w1 = oldX + oldW - x1;
        }
        if (y1 + h1 > oldY + oldH) {
            h1 = oldY + oldH - y1;
        }
        // An empty overlap leaves the clip unchanged and returns false, but saved is filled all
        // the same.
        if (w1 <= 0 || h1 <= 0)
            return false;
        g.setClip(x1, y1, w1, h1);
        return true;
    }
}
