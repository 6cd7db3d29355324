/*
 * Part of a small working replacement of the LH engine (stubs/): a record to delete is not in the file.
 */
package com.tangosol.io.lh;

public class LHRecordNotFoundException
        extends LHException
    {
    public LHRecordNotFoundException(byte[] abKey)
        {
        super("record not found: " + JLHFile.ByteToString(abKey));
        }
    }
