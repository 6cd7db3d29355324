package com.tangosol.coherence.transaction.internal.storage;

import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.coherence.transaction.internal.SimpleXid;
import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Stand-in for the missing transaction framework: the key of a table's versioned cache, one version of a row,
 * that is the row's SyntheticKey and the transaction that wrote it. Every write makes a new one.
 */
public class XidSyntheticKey
        implements ExternalizableLite, PortableObject
    {
    public XidSyntheticKey()
        {}

    public XidSyntheticKey(SyntheticKey synKey, TransactionId xid)
        {
        m_lKey = synKey.getKey();
        m_xid  = xid;
        }

    public long getKey()
        {return m_lKey;}

    public TransactionId getXid()
        {return m_xid;}

    public boolean equals(Object o)
        {
        return o instanceof XidSyntheticKey && ((XidSyntheticKey) o).m_lKey == m_lKey
               && ((XidSyntheticKey) o).m_xid.equals(m_xid);
        }

    public int hashCode()
        {return Long.hashCode(m_lKey) * 31 + m_xid.hashCode();}

    public void readExternal(DataInput in)
            throws IOException
        {
        m_lKey = in.readLong();
        m_xid  = new SimpleXid(in.readLong());
        }

    public void writeExternal(DataOutput out)
            throws IOException
        {
        out.writeLong(m_lKey);
        out.writeLong(m_xid.getId());
        }

    public void readExternal(PofReader in)
            throws IOException
        {
        m_lKey = in.readLong(0);
        m_xid  = new SimpleXid(in.readLong(1));
        }

    public void writeExternal(PofWriter out)
            throws IOException
        {
        out.writeLong(0, m_lKey);
        out.writeLong(1, m_xid.getId());
        }

    private long m_lKey;

    private TransactionId m_xid;
    }
