package com.tangosol.coherence.transaction.internal.storage;

import com.tangosol.coherence.transaction.TransactionId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the missing transaction framework: the versions of one table in one partition; for each row, the
 * transactions that wrote it in the order they wrote, each with the value written (Storage.NIL for a delete).
 */
public class VersionIndex
    {
    public synchronized void put(SyntheticKey synKey, TransactionId xid, Object oValue)
        {m_mapVersions.computeIfAbsent(synKey, k -> new LinkedHashMap<>()).put(xid, oValue);}

    /**
     * @return the value that the transaction wrote to the row, or Storage.NIL when it wrote none
     */
    public synchronized Object get(SyntheticKey synKey, TransactionId xid)
        {return m_mapVersions.getOrDefault(synKey, Map.of()).getOrDefault(xid, Storage.NIL);}

    public synchronized List<TransactionId> getXids(SyntheticKey synKey)
        {return new ArrayList<>(m_mapVersions.getOrDefault(synKey, Map.of()).keySet());}

    /**
     * @return the transaction that wrote the row before the given one, or null when there is none
     */
    public synchronized TransactionId getPreviousXid(SyntheticKey synKey, TransactionId xid)
        {
        TransactionId xidPrevious = null;
        for (TransactionId xidEach : getXids(synKey))
            {
            if (xidEach.equals(xid))
                {
                return xidPrevious;
                }
            xidPrevious = xidEach;
            }
        return null;
        }

    private final Map<SyntheticKey, Map<TransactionId, Object>> m_mapVersions = new HashMap<>();
    }
