package com.drametix.token;

import java.util.HashMap;

/**
 * A named transform of a token string, with a context map passed on each call.
 */
interface TokenProcessor {
    /**
     * Return the name of this token processor.
     *
     * @return the token processor name
     */
    String getName();

    /**
     * Return a description of this token processor.
     *
     * @return a description
     */
    String getDescription();

    /**
     * Apply the token processor transform to the data.
     *
     * @param ctx
     * @param input
     * @return the resulting string
     * @throws TokenException 
     *         an error occurred transforming the input
     */
    String apply(HashMap ctx, String input) throws TokenException;
}
