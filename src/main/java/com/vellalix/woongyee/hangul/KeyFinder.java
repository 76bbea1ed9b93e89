package com.vellalix.woongyee.hangul;

import java.util.Arrays;

/**
 * Base for finding the keys of a keyboard at touch positions.
 */
abstract class KeyFinder {
    /** Keys of the current keyboard. */
    private Keyboard.Key[] keys;
    /** The current keyboard. */
    protected Keyboard keyboard;
    protected int offsetX;
    protected int offsetY;
    /** Square of the touch slop. */
    protected int slopSquared;
    protected boolean touchEnabled;

    /**
     * Finds the key at the given position.
     *
     * @param x
     *            Horizontal position of a given touch event
     * @param y
     *            Vertical position of a given touch event
     * @param neighbors
     *            buffer for nearby key results
     */
    public abstract int findKey(int x, int y, int[] neighbors);

    /**
     * Throws until setKeyboard() has been called.
     */
    protected Keyboard.Key[] getKeys() {
        final Keyboard.Key[] list = keys;
        if (list == null) {
            throw new IllegalStateException("keyboard isn't set");
        } else {
            return list;
        }
    }

    /**
     * {@code paddingLeft} and {@code paddingTop} are the offsets
     * added to key coordinates, in pixels.
     */
    public Keyboard.Key[] setKeyboard(Keyboard keyboard, float paddingLeft, float paddingTop) {
        if (keyboard == null)
            throw new NullPointerException();
        // The casts truncate the padding, so 3.7 becomes 3.
        offsetX = (int) paddingLeft;
        offsetY = (int) paddingTop;
        this.keyboard = keyboard;
        // A snapshot array. Keys added to the keyboard later are not seen until setKeyboard() runs
        // again.
        keys = this.keyboard.getKeys().toArray(new Keyboard.Key[0]);
        return keys;
    }

    protected int offsetXBy(int x) {
        return x + offsetX;
    }

    /** Handle {@code paddingTop}. */
    protected int offsetYBy(int y) {
        return y + offsetY;
    }

    /**
     * The number of entries in a hit buffer.
     */
    protected abstract int getKeyCount();

    /**
     * Creates an {@code int} array of {@link #getKeyCount()} elements,
     * all set to {@code -1}.
     */
    public int[] createHitBuffer() {
        final int[] b = new int[getKeyCount()];
        // -1 marks a slot with no key.
        Arrays.fill(b, -1);
        return b;
    }

    /**
     * Stores the square of the given touch slop.
     */
    public void setSlop(int touchSlop) {
        // Kept squared for comparison with squared distances. A slop of 10 stores 100.
        slopSquared = touchSlop * touchSlop;
    }
}
