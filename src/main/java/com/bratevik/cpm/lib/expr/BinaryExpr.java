/*
 * Formula node that evaluates both operands and combines them by the one-character rator code that
 * Parser chooses.
 */
package com.bratevik.cpm.lib.expr;

/**
 * Arithmetic, comparison (1 or 0), and/or (1 or 0), min and max of two operands, chosen by rator:
 * + - * / ^ &lt; l(&lt;=) = n(&lt;&gt;) g(&gt;=) &gt; &amp; | m(min) M(max).
 */
class BinaryExpr extends Expr {
    private final char rator;
    private final Expr left, right;

    BinaryExpr(char rator, Expr left, Expr right) {
        this.rator = rator;
        this.left = left;
        this.right = right;
    }

    public double value() {
        // Both sides are always evaluated, so and and or do not short-circuit.
        double a = left.value(), b = right.value();
        switch (rator) {
            case '+': return a + b;
            case '-': return a - b;
            case '*': return a * b;
            // Double division: a divisor of 0 gives Infinity or NaN instead of an exception, so
            // 1/0 is Infinity.
            case '/': return a / b;
            case '^': return Math.pow(a, b);
            case '<': return a < b ? 1 : 0;
            case 'l': return a <= b ? 1 : 0;
            // Exact comparison of doubles, so 0.1+0.2 = 0.3 gives 0.
            case '=': return a == b ? 1 : 0;
            case 'n': return a != b ? 1 : 0;
            case 'g': return a >= b ? 1 : 0;
            case '>': return a > b ? 1 : 0;
            // Any non-zero value counts as true. NaN is not equal to 0, so NaN & 1 gives 1.
            case '&': return a != 0 && b != 0 ? 1 : 0;
            case '|': return a != 0 || b != 0 ? 1 : 0;
            case 'm': return Math.min(a, b);
            // Every unlisted code lands here, so any other rator acts as max.
            default: return Math.max(a, b);
        }
    }
}
