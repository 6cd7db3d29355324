package com.tangosol.coherence.transaction.internal.storage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the missing transaction framework: this member's partition states of a transactional service,
 * kept in memory.
 */
public class LocalMemberState
    {
    public static LocalMemberState getMemberState(String sService)
        {return s_mapMemberState.computeIfAbsent(sService, s -> new LocalMemberState());}

    /**
     * @return the state of the partition, or null when this member has none
     */
    public LocalPartitionState getLocalPartitionState(int iPartition)
        {return m_mapPartitionState.get(iPartition);}

    public LocalPartitionState ensureLocalPartitionState(int iPartition)
        {return m_mapPartitionState.computeIfAbsent(iPartition, i -> new LocalPartitionState());}

    private static final Map<String, LocalMemberState> s_mapMemberState = new ConcurrentHashMap<>();

    private final Map<Integer, LocalPartitionState> m_mapPartitionState = new ConcurrentHashMap<>();
    }
