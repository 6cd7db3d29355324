/*
 * Walks a fixed array of Long keys. Each key packs a partition in the bits above 16 and a storage
 * index in the low 16 bits. Each next() call unpacks the current key into getPartition and
 * getBackup. Check hasNext() before every next(), because next() reads the current slot without
 * checking it.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid;

/**
 * Iterator over the (partition, storage index) pairs of the transfers in
 * progress, taken when it is created; next() moves to the following pair.
 */
public class PartitionedService$TransferControl$TransferIterator
    {
    private int      __m_Backup;
    private int      __m_Index;
    private Object[] __m_Keys;
    private int      __m_Partition;

    public PartitionedService$TransferControl$TransferIterator(Object[] aoKey)
        {
        __m_Keys = aoKey;
        }

    public int getBackup()
        {
        return __m_Backup;
        }

    public int getPartition()
        {
        return __m_Partition;
        }

    public boolean hasNext()
        {
        return __m_Index < __m_Keys.length;
        }

    public void next()
        {
        long lKey = ((Long) __m_Keys[__m_Index++]).longValue();
        // Example: key 0x50002 gives partition 5 and backup 2. The unsigned shift keeps the
        // partition from picking up sign bits.
        __m_Partition = (int) (lKey >>> 16);
        __m_Backup    = (int) (lKey & 0xFFFF);
        }
    }
