/*
 * Part of a small working replacement of the LH engine (stubs/): a file, group or record lock that conflicts with
 * one already held.
 */
package com.tangosol.io.lh;

public class LHAlreadyLockedException
        extends LHException
    {
    public LHAlreadyLockedException(boolean fLockedByOther)
        {
        super(fLockedByOther ? "locked by another session" : "already locked by this session");
        }
    }
