package com.tangosol.coherence.transaction.internal;

import com.tangosol.util.extractor.AbstractExtractor;

/**
 * Stand-in for the missing transaction framework: the extractor of a table's versioned cache that gives an
 * entry's key (its XidSyntheticKey), so that its index maps each binary key to that XidSyntheticKey.
 */
public class ValuesKeyExtractor
        extends AbstractExtractor
    {
    public ValuesKeyExtractor(String sTable)
        {
        m_sTable  = sTable;
        m_nTarget = KEY;
        }

    public Object extract(Object oTarget)
        {return oTarget;}

    public boolean equals(Object o)
        {return o instanceof ValuesKeyExtractor && m_sTable.equals(((ValuesKeyExtractor) o).m_sTable);}

    public int hashCode()
        {return m_sTable.hashCode();}

    private final String m_sTable;
    }
