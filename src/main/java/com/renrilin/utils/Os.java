/*
 * Maps each operating system constant to a short code string and back. fromCode checks the
 * argument against each constant's code in declaration order and throws
 * UnsupportedOperationException when none matches, including for null.
 */
package com.renrilin.utils;

/**
 * Enum for possible operating systems. 
 *  
 */
public enum Os
{
    Windows("win"), Macintosh("mac"), Linux("linux"), Solaris("solaris"), Other("other");

    private String code;

    Os( String code )
    {
        this.code = code;
    }

    public String getCode()
    {
        return code;
    }

    public static Os fromCode( String code )
    {
        Os os;
        if ( Windows.code.equals( code ) )
        {
            os = Os.Windows;
        }
        else if ( Macintosh.code.equals( code ) )
        {
            os = Macintosh;
        }
        else if ( Linux.code.equals( code ) )
        {
            os = Linux;
        }
        else if ( Solaris.code.equals( code ) )
        {
            os = Solaris;
        }
        else if ( Other.code.equals( code ) )
        {
            os = Other;
        }
        else
        {
            // Codes are compared case-sensitively, so "Win" ends up here.
            throw new UnsupportedOperationException( "Invalid Os code=" + code );
        }
        return os;
    }
}
