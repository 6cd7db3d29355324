/*
 * Part of a small working replacement of the LH engine (stubs/): an I/O failure on a file's LK (primary) or OV
 * (overflow) frame file.
 */
package com.tangosol.io.lh;

public class LHIOException
        extends LHException
    {
    public LHIOException(String sName, boolean fOverflow, String sOperation, String sMessage)
        {
        super(sOperation + " " + sName + (fOverflow ? ".OV: " : ".LK: ") + sMessage);
        }
    }
