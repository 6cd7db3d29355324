/*
 * Part of a small working replacement of the LH engine (stubs/): a select, which walks every key of a file once.
 */
package com.tangosol.io.lh;

public interface LHSelect
    {
    // The next key, or null after the last one.
    byte[] nextKey()
            throws LHException;

    void close()
            throws LHException;
    }
