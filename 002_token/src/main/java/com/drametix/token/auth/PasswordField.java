/*
 * Reads one input line into a char array while a PasswordMasker runs on its own thread, which is
 * stopped once the line ends. Characters collect in a growable buffer that is filled with spaces
 * whenever it is replaced or copied out.
 */
package com.drametix.token.auth;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.Arrays;

/**
 * Reads a password line from a stream while a background masker hides the typed characters.
 */
public class PasswordField {

    public static final char[] getPassword( InputStream in, String question ) 
        throws IOException 
    {
        PasswordMasker pm = new PasswordMasker( question );

        Thread thread = new Thread( pm );

        thread.start();

        char[] lineBuffer;
        char[] buf;

        buf = lineBuffer = new char[128];

        int room = buf.length;
        int offset = 0;
        int c;

        loop: 
            while ( true ) 
            {
                switch ( c = in.read() ) 
                {
                    case -1:
                    case '\n':
                        break loop;

                    // A carriage return followed by some other character pushes that character
                    // back and falls through to default, so the "\r" itself is stored; "\r\n", or
                    // "\r" at end of stream, ends the line.
                    case '\r':
                        int c2 = in.read();
                        if( ( c2 != '\n' ) && ( c2 != -1 ) ) 
                        {
                            if ( !( in instanceof PushbackInputStream) )
                            {
                                in = new PushbackInputStream( in );                        
                            }

                            ( ( PushbackInputStream ) in ).unread( c2 );
                        } 
                        else 
                        {
                            break loop;
                        }
                    default:                        
                        if ( --room < 0 ) 
                        {
                            // Grows by 128: at offset 128, room drops to -1, the new array holds
                            // 256, and room becomes 127, which counts the character about to be
                            // written.
                            buf = new char[offset + 128];
                            room = buf.length - offset - 1;
                            System.arraycopy( lineBuffer, 0, buf, 0, offset );
                            Arrays.fill( lineBuffer, ' ' );
                            lineBuffer = buf;
                        }

                        buf[offset++] = ( char ) c;
                        break;
                }
            }

        pm.stop();

        // An empty line or an immediate end of stream returns null, not an empty array.
        if ( offset == 0 )
        {
            return null;
        }

        char[] ret = new char[offset];
        System.arraycopy( lineBuffer, 0, ret, 0, offset );
        Arrays.fill( lineBuffer, ' ' );

        return ret;
    }     
}
