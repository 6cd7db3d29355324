/*
 * Part of a small working replacement of the LH engine (stubs/): thrown when a file of a read-only volume is
 * written.
 */
package com.tangosol.io.lh;

public class LHReadOnlyException
        extends LHException
    {
    public LHReadOnlyException(String sName)
        {
        super(sName + " is read-only");
        }
    }
