/*
 * Part of a small working replacement of the LH engine (stubs/): thrown when a closed file or select is used.
 */
package com.tangosol.io.lh;

public class LHNotActiveException
        extends LHException
    {
    public LHNotActiveException(String sWhat)
        {
        super(sWhat + " is not active");
        }
    }
