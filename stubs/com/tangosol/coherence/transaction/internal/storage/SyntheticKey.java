package com.tangosol.coherence.transaction.internal.storage;

/**
 * Stand-in for the missing transaction framework: a row of a table across its versions, one long holding the
 * partition (high 32 bits) and the row's slot in that partition's KeyIndex (low 32 bits).
 */
public class SyntheticKey
    {
    public SyntheticKey(long lKey)
        {m_lKey = lKey;}

    public SyntheticKey(int iPartition, long lIndex)
        {this(((long) iPartition << 32) | lIndex);}

    public long getKey()
        {return m_lKey;}

    public static int getPartition(long lKey)
        {return (int) (lKey >>> 32);}

    public static long getIndex(long lKey)
        {return lKey & 0xFFFFFFFFL;}

    public boolean equals(Object o)
        {return o instanceof SyntheticKey && ((SyntheticKey) o).m_lKey == m_lKey;}

    public int hashCode()
        {return Long.hashCode(m_lKey);}

    private final long m_lKey;
    }
