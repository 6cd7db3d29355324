package com.tangosol.coherence.transaction.internal.storage;

import com.tangosol.coherence.transaction.TransactionId;

/**
 * Stand-in for the missing transaction framework: Storage over this member's partition states in memory
 * (LocalMemberState); it keeps no state of its own.
 */
public class StorageImpl
        implements Storage
    {
    public Object read(TableInfo info, Object oKey)
        {
        long lKey = ((XidSyntheticKey) oKey).getKey();
        return getPartitionState(info, SyntheticKey.getPartition(lKey)).ensureVersionIndex(info.getTableName())
                .get(new SyntheticKey(lKey), ((XidSyntheticKey) oKey).getXid());
        }

    public XidSyntheticKey write(TableInfo info, int iPartition, Object oNaturalKey, TransactionId xid, Object oValue)
        {
        LocalPartitionState state  = getPartitionState(info, iPartition);
        SyntheticKey        synKey = new SyntheticKey(iPartition,
                state.getKeyIndex(info.getTableName()).ensureIndex(oNaturalKey));
        state.ensureVersionIndex(info.getTableName()).put(synKey, xid, oValue);
        return new XidSyntheticKey(synKey, xid);
        }

    private static LocalPartitionState getPartitionState(TableInfo info, int iPartition)
        {return LocalMemberState.getMemberState(info.getServiceName()).ensureLocalPartitionState(iPartition);}
    }
