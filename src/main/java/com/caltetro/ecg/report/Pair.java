package com.caltetro.ecg.report;

/**
 * A mutable point or size of one value type: x (width) and y (height).
 */
public class Pair<T> {
    public T x;
    public T y;

    public Pair() {
    }

    public Pair(T x, T y) {
        this.x = x;
        this.y = y;
    }
}
