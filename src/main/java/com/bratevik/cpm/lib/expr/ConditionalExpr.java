package com.bratevik.cpm.lib.expr;

/**
 * if(test, then, else): a non-zero test gives then, zero gives else.
 */
class ConditionalExpr extends Expr {
    private final Expr test, then, otherwise;

    ConditionalExpr(Expr test, Expr then, Expr otherwise) {
        this.test = test;
        this.then = then;
        this.otherwise = otherwise;
    }

    public double value() {
        return test.value() != 0 ? then.value() : otherwise.value();
    }
}
