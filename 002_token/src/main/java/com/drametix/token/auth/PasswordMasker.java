package com.drametix.token.auth;

/**
 * Hides console input while a password is typed: until stopped, it keeps rewriting the prompt
 * line so that each echoed character is overwritten by a blank.
 */
public class PasswordMasker implements Runnable {

    private static final String BLANKS = "        ";

    private final String prompt;

    private volatile boolean stop = false;

    public PasswordMasker( String prompt ) 
    {
        this.prompt = prompt;
    }

    public void run() 
    {
        Thread.currentThread().setPriority( Thread.MAX_PRIORITY );
        System.out.print( prompt );

        while ( !stop ) 
        {
            System.out.print( "\r" + prompt + BLANKS + "\r" + prompt );
            System.out.flush();

            try 
            {
                Thread.sleep( 1 );
            } 
            catch ( InterruptedException e ) 
            {
                return;
            }
        }
    }

    /**
     * Ends the masking; the loop exits at its next pass.
     */
    public void stop() 
    {
        stop = true;
    }
}
