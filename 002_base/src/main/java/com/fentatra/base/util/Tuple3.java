/*
 * Holds three values of independent types, fixed at creation through of(); the getters return them
 * unchanged.
 */
package com.fentatra.base.util;

/**
 * Three values held together.
 */
public final class Tuple3<A, B, C> {
    private final A e1;
    private final B e2;
    private final C e3;

    /**
     * Private, so instances come only from of(), which lets callers omit the type arguments.
     */
    private Tuple3(A e1, B e2, C e3) {
        this.e1 = e1;
        this.e2 = e2;
        this.e3 = e3;
    }

    public static <A, B, C> Tuple3<A, B, C> of(A e1, B e2, C e3) {
        return new Tuple3<A, B, C>(e1, e2, e3);
    }

    public A getE1() {
        return e1;
    }

    public B getE2() {
        return e2;
    }

    public C getE3() {
        return e3;
    }
}
