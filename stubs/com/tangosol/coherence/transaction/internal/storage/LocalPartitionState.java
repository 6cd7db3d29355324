package com.tangosol.coherence.transaction.internal.storage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the missing transaction framework: this member's state of one partition, for each table its
 * KeyIndex and its VersionIndex.
 */
public class LocalPartitionState
    {
    public KeyIndex getKeyIndex(String sTable)
        {return m_mapKeyIndex.computeIfAbsent(sTable, s -> new KeyIndex());}

    public VersionIndex ensureVersionIndex(String sTable)
        {return m_mapVersionIndex.computeIfAbsent(sTable, s -> new VersionIndex());}

    private final Map<String, KeyIndex> m_mapKeyIndex = new ConcurrentHashMap<>();

    private final Map<String, VersionIndex> m_mapVersionIndex = new ConcurrentHashMap<>();
    }
