/*
 * Exercises the expression Parser. parseString turns a formula into an Expr, whose value()
 * evaluates it. Variables made with Variable.make and registered through allow are read at
 * evaluation time, so one parsed Expr follows later setValue calls. The second test passes the
 * braces as the constructor's char array; the others pass an empty one.
 */
package com.bratevik.cpm.lib.expr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ParserTest {

    private static double eval(Parser parser, String formula) throws SyntaxException {
        return parser.parseString(formula).value();
    }

    @Test
    public void arithmeticFollowsPrecedenceAndUnaryMinus() throws SyntaxException {
        Parser p = new Parser(new char[]{});
        assertEquals(7, eval(p, "1 + 2 * 3"), 0);
        assertEquals(9, eval(p, "(1 + 2) * 3"), 0);
        assertEquals(1, eval(p, "8 / 4 / 2"), 0);
        // Power is right-associative: 3 ^ 2 = 9 is taken first, then 2 ^ 9 = 512.
        assertEquals(512, eval(p, "2 ^ 3 ^ 2"), 0);
        // Unary minus binds looser than ^, so this is -(2 ^ 2) = -4.
        assertEquals(-4, eval(p, "-2 ^ 2"), 0);
        assertEquals(0.5, eval(p, "2 ^ -1"), 0);
        // -2 * -1 = 2 is taken first, then 3 - 2 = 1.
        assertEquals(1, eval(p, "3 - -2 * -1"), 0);
        assertEquals(2.5, eval(p, "abs(-2.5)"), 0);
        assertEquals(4, eval(p, "round(3.6)"), 0);
    }

    @Test
    public void comparisonsLogicMinMaxAndIf() throws SyntaxException {
        Variable x = Variable.make("{x}");
        Parser p = new Parser(new char[]{'{', '}'});
        p.allow(x);
        x.setValue(5);
        // Comparisons and logic give 1 for true and 0 for false.
        assertEquals(1, eval(p, "{x} > 4 and {x} <= 5"), 0);
        assertEquals(0, eval(p, "{x} <> 5 or {x} < 1"), 0);
        assertEquals(1, eval(p, "{x} = 5"), 0);
        assertEquals(1, eval(p, "1 + 1 >= 2"), 0);
        assertEquals(3, eval(p, "min({x}, 3)"), 0);
        assertEquals(5, eval(p, "max({x}, 3)"), 0);
        Expr e = p.parseString("if({x} > 3, {x} * 2, 0)");
        // With x = 5 the condition holds, giving 5 * 2 = 10; after setValue(1) the same Expr takes
        // the else branch and gives 0.
        assertEquals(10, e.value(), 0);
        x.setValue(1);
        assertEquals(0, e.value(), 0);
    }

    @Test
    public void unknownVariablesAndBadSyntaxAreSyntaxExceptions() throws SyntaxException {
        Parser p = new Parser(new char[]{});
        assertEquals(0, eval(p, "{free}"), 0); // nothing allowed yet: any variable goes
        p.allow(Variable.make("{known}"));
        // Each of these, the empty string and null among them, must throw a SyntaxException with a
        // non-empty explanation; once a variable is allowed, an unregistered one counts as an
        // error.
        for (String bad : new String[]{"{known} + {other}", "1 +", "(1 + 2", "2 3", "foo(1)", "", null}) {
            try {
                eval(p, bad);
                fail(bad);
            } catch (SyntaxException e) {
                assertTrue(e.explain(), e.explain().length() > 0);
            }
        }
        try {
            eval(p, "{known} + {other}");
            fail();
        } catch (SyntaxException e) {
            // The explanation names the variable that was not allowed.
            assertTrue(e.explain(), e.explain().contains("{other}"));
        }
    }
}
