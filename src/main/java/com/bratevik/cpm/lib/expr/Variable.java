/*
 * Named numeric variable for expressions that starts at 0.0 and is changed through setValue. make
 * returns one shared instance per name from a static, synchronized table.
 */
package com.bratevik.cpm.lib.expr;

public class Variable extends Expr {
    private static java.util.Hashtable variables = new java.util.Hashtable();
    private String name;
    private double val;

    public synchronized static Variable make(String name) {
        Variable result = (Variable) variables.get(name);
        if (result == null) {
            result = new Variable(name);
            variables.put(name, result);
        }
        return result;
    }

    /**
     * Instances built here bypass the shared table, so make will not return them.
     */
    public Variable(String name) {
        this.name = name;
        this.val = 0.0;
    }

    public String toString() {
        return name;
    }

    public double value() {
        return val;
    }

    public void setValue(double value) {
        val = value;
    }
}
