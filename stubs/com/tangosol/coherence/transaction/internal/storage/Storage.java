package com.tangosol.coherence.transaction.internal.storage;

import com.tangosol.coherence.transaction.TransactionId;

/**
 * Stand-in for the missing transaction framework: reads and writes a table's versioned cache. A write is a new
 * version of a row (a new XidSyntheticKey); a delete writes NIL, which is also what a missing version reads as.
 */
public interface Storage
    {
    /**
     * The value of a deleted or missing version.
     */
    Object NIL = new Object()
        {
        public String toString()
            {
            return "NIL";
            }
        };

    /**
     * @return the value stored under the XidSyntheticKey, or NIL
     */
    Object read(TableInfo info, Object oKey);

    /**
     * @return the key of the version written: the row of the natural key in the partition, by the transaction
     */
    XidSyntheticKey write(TableInfo info, int iPartition, Object oNaturalKey, TransactionId xid, Object oValue);
    }
