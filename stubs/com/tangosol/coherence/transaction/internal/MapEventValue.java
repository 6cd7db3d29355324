package com.tangosol.coherence.transaction.internal;

/**
 * Stand-in for the missing transaction framework: the new value of a transformed event together with the type
 * (insert, update or delete) of the event the user is to see.
 */
public class MapEventValue
    {
    public MapEventValue(Object oValue, int nId)
        {
        m_oValue = oValue;
        m_nId    = nId;
        }

    public Object getValue()
        {return m_oValue;}

    public int getId()
        {return m_nId;}

    private final Object m_oValue;

    private final int m_nId;
    }
