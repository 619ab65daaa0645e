package com.bratevik.cpm.lib.expr;

/**
 * A node of a parsed formula; value() evaluates it with the current values of its variables.
 */
public abstract class Expr {
    public abstract double value();
}
