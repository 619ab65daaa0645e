/*
 * Recursive-descent parser that turns a formula string into a tree of Expr nodes. parseString
 * resets the shared cursor state (s, pos) and calls parseOr. Each level calls the next tighter
 * one, down to parsePrimary. peek and eat skip whitespace and move pos forward. Because the cursor
 * is instance state, one Parser must not parse two strings at once. Variables passed to allow stay
 * allowed for every later parse.
 */
package com.bratevik.cpm.lib.expr;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Parses formulas such as "({q1}+{q2})/2" or "if({ANSWERED} > 1 and {q1} <> 0, 1, 0)". A variable
 * is written between the two delimiters (by default '{' and '}') and is made with Variable.make of
 * the whole token. Precedence, tightest first: ^ (right-assoc), unary -, * /, + -, comparisons,
 * and, or.
 */
public class Parser {
    /** Function names in the order of their UnaryExpr codes 100..113. */
    private static final List<String> FUNCTIONS = Arrays.asList("abs", "acos", "asin", "atan",
            "ceil", "cos", "exp", "floor", "log", "neg", "round", "sin", "sqrt", "tan");

    /**
     * Compared one character at a time; a variable cannot use multi-character delimiters.
     */
    private final char open, close;
    /** null until allow is called; then only these variables may be used. */
    private Set<Variable> allowed;
    /**
     * Input and cursor shared by all parse methods; parseString resets both.
     */
    private String s;
    private int pos;

    /**
     * @param delimiters the start and end characters of a variable; an empty array keeps '{' '}'
     */
    public Parser(char[] delimiters) {
        // Only an array of at least two entries replaces the defaults, so a one-element array also
        // keeps '{' and '}'.
        open = delimiters.length > 1 ? delimiters[0] : '{';
        close = delimiters.length > 1 ? delimiters[1] : '}';
    }

    public void allow(Variable variable) {
        // The set is made on first use, so a Parser that never calls allow accepts any variable.
        if (allowed == null) allowed = new HashSet<>();
        allowed.add(variable);
    }

    public Expr parseString(String input) throws SyntaxException {
        if (input == null) throw new SyntaxException("No formula");
        s = input;
        pos = 0;
        Expr e = parseOr();
        // Anything left after the top level, such as the ')' in "1)", is an error rather than
        // ignored.
        if (peek() != 0) throw error("Unexpected '" + s.charAt(pos) + "'");
        return e;
    }

    private Expr parseOr() throws SyntaxException {
        // Loops build left-associative trees: a or b or c becomes (a or b) or c.
        Expr e = parseAnd();
        while (eat("or")) e = new BinaryExpr('|', e, parseAnd());
        return e;
    }

    private Expr parseAnd() throws SyntaxException {
        Expr e = parseComparison();
        while (eat("and")) e = new BinaryExpr('&', e, parseComparison());
        return e;
    }

    private Expr parseComparison() throws SyntaxException {
        Expr e = parseSum();
        while (true) {
            // Two-character operators are tried before their one-character prefixes, so "<=" is
            // not read as "<" then "=". Both '=' and '==' give '='. Comparisons chain to the left:
            // 1 < 2 < 3 is (1<2)<3, that is 1 < 3, which gives 1.
            char op = eat("<=") ? 'l' : eat(">=") ? 'g' : eat("<>") || eat("!=") ? 'n'
                    : eat("==") || eat("=") ? '=' : eat("<") ? '<' : eat(">") ? '>' : 0;
            if (op == 0) return e;
            e = new BinaryExpr(op, e, parseSum());
        }
    }

    private Expr parseSum() throws SyntaxException {
        Expr e = parseTerm();
        while (true) {
            // Subtraction is left-associative too: 2 - 3 - 4 builds (2-3)-4 = -5.
            if (eat("+")) e = new BinaryExpr('+', e, parseTerm());
            else if (eat("-")) e = new BinaryExpr('-', e, parseTerm());
            else return e;
        }
    }

    private Expr parseTerm() throws SyntaxException {
        Expr e = parseUnary();
        while (true) {
            if (eat("*")) e = new BinaryExpr('*', e, parseUnary());
            else if (eat("/")) e = new BinaryExpr('/', e, parseUnary());
            else return e;
        }
    }

    /** Unary minus binds looser than ^: -2^2 is -4, and 2^-1 is 0.5. */
    private Expr parseUnary() throws SyntaxException {
        // Code 109 is 100 plus the index of "neg" in FUNCTIONS.
        if (eat("-")) return new UnaryExpr(109, parseUnary());
        Expr base = parsePrimary();
        // The exponent is parsed through parseUnary again, so ^ is right-associative and may be
        // followed by a minus: 2^3^2 is 2^9 = 512.
        return eat("^") ? new BinaryExpr('^', base, parseUnary()) : base;
    }

    private Expr parsePrimary() throws SyntaxException {
        char c = peek();
        int start = pos;
        if (c == open) {
            // The first close character after the open one ends the variable; there is no nesting.
            int end = s.indexOf(close, pos + 1);
            if (end < 0) throw error("Missing '" + close + "'");
            // The token passed on includes both delimiters, for example "{q1}".
            Variable v = Variable.make(s.substring(pos, end + 1));
            // The lookup in the HashSet goes by Variable's equals and hashCode.
            if (allowed != null && !allowed.contains(v)) throw error("Unknown variable " + v);
            pos = end + 1;
            return v;
        }
        if (eat("(")) {
            Expr e = parseOr();
            expect(')');
            return e;
        }
        // Digits and dots are taken greedily, so "1.2.3" is one token that Double.parseDouble
        // rejects. There is no exponent form: in "1e3" the 'e' is left over and reported as
        // unexpected.
        if (Character.isDigit(c) || c == '.') {
            while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) pos++;
            try {
                return new LiteralExpr(Double.parseDouble(s.substring(start, pos)));
            } catch (NumberFormatException e) {
                // pos goes back to the start of the token so the error points at the number.
                pos = start;
                throw error("Bad number");
            }
        }
        // peek returns 0 at the end, which tells "Unexpected end" apart from a stray character.
        if (!Character.isLetter(c)) throw error(c == 0 ? "Unexpected end" : "Unexpected '" + c + "'");
        while (pos < s.length() && Character.isLetterOrDigit(s.charAt(pos))) pos++;
        String name = s.substring(start, pos);
        boolean minMax = name.equals("min") || name.equals("max");
        // A bare word that is not a known name, such as "x", fails here as an unknown function.
        if (!minMax && !name.equals("if") && !FUNCTIONS.contains(name)) {
            pos = start;
            throw error("Unknown function " + name);
        }
        // A known name must be followed by '('; a bare "abs" fails here.
        expect('(');
        Expr e = parseOr();
        // if takes exactly three arguments, and min and max take exactly two.
        if (name.equals("if")) {
            expect(',');
            Expr then = parseOr();
            expect(',');
            e = new ConditionalExpr(e, then, parseOr());
        } else if (minMax) {
            expect(',');
            e = new BinaryExpr(name.equals("min") ? 'm' : 'M', e, parseOr());
        } else {
            // The index in FUNCTIONS gives the code: sqrt is index 12, so code 112.
            e = new UnaryExpr(100 + FUNCTIONS.indexOf(name), e);
        }
        expect(')');
        return e;
    }

    /** Skips blanks and returns the next character, or 0 at the end. */
    private char peek() {
        while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
        return pos < s.length() ? s.charAt(pos) : 0;
    }

    /** Consumes token t if it comes next; a word must not run on into letters or digits. */
    private boolean eat(String t) {
        peek();
        int end = pos + t.length();
        // For word tokens such as "or", the next character must not be a letter or digit, so
        // "order" is not read as or. Symbol tokens have no such check.
        if (!s.startsWith(t, pos) || Character.isLetter(t.charAt(0)) && end < s.length()
                && Character.isLetterOrDigit(s.charAt(end))) return false;
        pos = end;
        return true;
    }

    private void expect(char c) throws SyntaxException {
        if (peek() != c) throw error("Expected '" + c + "'");
        // peek has already skipped blanks, so pos is on the expected character.
        pos++;
    }

    private SyntaxException error(String complaint) {
        // The position is the 0-based pos at the time of the error, after any skipped blanks.
        return new SyntaxException(complaint + " at position " + pos + " in \"" + s + "\"");
    }
}
