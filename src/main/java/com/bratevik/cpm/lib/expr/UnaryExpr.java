/*
 * Expression node that applies one of fourteen operations to the value of a child expression:
 * thirteen Math functions plus negation, chosen by an integer operator code.
 */
package com.bratevik.cpm.lib.expr;

class UnaryExpr extends Expr {
    int rator;
    Expr rand;

    UnaryExpr(int rator, Expr rand) {
        this.rator = rator;
        this.rand = rand;
    }

    public double value() {
        // The operand is evaluated before the code is checked, so an invalid code still evaluates
        // rand first.
        double arg = rand.value();

        // rator codes 100..113 select the unary function
        switch (rator) {
            case 109:
                return -arg;
            case 101:
                return Math.acos(arg);
            case 102:
                return Math.asin(arg);
            case 103:
                return Math.atan(arg);
            case 104:
                return Math.ceil(arg);
            case 105:
                return Math.cos(arg);
            case 106:
                return Math.exp(arg);
            case 107:
                return Math.floor(arg);
            case 108:
                return Math.log(arg);
            case 110:
                return Math.rint(arg);
            case 111:
                return Math.sin(arg);
            case 112:
                // For example, code 112 with an operand of 9 returns 3.0.
                return Math.sqrt(arg);
            case 113:
                return Math.tan(arg);
            case 100:
                return Math.abs(arg);
            // Any code outside 100..113 ends here.
            default:
                throw new RuntimeException("BUG: bad rator");
        }
    }
}
