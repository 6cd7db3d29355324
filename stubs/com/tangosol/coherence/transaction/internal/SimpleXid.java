package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.io.ExternalizableLite;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Stand-in for the missing transaction framework: a transaction id that is only its long id.
 */
public class SimpleXid
        implements TransactionId, ExternalizableLite
    {
    public SimpleXid()
        {}

    public SimpleXid(long lId)
        {m_lId = lId;}

    public long getId()
        {return m_lId;}

    public boolean equals(Object o)
        {return o instanceof TransactionId && ((TransactionId) o).getId() == m_lId;}

    public int hashCode()
        {return Long.hashCode(m_lId);}

    public void readExternal(DataInput in)
            throws IOException
        {m_lId = in.readLong();}

    public void writeExternal(DataOutput out)
            throws IOException
        {out.writeLong(m_lId);}

    private long m_lId;
    }
