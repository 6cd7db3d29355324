package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.coherence.transaction.internal.storage.LocalMemberState;
import com.tangosol.coherence.transaction.internal.storage.LocalPartitionState;
import com.tangosol.coherence.transaction.internal.storage.Storage;
import com.tangosol.coherence.transaction.internal.storage.StorageImpl;
import com.tangosol.coherence.transaction.internal.storage.SyntheticKey;
import com.tangosol.coherence.transaction.internal.storage.TableInfo;
import com.tangosol.coherence.transaction.internal.storage.XidSyntheticKey;
import com.tangosol.util.BinaryEntry;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the missing transaction framework: this member's transactions (begun, committed at a version of
 * the commit clock) and the rule that decides which version of a row a transaction sees.
 */
public class XidManager
    {
    public static synchronized TransactionId begin()
        {return new SimpleXid(++s_lLastXid);}

    /**
     * @return the commit version of the transaction
     */
    public static synchronized long commit(TransactionId xid)
        {
        s_mapCommitVersion.put(xid.getId(), ++s_lVersion);
        return s_lVersion;
        }

    public static XidSyntheticKey getXidSynKeyFromEntry(BinaryEntry entry, String sTable)
        {return (XidSyntheticKey) entry.getKey();}

    public static Object getNaturalKey(XidSyntheticKey xidSynKey, TableInfo info)
        {
        long lKey = xidSynKey.getKey();
        return getPartitionState(info, lKey).getKeyIndex(info.getTableName())
                .getNaturalKey(SyntheticKey.getIndex(lKey));
        }

    /**
     * A version is visible when it is not a delete and it is either one of the reader's own writes, or, for a row
     * the reader has not written, the last one committed at or before the reader's version.
     */
    public static boolean isKeyVisibleByTx(XidSyntheticKey xidSynKey, TransactionId xidCurrent,
            Set setCurrentXidSynKeys, long lVersion, TableInfo info)
        {
        if (Storage.NIL.equals(new StorageImpl().read(info, xidSynKey)))
            {
            return false;
            }
        SyntheticKey synKey = new SyntheticKey(xidSynKey.getKey());
        if (setCurrentXidSynKeys != null)
            {
            if (setCurrentXidSynKeys.contains(xidSynKey))
                {
                return true;
                }
            if (xidCurrent != null && setCurrentXidSynKeys.contains(new XidSyntheticKey(synKey, xidCurrent)))
                {
                return false;
                }
            }

        TransactionId xidLast     = null;
        long          lLastCommit = 0L;
        for (TransactionId xid : getPartitionState(info, xidSynKey.getKey())
                .ensureVersionIndex(info.getTableName()).getXids(synKey))
            {
            long lCommit = s_mapCommitVersion.getOrDefault(xid.getId(), 0L);
            if (lCommit > lLastCommit && lCommit <= lVersion)
                {
                xidLast     = xid;
                lLastCommit = lCommit;
                }
            }
        return xidSynKey.getXid().equals(xidLast);
        }

    private static LocalPartitionState getPartitionState(TableInfo info, long lKey)
        {
        return LocalMemberState.getMemberState(info.getServiceName())
                .ensureLocalPartitionState(SyntheticKey.getPartition(lKey));
        }

    private static long s_lLastXid;

    private static long s_lVersion;

    private static final Map<Long, Long> s_mapCommitVersion = new ConcurrentHashMap<>();
    }
