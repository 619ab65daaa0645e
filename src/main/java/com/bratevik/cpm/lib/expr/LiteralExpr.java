/*
 * Expression node that evaluates to the constant given at construction.
 */
package com.bratevik.cpm.lib.expr;

class LiteralExpr extends Expr {
    double v;

    LiteralExpr(double v) {
        this.v = v;
    }

    public double value() {
        return v;
    }
}
