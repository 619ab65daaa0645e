package com.bratevik.cpm.lib.expr;

/**
 * A formula that cannot be parsed, or that names a variable the parser was not allowed.
 */
public class SyntaxException extends Exception {
    public SyntaxException(String message) {
        super(message);
    }

    /**
     * What is wrong and, for parser errors, where.
     */
    public String explain() {
        return getMessage();
    }
}
