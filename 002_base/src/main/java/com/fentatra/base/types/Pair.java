/*
 * Holds two values of any types in final fields; with no equals or hashCode of its own, pairs
 * compare by identity.
 */
package com.fentatra.base.types;

/**
 * Two values; either may be null.
 */
public final class Pair<L, R> {
    private final L left;
    private final R right;

    private Pair(L left, R right) {
        this.left = left;
        this.right = right;
    }

    public static <L, R> Pair<L, R> of(L left, R right) {
        return new Pair<L, R>(left, right);
    }

    public L getLeft() {
        return left;
    }

    public R getRight() {
        return right;
    }
}
