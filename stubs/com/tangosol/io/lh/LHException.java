/*
 * Part of a small working replacement of the LH engine (stubs/): the checked exception of every LH call.
 */
package com.tangosol.io.lh;

public class LHException
        extends Exception
    {
    public LHException(String sMessage)
        {
        super(sMessage);
        }
    }
