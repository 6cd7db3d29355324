package com.tangosol.coherence.transaction.internal.storage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the missing transaction framework: the natural keys of one table in one partition, each at the
 * slot it was first given.
 */
public class KeyIndex
    {
    /**
     * @return the slot of the natural key, given a new one when the key is new
     */
    public synchronized long ensureIndex(Object oNaturalKey)
        {
        Long LIndex = m_mapIndex.get(oNaturalKey);
        if (LIndex == null)
            {
            LIndex = (long) m_listNaturalKey.size();
            m_listNaturalKey.add(oNaturalKey);
            m_mapIndex.put(oNaturalKey, LIndex);
            }
        return LIndex;
        }

    public synchronized boolean containsNaturalKey(long lIndex)
        {return lIndex < m_listNaturalKey.size();}

    public synchronized Object getNaturalKey(long lIndex)
        {return containsNaturalKey(lIndex) ? m_listNaturalKey.get((int) lIndex) : null;}

    private final List<Object> m_listNaturalKey = new ArrayList<>();

    private final Map<Object, Long> m_mapIndex = new HashMap<>();
    }
