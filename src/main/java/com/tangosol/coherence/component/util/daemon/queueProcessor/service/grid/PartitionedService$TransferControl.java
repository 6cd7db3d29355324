/*
 * Tracks the partition transfers of one service member in both directions. For an outgoing
 * transfer, prepareBackupTransfer or preparePrimaryTransfer sets the target and limits.
 * onTransmitStarted records each storage sent and counts it against those limits, and
 * onTransmitCompleted or onTransmitRejected removes it again. When the set empties, the state
 * resets; onTransmitRollback drops everything at once. Incoming primary requests are queued until
 * a primary commit or a rollback. Partitions sent or received stay transitional until
 * onTransferAnnounced removes them. init() needs a PartitionedService parent, because it sizes the
 * partition set from that parent's partition count.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Member;
import com.tangosol.coherence.component.net.message.RequestMessage;
import com.tangosol.net.partition.Ownership;
import com.tangosol.net.partition.PartitionSet;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * TransferControl keeps the state of the partition transfers of the
 * PartitionedService: the outgoing transfer (its target, size and the
 * partition storages sent and not yet answered), the incoming primary
 * transfers queued until the last one arrives, and the partitions whose
 * new ownership has not been announced through the partition config yet.
 */
public class PartitionedService$TransferControl
        extends    Component
    {
    // ---- Fields declarations ----

    // the DistributionRequest answered by the outgoing primary transfer, null for a backup transfer
    private RequestMessage __m_DistributionRequest;

    // the outgoing storages sent and not yet answered, keyed by partition << 16 | storage index
    private TreeSet __m_PartitionsOut = new TreeSet();

    // the incoming primary TransferRequests, queued until the last one of the transfer
    private List __m_QueuedTransfers = new ArrayList();

    // the member the outgoing transfer goes to
    private Member __m_ToMember;

    // the number of storages sent by the outgoing transfer
    private int __m_TransferCount;

    // the number of storages the outgoing transfer may carry
    private int __m_TransferCountLimit;

    // the estimated size of the outgoing transfer
    private long __m_TransferredBytes;

    // the size the outgoing transfer may reach
    private long __m_TransferSizeLimit;

    // the partitions transferred to or from this member whose ownership is not announced yet
    private PartitionSet __m_TransitionalPartitions;

    // ---- Constructors ----

    public PartitionedService$TransferControl()
        {
        this(null, null, true);
        }

    /**
     * Passes false to the superclass and runs __init() here only when fInit is set, so the
     * initialization happens once.
     */
    public PartitionedService$TransferControl(String sName, Component compParent, boolean fInit)
        {
        super(sName, compParent, false);
        if (fInit)
            {
            __init();
            }
        }

    public static Component get_Instance()
        {
        return new PartitionedService$TransferControl();
        }

    private final Component get_Module()
        {
        return this.get_Parent();
        }

    // ---- Accessors ----

    public RequestMessage getDistributionRequest()
        {
        return __m_DistributionRequest;
        }

    public List getQueuedTransfers()
        {
        return __m_QueuedTransfers;
        }

    public Member getToMember()
        {
        return __m_ToMember;
        }

    public long getTransferredBytes()
        {
        return __m_TransferredBytes;
        }

    public PartitionSet getTransitionalPartitions()
        {
        return __m_TransitionalPartitions;
        }

    // ---- Operations ----

    /**
    * Initialize the transfer state for the partitions of the service.
    */
    public void init()
        {
        // The set spans every partition of the parent service, so get_Module() must already return
        // a PartitionedService when init() runs.
        __m_TransitionalPartitions = new PartitionSet(
                ((PartitionedService) get_Module()).getPartitionCount());
        __m_PartitionsOut.clear();
        __m_QueuedTransfers.clear();
        // Clears the target, request and counters but not the limits; the prepare methods set the
        // limits again.
        reset();
        }

    /**
    * Return true while sent partition storages wait for their answer.
    */
    public boolean isInProgress()
        {
        return !__m_PartitionsOut.isEmpty();
        }

    /**
    * Return true if the outgoing transfer may carry no more storages.
    */
    public boolean isTransferFull()
        {
        // The check runs before the next storage is added, so a transfer can exceed its size limit
        // by one storage. Example: with a 1000-byte limit, two storages of 600 bytes reach 1200
        // bytes, and only then does the transfer report full.
        return __m_TransferCount >= __m_TransferCountLimit
            || __m_TransferredBytes >= __m_TransferSizeLimit;
        }

    /**
    * Return an iterator over the (partition, storage) pairs in progress.
    */
    public PartitionedService$TransferControl$TransferIterator iterateTransfersInProgress()
        {
        // Returns a snapshot taken with toArray, so callers can end transmits while iterating
        // without disturbing the iteration.
        return new PartitionedService$TransferControl$TransferIterator(__m_PartitionsOut.toArray());
        }

    /**
    * Prepare a transfer of up to cPartitions backup storages to the member.
    */
    public void prepareBackupTransfer(Member member, int cbThreshold, int cPartitions)
        {
        reset();
        __m_ToMember           = member;
        // The threshold becomes the byte limit and cPartitions becomes the count limit; whichever
        // is reached first makes isTransferFull true.
        __m_TransferSizeLimit  = cbThreshold;
        __m_TransferCountLimit = cPartitions;
        }

    /**
    * Prepare a primary transfer that answers the DistributionRequest.
    */
    public void preparePrimaryTransfer(RequestMessage msgRequest, int cbThreshold)
        {
        reset();
        __m_DistributionRequest = msgRequest;
        // The transfer goes back to the member that sent the DistributionRequest.
        __m_ToMember            = msgRequest.getFromMember();
        __m_TransferSizeLimit   = cbThreshold;
        // The count limit is effectively unbounded, so only the size limit ends a primary
        // transfer.
        __m_TransferCountLimit  = Integer.MAX_VALUE;
        }

    /**
    * Record a TransferRequest being sent.
    */
    public void onTransmitStarted(PartitionedService$TransferRequest msgTransfer)
        {
        int iPartition = msgTransfer.getPartition();
        // The key packs the partition above bit 16 and the storage index below it. Example:
        // partition 3, store 1 gives 196609. Store 0 for the same partition gives a distinct key,
        // so the primary and backups of one partition can be outstanding together.
        __m_PartitionsOut.add(Long.valueOf(((long) iPartition << 16) | msgTransfer.getStore()));
        __m_TransferCount++;
        __m_TransferredBytes += msgTransfer.getEstimatedByteSize();
        // The partition stays transitional after its answer arrives, until onTransferAnnounced
        // removes it.
        __m_TransitionalPartitions.add(iPartition);
        }

    public void onTransmitCompleted(int iPartition, int iStore)
        {
        // A completed transmit and a rejected one release their key in the same way.
        onTransmitEnded(iPartition, iStore);
        }

    public void onTransmitRejected(int iPartition, int iStore)
        {
        onTransmitEnded(iPartition, iStore);
        }

    /**
    * Drop the outgoing transfer after it was rejected.
    */
    public void onTransmitRollback(PartitionedService$TransferRequest msgTransfer)
        {
        // Drops every outstanding storage at once, whichever message is given, and then resets the
        // transfer target.
        __m_PartitionsOut.clear();
        reset();
        }

    /**
    * Record a TransferRequest received; primary ones are queued.
    */
    public void onReceiveStarted(PartitionedService$TransferRequest msgTransfer)
        {
        // Only primary storages (store 0) are queued; every received storage, backups included,
        // marks its partition transitional.
        if (msgTransfer.getStore() == 0)
            {
            __m_QueuedTransfers.add(msgTransfer);
            }
        __m_TransitionalPartitions.add(msgTransfer.getPartition());
        }

    /**
    * The received transfer is stored; a primary one ends the queue.
    */
    public void onReceiveCommitted(PartitionedService$TransferRequest msgTransfer)
        {
        if (msgTransfer.getStore() == 0)
            {
            // Committing any primary storage empties the whole queue.
            __m_QueuedTransfers.clear();
            }
        }

    /**
    * Drop the queued incoming transfers.
    */
    public void onReceiveRollback()
        {
        __m_QueuedTransfers.clear();
        }

    /**
    * The new ownership of the partition has been announced.
    */
    public void onTransferAnnounced(int iPartition, Ownership owners)
        {
        // Only the partition is used here; the ownership value is not read.
        __m_TransitionalPartitions.remove(iPartition);
        }

    protected void onTransmitEnded(int iPartition, int iStore)
        {
        __m_PartitionsOut.remove(Long.valueOf(((long) iPartition << 16) | iStore));
        // The last answered storage ends the transfer; reset then clears the target and request,
        // so getToMember returns null afterwards.
        if (__m_PartitionsOut.isEmpty())
            {
            reset();
            }
        }

    protected void reset()
        {
        // The limits and the outstanding set are not touched; callers clear the set themselves
        // where needed.
        __m_DistributionRequest = null;
        __m_ToMember            = null;
        __m_TransferCount       = 0;
        __m_TransferredBytes    = 0L;
        }

    public void __init()
        {
        __initPrivate();
        set_Constructed(true);
        }

    protected void __initPrivate()
        {
        super.__initPrivate();
        }

    public static Class get_CLASS()
        {
        return PartitionedService$TransferControl.class;
        }
    }
