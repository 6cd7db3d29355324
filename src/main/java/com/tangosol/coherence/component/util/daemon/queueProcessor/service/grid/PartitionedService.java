package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Cluster;
import com.tangosol.coherence.component.net.Member;
import com.tangosol.coherence.component.net.MemberSet;
import com.tangosol.coherence.component.net.memberSet.ActualMemberSet;
import com.tangosol.coherence.component.net.memberSet.DependentMemberSet;
import com.tangosol.coherence.component.net.memberSet.EmptyMemberSet;
import com.tangosol.coherence.component.net.memberSet.SingleMemberSet;
import com.tangosol.coherence.component.net.memberSet.actualMemberSet.ServiceMemberSet;
import com.tangosol.coherence.component.net.message.requestMessage.DistributedCacheRequest;
import com.tangosol.coherence.component.net.RequestContext;
import com.tangosol.coherence.component.util.Daemon;
import com.tangosol.coherence.component.util.DaemonPool;
import com.tangosol.coherence.component.util.DistributionStrategy;
import com.tangosol.coherence.component.util.ServiceConfig$Map;
import com.tangosol.coherence.component.util.daemon.QueueProcessor$Queue;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$Acknowledgement;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$ConfigRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$ConfigResponse;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$ConfigSync;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$ConfigUpdate;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$DispatchNotification;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$MemberConfigUpdate;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$NotifyMemberJoined;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$NotifyMemberLeaving;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$NotifyMemberLeft;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$NotifyMessageReceipt;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$NotifyPollClosed;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$NotifyResponse;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$NotifyServiceAnnounced;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$MemberJoined;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$NotifyServiceJoining;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$NotifyServiceLeft;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$NotifyStartup;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$ProtocolContext;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$Response;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$WrapperGuardable;
import com.tangosol.license.LicenseException;
import com.tangosol.config.expression.NullParameterResolver;
import com.tangosol.internal.net.cluster.LegacyXmlConfigurableQuorumPolicy;
import com.tangosol.net.partition.DefaultKeyAssociator;
import com.tangosol.net.partition.KeyAssociator;
import com.tangosol.net.partition.KeyPartitioningStrategy;
import com.tangosol.net.partition.Ownership;
import com.tangosol.net.partition.PartitionAssignmentStrategy;
import com.tangosol.net.partition.PartitionEvent;
import com.tangosol.net.partition.PartitionListener;
import com.tangosol.net.partition.PartitionSet;
import com.tangosol.net.partition.VersionedOwnership;
import com.tangosol.run.xml.XmlElement;
import com.tangosol.run.xml.XmlHelper;
import com.tangosol.util.Base;
import com.tangosol.util.Binary;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.ImmutableArrayList;
import com.tangosol.util.ListMap;
import com.tangosol.util.LiteMap;
import com.tangosol.util.LiteSet;
import com.tangosol.util.MapEvent;
import com.tangosol.util.Gate;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

/**
 * PartitionedService is the Grid service that splits its content into
 * partitions owned by the service members. Members of the
 * PartitionedService must agree on the following:
 * <p/>
 * 1) PartitionCount
 * 2) BackupCount
 * 3) KeyAssociator
 * 4) KeyPartitioningStrategy
 *
 * @see KeyAssociator
 * @see KeyPartitioningStrategy
 */
@SuppressWarnings({"unchecked"})
public abstract class PartitionedService
        extends    com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid
        implements com.tangosol.net.PartitionedService {
    // The map type that getConfigMap resolves to the partition config map instead of delegating to
    // the super class.
    public static final int CONFIG_MAP_PARTITION;
    // The ownership states are distinct bits (1, 2, 4), with 0 for a member that has published
    // nothing, so they can be combined as masks in getStatusMemberSet. They are published under
    // "ownership-enabled".
    public static final int OWNERSHIP_DISABLED;
    public static final int OWNERSHIP_ENABLED;
    public static final int OWNERSHIP_PENDING;
    public static final int OWNERSHIP_UNKNOWN;
    private static ListMap __mapChildren;
    private int __m_BackupCount;
    private int __m_DistributionAggressiveness;
    // 0 means check at the next notify, and Long.MAX_VALUE means no timed check. It is volatile
    // because it is written from event handlers and read by getWaitMillis.
    private transient volatile long __m_DistributionNextMillis;
    private int __m_DistributionRepeatMillis;
    private DistributionStrategy __m_DistributionStrategy;
    private boolean __m_DistributionSynchronized;
    private transient KeyAssociator __m_KeyAssociator;
    private transient KeyPartitioningStrategy __m_KeyPartitioningStrategy;
    private PartitionedService$ConverterKeyToBinary __m_KeyToBinaryConverter;

    // message of the failed application edition check, if any
    private transient String __m_MsgCAE;

    private boolean __m_OwnershipEnabled;
    // The sign carries state. A positive value means an OwnershipRequest round is outstanding, a
    // negative value means the last round had conflicts, and the magnitude counts consecutive
    // rounds.
    private transient int __m_OwnershipInProgress;
    private transient PartitionAssignmentStrategy __m_PartitionAssignmentStrategy;
    // Indexed [partition][store]: store 0 is the primary and 1..BackupCount are the backups, and 0
    // means unowned. The field is volatile and primary changes swap in a copy. Backup changes are
    // written in place.
    private volatile int[][] __m_PartitionAssignments;
    private PartitionedService$PartitionConfig$Map __m_PartitionConfigMap;

    // array of Contention objects, indexed by the partition id
    private transient PartitionedService$Contention[] __m_PartitionContention;

    private transient PartitionedService$PartitionControl[] __m_PartitionControl;
    private int __m_PartitionCount;

    // listener notified of partition ownership changes
    private transient PartitionListener __m_PartitionListener;

    private PartitionedService$TransferControl __m_TransferControl;
    private int __m_TransferThreshold;

    static {
        CONFIG_MAP_PARTITION = 2;
        OWNERSHIP_DISABLED = 1;
        OWNERSHIP_ENABLED = 4;
        OWNERSHIP_PENDING = 2;
        OWNERSHIP_UNKNOWN = 0;
        __initStatic();
    }

    public PartitionedService(String sName, Component compParent, boolean fInit) {
        super(sName, compParent, false);
    }

    private static void __initStatic() {
        __mapChildren = new ListMap();
        __mapChildren.put("Acknowledgement", Grid$Acknowledgement.get_CLASS());
        __mapChildren.put("AutonomousDistributionStrategy",
                PartitionedService$AutonomousDistributionStrategy.get_CLASS());
        __mapChildren.put("ConfigRequest", Grid$ConfigRequest.get_CLASS());
        __mapChildren.put("ConfigResponse", Grid$ConfigResponse.get_CLASS());
        __mapChildren.put("ConfigSync", Grid$ConfigSync.get_CLASS());
        __mapChildren.put("ConfigUpdate", Grid$ConfigUpdate.get_CLASS());
        __mapChildren.put("Contention", PartitionedService$Contention.get_CLASS());
        __mapChildren.put("ConverterKeyToBinary", PartitionedService$ConverterKeyToBinary.get_CLASS());
        __mapChildren.put("DispatchEvent", PartitionedService$DispatchEvent.get_CLASS());
        __mapChildren.put("DispatchNotification", Grid$DispatchNotification.get_CLASS());
        __mapChildren.put("MemberConfigUpdate", Grid$MemberConfigUpdate.get_CLASS());
        __mapChildren.put("MemberWelcome", PartitionedService$MemberWelcome.get_CLASS());
        __mapChildren.put("MemberWelcomeRequest", PartitionedService$MemberWelcomeRequest.get_CLASS());
        __mapChildren.put("NotifyMemberJoined", Grid$NotifyMemberJoined.get_CLASS());
        __mapChildren.put("NotifyMemberLeaving", Grid$NotifyMemberLeaving.get_CLASS());
        __mapChildren.put("NotifyMemberLeft", Grid$NotifyMemberLeft.get_CLASS());
        __mapChildren.put("NotifyMessageReceipt", Grid$NotifyMessageReceipt.get_CLASS());
        __mapChildren.put("NotifyPollClosed", Grid$NotifyPollClosed.get_CLASS());
        __mapChildren.put("NotifyResponse", Grid$NotifyResponse.get_CLASS());
        __mapChildren.put("NotifyServiceAnnounced", Grid$NotifyServiceAnnounced.get_CLASS());
        __mapChildren.put("MemberJoined", Grid$MemberJoined.get_CLASS());
        __mapChildren.put("NotifyServiceJoining", Grid$NotifyServiceJoining.get_CLASS());
        __mapChildren.put("NotifyServiceLeaving", PartitionedService$NotifyServiceLeaving.get_CLASS());
        __mapChildren.put("NotifyServiceLeft", Grid$NotifyServiceLeft.get_CLASS());
        __mapChildren.put("NotifyShutdown", PartitionedService$NotifyShutdown.get_CLASS());
        __mapChildren.put("NotifyStartup", Grid$NotifyStartup.get_CLASS());
        __mapChildren.put("OwnershipRequest", PartitionedService$OwnershipRequest.get_CLASS());
        __mapChildren.put("PartitionControl", PartitionedService$PartitionControl.get_CLASS());
        __mapChildren.put("PinningIterator", PartitionedService$PinningIterator.get_CLASS());
        __mapChildren.put("ProtocolContext", Grid$ProtocolContext.get_CLASS());
        __mapChildren.put("Queue", QueueProcessor$Queue.get_CLASS());
        __mapChildren.put("Response", Grid$Response.get_CLASS());
        __mapChildren.put("TransferRequest", PartitionedService$TransferRequest.get_CLASS());
        __mapChildren.put("WrapperGuardable", Grid$WrapperGuardable.get_CLASS());
    }

    /**
     * Getter for property MsgCAE.<p>The message of the exception raised by the
     * application edition check in onEnter(), or null if the check passed.
     */
    private String getMsgCAE() {return this.__m_MsgCAE;}

    private com.tangosol.coherence.Component get_Module() {
        return this;
    }

    /**
     * Setter for property MsgCAE.<p>The message of the exception raised by the
     * application edition check in onEnter(), or null if the check passed.
     */
    private void setMsgCAE(java.lang.String sMsg) {__m_MsgCAE = sMsg;}

    /**
    * Setter for property PartitionContention.<p>
    * Array of Contention objects, indexed by the partition id.
     */
    private void setPartitionContention(PartitionedService$Contention[] aContention) {
        __m_PartitionContention = aContention;
    }

    /**
    * Count the partitions owned by this member, either as the primary owner
    * or as a backup owner.
    */
    public int calculateThisOwnership(boolean fPrimary) {
        int nMemberThis = getThisMember().getId();
        int[][] aaiOwner = getPartitionAssignments();
        int cPartitions  = aaiOwner.length;
        int nCount       = 0;

        if (fPrimary)
            {
            for (int i = 0; i < cPartitions; i++)
                {
                if (aaiOwner[i][0] == nMemberThis)
                    {
                    nCount++;
                    }
                }
            }
        else
            {
            int cBackups = getBackupCount();
            for (int i = 0; i < cPartitions; i++)
                {
                int[] aiOwner = aaiOwner[i];
                // A member that appears in several backup slots of one partition is counted once
                // per slot.
                for (int j = 1; j <= cBackups; j++)
                    {
                    if (aiOwner[j] == nMemberThis)
                        {
                        nCount++;
                        }
                    }
                }
            }
        return nCount;
    }

    /**
    * Calculate the number of vulnerable partitions.
    * 
    * @return the number of vulnerable partitions within this PartitionedService
    *         (all of them if there are no backups)
    */
    public int calculateVulnerable() {
        int cPartitions = getPartitionCount();
        // Without backups every partition counts as vulnerable.
        if (getBackupCount() == 0)
            {
            return cPartitions;
            }

        int cVulnerable = 0;
        for (int iPartition = 0; iPartition < cPartitions; iPartition++)
            {
            if (isPartitionVulnerable(iPartition))
                {
                cVulnerable++;
                }
            }
        return cVulnerable;
    }

    /**
    * Return true iff the distribution should get deferred due to one of the following reasons:
    * <p/>
    * 1.) Distribution is already in progress
    * 2.) Transfer is in progress
    * 3.) Configuration map updates are pending and the distribution is synchronized.
    */
    public boolean checkDeferredDistribution() {
        if (isDistributionInProgress() || isTransferInProgress())
            {
            return true;
            }

        int cPending = getPartitionConfigMap().getPendingConfigRequestCount();
        // Distribution is deferred for pending config updates only when DistributionSynchronized
        // is set.
        if (isDistributionSynchronized() && cPending > 0)
            {
            _trace("Deferring the distribution due to " + cPending +
                " pending configuration updates", 5);
            return true;
            }

        return false;
    }

    public void clearContention(com.tangosol.net.partition.PartitionSet partitions) {
        int iPartition = partitions.next(0);
        while (iPartition >= 0)
            {
            clearContention(iPartition);
            iPartition = partitions.next(iPartition + 1);
            }
    }

    /**
    * Clear pending request info associated with the specified request
    * context.
    */
    public void clearRequestContext(RequestContext ctx) {
        unregisterRequestContext(ctx);
    }

    /**
    * Instantiate a PinningIterator over the specified set.
    */
    protected PartitionedService$PinningIterator createPinningIterator(java.util.Set set) {
        PartitionedService$PinningIterator pinner = (PartitionedService$PinningIterator) _newChild("PinningIterator");
        pinner.setFullSet(set);
        return pinner;
    }

    /**
    * Enter the partition that the specified key belongs to, provided this
    * member is the primary owner of that partition.
    * <p/>
    * This method should be used in conjunction with the exitOwnedKey method.
    * 
    * This method is non-reentrant.
    *
    * @param binKey  the key to the cache entry
    *
    * @return true iff the partition has been entered and is owned by this member
    */
    public boolean enterOwnedKey(com.tangosol.util.Binary binKey) {
        int iPartition =  getKeyPartition(binKey);
        boolean fEntered =  enterPartition(iPartition);
        // On the false path the partition is exited here, so exitOwnedKey must be called only
        // after a true return.
        if (! fEntered || !isPrimaryOwner(iPartition))
            {
            if (fEntered)
                {
                exitPartition(iPartition);
                }
            return false;
            }
        return true;
    }

    /**
    * Acquires a read lock on the PartitionControl object.
    * 
    * This method is non-reentrant.
    *
    * @param nPartition  the id of the partition
    *
    * @return true iff the lock has been acquired
    */
    public boolean enterPartition(int nPartition) {
        PartitionedService$PartitionControl ctrlPartition = getPartitionControl(nPartition);
        // enter(0L) tries without waiting.
        if (ctrlPartition.enter(0L))
            {
            return true;
            }
        else
            {
            // allow the member to enter during an incoming primary or an outgoing backup transfer
            int nLockType = ctrlPartition.getLockType();
            // Only these two lock types admit readers. A lock held for an outgoing primary or an
            // incoming backup keeps the reader out, and the method returns false.
            if (nLockType == PartitionedService$PartitionControl.LOCK_PRIMARY_XFER_IN ||
                nLockType == PartitionedService$PartitionControl.LOCK_BACKUP_XFER_OUT)
                {
                ctrlPartition.enter(-1L);
                return true;
                }
            return false;
            }
    }

    /**
    * Release a read lock on the partition that owns the provided key.
    * 
    * This method is non-reentrant.
    *
    * @param binKey  the key to the cache entry
    */
    public void exitOwnedKey(com.tangosol.util.Binary binKey) {
        exitPartition(getKeyPartition(binKey));
    }

    /**
    * Release a read lock on the PartitionControl object.
    * 
    * This method is non-reentrant.
    *
    * @param nPartition  the id of the partition
    */
    public void exitPartition(int nPartition) {
        getPartitionControl(nPartition).exit();
    }

    /**
    * Transition to the state of accepting other members.
    */
    protected void finalizeAcceptingOthers() {
        setAcceptingOthers(true);

        // Only storage members run timed distribution checks. Others get Long.MAX_VALUE, so the
        // timer never fires for them.
        if (isOwnershipEnabled())
            {
            // check the distribution right away
            setDistributionNextMillis(0);
            }
        else
            {
            // this member does not distribute
            setDistributionNextMillis(Long.MAX_VALUE);
            }
    }

    /**
    * Getter for property BackupCount.<p>
    * The number of backup copies of each partition.
    */
    public int getBackupCount() {
        return __m_BackupCount;
    }

    /**
    * Return a member holding the backup[iBackup] for the specified
    * partition.
    *
    * @param iPartition  the partition id
    * @param iBackup     the 1-based index of the backup copy of a partition
    *
    * @return if present, the member holding the requested backup copy;
    *         null otherwise
    */
    public Member getBackupOwner(int iPartition, int iBackup) {
        int nMember = getPartitionAssignments()[iPartition][iBackup];
        // A slot of 0 returns null.
        return nMember == 0 ? null : getServiceMemberSet().getMember(nMember);
    }

    /**
    * Return a set of members holding the backup copies for the specified key.
    *
    * @param binKey  the key
    *
    * @return a set of {@link Member} objects (excluding the primary owner of
    *         the partition)
    */
    public com.tangosol.coherence.component.net.MemberSet getBackupOwners(com.tangosol.util.Binary binKey) {
        return getBackupOwners(getKeyPartition(binKey));
    }

    /**
     * Return the partition config map for CONFIG_MAP_PARTITION, otherwise
     * the config map provided by the super class.
     *
     * @param nMapType  the config map type
     * 
     * @return  the requested ConfigMap
    */
    public com.tangosol.coherence.component.util.ServiceConfig$Map getConfigMap(int nMapType) {
        return nMapType == CONFIG_MAP_PARTITION ? getPartitionConfigMap() : super.getConfigMap(nMapType);
    }

    public java.lang.String getDescription() {
        String sResult;
        if (isAcceptingClients())
            {
            if (isOwnershipEnabled())
                {
                StringBuffer sb = new StringBuffer();
                sb.append("LocalStorage=enabled")
                  .append(", PartitionCount=").append(getPartitionCount())
                  .append(", BackupCount=").append(getBackupCount())
                  .append(", AssignedPartitions=").append(calculateThisOwnership(true));

                int cBackups = getBackupCount();
                if (cBackups > 0)
                    {
                    sb.append(", BackupPartitions=").append(calculateThisOwnership(false));
                    }
                sResult = sb.toString();
                }
            else
                {
                sResult = "LocalStorage=disabled";
                }
            }
        else
            {
            sResult = "Not initialized";
            }

        return sResult;
    }

    /**
    * Getter for property DistributionAggressiveness.<p>
    * The distribution aggressiveness factor; at least 1.
    */
    public int getDistributionAggressiveness() {
        return __m_DistributionAggressiveness;
    }

    /**
    * Getter for property DistributionContendMillis.<p>
    * Number of milliseconds allocated to obtain a lock for a partition
    * that is pending transfer.
    */
    public long getDistributionContendMillis() {
        // At least 100 ms regardless of the factor. Example: aggressiveness 20 gives 100, and 250
        // gives 250.
        return Math.max(100L, getDistributionAggressiveness());
    }

    /**
    * Getter for property DistributionNextMillis.<p>
    * Same scale as Base.getSafeTimeMillis().
    */
    public long getDistributionNextMillis() {
        return __m_DistributionNextMillis;
    }

    /**
    * Getter for property DistributionRepeatMillis.<p>
    * Number of milliseconds between repeated distribution attempts.
    */
    public int getDistributionRepeatMillis() {
        return __m_DistributionRepeatMillis;
    }

    /**
    * Getter for property DistributionStrategy.<p>
    * The strategy used to balance the ownership of the partitions.
    */
    public DistributionStrategy getDistributionStrategy() {
        return __m_DistributionStrategy;
    }

    /**
    * Getter for property KeyAssociator.
    */
    public com.tangosol.net.partition.KeyAssociator getKeyAssociator() {
        return __m_KeyAssociator;
    }

    /**
     * Getter for property KeyPartitioningStrategy.
    */
    public com.tangosol.net.partition.KeyPartitioningStrategy getKeyPartitioningStrategy() {
        return __m_KeyPartitioningStrategy;
    }

    /**
    * Getter for property KeyToBinaryConverter.<p>
    * The converter used to turn keys into Binary for the key to partition
    * calculation.
    */
    public PartitionedService$ConverterKeyToBinary getKeyToBinaryConverter() {
        return __m_KeyToBinaryConverter;
    }

    /**
    * Check the "ownership" of the "iPartition".
    *
    * @param iPartition  the partition to check ownership for
    * @param nMember     the member id to check for the ownership
    *
    * @return the 0-based index of the ownership (0=owner, 1=first backup, etc),
    *         or -1 if the specified member does not own this partition
    */
    protected int getOwnedIndex(int iPartition, int nMember) {
        int[] aiOwner = getPartitionAssignments()[iPartition];
        for (int i = 0, c = getBackupCount(); i <= c; i++)
            {
            if (aiOwner[i] == nMember)
                {
                return i;
                }
            }
        return -1;
    }

    /**
    * Return the set of partitions for which the specified member is the
    * primary owner.
    * 
    * @param member  the member as seen by this service
    * 
    * @return the set of owned partitions, or null for members that are not
    *         members of this service
    */
    public com.tangosol.net.partition.PartitionSet getOwnedPartitions(com.tangosol.net.Member member) {
        return getServiceMemberSet().contains(member)
                ? calculatePartitionSet(member, 0) : null;
    }

    /**
    * Returns the set of current ownership enabled members, as seen by this
    * service.
    * 
    * @return a set of {@link Member} objects representing the ownership
    *         enabled members
    */
    public java.util.Set getOwnershipEnabledMembers() {
        return getOwnershipMemberSet();
    }

    /**
    * Getter for property OwnershipInProgress.<p>
    * Counter of the OwnershipRequests issued by the ownership senior.
    */
    public int getOwnershipInProgress() {
        return __m_OwnershipInProgress;
    }

    /**
    * Return the ownership status of the specified member as published in
    * its member configuration map.
    */
    public int getOwnershipStatus(Member member) {
        Integer IOwnership = (Integer) getServiceMemberSet()
                                   .getMemberConfigMap(member.getId())
                                   .get("ownership-enabled");
        // A member with no published status is UNKNOWN.
        return IOwnership == null ? OWNERSHIP_UNKNOWN : IOwnership.intValue();
    }

    /**
    * Getter for property PartitionAssignmentStrategy.
    * 
    * @return the partition assignment strategy (or null if none)
    */
    public com.tangosol.net.partition.PartitionAssignmentStrategy getPartitionAssignmentStrategy() {
        return __m_PartitionAssignmentStrategy;
    }

    /**
    * Getter for property PartitionAssignments.<p>
    * Represents this member's view of the ownership for all the partitions.
    * 
    * aaiOwner[i][j] represents the owner of the partition i for the
    * ownership index j.
    */
    public int[][] getPartitionAssignments() {
        return __m_PartitionAssignments;
    }

    /**
    * Getter for property PartitionConfigMap.<p>
    * Stores the partition ownership.
    */
    public PartitionedService$PartitionConfig$Map getPartitionConfigMap() {
        // The map is cached on first access.
        PartitionedService$PartitionConfig$Map map = __m_PartitionConfigMap;
        if (map == null)
            {
            PartitionedService$PartitionConfig module = (PartitionedService$PartitionConfig) _findChild("PartitionConfig");
            setPartitionConfigMap(map = (PartitionedService$PartitionConfig$Map) module.getMap());
            return map;
            }
        return map;
    }

    /**
    * Getter for property PartitionContention.<p>
    * Array of Contention objects, indexed by the partition id.
     */
    public PartitionedService$Contention[] getPartitionContention() {
        return __m_PartitionContention;
    }

    /**
    * Return the PartitionControl object representing the "lock" for the
    * specified partition.
    * 
    * This property is only initialized for the ownership enabled services.
    */
    public PartitionedService$PartitionControl getPartitionControl(int i) {
        return getPartitionControl()[i];
    }

    /**
    * Array of the PartitionControl objects representing the "lock" for each
    * individual partition.
    * 
    * This property is only initialized for the ownership enabled services.
    */
    public PartitionedService$PartitionControl[] getPartitionControl() {
        return __m_PartitionControl;
    }

    /**
    * Getter for property PartitionCount.<p>
    * The number of partitions that this PartitionedService splits its
    * contents into.
    */
    public int getPartitionCount() {
        return __m_PartitionCount;
    }

    /**
    * Getter for property PartitionListener.<p>
    * The PartitionListener receives partition events.
    */
    public com.tangosol.net.partition.PartitionListener getPartitionListener() {
        return __m_PartitionListener;
    }

    /**
    * Return the member holding the primary copy for the specified partition.
    * 
    * @param iPartition  the partition id
    * 
    * @return null if no member currently owns the specified partition,
    *         otherwise the "Primary" member for that partition
    */
    public Member getPrimaryOwner(int iPartition) {
        int nMember = getPartitionAssignments()[iPartition][0];
        return nMember == 0 ? null : getServiceMemberSet().getMember(nMember);
    }

    /**
    * Return the member holding the primary copy for the key.
    * 
    * @param binKey  the key
    * 
    * @return null if no member currently holds the primary copy for
    *         the partition that owns the key, otherwise the
    *         "Primary" member for that key
    */
    public Member getPrimaryOwner(com.tangosol.util.Binary binKey) {
        return getPrimaryOwner(getKeyPartition(binKey));
    }

    /**
    * Getter for property TransferControl.<p>
    * TransferControl coordinates the partition transfers.
    */
    public PartitionedService$TransferControl getTransferControl() {
        // Cached on first access, like the partition config map.
        PartitionedService$TransferControl ctrlTransfer = __m_TransferControl;
        if (ctrlTransfer == null)
            {
            ctrlTransfer = (PartitionedService$TransferControl) _findChild("TransferControl");
            setTransferControl(ctrlTransfer);
            return ctrlTransfer;
            }
        return ctrlTransfer;
    }

    /**
    * Getter for property TransferThreshold.<p>
    * The size for each transfer sent to another member; measured in bytes.
    */
    public int getTransferThreshold() {
        return __m_TransferThreshold;
    }

    protected java.util.Map get_ChildClasses() {
        return __mapChildren;
    }

    /**
    * Create the ConverterKeyToBinary component for the purpose of
    * "key to partition" calculations.
    * 
    * @param fPassThrough  the pass-through setting of the converter
    */
    public PartitionedService$ConverterKeyToBinary instantiateKeyToBinaryConverter(boolean fPassThrough) {
        PartitionedService$ConverterKeyToBinary conv = (PartitionedService$ConverterKeyToBinary)
                _newChild("ConverterKeyToBinary");
        conv.setSerializer(ensureSerializer());
        conv.setPassThrough(fPassThrough);
        return conv;
    }

    /**
    * Check if the local member has a "backup" copy for the specified
    * partition.
    *
    * @return true iff the local member owns a backup copy of the specified
    *         partition
    */
    public boolean isBackupOwner(int iPartition) {
        return isBackupOwner(iPartition, getThisMember().getId());
    }

    /**
    * Check if the specified member has a "backup" copy for the specified
    * partition.
    *
    * @return true iff the member owns a backup copy of the specified
    *         partition
    */
    public boolean isBackupOwner(int iPartition, int nMember) {
        return getOwnedIndex(iPartition, nMember) > 0;
    }

    /**
    * Return true iff the local member has a "backup" copy for the specified
    * key.
    */
    public boolean isBackupOwner(com.tangosol.util.Binary binKey) {
        return isBackupOwner(getKeyPartition(binKey));
    }

    /**
    * Return true iff the distribution is in progress.
    */
    public boolean isDistributionInProgress() {
        return getDistributionStrategy().isDistributionInProgress();
    }

    /**
    * Return true iff the service should synchronize partition distributions.
    * 
    * When set to true, the distribution is deferred while there are pending
    * configuration map updates.
    */
    public boolean isDistributionSynchronized() {
        return __m_DistributionSynchronized;
    }

    /**
    * Check the partition ownership mode on the specified member.
    * 
    * @param member  the member as seen by this service
    * 
    * @return true iff partition ownership mode on the specified member is
    *         "disabled"
    */
    public boolean isOwnershipDisabled(Member member) {
        return getOwnershipStatus(member) == OWNERSHIP_DISABLED;
    }

    /**
    * Getter for property OwnershipEnabled.<p>
    * When OwnershipEnabled is true, the local member may own partitions.
    */
    public boolean isOwnershipEnabled() {
        return __m_OwnershipEnabled;
    }

    /**
    * Check the partition ownership mode on the specified member.
    * 
    * @param member  the member as seen by this service
    * 
    * @return true iff partition ownership mode on the specified member is
    *         "enabled"
    */
    public boolean isOwnershipEnabled(Member member) {
        return getOwnershipStatus(member) == OWNERSHIP_ENABLED;
    }

    /**
    * Check the partition ownership mode on the specified member.
    * 
    * @param member  the member as seen by this service
    * 
    * @return true iff partition ownership mode on the specified member is
    *         "pending"
    */
    public boolean isOwnershipPending(Member member) {
        return getOwnershipStatus(member) == OWNERSHIP_PENDING;
    }

    /**
    * Check if the local member has a "primary" copy for the specified
    * partition.
    * 
    * @param iPartition  the partition id
    * 
    * @return true iff the local member owns the specified partition
    */
    public boolean isPrimaryOwner(int iPartition) {
        return getOwnedIndex(iPartition, getThisMember().getId()) == 0;
    }

    /**
    * Return true iff the local member owns a primary copy of the
    * key.
    * 
    * @param binKey  the key
    * 
    * @return true iff the local member is the primary owner of the
    *         partition to which the key belongs
    */
    public boolean isPrimaryOwner(com.tangosol.util.Binary binKey) {
        return isPrimaryOwner(getKeyPartition(binKey));
    }

    /**
    * Return true if there are any transfers in progress.
    */
    public boolean isTransferInProgress() {
        return getTransferControl().isInProgress();
    }

    /**
    * Move the specified partition from one storage index to another.
    * The default implementation does nothing.
    *
    * @param iPartition  the partition id
    * @param iBackupFrom the index of the old storage
    * @param iBackupTo   the index of the new storage
    */
    protected void movePartition(int iPartition, int iBackupFrom, int iBackupTo) {
        }

    protected void onExit() {
        super.onExit();

        // release configuration listeners attached in onServiceStarted()
        getServiceConfigMap().getConfig().removeConfigListener();
        // Removes the listener attached in onServiceStarted.
        getPartitionConfigMap().getConfig().removeConfigListener();
        }

    /**
    * Schedule an immediate distribution check when a service member is leaving.
    */
    public void onNotifyServiceLeaving(Member member) {
        // While stopping, even a storage-disabled member checks immediately so it can finish its
        // shutdown.
        if (isAcceptingClients() &&
            (getServiceState() == SERVICE_STOPPING || isOwnershipEnabled()))
            {
            setDistributionNextMillis(0);
            }
        }

    public void onNotifyShutdown() {
        setServiceState(SERVICE_STOPPING);

        // A member that owns no storage, or has no other owner to hand partitions to, stops at
        // once. Otherwise ownership is disabled so the distribution moves its partitions away, and
        // checkDistribution stops it once none remain.
        if (!isOwnershipEnabled() || getOwnershipOtherMemberSet(null).isEmpty())
            {
            // no one to distribute to - stop immediately
            stop();
            }
        else
            {
            // stop owning partitions; the remaining ones will be transferred
            setOwnershipEnabled(false);
            }
        }

    /**
    * Process the OwnershipRequest and respond with the array of the primary
    * owner ids indexed by partition, or null if the ownership cannot be
    * determined.
    */
    public void onOwnershipRequest(PartitionedService$OwnershipRequest msgRequest) {
        publishTransitionalOwnership();

        Grid$Response response = (Grid$Response) instantiateMessage("Response");
        response.respondTo(msgRequest);

        // The ownership cannot be reported while an owner is leaving or a transfer is running. The
        // sender receives null.
        if (getOwnershipLeavingMembers(null).isEmpty() &&
            !isTransferInProgress())
            {
            boolean fRestore = msgRequest.isRestore();
            if (fRestore)
                {
                // restore the orphaned partitions from backup
                if (getBackupCount() > 0)
                    {
                    // Restoring from backup is pointless with no backups, so the restore round
                    // does nothing.
                    restoreOrphans();
                    }
                }
            else
                {
                int[] aiOwnerThat = msgRequest.getRequestAssignments();
                if (aiOwnerThat != null)
                    {
                    // fix any conflicts with the remote member
                    calculateOwnershipConflicts(msgRequest.getFromMember().
                        getId(), aiOwnerThat, msgRequest.getRequestCount(),
                            null);
                    }
                }

            int[][] aaiOwner = getPartitionAssignments();
            int cPartitions  = getPartitionCount();
            int[] aiOwner    = new int[cPartitions];

            for (int iPartition = 0; iPartition < cPartitions; iPartition++)
                {
                // Only the primary column is sent back, indexed by partition.
                aiOwner[iPartition] = aaiOwner[iPartition][0];
                }

            response.setValue(aiOwner);
            }
        else
            {
            _trace("Unable to determine the ownership", 4);

            response.setValue(null);
            }
        post(response);
        }

    /**
    * Prepare the partition storage to be owned by this member.
    * The default implementation does nothing.
    *
    * @param iPartition  the partition id
    * @param iBackup     0 for the primary storage, otherwise the 1-based
    *                    index of the backup storage
    */
    protected void preparePartition(int iPartition, int iBackup) {
        }

    /**
    * Receive the partition content carried by the specified TransferRequest.
    * The default implementation does nothing.
    */
    protected void receivePartition(int iPartition, int iBackup, PartitionedService$TransferRequest msgRequest) {
        }

    public void registerContention(com.tangosol.net.partition.PartitionSet partitions) {
        int iPartition = partitions.next(0);
        while (iPartition >= 0)
            {
            registerContention(iPartition);
            iPartition = partitions.next(iPartition + 1);
            }
    }

    /**
    * Release the partition and any resources allocated for the partition.
    * The default implementation does nothing.
    *
    * @param iPartition  the partition id
    * @param iBackup     0 for the primary storage, otherwise the 1-based
    *                    index of the backup storage
    */
    protected void releasePartition(int iPartition, int iBackup) {
        }

    /**
    * Report the current contentions for the partitions of this service.
    * This method is meant for debugging and diagnostics purposes.
    */
    public java.lang.String reportContentions() {
        StringBuffer sb = new StringBuffer();
        PartitionedService$Contention[] aContention = getPartitionContention();

        for (int i = 0, c = getPartitionCount(); i < c; i++)
            {
            PartitionedService$Contention contention = aContention[i];
            if (contention != null)
                {
                sb.append("\n*** ").append(contention);
                }
            }

        return sb.toString();
    }

    public java.lang.String reportVulnerability(int nMember, boolean fVerbose) {
        if (getBackupCount() == 0)
            {
            return "No backup";
            }

        StringBuffer sbEndangered = new StringBuffer();
        StringBuffer sbVulnerable = new StringBuffer();
        int cEndangered = 0;
        int cVulnerable = 0;

        for (int iPartition = 0, cPartitions = getPartitionCount();
             iPartition < cPartitions; iPartition++)
            {
            Member memberPrimary = getPrimaryOwner(iPartition);
            if (memberPrimary != null && memberPrimary.getId() == nMember)
                {
                // Only partitions whose primary is the given member are reported. Endangered means
                // no backup owner at all.
                if (getBackupOwners(iPartition).isEmpty())
                    {
                    sbEndangered.append(',').append(iPartition);
                    cEndangered++;
                    }
                else if (isPartitionVulnerable(iPartition))
                    {
                    sbVulnerable.append(',').append(iPartition);
                    cVulnerable++;
                    }
                }
            }
        StringBuffer sb = new StringBuffer();

        sb.append("*** Endangered partitions: (").append(cEndangered).append(") ");
        if (fVerbose && sbEndangered.length() > 0)
            {
            sb.append(sbEndangered.substring(1));
            }

        sb.append("\n*** Vulnerable partitions: (").append(cVulnerable).append(") ");
        if (fVerbose && sbVulnerable.length() > 0)
            {
            sb.append(sbVulnerable.substring(1));
            }

        return sb.toString();
    }

    public java.lang.String reportVulnerability(boolean fVerbose) {
        if (getBackupCount() == 0)
            {
            return "No backup";
            }

        StringBuffer sbEndangered = new StringBuffer();
        StringBuffer sbVulnerable = new StringBuffer();
        int          cEndangered  = 0;
        int          cVulnerable  = 0;

        for (int iPartition = 0, cPartitions = getPartitionCount();
             iPartition < cPartitions; iPartition++)
            {
            // Every partition is checked here, not just one member's. A partition with no primary
            // or no backup owner is endangered, and any other vulnerable partition is listed as
            // vulnerable.
            if (getPrimaryOwner(iPartition) == null || getBackupOwners(iPartition).isEmpty())
                {
                sbEndangered.append(',').append(iPartition);
                cEndangered++;
                }
            else if (isPartitionVulnerable(iPartition))
                {
                sbVulnerable.append(',').append(iPartition);
                cVulnerable++;
                }
            }
        StringBuffer sb = new StringBuffer();
        if (cVulnerable > 0)
            {
            sb.append("Vulnerability is ")
              .append(isVulnerabilityAvoidable(getOwnershipMemberSet()) ? "avoidable" : "unavoidable");
            }

        sb.append("\n*** Endangered partitions: (").append(cEndangered).append(") ");
        if (fVerbose && sbEndangered.length() > 0)
            {
            sb.append(sbEndangered.substring(1));
            }

        sb.append("\n*** Vulnerable partitions: (").append(cVulnerable).append(") ");
        if (fVerbose && sbVulnerable.length() > 0)
            {
            sb.append(sbVulnerable.substring(1));
            }
        return sb.toString();
    }

    /**
    * Setter for property BackupCount.<p>
    * The number of backup copies of each partition.
    */
    protected void setBackupCount(int cBackups) {
        _assert(!isAcceptingClients(),
                "The backup count is immutable once the service has started");

        __m_BackupCount = cBackups;
    }

    /**
    * Setter for property DistributionAggressiveness.<p>
    * The value is never less than 1.
    */
    public void setDistributionAggressiveness(int iFactor) {
        // Values below 1 become 1. This keeps the divisor in onTransferRequestCompleted from being
        // zero or negative.
        __m_DistributionAggressiveness =  Math.max(iFactor, 1);
    }

    /**
    * Setter for property DistributionNextMillis.<p>
    * Same scale as Base.getSafeTimeMillis().
    */
    public void setDistributionNextMillis(long ltMillis) {
        __m_DistributionNextMillis = ltMillis;
    }

    /**
    * Setter for property DistributionRepeatMillis.<p>
    * Number of milliseconds between repeated distribution attempts.
    */
    public void setDistributionRepeatMillis(int cMillis) {
        __m_DistributionRepeatMillis = cMillis;
    }

    /**
    * Setter for property DistributionStrategy.
    */
    protected void setDistributionStrategy(DistributionStrategy strategy) {
        __m_DistributionStrategy = strategy;
    }

    /**
    * Setter for property DistributionSynchronized.
     */
    protected void setDistributionSynchronized(boolean fSync) {
        __m_DistributionSynchronized = fSync;
    }

    /**
    * Configure the KeyAssociator for this Service.
    * 
    * @throws IllegalStateException if the service is already running
    */
    protected void setKeyAssociator(com.tangosol.net.partition.KeyAssociator associator) {
        if (isAcceptingClients())
            {
            throw new IllegalStateException("Service is already running");
            }

        __m_KeyAssociator = associator;
    }

    /**
     * Configure the KeyPartitioningStrategy for this Service.
     * 
     * @throws IllegalStateException if the service is already running
    */
    protected void setKeyPartitioningStrategy(com.tangosol.net.partition.KeyPartitioningStrategy strategy) {
        if (isAcceptingClients())
            {
            throw new IllegalStateException("Service is already running");
            }

        __m_KeyPartitioningStrategy =  strategy;
    }

    /**
    * Setter for property KeyToBinaryConverter.
    */
    public void setKeyToBinaryConverter(PartitionedService$ConverterKeyToBinary pKeyToBinaryConverter) {
        __m_KeyToBinaryConverter = pKeyToBinaryConverter;
    }

    /**
    * Setter for property OwnershipEnabled.
    */
    protected void setOwnershipEnabled(boolean fEnabled) {
        __m_OwnershipEnabled = fEnabled;
    }

    /**
    * Setter for property OwnershipInProgress.
    */
    public void setOwnershipInProgress(int c) {
        __m_OwnershipInProgress = c;
    }

    /**
    * Setter for property PartitionAssignmentStrategy.
    * 
    * @param strategy  the partition assignment strategy to use
    * 
    * @throws IllegalStateException if the service is already running
    */
    protected void setPartitionAssignmentStrategy(com.tangosol.net.partition.PartitionAssignmentStrategy strategy) {
        if (isAcceptingClients())
            {
            throw new IllegalStateException("Service is already running");
            }

        __m_PartitionAssignmentStrategy =  strategy;
    }

    /**
    * Setter for property PartitionAssignments.
    */
    protected void setPartitionAssignments(int[][] aai) {
        __m_PartitionAssignments = aai;
    }

    /**
    * Setter for property PartitionConfigMap.
    */
    protected void setPartitionConfigMap(PartitionedService$PartitionConfig$Map mapConfig) {
        __m_PartitionConfigMap = mapConfig;
    }

    protected void setPartitionControl(int i, PartitionedService$PartitionControl control) {
        getPartitionControl()[i] =  control;
    }

    protected void setPartitionControl(PartitionedService$PartitionControl[] control) {
        __m_PartitionControl = control;
    }

    /**
    * Setter for property PartitionCount.
    */
    protected void setPartitionCount(int cPartitions) {
        _assert(!isAcceptingClients(),
                "The partition count is immutable once the service has started");

        __m_PartitionCount = cPartitions;
    }

    /**
    * Setter for property PartitionListener.
    */
    protected void setPartitionListener(com.tangosol.net.partition.PartitionListener listener) {
        __m_PartitionListener = listener;
    }

    /**
    * Setter for property TransferControl.
    */
    protected void setTransferControl(PartitionedService$TransferControl control) {
        __m_TransferControl = control;
    }

    /**
    * Setter for property TransferThreshold.
    */
    protected void setTransferThreshold(int cbThreshold) {
        __m_TransferThreshold = cbThreshold;
    }

    /**
    * Transfer the ownership of the backup copies of the specified partitions
    * to another member.
    * 
    * The specified partitions are locked prior to the ownership transfer and
    * any partition that could not be locked in time is removed from the
    * supplied set, as is any partition that did not fit into the transfer.
    *
    * @param member        the member
    * @param setPartition  the partitions to move
    * @param iBackup       the 1-based index of the backup to move
    * @param cPartsLimit   the max number of partitions to transfer at once
    *
    * @return the number of partitions transferred
    */
    public int transferBackup(com.tangosol.coherence.component.net.Member member, com.tangosol.net.partition.PartitionSet setPartition, int iBackup, int cPartsLimit)
        {
        PartitionedService$TransferControl    ctrlTransfer   = getTransferControl();
        PartitionedService$PartitionControl[] aCtrlPartition = getPartitionControl();
        int                    cbThreshold   = getTransferThreshold();
        int                    cSent         = 0;
        int                    cPartitions;

        long cContendMillis = getDistributionContendMillis();

        // lock the partitions; the wait time is halved after every failed lock
        for (int iPartition = setPartition.next(0); iPartition >= 0;
                iPartition = setPartition.next(iPartition + 1))
            {
            if (aCtrlPartition[iPartition].lock(cContendMillis,
                    PartitionedService$PartitionControl.LOCK_BACKUP_XFER_OUT))
                {
                cContendMillis = 0L;
                }
            else
                {
                setPartition.remove(iPartition);
                // Only the first lock waits the full contend time. After any success the wait
                // drops to 0, so the rest are only tried. Each failure halves the remaining wait.
                // Example: 100 → fail → 50 → fail → 25.
                cContendMillis >>= 1;
                }
            }

        if (setPartition.cardinality() != 0)
            {
            ctrlTransfer.prepareBackupTransfer(member,
                    cbThreshold, Math.min(cPartsLimit, cPartitions = setPartition.cardinality()));

            for (int iPartition = setPartition.next(0); iPartition >= 0;
                    iPartition = setPartition.next(iPartition + 1))
                {
                if (ctrlTransfer.isTransferFull())
                    {
                    setPartition.remove(iPartition);
                    }
                else
                    {
                    // cPartitions was assigned inside the prepareBackupTransfer call to
                    // the count still locked. The last-transfer flag is set only when every
                    // remaining partition fits.
                    transferPartition(iPartition, iBackup, ++cSent == cPartitions);
                    }

                // Backup partitions are unlocked right after being queued, whether sent or
                // dropped. Primary ones stay locked until the response arrives.
                aCtrlPartition[iPartition].unlock();
                }

            _trace("Transferring " + (ctrlTransfer.getTransferredBytes()/1024)
                  + "KB of backup[" + iBackup
                  + "] for " + setPartition
                  + " to member " + member.getId(), 5);

        }

        return cSent;
    }

    /**
    * Exit the specified pinned partitions.
    *
    * @param partitions  the pinned partitions
    */
    protected void unpinPartitions(com.tangosol.net.partition.PartitionSet partitions) {
        // This must match pinOwnedPartitions, which entered the partitions only while the daemon
        // pool was running.
        if (getDaemonPool().isStarted())
            {
            PartitionedService$PartitionControl[] aControl     = getPartitionControl();
            int                nPartition = partitions.next(0);

            while (nPartition >= 0)
                {
                aControl[nPartition].exit();
                nPartition = partitions.next(nPartition + 1);
                }
            }
        }

    protected void __initPrivate() {
        super.__initPrivate();
    }

    /**
    * Assign a new owner of the partition, but don't modify the PartitionConfig
    * map.
    *
    * @param iPartition  the partition id
    * @param iStore      the 0-based index of the storage to re-assign
    * @param nMember     the new owner, 0 for no owner
    */
    protected void assignPartitionOwner(int iPartition, int iStore, int nMember) {
        // The primary slot is changed copy-on-write: both the outer and the inner array are cloned
        // and swapped in through the volatile field. Backup slots are written in place on the
        // shared inner array.
        int[][] aaiOwner = getPartitionAssignments();
        int[] aiOwner    = aaiOwner[iPartition];
        if (iStore == 0)
            {
            // the primary assignment is changed on a copy
            aaiOwner = aaiOwner.clone();
            aiOwner  = aiOwner.clone();
            aaiOwner[iPartition] = aiOwner;
            }

        aiOwner[iStore] = nMember;
        setPartitionAssignments(aaiOwner);

        // Contention profiles are only meaningful for the current primary owner, so they are
        // dropped whenever a member takes the primary. Setting it to 0 keeps the profile.
        if (iStore == 0 && nMember > 0)
            {
            // new primary owner; clear the contention profile
            clearContention(iPartition);
            }
        }

    protected void onServiceStopping() {
        }

    /**
    * Calculate and return a PartitionSet of the partitions owned by the
    * specified member at the specified storage index.
    *
    * @param member  an optional member; null selects the orphaned partitions
    * @param iStore  the 0-based storage index to calculate the
    *                partitions for
    *
    * @return the PartitionSet owned by the specified member
    */
    public com.tangosol.net.partition.PartitionSet calculatePartitionSet(com.tangosol.net.Member member, int iStore) {
        _assert(iStore <= getBackupCount());

        int[][]         aaiOwner   = getPartitionAssignments();
        int             cPartitions = aaiOwner.length;
        // A null member selects the partitions unowned at this store.
        int             nMember    = member == null ? 0 : member.getId();
        PartitionSet partitions = new PartitionSet(cPartitions);

        for (int iPartition = 0; iPartition < cPartitions; iPartition++)
            {
            if (aaiOwner[iPartition][iStore] == nMember)
                {
                partitions.add(iPartition);
                }
            }

        return partitions;
        }

    /**
    * Clear the contention profile for the partition.
    *
    * @param iPartition the partition
    */
    public void clearContention(int iPartition) {
        PartitionedService$Contention[] aContention = getPartitionContention();
        // Every access to the same partition maps to the same common monitor. The identity hash of
        // the array plus the partition id selects it, so different partitions usually lock
        // different monitors.
        Object oMonitor = Base.getCommonMonitor(System.identityHashCode(aContention) + iPartition);

        PartitionedService$Contention contention;
        synchronized (oMonitor)
            {
            contention = aContention[iPartition];
            if (contention != null)
                {
                aContention[iPartition] = null;
                }
            }

        // clear the contention without holding the monitor
        if (contention != null)
            {
            // The slot is nulled under the monitor and the profile is cleared afterwards, so a
            // concurrent registerContention creates a fresh profile instead of incrementing one
            // being cleared.
            contention.clear();
            }
        }

    /**
    * Collect the primary partitions of this member that have no owner for
    * the specified backup.
    */
    public com.tangosol.net.partition.PartitionSet collectEndangeredPartitions(int iBackup) {
        int[][]  aaiOwner    = getPartitionAssignments();
        int      cPartitions = aaiOwner.length;
        int      nMemberThis = getThisMember().getId();
        PartitionSet setEndangered = new PartitionSet(cPartitions);

        for (int iPartition = 0; iPartition < cPartitions; iPartition++)
            {
            if (aaiOwner[iPartition][0] == nMemberThis &&
                aaiOwner[iPartition][iBackup] == 0)
                {
                setEndangered.add(iPartition);
                }
            }
        return setEndangered;
        }

    /**
    * Collect the primary partitions owned by this member that are vulnerable.
    */
    public com.tangosol.net.partition.PartitionSet collectVulnerablePartitions() {
        int[][]  aaiOwner    = getPartitionAssignments();
        int      cPartitions = aaiOwner.length;
        PartitionSet setVulnerable = new PartitionSet(cPartitions);

        for (int iPartition = 0; iPartition < cPartitions; iPartition++)
            {
            if (isPrimaryOwner(iPartition)
                && isPartitionVulnerable(iPartition))
                {
                setVulnerable.add(iPartition);
                }
            }
        return setVulnerable;
        }

    /**
    * Compare this member's importance with the specified Member's importance.
    * 
    * @param memberThat  a non-null Member to compare
    * 
    * @return a negative number, zero, or a positive number indicating that
    *         this Member is less important, the same importance, or more
    *         important the specified member
    */
    public int compareImportance(Member memberThat) {
        boolean fThisOwnership     = isOwnershipEnabled();
        boolean fThatOwnership     = getOwnershipMemberSet().contains(memberThat);

        int     iResult = super.compareImportance(memberThat);
        if (iResult == 0 && fThisOwnership ^ fThatOwnership)
            {
            // This applies only when the super class ties and exactly one side owns storage. The
            // storage owner wins, scaled by a positive service-weight. Example: weight 3 gives ±3.
            iResult = fThisOwnership ? 1 : -1;

            XmlElement  xmlCfg = getServiceConfig();
            if (xmlCfg != null)
                {
                int  nWeight = xmlCfg.getSafeElement("service-weight").getInt();
                if (nWeight > 0)
                    {
                    iResult *= nWeight;
                    }
                }
            }

        return iResult;
    }

    /**
    * Return the read exception of the request; if the application edition
    * check failed, a LicenseException for the feature is returned instead.
    */
    protected Throwable ensureSupport(DistributedCacheRequest msgRequest, String sFeature) {
        Throwable e = msgRequest == null ? null
                : msgRequest.getReadException();
        // Substitution happens only when the request has a read exception and the edition check
        // has failed. Otherwise the read exception, possibly null, is returned unchanged.
        if (e != null && getMsgCAE() != null)
            {
            e = new LicenseException(sFeature + ": " + getMsgCAE());
            }
        return e;
    }

    /**
    * Fire a partition event for a single partition (or all partitions
    * when nPartition is -1) to the configured PartitionListener.
    */
    protected void firePartitionEvent(int nEventId, int nPartition, com.tangosol.coherence.component.net.Member memberFrom, com.tangosol.coherence.component.net.Member memberTo) {
        PartitionSet partitions = new PartitionSet(getPartitionCount());
        if (nPartition == -1)
            {
            // -1 selects every partition.
            partitions.fill();
            }
        else
            {
            partitions.add(nPartition);
            }
        firePartitionEvent(nEventId, partitions, memberFrom, memberTo);
        }

    /**
    * Determine the primary owner of a particular key.
    * 
    * @param oKey  the key
    * 
    * @return the primary owner member for the key, or null if there is no
    *         such member
    */
    public com.tangosol.net.Member getKeyOwner(Object oKey) {
        // The key is converted to Binary with the service's converter first. The owner therefore
        // depends on the same conversion that is used for partitioning.
        return getPrimaryOwner((Binary) getKeyToBinaryConverter().convert(oKey));
    }

    /**
    * Calculate the partition ID for the specified key: the int decoration
    * of the key if present, otherwise its natural partition.
    * 
    * @param binKey  the key
    * 
    * @return the partition number (0 for a null key)
    */
    public int getKeyPartition(com.tangosol.util.Binary binKey) {
        // An int decoration on the key takes precedence over the natural partition, and a null key
        // maps to partition 0. The decoration value is used unchecked.
        return binKey == null
            ? 0
            : ExternalizableHelper.isIntDecorated(binKey)
                ? ExternalizableHelper.extractIntDecoration(binKey)
                : binKey.calculateNaturalPartition(getPartitionCount());
        }

    /**
    * Return the set of ownership members other than the local member.
    * 
    * @param setOwners  the current ownership member set or null for the
    *                   actual service ownership member set
    * 
    * @return a DependentMemberSet of the owners without the local member
    */
    public com.tangosol.coherence.component.net.MemberSet getOwnershipOtherMemberSet(com.tangosol.coherence.component.net.MemberSet setOwners) {
        DependentMemberSet setOthers = new DependentMemberSet();
        setOthers.setBaseSet(setOwners == null ? getOwnershipMemberSet() : setOwners);
        setOthers.addAll();
        setOthers.remove(getThisMember());
        return setOthers;
    }

    /**
    * Overridden to cut the wait time to the next scheduled distribution
    * check.
    */
    public long getWaitMillis() {
        long cWait1 = super.getWaitMillis();
        long ldtNow = Base.getSafeTimeMillis();
        // The wait to the next distribution check is never below 1 ms. A super wait of 0 or less
        // is treated as "no limit". Example: super 1000 with a check due in 200 ms gives 200, and
        // a check already past due gives 1.
        long cWait2 = Math.max(1, getDistributionNextMillis() - ldtNow);

        return cWait1 <= 0 ? cWait2 : Math.min(cWait1, cWait2);
        }

    /**
    * Returns true if the action policy allows the distribution.
    */
    public boolean isDistributionAllowed() {
        return getActionPolicy().
                isAllowed(this, com.tangosol.net.PartitionedService.PartitionedAction.DISTRIBUTE);
        }

    /**
    * Returns true if the action policy allows restoring partitions.
    */
    public boolean isRestorePartitionAllowed() {
        return getActionPolicy().
                isAllowed(this, com.tangosol.net.PartitionedService.PartitionedAction.RESTORE);
        }

    /**
    * Periodical notification that is used to finalize the startup and
    * initiate partition distribution.
    */
    protected void onNotify() {
        super.onNotify();
        
        if (!isExiting())
            {
            long lTime = Base.getLastSafeTimeMillis();
            // The comparison uses the last safe time rather than a fresh one. A
            // DistributionNextMillis of 0 therefore fires on the first notify, and Long.MAX_VALUE
            // never fires.
            if (lTime >= getDistributionNextMillis())
                {
                if (isAcceptingOthers())
                    {
                    checkDistribution();
                    }
                else if (isRunning())
                    {
                    // A member still starting is not yet accepting others. The same timer drives
                    // finalizeStartup retries until startup completes.
                    finalizeStartup();
                    }
                }
            }
        }

    public void onNotifyServiceJoined(Member member) {
        super.onNotifyServiceJoined(member);

        if (isAcceptingClients() && isOwnershipEnabled())
            {
            // postpone the next distribution check
            setDistributionNextMillis(Base.getSafeTimeMillis()
                + getDistributionRepeatMillis());
            }
        }

    public void onNotifyServiceLeft(Member member) {
        super.onNotifyServiceLeft(member);

        if (isAcceptingClients()
            && getServiceState() != SERVICE_STOPPING)
            {
            MemberSet setOwners = getOwnershipMemberSet();
            // When the last owner leaves, resetPartitionConfig runs. This member then becomes
            // primary for everything if it owns storage, and otherwise every partition becomes
            // unowned.
            if (setOwners.isEmpty())
                {
                // no ownership-enabled members remain
                resetPartitionConfig();
                }
            else
                {
                // remove the ownership of the departed members
                validatePartitionAssignments(setOwners);

                if (isOwnershipEnabled())
                    {
                    publishTransitionalOwnership();

                    // schedule the distribution without delay
                    setDistributionNextMillis(0);
                    }
                }
            }
        }

    public void onOwnershipRequestCompleted(int cConflicts, boolean fRestore) {
        // -1 means nothing is rescheduled. That happens for a conflict-free round while the
        // service is not in SERVICE_STARTED, and after the restore request is posted, whose own
        // completion does the rescheduling.
        int cDelay = -1;
        if (cConflicts == 0)
            {
            if (getServiceState() == SERVICE_STARTED)
                {
                // only the ownership senior issues the ownership requests
                _assert(getThisMember() == getOwnershipSenior());

                if (fRestore)
                    {
                    assignOrphans();

                    // check the distribution immediately
                    cDelay = 0;
                    }
                else
                    {
                    // This is the first phase of a two-phase check. A conflict-free non-restore
                    // round is followed by a restore round sent to all owners, and only a
                    // conflict-free restore round lets the senior assign the remaining orphans to
                    // itself.
                    PartitionedService$OwnershipRequest msg =
                            (PartitionedService$OwnershipRequest)
                            instantiateMessage("OwnershipRequest");
                    msg.setToMemberSet(getOwnershipMemberSet());
                    msg.setRestore(true);
                    post(msg);
                    }
                }
            }
        else
            {
            // retry after a short delay
            cDelay = 500;
            }

        if (cDelay >= 0)
            {
            // OwnershipInProgress encodes the attempt count by its sign. checkDistribution sets it
            // to -n + 1 when posting a request, and a conflict here negates it. Example: 0 → 1
            // (posted) → -1 (conflict) → 2 (posted) → -2 → 3. A round with no conflicts resets it
            // to 0, so the magnitude counts consecutive attempts.
            setOwnershipInProgress(cConflicts <= 0 ? 0 : -getOwnershipInProgress());
            setDistributionNextMillis(Base.getSafeTimeMillis() + cDelay);
            }
        }

    /**
    * Remove from the specified set the partitions that are not primary owned
    * by this member (or could not be entered) and return them; the rest
    * stay entered when the daemon pool is running.
    */
    protected com.tangosol.net.partition.PartitionSet pinOwnedPartitions(com.tangosol.net.partition.PartitionSet partitions) {
        boolean fConcurrent = getDaemonPool().isStarted();
        PartitionSet partsOther = null;

        for (int iPartition = partitions.next(0); iPartition >= 0;
                iPartition = partitions.next(iPartition + 1))
            {
            boolean fEntered = false;
            // Partitions are entered only while the daemon pool runs, and unpinPartitions exits
            // only under the same condition. The two must stay paired.
            if ((fConcurrent && !(fEntered = enterPartition(iPartition)))
                    || !isPrimaryOwner(iPartition))
                {
                if (partsOther == null)
                    {
                    partsOther = new PartitionSet(getPartitionCount());
                    }
                partsOther.add(iPartition);
                // Removing the current index is safe because the next lookup starts from
                // iPartition + 1. The set handed back is null when every partition was kept.
                partitions.remove(iPartition);

                if (fEntered)
                    {
                    // A partition that was entered but is not primary owned is exited immediately,
                    // so only the partitions left in the set stay pinned.
                    exitPartition(iPartition);
                    }
                }
            }
        return partsOther;
        }

    /**
    * Reflect the specified ownership of a particular partition in the
    * PartitionConfigMap.
    *
    * @param iPartition  the partition id
    * @param iStore      the 0-based index of the storage to update
    * @param nOwner      the new owner, 0 for no owner
    */
    public void publishPartitionOwnership(int iPartition, int iStore, int nOwner) {
        Ownership owners = getPartitionConfig(iPartition);
        owners.setOwner(iStore, nOwner);
        putPartitionConfig(iPartition, owners);
        }

    protected void putPartitionConfig(java.util.Map mapOwners) {
        getPartitionConfigMap().putAll(mapOwners);
        }

    /**
    * Register a contention for the partition: create the contention profile
    * or increment its access count.
    *
    * @param iPartition  the partition id
    */
    public void registerContention(int iPartition) {
        PartitionedService$Contention[] aContention = getPartitionContention();
        Object oMonitor = Base.getCommonMonitor(System.identityHashCode(aContention) + iPartition);

        synchronized (oMonitor)
            {
            PartitionedService$Contention contention = aContention[iPartition];
            if (contention == null)
                {
                // A new profile starts with the access count of a fresh Contention. Only
                // subsequent registrations increment it.
                aContention[iPartition] = contention = new PartitionedService$Contention();
                contention.setPartition(iPartition);
                }
            else
                {
                contention.setAccessCount(contention.getAccessCount() + 1);
                }
            }
        }

    /**
    * Report the partition ownership information for the specified partition.
    */
    public java.lang.String reportPartitionOwnership(int iPartition) {
        StringBuffer sb = new StringBuffer("Partition ").append(iPartition).append(": ");

        int[] aiOwner = getPartitionAssignments()[iPartition];
        Ownership owners = getPartitionConfig(iPartition);
        for (int i = 0, c = getBackupCount() + 1; i < c;  i++)
            {
            int nOwnerLocal  = aiOwner[i];
            int nOwnerGlobal = owners.getOwner(i);

            if (i == 0)
                {
                sb.append("owner=");
                }
            else
                {
                sb.append(", backup[").append(i).append("]=");
                }
            sb.append(nOwnerLocal);

            if (nOwnerLocal != nOwnerGlobal)
                {
                sb.append("?global=").append(nOwnerGlobal);
                }
            }
        return sb.toString();
        }

    public void shutdown() {
        if (getThread() == Thread.currentThread())
            {
            super.shutdown();
            }
        else
            {
            // A caller on another thread waits up to 5000 ms for the service to finish starting or
            // to stop, using a busy loop with Thread.yield(). After that it stops the service
            // instead of shutting it down.
            final long MAX_TIMEOUT = 5000;
            long       ldtTimeout  = Base.getSafeTimeMillis() + MAX_TIMEOUT;

            do
                {
                if (!isStarted()
                        || isAcceptingOthers()
                        || getServiceState() >= SERVICE_STOPPED)
                    {
                    super.shutdown();
                    return;
                    }

                Thread.yield();
                }
            while (Base.getSafeTimeMillis() <= ldtTimeout);

            _trace("Timeout during shutdown; stopping service " + this, 2);
            this.stop();
            }
        }

    /**
    * Synchronize the local ownership assignment with the PartitionConfigMap
    * for the specified partition and storage.
    *
    * @param iPartition  the partition id
    * @param iStore      the 0-based index of the storage to synchronize
    *
    * @return false if this member is gaining or losing the ownership;
    *         true otherwise
    */
    protected boolean syncPartitionAssignment(int iPartition, int iStore) {
        Ownership owners = getPartitionConfig(iPartition);

        if (owners == null)
            {
            throw new IllegalStateException("Missing the ownership data for partition " + iPartition);
            }
        else
            {
            int nOwnerLocal = getPartitionAssignments()[iPartition][iStore];
            int nOwnerGlobal = owners.getOwner(iStore);

            if (nOwnerLocal != nOwnerGlobal)
                {
                int nThisMember = getThisMember().getId();
                // Ownership that this member is gaining or losing is left to the transfer protocol
                // and is not reset here.
                if (nOwnerLocal == nThisMember || nOwnerGlobal == nThisMember)
                    {
                    // this member is in the process of gaining
                    // or losing the ownership
                    return false;
                    }
                // A published owner that is no longer a service member is treated as no owner.
                if (!getServiceMemberSet().contains(nOwnerGlobal))
                    {
                    // the global owner is not a service member
                    nOwnerGlobal = 0;
                    }
                if (nOwnerLocal != nOwnerGlobal)
                    {
                    assignPartitionOwner(iPartition, iStore, nOwnerGlobal);
                    _trace("The " + (iStore == 0 ? "primary" : "backup")
                        + " ownership for partition " + iPartition
                        + " has been reset from " + nOwnerLocal
                        + " to " + nOwnerGlobal, 4);
                    }
                }
            }
        return true;
        }

    /**
    * Transfer the specified partition storage to the target member of the
    * TransferControl by assigning it the ownership.
    *
    * @param iPartition     the partition id
    * @param iStore         the 0-based index of the storage
    * @param fLastTransfer  true if this is the last partition of the transfer
    */
    protected void transferPartition(int iPartition, int iStore, boolean fLastTransfer) {
        assignPartitionOwner(iPartition, iStore,
                getTransferControl().getToMember().getId());

        // send the storage; a primary transfer answers the DistributionRequest
        PartitionedService$TransferControl ctrlTransfer = getTransferControl();
        PartitionedService$TransferRequest msg = (PartitionedService$TransferRequest) instantiateMessage("TransferRequest");
        if (iStore == 0)
            {
            msg.respondTo(ctrlTransfer.getDistributionRequest());
            }
        else
            {
            msg.addToMember(ctrlTransfer.getToMember());
            }
        msg.setPartition(iPartition);
        msg.setStore(iStore);
        msg.setLastTransfer(fLastTransfer);
        ctrlTransfer.onTransmitStarted(msg);
        post(msg);
        }

    /**
    * Transfer the primary ownership of the specified partitions to another
    * member.
    *
    * @param member       the member to transfer ownership to
    * @param msgRequest   the request message that initiated the primary
    *                     transfer
    * @param setPartition the partitions to transfer; upon return it contains
    *                     the partitions actually transferred
    * @param cPartsLimit  the max number of partitions to transfer at
    *                     once
    *
    * @return the number of partitions transferred
    */
    public int transferPrimary(com.tangosol.coherence.component.net.Member member, com.tangosol.coherence.component.net.message.RequestMessage msgRequest, com.tangosol.net.partition.PartitionSet setPartition, int cPartsLimit)
        {
        PartitionedService$TransferControl    ctrlTransfer   = getTransferControl();
        int                cbThreshold    = getTransferThreshold();

        ctrlTransfer.preparePrimaryTransfer(msgRequest, cbThreshold);

        int                cSent          = 0;
        int                cLocked        = 0;
        // The array is sized by the limit, and the loop below stops once cLocked reaches
        // cPartsLimit, so it never overflows.
        int[]              aiTransfer     = new int[cPartsLimit];
        PartitionedService$PartitionControl[] aCtrlPartition = getPartitionControl();
        long               cContendMillis = getDistributionContendMillis();

        // lock up to cPartsLimit partitions; the wait time is halved after every failed lock
        for (int iPartition = setPartition.next(0); iPartition >= 0 && cLocked < cPartsLimit;
                iPartition = setPartition.next(iPartition + 1))
            {
            if (aCtrlPartition[iPartition].lock(cContendMillis,
                    PartitionedService$PartitionControl.LOCK_PRIMARY_XFER_OUT))
                {
                aiTransfer[cLocked++] = iPartition;
                cContendMillis = 0L;
                }
            else
                {
                // The same halving as in transferBackup: one success drops the wait to 0 for the
                // remaining partitions.
                cContendMillis >>= 1;
                }
            }

        // the set is refilled with the partitions actually transferred
        setPartition.clear();

        for (int i = 0; i < cLocked; i++)
            {
            int iPartition = aiTransfer[i];
            if (ctrlTransfer.isTransferFull())
                {
                // A partition that no longer fits is unlocked and left out of the refilled set.
                aCtrlPartition[iPartition].unlock();
                }
            else
                {
                firePartitionEvent(PartitionEvent.PARTITION_TRANSMIT_BEGIN, iPartition, getThisMember(), member);
                // Partitions that are sent keep their LOCK_PRIMARY_XFER_OUT lock.
                // onTransferRequestCompleted releases it on commit, or on rollback for those
                // reclaimed.
                transferPartition(iPartition, 0, ++cSent == cLocked);
                setPartition.add(iPartition);
                }
            }

        return cSent;
        }

    public static java.lang.Class get_CLASS() {
        Class clz;
        try
            {
            clz = Class.forName("com/tangosol/coherence/component/util/daemon/queueProcessor/service/grid/PartitionedService".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        return clz;
        }

    /**
     * Return the number of primary owners that have at least one partition
     * with a missing backup.
     */
    public int calculateEndangeredMembers()
        {
        int[][] aaiOwner    = getPartitionAssignments();
        int     cPartitions = aaiOwner.length;
        int     cBackups    = getBackupCount();

        HashSet setId = new HashSet();
        for (int iPartition = 0; iPartition < cPartitions; iPartition++)
          {
          int[] aiOwner = aaiOwner[iPartition]; // 0-primary; 1-first backup; 2-second backup...

          for (int j = 1; j <= cBackups; j++)
            {
            if (aiOwner[j] == 0)
              {
              // the backup is missing; the primary owner is endangered
              setId.add(Base.makeInteger(aiOwner[0]));
              }
            }
          }

        return setId.size();
        }

    /**
    * Return the set of partitions owned by this member.
    *
    * @param fPrimary  true to return the set of primary partitions, otherwise
    *                  the set of backup partitions
    *
    * @return the set of owned partitions, or null for a backup set when the
    *         backup count is zero
    */
    public com.tangosol.net.partition.PartitionSet collectOwnedPartitions(boolean fPrimary) {
        Member       memberThis = getThisMember();
        PartitionSet setOwned;
        if (fPrimary)
            {
            setOwned = calculatePartitionSet(memberThis, 0);
            }
        else
            {
            int cBackups = getBackupCount();
            if (cBackups == 0)
                {
                setOwned = null;
                }
            else
                {
                setOwned = calculatePartitionSet(memberThis, 1);
                // The backup set is the union of all backup slots. It is null, not empty, when
                // there are no backups.
                for (int iStore = 2; iStore <= cBackups; iStore++)
                    {
                    setOwned.add(calculatePartitionSet(memberThis, iStore));
                    }
                }
            }
        return setOwned;
    }

    /**
    * Transition to the state of accepting clients.
    */
    protected void finalizeAcceptingClients() {
        // The status is raised from PENDING (set in onEnter) to ENABLED before clients are
        // accepted. validateMemberConfig on later joiners waits while an older member is still
        // PENDING or silent.
        if (isOwnershipEnabled())
            {
            // announce that this member is ready to own partitions
            getThisMemberConfigMap().put("ownership-enabled", Base.makeInteger(
                    OWNERSHIP_ENABLED));
            }
        setAcceptingClients(true);

        // the config coordinator publishes the partition config
        ServiceConfig$Map mapConfig = getPartitionConfigMap();
        // Only the config coordinator publishes the partition config. The other members hold it
        // locally until they receive it.
        if (mapConfig.getConfigCoordinator() == getThisMember())
            {
            mapConfig.publishConfig(null);
            }

        // check the distribution as soon as possible
        setDistributionNextMillis(0);
        }

    /**
    * Try to complete the service startup.
    */
    protected void finalizeStartup() {
        if (isAcceptingClients())
            {
            finalizeAcceptingOthers();
            }
        else
            {
            if (validateMemberConfig() && validatePartitionConfig())
                {
                finalizeAcceptingClients();
                }
            else
                {
                long ldtStart   = getStartTimestamp();
                long ldtCurrent = Base.getSafeTimeMillis();

                // Startup gives up 1000 ms before the startup timeout instead of at it. Example:
                // with a 30000 ms timeout it stops once 29000 ms have passed since the start
                // timestamp.
                if (ldtCurrent > ldtStart + getStartupTimeout() - 1000)
                    {
                    _trace("Failed to synchronize the service configuration; "
                         + "stopping the service", 1);
                    stop();
                    }
                else
                    {
                    // try again later
                    setDistributionNextMillis(ldtCurrent + getDistributionRepeatMillis());
                    }
                }
            }
        }

    /**
    * Fire the partition event to the configured PartitionListener.
    */
    protected void firePartitionEvent(int nEventId, PartitionSet partitions, com.tangosol.coherence.component.net.Member memberFrom, com.tangosol.coherence.component.net.Member memberTo) {
        PartitionListener listener = getPartitionListener();
        if (listener != null)
            {
            try
                {
                // Listener RuntimeExceptions are logged and swallowed so the service thread keeps
                // running.
                listener.onPartitionEvent(new PartitionEvent(this, nEventId, partitions,
                    memberFrom, memberTo));
                }
            catch (RuntimeException e)
                {
                _trace("The following exception was thrown by "
                    + "PartitionListener:\n" + getStackTrace(e)
                    +  "\n(The service thread has logged the exception and is continuing.)", 1);
                }
            }
        }

    /**
    * Return the published ownership for a particular partition.
    *
    * @param iPartition  the partition id
    *
    * @return the Ownership from the PartitionConfigMap
    */
    public com.tangosol.net.partition.Ownership getPartitionConfig(int iPartition) {
        return (Ownership) getPartitionConfigMap().get(Base.makeInteger(iPartition));
    }

    /**
    * Indicates if the partition is vulnerable, i.e. there is no primary
    * owner or no backup owner resides on a machine other than the
    * primary's machine.
    *
    * @param iPartition         the partition id
    *
    * @return true if the partition is vulnerable
    */
    public boolean isPartitionVulnerable(int iPartition) {
        if (getBackupCount() > 0)
            {
            Member memberPrime  = getPrimaryOwner(iPartition);
            if (memberPrime != null)
                {
                for (Iterator iter = getBackupOwners(iPartition).iterator(); iter.hasNext();)
                    {
                    Member memberBackup = (Member) iter.next();
                    // One backup on a different machine from the primary is enough to make the
                    // partition non-vulnerable. No primary, no backups, or all backups on the
                    // primary's machine all count as vulnerable.
                    if (memberPrime.getMachineId() != memberBackup.getMachineId())
                        {
                        return false;
                        }
                    }
                return true;
                }
            }
        return true;
        }

    protected void putPartitionConfig(int iPartition, com.tangosol.net.partition.Ownership owners) {
        getPartitionConfigMap().put(Base.makeInteger(iPartition), owners);
        }

    public java.lang.String reportOwnership(int nMember, boolean fVerbose) {
        StringBuffer sb = new StringBuffer();

        int[][] aaiOwner = getPartitionAssignments();
        int cPartitions  = aaiOwner.length;

        for (int i = 0, c = getBackupCount() + 1; i < c;  i++)
            {
            if (i == 0)
                {
                sb.append("Primary[]");
                }
            else
                {
                sb.append("\nBackup[").append(i).append("]");
                }

            StringBuffer sbStore = new StringBuffer();
            int          cDigits;

            // The field width grows with the partition count: up to 999 gives 3 digits, 1000..9999
            // gives 4, and above that 5.
            if (cPartitions > 9999)
                {
                cDigits = 5;
                }
            else if (cPartitions > 999)
                {
                cDigits = 4;
                }
            else
                {
                cDigits = 3;
                }

            int cOwned = 0;
            for (int iPartition = 0; iPartition < cPartitions; iPartition++)
                {
                int nOwnerLocal  = aaiOwner[iPartition][i];
                int nOwnerGlobal = getPartitionConfig(iPartition).getOwner(i);
                if (nOwnerLocal == nMember || nOwnerGlobal == nMember)
                    {
                    if (fVerbose)
                        {
                        sbStore.append(',').append(
                            isPartitionVulnerable(iPartition) ? ' ' : '+').
                            append(Base.toDecString(iPartition, cDigits));
                        if (nOwnerLocal != nOwnerGlobal)
                            {
                            // When local and published owners differ, the side that does not name
                            // this member is shown.
                            if (nOwnerLocal != nMember)
                                {
                                sbStore.append("?local=").append(nOwnerLocal);
                                }
                            else
                                {
                                sbStore.append("?global=").append(nOwnerGlobal);
                                }
                            }
                        }
                    cOwned++;
                    }
                }

            sb.append('#').append(Base.toDecString(cOwned, cDigits));
            if (cOwned > 0 && fVerbose)
                {
                sb.append(':').append(sbStore.substring(1));
                }
            }
        return sb.toString();
    }

    /**
    * Reset the ownership (set to zero) of all storages that are owned by
    * members other than this member that are not in the specified
    * ownership member set.
    *
    * @param setOwners    the ownership member set
    */
    public void validatePartitionAssignments(com.tangosol.coherence.component.net.MemberSet setOwners) {
        int       nMemberThis = getThisMember().getId();
        int       cPartitions = getPartitionCount();
        int       cBackups    = getBackupCount();
        int[][]   aaiOwner    = getPartitionAssignments();
        boolean   fModified   = false;

        for (int iPartition = 0; iPartition < cPartitions; iPartition++)
            {
            int[] aiOwner = aaiOwner[iPartition];
            for (int iStore = 0; iStore <= cBackups; iStore++)
                {
                int nOwner = aiOwner[iStore];
                // Slots owned by this member are kept even if it is missing from setOwners. Only
                // other departed owners are cleared.
                if (nOwner > 0
                    && nOwner != nMemberThis
                    && !setOwners.contains(nOwner))
                    {
                    if (!fModified)
                        {
                        // The outer array is cloned once per call, and each changed inner array is
                        // cloned, so readers holding the old arrays never see the change. The
                        // result is swapped in only if something changed.
                        aaiOwner = aaiOwner.clone();
                        fModified = true;
                        }

                    aiOwner = aiOwner.clone();
                    aiOwner[iStore] = 0;
                    aaiOwner[iPartition] = aiOwner;

                    // The cached Ownership in the config map is changed directly, and no put is
                    // issued for it.
                    getPartitionConfig(iPartition).setOwner(iStore, 0);
                    }
                }
            }
        if (fModified)
            {
            setPartitionAssignments(aaiOwner);
            }
        }

    /**
    * Assign the local member as the primary owner of the specified partition.
    *
    * If the local member holds a backup of the partition, that backup is
    * either moved to the primary storage ('m') or released (any other
    * value). The previous primary owner, if it is still a service member,
    * takes over the backup slot that was freed or is the "weakest".
    *
    * @param iPartition  the partition id
    * @param chBackupOp  'm' to move the local backup copy, otherwise release it
    *
    * @return the updated Ownership of the partition (not yet published)
    */
    protected com.tangosol.net.partition.Ownership assignPrimaryPartition(int iPartition, char chBackupOp) {
        Ownership      owners       = getPartitionConfig(iPartition);
        Member         memberThis   = getThisMember();
        int            nMemberThis  = memberThis.getId();
        int            nMachineThis = memberThis.getMachineId();
        int[]          aiOwner      = getPartitionAssignments()[iPartition];
        int            cBackups     = getBackupCount();

        if (cBackups > 0)
            {
            ServiceMemberSet setMember    = getServiceMemberSet();
            int              nPrimeOwner  = aiOwner[0];
            boolean          fStrongPrime = false;

            // determine whether the current owner is part of the service
            if (nPrimeOwner != nMemberThis
                && setMember.contains(nPrimeOwner))
                {
                // a primary on another machine is "strong"
                fStrongPrime = setMember.getMember(nPrimeOwner).getMachineId()
                        != nMachineThis;
                }
            else
                {
                // When the previous primary is this member or has left the service, the chosen
                // backup slot is set to 0, not to a departed id.
                nPrimeOwner = 0;
                }

            int iBackupWeak = 0;
            for (int iBackup = 1; iBackup <= cBackups; iBackup++)
                {
                int nBackupOwner = aiOwner[iBackup];

                if (nBackupOwner == nMemberThis)
                    {
                    if (chBackupOp == 'm')
                        {
                        movePartition(iPartition, iBackup, 0);
                        }
                    else
                        {
                        releasePartition(iPartition, iBackup);
                        }
                    iBackupWeak = iBackup;
                    break;
                    }

                if (iBackupWeak == 0)
                    {
                    Member memberBackup;
                    if (nBackupOwner == 0)
                        {
                        memberBackup = null;
                        }
                    else
                        {
                        memberBackup = setMember.getMember(nBackupOwner);
                        }
                    // A slot is "weak" if its owner is missing, or if the prime is strong and the
                    // backup sits on this member's machine. Only the first weak slot is kept. A
                    // later slot held by this member overrides it and ends the scan, because that
                    // slot is freed when this member becomes primary.
                    if (memberBackup == null)
                        {
                        // a missing owner is the "weakest"
                        iBackupWeak = iBackup;
                        }
                    else if (fStrongPrime &&
                        memberBackup.getMachineId() == nMachineThis)
                        {
                        // a backup on this member's machine is "weak"
                        iBackupWeak = iBackup;
                        }
                    }
                }

            // The backup slot is written in place on the current inner array and in owners. The
            // primary change is then copied via assignPartitionOwner, and the copy carries
            // this backup update with it.
            if (iBackupWeak > 0)
                {
                // the previous primary owner takes the weak backup slot
                aiOwner[iBackupWeak] = nPrimeOwner;
                owners.setOwner(iBackupWeak, nPrimeOwner);
                }
            }

        preparePartition(iPartition, 0);
        assignPartitionOwner(iPartition, 0, nMemberThis);

        // The returned Ownership is changed but not put back into the config map. Callers publish
        // it together with the others (assignOrphans, restoreOrphans, onTransferRequest).
        owners.setPrimaryOwner(nMemberThis);

        return owners;
        }

    /**
    * Calculate the number of partitions owned by each member.
    *
    * @param setOwners   an ownership member set to use or null to
    *                    use the current ownership member set
    * @param fPrimary    true to count the primary partitions or false
    *                    for backup partitions
    *
    * @return the array of partition counts indexed by member id
    */
    public int[] calculateOwnership(com.tangosol.coherence.component.net.MemberSet setOwners, boolean fPrimary) {
        MemberSet setOwnersAll
                = setOwners == null ? getOwnershipMemberSet() : setOwners;
        int[][]   aaiOwner    = getPartitionAssignments();
        int       cPartitions = aaiOwner.length;

        int   nMaxMember  = setOwnersAll.getLastId();
        // The array is indexed by member id and sized to the highest id in the set plus one. Index
        // 0 counts unowned slots. Example: owners 1, 3 and 5 give length 6, and a slot owned by
        // member 7 is not counted.
        int[] acPartitions = new int[nMaxMember + 1];

        if (fPrimary)
            {
            for (int iPartition = 0; iPartition < cPartitions; iPartition++)
                {
                int nMemberOwner = aaiOwner[iPartition][0];
                // Owners with an id above the set's last id are skipped rather than indexed out of
                // bounds.
                if (nMemberOwner <= nMaxMember)
                    {
                    acPartitions[nMemberOwner]++;
                    }
                }
            }
        else
            {
            int cBackups = getBackupCount();
            for (int iPartition = 0; iPartition < cPartitions; iPartition++)
                {
                int[] aiOwner = aaiOwner[iPartition];
                for (int i = 1; i <= cBackups; i++)
                    {
                    int nMemberOwner = aiOwner[i];
                    if (nMemberOwner <= nMaxMember)
                        {
                        acPartitions[nMemberOwner]++;
                        }
                    }
                }
            }
        return acPartitions;
        }

    /**
    * Calculate the set of partitions containing the passed set of keys.
    */
    public com.tangosol.net.partition.PartitionSet calculatePartitionSet(java.util.Set setKeys) {
        PartitionSet partitions = new PartitionSet(getPartitionCount());
        for (Iterator iter = setKeys.iterator(); iter.hasNext();)
            {
            partitions.add(getKeyPartition((Binary) iter.next()));
            }
        return partitions;
        }

    /**
    * Return the set of partitions containing the passed set of keys.
    */
    public com.tangosol.net.partition.PartitionSet getKeyPartitions(java.util.Set setKey) {
        PartitionSet setPartition = new PartitionSet(getPartitionCount());
        for (Iterator iter = setKey.iterator(); iter.hasNext();)
            {
            setPartition.add(getKeyPartition((Binary) iter.next()));
            }
        return setPartition;
        }

    /**
    * Return a set of service members other than the local member.
    */
    public com.tangosol.coherence.component.net.MemberSet getOthersMemberSet() {
        ActualMemberSet setOthers = new ActualMemberSet();
        setOthers.addAll(getServiceMemberSet());
        setOthers.remove(getThisMember());
        return setOthers;
        }

    /**
    * Calculate and return the set of ownership-enabled members.
    */
    public com.tangosol.coherence.component.net.MemberSet getOwnershipMemberSet() {
        ActualMemberSet setOwners = new ActualMemberSet();
        // A stopped service reports no owners, which makes checkDistribution and the reports treat
        // it as having no owners.
        if (getServiceState() == SERVICE_STOPPED)
            {
            return setOwners;
            }

        for (java.util.Iterator iter = getServiceMemberSet().iterator();
                iter.hasNext();)
            {
            Member member = (Member) iter.next();
            if (isOwnershipEnabled(member))
                {
                setOwners.add(member);
                }
            }
        return setOwners;
    }

    /**
    * Calculate and return the set of members whose ownership status matches
    * the specified mask.
    *
    * @param nMask  the ownership status mask
    *
    * @return the calculated set of members
    */
    public com.tangosol.coherence.component.net.MemberSet getStatusMemberSet(int nMask) {
        ActualMemberSet setMembers = new ActualMemberSet();
        if (getServiceState() == SERVICE_STOPPED)
            {
            return setMembers;
            }

        for (java.util.Iterator iter = getServiceMemberSet().iterator(); iter.hasNext();)
            {
            Member member = (Member) iter.next();
            // Matches are made by bit mask. UNKNOWN (0) matches no mask, and a mask of 6 selects
            // both PENDING and ENABLED members.
            if ((getOwnershipStatus(member) & nMask) != 0)
                {
                setMembers.add(member);
                }
            }
        return setMembers;
    }

    /**
    * Fill the partition config map with empty ownership for all partitions
    * without publishing the change.
    */
    protected void initPartitionConfig() {
    int[][] aaiOwner = (int[][]) Array.newInstance(int.class,
            getPartitionCount(), getBackupCount() + 1);

        int     cPartitions = getPartitionCount();
        int     cBackups    = getBackupCount();
        Map     mapUpdates  = new HashMap();
        for (int iPartition = 0; iPartition < cPartitions; iPartition++)
            {
            mapUpdates.put(Base.makeInteger(iPartition), new VersionedOwnership(cBackups, 0));
            }

        getPartitionConfigMap().updateInternal(mapUpdates, false);
        }

    /**
    * Create the service configuration containing the partition count, the
    * backup count, the key associator, the key partitioning strategy and the
    * quorum policy, all of which must be shared by all Service members.
    */
    protected XmlElement initServiceConfig() {
        // Only the oldest service member may create the service config. Any other member reaching
        // here has not received the senior's config.
        if (getThisMember() != getServiceOldestMember())
            {
            throw new IllegalStateException(
            "Missing ServiceConfigMap from senior=" + getServiceOldestMember().getId());
            }

        KeyAssociator          associator   = getKeyAssociator();
        KeyPartitioningStrategy partitioning = getKeyPartitioningStrategy();
        String                 sAssociator  = associator == null ? "none"
                                            : associator.getClass().getName();
        String                 sPartitioning = partitioning == null ? "none"
                                            : partitioning.getClass().getName();

        XmlElement xmlConfig =
            super.initServiceConfig();
        xmlConfig.addAttribute("partition-count").setInt(getPartitionCount());
        xmlConfig.addAttribute("redundancy-count").setInt(getBackupCount());
        xmlConfig.addAttribute("key-associator").setString(sAssociator);
        xmlConfig.addAttribute("key-partitioning").setString(sPartitioning);
        xmlConfig.getElementList().add(
                getServiceConfig().getSafeElement("partitioned-quorum-policy-scheme").clone());
        return xmlConfig;
        }

    /**
    * Reset the partition ownership: this member becomes the primary owner
    * of all partitions if ownership is enabled, all other storages are
    * unowned. Changes are published to the PartitionConfigMap.
    */
    protected void resetPartitionConfig() {
        int       nThisMember = getThisMember().getId();
        int[][]   aai         = (int[][]) Array.newInstance(int.class,
                getPartitionCount(), getBackupCount() + 1);
        Map     mapUpdates  = new HashMap();
        int     cPartitions = getPartitionCount();
        int     cBackups    = getBackupCount();
        boolean fOwnership  = isOwnershipEnabled();

        for (int iPartition = 0; iPartition < cPartitions; iPartition++)
            {
            int[]     aiAssignment = aai[iPartition];
            Ownership owners       = getPartitionConfig(iPartition);
            boolean   fPublish     = false;

            if (owners == null)
                {
                owners = new VersionedOwnership(cBackups, 0);
                fPublish = true;
                }

            for (int i = 0; i <= cBackups; i++)
                {
                boolean fPrimary      = i == 0;
                // With ownership enabled this member becomes primary for every partition and all
                // backups become unowned. Without it, every slot becomes 0.
                int     nMemberNew    =
                    fOwnership && fPrimary ? nThisMember : 0;
                int     nMemberFormer = aiAssignment[i];

                aiAssignment[i] = nMemberNew;

                if (owners.getOwner(i) != nMemberNew)
                    {
                    owners.setOwner(i, nMemberNew);
                    fPublish = true;
                    }
                // nMemberFormer comes from the freshly allocated array, so it is 0 here.
                if (nMemberNew != nMemberFormer)
                    {
                    if (nMemberNew == nThisMember)
                        {
                        preparePartition(iPartition, i);
                        }
                    else if (nMemberFormer == nThisMember)
                        {
                        releasePartition(iPartition, i);
                        }
                    }
                }

            // Only partitions whose published Ownership changed are put into the map, so an
            // unchanged config produces no update.
            if (fPublish)
                {
                mapUpdates.put(Base.makeInteger(iPartition), owners);
                }
            }

        setPartitionAssignments(aai);

        if (!mapUpdates.isEmpty())
            {
            getPartitionConfigMap().putAll(mapUpdates);
            }
        }

    /**
    * Return the members of the specified ownership set that are leaving
    * the service.
    *
    * @param setOwners  an optional member set; null for the current
    *                   ownership member set
    *
    * @return the set of leaving ownership members
    */
    public java.util.Set getOwnershipLeavingMembers(java.util.Set setOwners) {
        LiteSet            setLeaving  = new LiteSet();
        ServiceMemberSet   setService = getServiceMemberSet();
        Member             member;
        for (java.util.Iterator iter = (setOwners == null
                ? getOwnershipMemberSet() : setOwners).iterator();
                iter.hasNext();)
            {
            member = (Member) iter.next();
            if (setService.isServiceLeaving(member.getId()))
                {
                setLeaving.add(member);
                }
            }
        return setLeaving;
        }

    /**
    * Return true iff transferring the specified storage of the partition to
    * the specified member would place it on the machine of another copy of
    * that partition (or there are no backups).
    *
    * @param iPartition  the partition id
    * @param iStorage    the index of the storage to transfer
    * @param memberTo    the member to transfer to
    */
    public boolean isTransferVulnerable(int iPartition, int iStorage,
            Member memberTo)
        {
        _assert(memberTo != null);

        // With no backups, every transfer counts as vulnerable.
        if (getBackupCount() <= 0)
            {
            return true;
            }
        int nMachineTo = memberTo.getMachineId();
        MemberSet setOwners = getBackupOwners(iPartition);
        switch (setOwners.size())
            {
            case 0:
                return true;

            case 1:
                // With one backup, a backup transfer is compared against this member (the
                // primary). A primary transfer is compared against that single backup.
                if (iStorage > 0)
                    {
                    Member memberPrimary = getThisMember();
                    return memberPrimary.getMachineId() == nMachineTo;
                    }
                else
                    {
                    Member memberBackup =
                        (Member) setOwners.iterator().next();
                    return memberBackup.getMachineId() == nMachineTo;
                    }
            default:
                // With two or more backup owners, getBackupOwners built a fresh ActualMemberSet,
                // so add and remove here change only this local set. For a backup transfer, this
                // member replaces the slot's current owner in the comparison.
                if (iStorage > 0)
                    {
                    // compare against this member instead of the current
                    // owner of the transferred backup
                    setOwners.add(getThisMember());
                    setOwners.remove(
                           getPartitionAssignments()[iPartition][iStorage]);
                    }

                for (Iterator iter = setOwners.iterator(); iter.hasNext();)
                    {
                    Member memberOwner = (Member) iter.next();
                    if (memberOwner.getMachineId() == nMachineTo)
                        {
                        return true;
                        }
                    }
                return false;
            }
        }

    /**
    * Check the application edition and publish the initial ownership status
    * of this member before entering the service.
    */
    protected void onEnter() {
        try
            {
            // An edition check failure is remembered, not thrown. ensureSupport later turns it
            // into a LicenseException for requests that carry a read exception.
            new com.tangosol.license.CoherenceApplicationEdition();
            }
        catch (Exception e)
            {
            // remember the failure message
            setMsgCAE(e.getMessage());
            }

        // Before startup completes a storage member advertises PENDING, not ENABLED, so older
        // members don't yet count it as an owner.
        int nOwnership = isOwnershipEnabled() ? OWNERSHIP_PENDING : OWNERSHIP_DISABLED;
        getThisMemberConfigMap().put("ownership-enabled", Base.makeInteger(nOwnership));


        super.onEnter();
    }

    /**
    * If the leaving member is the ownership senior and this member owns
    * partitions, wait for the remainder of the maximum cluster timestamp
    * variance since the member left.
    */
    public void preMemberLeft(Member member, long ldtLeft) {
        // The wait happens only when the member leaving is the current ownership senior and this
        // member owns storage.
        if (isOwnershipEnabled() && member == getOwnershipSenior())
            {
            long cMillisVariance = ((Cluster) getCluster()).getDependencies(
                    ).getClusterTimestampMaxVarianceMillis();
            long cMillisDelay = cMillisVariance
                    - (Base.getSafeTimeMillis() - ldtLeft);


            if (cMillisDelay > 0)
                {
                // Sleeping here holds up the caller's thread. The wait covers the rest of the
                // cluster timestamp variance since the senior left. Example: variance 20 ms with
                // the member gone 5 ms sleeps 15 ms, and a negative remainder means no sleep.
                Daemon.sleep(cMillisDelay);
                }
            }
        }

    /**
    * Produce a human readable report on partition ownership.
    */
    public java.lang.String reportOwnership(boolean fVerbose) {
        int              cPartitions       = getPartitionCount();
        int              cBackups          = getBackupCount();
        
        MemberSet setOwners = getOwnershipMemberSet();
        int     cMembers    = setOwners.size();
        if (cMembers == 0)
            {
            return "No ownership-enabled members";
            }

        int[] acPrimary = calculateOwnership(setOwners, true);
        int[] acBackup  = calculateOwnership(setOwners, false);

        StringBuffer sb = new StringBuffer();
        sb.append(((PartitionedService$AutonomousDistributionStrategy) getDistributionStrategy()).reportDistributionState());

        for (Iterator iter = setOwners.iterator(); iter.hasNext();)
            {
            Member member  = (Member) iter.next();
            int nMember = member.getId();

            sb.append("\n*** Member: ");
            // Ids below 10 get a leading space so the member lines line up.
            if (nMember < 10)
                {
                sb.append(' ');
                }
            sb.append(nMember)
              .append(" total=").append(acPrimary[nMember] + acBackup[nMember])
              .append(" (primary=").append(acPrimary[nMember])
              .append(", backup=").append(acBackup[nMember])
              .append(")\n")
              .append(reportOwnership(nMember, fVerbose))
              .append('\n');
            }

        sb.append("\n*** Orphans:\n").
           append(reportOwnership(0, fVerbose)).append('\n');

        // the partition controls are only reported while the daemon pool is running
        if (getDaemonPool().isStarted())
            {
            StringBuffer sbClosed = null;
            StringBuffer sbActive = null;
            PartitionedService$PartitionControl[] aControl = getPartitionControl();

            for (int i = 0, c = aControl.length; i < c; i++)
                {
                Gate gate = aControl[i].getGate();

                if (gate.isClosed())
                    {
                    if (sbClosed == null)
                        {
                        sbClosed = new StringBuffer("\n*** Closed Gates:\n");
                        }
                    sbClosed.append(i).append('=').append(gate).append('\n');
                    }
                else if (gate.isEnteredByCurrentThread())
                    {
                    if (sbActive == null)
                        {
                        sbActive = new StringBuffer("\n*** Entered Gates:\n");
                        }
                    sbActive.append(i).append('=').append(gate).append('\n');
                    }
                }

            if (sbClosed != null)
                {
                sb.append(sbClosed);
                }
            if (sbActive != null)
                {
                sb.append(sbActive);
                }
            }

        return sb.toString();
        }

    /**
    * Validate the service configuration of the senior (xml) against the
    * local service; the partition and backup counts are adopted from the
    * senior.
    */
    protected boolean validateServiceConfig(XmlElement xmlConfig) {
        int cPartitions = xmlConfig.getAttribute("partition-count").getInt();
        if (cPartitions != getPartitionCount())
            {
            _trace("This node is configured with a '" + "partition-count"
                    + "' value of " + getPartitionCount()
                    + ", but the service senior is using a value of "
                    + cPartitions + "; overriding the local configuration.", 2);
            // The senior's counts replace the local ones. The setters assert the service is not
            // yet accepting clients, so this must run during startup.
            setPartitionCount(cPartitions);
                }

        int cBackups = xmlConfig.getAttribute("redundancy-count").getInt();
        if (cBackups != getBackupCount())
            {
            _trace("This node is configured with a '" + "backup-count"
                    + "' value of " + getBackupCount()
                    + ", but the service senior is using a value of "
                    + cBackups + "; overriding the local configuration.", 2);
            setBackupCount(cBackups);
            }

        KeyAssociator          associator    = getKeyAssociator();
        KeyPartitioningStrategy partitioning = getKeyPartitioningStrategy();
        String                 sAssociator   = associator == null ? "none"
                                             : associator.getClass().getName();
        String                 sPartitioning = partitioning == null ? "none"
                                             : partitioning.getClass().getName();
        XmlElement xmlActionPolicy = getServiceConfig().getSafeElement("partitioned-quorum-policy-scheme");

        // The quorum policy, associator class and partitioning class must match the senior's
        // exactly. Unlike the counts, they are not adopted.
        return super.validateServiceConfig(xmlConfig)
            && verifyFeature("partitioned-quorum-policy-scheme", xmlActionPolicy,
                    xmlConfig.getSafeElement("partitioned-quorum-policy-scheme"))
            && verifyFeature("KeyAssociator", sAssociator,
                    xmlConfig.getSafeAttribute("key-associator").getString())
            && verifyFeature("KeyPartitioningStrategy", sPartitioning,
                    xmlConfig.getSafeAttribute("key-partitioning").getString());
        }

    /**
    * If necessary, initiate the partition distribution process.
    */
    protected void checkDistribution() {
        // The next check is rescheduled before anything else, so every early return below still
        // leaves a pending check. resetPartitionConfig replaces it with Long.MAX_VALUE.
        setDistributionNextMillis(Base.getSafeTimeMillis() + getDistributionRepeatMillis());

        if (!checkDeferredDistribution())
            {
            MemberSet  setOwners           = getOwnershipMemberSet();
            MemberSet  setOthers           = getOwnershipOtherMemberSet(setOwners);
            Set        setLeaving          = getOwnershipLeavingMembers(setOwners);
            int[]      acPartitions        = calculateOwnership(setOwners, true);
            boolean    fAlone              = setOthers.isEmpty();

            if (getServiceState() == SERVICE_STOPPING)
                {
                // if there is nothing left to distribute the service could stop
                int cRemains = calculateThisOwnership(true);
                if (cRemains == 0)
                    {
                    stop();
                    }
                else if (setLeaving.size() == setOthers.size() + 1)
                    {
                    // there are no members to distribute to
                    stop();
                    }
                else if (!isDistributionAllowed() || !isRestorePartitionAllowed())
                    {
                    // the action policy prohibits the distribution
                    // or recovery of data
                    stop();
                    }
                else
                    {
                    _trace("Remains to transfer before shutting down: "
                            + cRemains, 3);
                    }
                }
            else
                {
                // In any state other than SERVICE_STOPPING, only ownership-enabled members reach
                // the distribution, because finalizeAcceptingOthers never schedules a check for
                // the others.
                _assert(isOwnershipEnabled());

                // the count of the orphaned partitions
                int  cOrphans = acPartitions[0];
                // Orphans are recovered only while no ownership member is leaving. Otherwise the
                // normal distribution runs, which also clears the request counter.
                if (cOrphans > 0 && setLeaving.isEmpty())
                    {
                    if (isRestorePartitionAllowed())
                        {
                        publishTransitionalOwnership();

                        // the ownership senior requests the ownership from all owners
                        if (getThisMember() == getOwnershipSenior()
                            && getOwnershipInProgress() <= 0)
                            {
                            PartitionedService$OwnershipRequest msg = (PartitionedService$OwnershipRequest)
                                instantiateMessage("OwnershipRequest");
                            msg.setToMemberSet(setOwners);
                            msg.setRestore(false);
                            setOwnershipInProgress(-getOwnershipInProgress() + 1);
                            post(msg);
                            }
                        }
                    }
                else
                    {
                    setOwnershipInProgress(0);
                    validateBackupCount(setOwners);
                    if (fAlone)
                        {
                        // this is the only ownership-enabled member
                        resetPartitionConfig();

                        setDistributionNextMillis(Long.MAX_VALUE);
                        }
                    else
                        {
                        getDistributionStrategy().checkDistribution(
                                setOwners, setLeaving);
                        }
                    }
                }
            }
        }

    /**
    * Indicates if the vulnerability can be avoided, i.e. there are backups,
    * more than one owner and no machine hosts half or more of the owners.
    *
    * @param setOwners    the ownership member set
    *
    * @return true if the vulnerability can be avoided
    */
    public boolean isVulnerabilityAvoidable(com.tangosol.coherence.component.net.MemberSet setOwners) {
        int cMembers  = setOwners.size();
        int cBackups = getBackupCount();
        // A single owner, or no backups, can never avoid vulnerability.
        if (cMembers <= 1 || cBackups == 0)
            {
            return false;
            }

        HashMap mapCount = new HashMap();
        for (Iterator iter = setOwners.iterator(); iter.hasNext();)
            {
            Member member   = (Member) iter.next();
            Integer IMachine = Base.makeInteger(member.getMachineId());
            Integer ICount  = (Integer) mapCount.get(IMachine);
            int     nCount  = ICount == null ? 1 : ICount.intValue() + 1;
            // The test is count*2 > members, so a machine holding exactly half of the owners still
            // counts as avoidable. Example: 4 owners with 2 on one machine gives 4 > 4, false,
            // which is avoidable. With 3 on one machine it is 6 > 4, which is unavoidable.
            if (nCount * 2 > cMembers)
                {
                return false;
                }
            mapCount.put(IMachine, Base.makeInteger(nCount));
            }
        return true;
        }

    /**
    * Sort the specified members by: same machine as this member (last),
    * primary weight, secondary weight and a random tie-breaker.
    */
    public java.util.List sortMembers(com.tangosol.coherence.component.net.MemberSet setOthers, int[] aiPrimaryWeight, int[] aiSecondaryWeight) {
        Member[] aMember = (Member[]) setOthers.toArray();
        int      cOthers = aMember.length;

        // With 0 or 1 members the weights are not consulted at all, so no member is dropped for
        // lacking a weight.
        if (cOthers <= 1)
            {
            // no need to sort
            return new ImmutableArrayList(aMember);
            }

        Random   rand = Base.getRandom();
        TreeMap  mapSorted = new TreeMap();
        int machineThis = getThisMember().getMachineId();
        for (int i = 0; i < cOthers; ++i)
            {
            Member member = aMember[i];
                int nId = member.getId();

            // Members whose id is beyond the primary weight array are left out of the result
            // entirely. They are not placed last.
            if (nId >= aiPrimaryWeight.length)
                {
                // skip members without a weight
                continue;
                }

            long nM = (member.getMachineId() == machineThis)?
                0x4000000000000000L : 0;

            long nP = ((long) aiPrimaryWeight[nId]) << 24;
            long nS = 0;

            if (aiSecondaryWeight != null && nId < aiSecondaryWeight.length)
                {
                nS = ((long) aiSecondaryWeight[nId]) << 8;
                }

            long nR = rand.nextInt() & 0xFF;

            // Members are ordered by a single long key built from bit fields. Bit 62 is set for
            // members on this member's machine, which sorts them last. The primary weight is
            // shifted left by 24, the secondary weight by 8, and the low 8 bits are random.
            // Example: primary 3, secondary 5, random 0x2A gives (3<<24)|(5<<8)|0x2A = 50332970.
            // The TreeMap sorts ascending, so lower weights come first.
            mapSorted.put(new Long(nM | nP | nS | nR), member);
            }

        return new ImmutableArrayList(mapSorted.values());
        }

    /**
    * Assign the primary ownership of all orphaned partitions to this member.
    */
    protected void assignOrphans() {
        int[][]     aaiOwner    = getPartitionAssignments();
        int           cPartitions = aaiOwner.length;
        PartitionSet setPartition = new PartitionSet(cPartitions);
        Map           mapOrphans  = new LiteMap();
        StringBuffer sb          = new StringBuffer();

        for (int iPartition = 0; iPartition < cPartitions; ++iPartition)
            {
            if (aaiOwner[iPartition][0] == 0)
                {
                // 'r' releases any local backup copy of an orphan, because the primary is assigned
                // empty and reported as PARTITION_LOST.
                Ownership owners = assignPrimaryPartition(iPartition, 'r');
                mapOrphans.put(Base.makeInteger(iPartition), owners);
                setPartition.add(iPartition);
                sb.append(iPartition).append(", ");
                }
            }

        if (!setPartition.isEmpty())
            {
            _trace("Assigned " + setPartition.cardinality() + " orphaned"
                + " primary partitions", 2);
            _trace(sb.toString(), 4);

            putPartitionConfig(mapOrphans);

            firePartitionEvent(PartitionEvent.PARTITION_LOST, setPartition,
                null, getThisMember());
            }
        }

    /**
    * Compare the local primary ownership with the ownership reported by
    * another member and resolve the conflicts.
    *
    * @param nMemberThat     the id of the other member
    * @param aiOwnerThat     the primary owners reported by the other member
    * @param cAttempts       the number of attempts made so far
    * @param partsConflict   the conflicting partitions collected so far, or null
    *
    * @return the set of conflicting partitions, or null if there are none
    */
    public com.tangosol.net.partition.PartitionSet calculateOwnershipConflicts(int nMemberThat, int[] aiOwnerThat, int cAttempts, com.tangosol.net.partition.PartitionSet partsConflict) {
        int    nMemberThis = getThisMember().getId();
        int[][]  aaiOwnerThis   = getPartitionAssignments();
        String sSubstToken = "{partitions}";
        Map    mapLogMsgs  = null;

        for (int iPartition = 0, cPartitions = aaiOwnerThis.length;
             iPartition < cPartitions; ++iPartition)
            {
            int nOwnerThis = aaiOwnerThis[iPartition][0];
            int nOwnerThat = aiOwnerThat[iPartition];
            if (nOwnerThis != nOwnerThat)
                {
                // A mismatch is first checked against the published config.
                // syncPartitionAssignment may adopt the global owner, and only a mismatch that
                // survives that counts as a conflict.
                syncPartitionAssignment(iPartition, 0);
                nOwnerThis = getPartitionAssignments()[iPartition][0];
                }

            if (nOwnerThis != nOwnerThat)
                {
                if (partsConflict == null)
                    {
                    partsConflict = new PartitionSet(aaiOwnerThis.length);
                    }
                // A partition already in partsConflict from an earlier call is neither resolved
                // nor logged again in this call.
                if (! partsConflict.contains(iPartition))
                    {
                    partsConflict.add(iPartition);

                    // resolve the conflict only after a number of attempts
                    if (cAttempts > PartitionedService$OwnershipRequest.REQUEST_COUNT_THRESHOLD)
                        {
                        String sLogTemplate;

                        // Covers a conflict where one side says "this member" and the other says
                        // "no owner". This member's local view is simply republished, without any
                        // concession.
                        if (nOwnerThat == nMemberThis && nOwnerThis == 0
                            || nOwnerThis == nMemberThis && nOwnerThat == 0)
                            {
                            sLogTemplate =
                                    "Re-publishing the ownership for "
                                    + sSubstToken + " [" + nOwnerThis + ']';

                            publishPartitionOwnership(iPartition, 0, nOwnerThis);
                            }
                        else
                            {
                            int nOwnerGlobal = getPartitionConfig(iPartition).getPrimaryOwner();

                            sLogTemplate =
                                    cAttempts + "> Ownership conflict for " + sSubstToken
                                    + " with member " + nMemberThat
                                    + " (" + nOwnerThis + "!=" + nOwnerThat
                                    + (nOwnerGlobal == nOwnerThis? "" :
                                        "; global=" + nOwnerGlobal)
                                    + ')';

                            // Both sides claim the primary. The lower member id keeps it and
                            // republishes. The higher one clears its local primary, releases the
                            // storage and publishes no owner. Example: members 3 and 7 both claim
                            // it, so 3 republishes and 7 concedes.
                            if (nOwnerThis == nMemberThis)
                                {
                                // the member with the lower id keeps the ownership
                                if (nOwnerThis < nOwnerThat)
                                    {
                                    publishPartitionOwnership(iPartition, 0, nOwnerThis);
                                    }
                                else
                                    {
                                    _trace("Unreconcilable ownership conflict; conceding" +
                                        " the ownership.", 1);

                                    assignPartitionOwner(iPartition, 0, 0);
                                    releasePartition(iPartition, 0);
                                    publishPartitionOwnership(iPartition, 0, 0);
                                    }
                                }
                            else if (nMemberThis == getOwnershipSenior().getId())
                                {
                                _trace("Multi-way ownership conflict; requesting a" +
                                    " republish of the ownership", 1);

                                assignPartitionOwner(iPartition, 0, 0);
                                publishPartitionOwnership(iPartition, 0, 0);
                                }
                            }
                        // Messages are grouped by their text. Partitions that produce an identical
                        // message share one log line, with {partitions} replaced by the collected
                        // PartitionSet.
                        if (sLogTemplate != null)
                            {
                            if (mapLogMsgs == null)
                                {
                                mapLogMsgs = new HashMap();
                                }

                            PartitionSet parts =
                                    (PartitionSet) mapLogMsgs.get(sLogTemplate);
                            if (parts == null)
                                {
                                parts = new PartitionSet(aaiOwnerThis.length);
                                mapLogMsgs.put(sLogTemplate, parts);
                                }
                            parts.add(iPartition);
                            }
                        }
                    }
                }
            }
        if (mapLogMsgs != null)
            {
            // log the accumulated messages
            for (Iterator iter = mapLogMsgs.entrySet().iterator();
                 iter.hasNext();)
                {
                Map.Entry entry    = (Map.Entry) iter.next();
                String    sLogTemp = (String) entry.getKey();
                int       ofStart  = sLogTemp.indexOf(sSubstToken);
                int       ofEnd    = ofStart + sSubstToken.length();

                _trace(sLogTemp.substring(0, ofStart) + entry.getValue()
                    + sLogTemp.substring(ofEnd, sLogTemp.length()), 2);
                }
            }
        return partsConflict;
        }

    /**
    * Return a set of members holding the backup copies for the specified
    * partition, excluding members that are leaving the service.
    *
    * @param iPartition  the partition
    *
    * @return a set of members (excluding the primary owner for that
    *         partition)
    */
    public com.tangosol.coherence.component.net.MemberSet getBackupOwners(int iPartition) {
        MemberSet  setOwners = null;
        Member     memberFirstOwner = null;
        ServiceMemberSet setMembers   = getServiceMemberSet();
        int[]      aiOwner    = getPartitionAssignments()[iPartition];

        int cBackups = getBackupCount();
        for (int iBackup = 1; iBackup <= cBackups; iBackup++)
            {
            int nOwner = aiOwner[iBackup];
            // Leaving members and ids unknown to the service member set are excluded, so the
            // result may be smaller than BackupCount.
            if (nOwner > 0 && !setMembers.isServiceLeaving(nOwner))
                {
                Member memberOwner = setMembers.getMember(nOwner);
                if (memberOwner != null)
                    {
                    if (memberFirstOwner == null)
                        {
                        memberFirstOwner = memberOwner;
                        }
                    else
                        {
                        if (setOwners == null)
                            {
                            setOwners = new ActualMemberSet();
                            setOwners.add(memberFirstOwner);
                            }
                        setOwners.add(memberOwner);
                        }
                    }
                }
            }

        // For none or one owner, no ActualMemberSet is built. Callers get the EmptyMemberSet
        // instance or a SingleMemberSet.
        return memberFirstOwner == null ? (MemberSet) EmptyMemberSet.get_Instance()
             : setOwners == null ? SingleMemberSet.instantiate(memberFirstOwner)
             : setOwners;
        }

    /**
    * Publish the primary ownership of the transitional partitions that are
    * owned by this member or by no member, and remove them from the
    * transitional set.
    */
    public void publishTransitionalOwnership() {
        int[][]        aaiOwner      = getPartitionAssignments();
        int                 nThisMember   = getThisMember().getId();
        PartitionSet partsTransit  = getTransferControl().getTransitionalPartitions();
        int                 cPartitions   = getPartitionCount();
        Map                 mapLogRepublish = null;

        for (int iPartition = partsTransit.next(0); iPartition >= 0;
                iPartition = partsTransit.next(iPartition + 1))
            {
            int nOwner = aaiOwner[iPartition][0];
            // Only partitions whose primary is this member or nobody are republished and leave the
            // transitional set. Those owned by others stay until their owner publishes.
            if (nOwner == nThisMember || nOwner == 0)
                {
                publishPartitionOwnership(iPartition, 0, nOwner);
                partsTransit.remove(iPartition);

                if (mapLogRepublish == null)
                    {
                    mapLogRepublish = new HashMap();
                    }
                Integer IOwner = Base.makeInteger(nOwner);
                PartitionSet partsLog = (PartitionSet) mapLogRepublish.get(IOwner);
                if (partsLog == null)
                    {
                    partsLog = new PartitionSet(cPartitions);
                    mapLogRepublish.put(IOwner, partsLog);
                    }
                partsLog.add(iPartition);
                }
            }

        if (mapLogRepublish != null)
            {
            // log the accumulated messages
            for (Iterator iter = mapLogRepublish.entrySet().iterator(); iter.hasNext();)
                {
                Map.Entry entry = (Map.Entry) iter.next();
                _trace("Re-publishing the ownership for " + entry.getValue()
                    + " (" + entry.getKey() + ')', 4);
                }
            }
        }

    /**
    * Restore the primary ownership for "orphaned" partitions from the backup
    * storage held by this member.
    */
    protected void restoreOrphans() {
        Member    memberThis  = getThisMember();
        int       nMemberThis = memberThis.getId();
        int[][]   aaiOwner    = getPartitionAssignments();
        int       cBackups    = getBackupCount();
        Map       mapOwners   = new LiteMap();
        StringBuffer sb          = new StringBuffer();
        int       cRestored   = 0;

        int cPartitions = aaiOwner.length;
        for (int iPartition = 0; iPartition < cPartitions; ++iPartition)
            {
            int[] aiOwner = aaiOwner[iPartition];
            if (aiOwner[0] == 0)
                {
                // scan the backups for the locally owned ones
                for (int iBackup = 1; iBackup <= cBackups; iBackup++)
                    {
                    int nBackupOwner = aiOwner[iBackup];
                    if (nBackupOwner == nMemberThis)
                        {
                        PartitionedService$PartitionControl control = getPartitionControl(iPartition);
                        if (!control.lock(200L, PartitionedService$PartitionControl.LOCK_PRIMARY_XFER_IN))
                            {
                            _trace("Data recovery procedure failed to obtain a partition lock: "
                                + iPartition, 4);
                            }

                        firePartitionEvent(
                            PartitionEvent.PARTITION_RECEIVE_BEGIN,
                            iPartition, null, memberThis);

                        // 'm' moves the local backup copy into the primary storage instead of
                        // releasing it, so the restored data is the backup content.
                        Ownership owners = assignPrimaryPartition(iPartition, 'm');
                        mapOwners.put(Base.makeInteger(iPartition), owners);

                        firePartitionEvent(
                            PartitionEvent.PARTITION_RECEIVE_COMMIT,
                            iPartition, null, memberThis);

                        control.unlock();

                        ++cRestored;
                        sb.append(iPartition).append(", ");
                        }
                    else if (nBackupOwner != 0)
                        {
                        // a lower backup is held by another member
                        break;
                        }
                    }
                }
            }

        if (cRestored > 0)
            {
            putPartitionConfig(mapOwners);

            _trace("Restored from backup " + cRestored + " partitions", 3);
            _trace(sb.toString(), 4);
            }
        }

    /**
    * Split the specified partitions into Member-keyed PartitionSet objects.
    *
    * @param partitions  the partitions
    * @param iStore      the storage index to split by
    *
    * @return a map containing Member-keyed PartitionSet objects (null key
    *         for partitions without an available owner)
    */
    public java.util.Map splitByOwner(com.tangosol.net.partition.PartitionSet partitions, int iStore) {
        // A single partition can only produce one group, so a LiteMap is used. More partitions use
        // a HashMap.
        Map mapByOwner = partitions.cardinality() > 1
            ? new HashMap() : (Map) new LiteMap();
        ServiceMemberSet setMembers = getServiceMemberSet();
        int        cPartitions = getPartitionCount();
        int[][]      aaiOwner    = getPartitionAssignments();

        for (int iPartition = partitions.next(0); iPartition >= 0;
                iPartition = partitions.next(iPartition + 1))
            {
            int nOwner = aaiOwner[iPartition][iStore];
            // Keys with no owner, or whose owner is leaving, are grouped under the null key.
            Member       member = nOwner > 0 &&
                    !setMembers.isServiceLeaving(nOwner) ?
                        setMembers.getMember(nOwner) :
                        null;
            PartitionSet partMember = (PartitionSet) mapByOwner.get(member);
            if (partMember == null)
                {
                partMember = new PartitionSet(cPartitions);
                mapByOwner.put(member, partMember);
                }
            partMember.add(iPartition);
            }

        return mapByOwner;
        }

    /**
    * Split the entries by owner.
    *
    * @param iterEntries  iterator over entries
    * @param iStore       the store to split by
    *
    * @return map from member to map of entries
    */
    public java.util.Map splitEntriesByOwner(java.util.Iterator iterEntries, int iStore) {
        Map          mapByOwner    = new HashMap();
        ServiceMemberSet setMembers    = getServiceMemberSet();
        int            cPartitions   = getPartitionCount();
        int[][]          aaiOwner      = getPartitionAssignments();
        while (iterEntries.hasNext())
            {
            Map.Entry entry  = (Map.Entry) iterEntries.next();
            Binary    binKey = (Binary)    entry.getKey();
            int       iPart  = getKeyPartition(binKey);
            int       nOwner = aaiOwner[iPart][iStore];
            Member    member = nOwner > 0 &&
                    !setMembers.isServiceLeaving(nOwner)
                        ? setMembers.getMember(nOwner)
                        : null;
            Map mapMember = (Map) mapByOwner.get(member);
            if (mapMember == null)
                {
                mapMember = new HashMap();
                mapByOwner.put(member, mapMember);
                }
            mapMember.put(binKey, entry.getValue());
            }

        return mapByOwner;
        }

    /**
    * Split the keys by owner.
    *
    * @param iterKeys  iterator over keys
    * @param iStore    the store to split by
    *
    * @return map from member to set of keys
    */
    public java.util.Map splitKeysByOwner(java.util.Iterator iterKeys, int iStore) {
        Map          mapByOwner    = new HashMap();
        ServiceMemberSet setMembers    = getServiceMemberSet();
        int            cPartitions   = getPartitionCount();
        int[][]          aaiOwner      = getPartitionAssignments();
        while (iterKeys.hasNext())
            {
            Binary binKey  = (Binary) iterKeys.next();
            int    iPart   = getKeyPartition(binKey);
            int    nOwner  = aaiOwner[iPart][iStore];
            Member memberKey = nOwner > 0 &&
                    !setMembers.isServiceLeaving(nOwner) ?
                           setMembers.getMember(nOwner) :
                           null;
            Set setMember = (Set) mapByOwner.get(memberKey);
            if (setMember == null)
                {
                setMember = new HashSet();
                mapByOwner.put(memberKey, setMember);
                }
            setMember.add(binKey);
            }
        return mapByOwner;
        }

    /**
    * If the number of owners does not exceed the backup count, compact the
    * backup owners of the partitions primary owned by this member toward
    * the lower backup indexes and publish the changes.
    * 
    * @param setOwners  the ownership member set
    */
    protected void validateBackupCount(com.tangosol.coherence.component.net.MemberSet setOwners) {
        int         nMemberThis = getThisMember().getId();
        int[][]   aaiOwner    = getPartitionAssignments();
        int         cPartitions = getPartitionCount();
        int         cBackup     = getBackupCount();
        int         cOwners     = setOwners.size();

        // there are enough owners for all the backups
        if (cOwners > cBackup)
            {
            return;
            }

        for (int iPartition = 0; iPartition < cPartitions; iPartition++)
            {
            int[] aiOwner = aaiOwner[iPartition];
            if (aiOwner[0] != nMemberThis)
                {
                continue;
                }

            Ownership owners = null;
            for (int i = 1, j = 1; i <= cBackup; i++)
                {
                int nMember = aiOwner[i];
                if (nMember != 0)
                    {
                    if (i > j)
                        {
                        if (owners == null)
                            {
                            owners = getPartitionConfig(iPartition);
                            }

                        // Backup owners are shifted down to the lowest free slots. Example with 3
                        // backups: [P, 0, 7, 0] becomes [P, 7, 0, 0].
                        aiOwner[j] = nMember;
                        owners.setOwner(j, nMember);
                        aiOwner[i] = 0;
                        owners.setOwner(i, 0);
                        }
                    ++j;
                    }
                }

            // With N ownership members (this one included), at most N-1 backups can be held, so
            // after compaction slot N must be empty. Example: 2 owners and 2 backups give [P, x,
            // 0].
            _assert(aiOwner[cOwners] == 0);

            if (owners != null)
               {
                putPartitionConfig(iPartition, owners);
               }
            }
        }

    /**
    * Determine the ownership enabled member that joined the service first.
    *
    * @return the ownership "senior" member or null if there is no
    *         such member
    */
    public com.tangosol.coherence.component.net.Member getOwnershipSenior() {
        MemberSet        setOwners      = getOwnershipMemberSet();
        ServiceMemberSet setService     = getServiceMemberSet();
        Member           memberAnchor    = null;
        for (Iterator iter = setOwners.iterator(); iter.hasNext();)
            {
            Member member = (Member) iter.next();
            if (memberAnchor == null)
                {
                memberAnchor = member;
                }
            else
                {
                // The earliest service join time wins. On equal times the member iterated first is
                // kept.
                long ldtJoined       = setService.getServiceJoinTime(member.getId());
                long ldtJoinedAnchor = setService.getServiceJoinTime(memberAnchor.getId());
                if (ldtJoined < ldtJoinedAnchor)
                    {
                    memberAnchor = member;
                    }
                }
            }
        return memberAnchor;
        }

    /**
    * Determine the ownership senior among the members that published the
    * ENABLED status, and also the PENDING one if fPending is true.
    */
    public com.tangosol.coherence.component.net.Member getOwnershipSenior(boolean fPending) {
        ServiceMemberSet setService   = getServiceMemberSet();
        Member           memberAnchor = null;
        for (Iterator iter = getStatusMemberSet(OWNERSHIP_ENABLED
                | (fPending ? OWNERSHIP_PENDING : 0)).iterator(); iter.hasNext();)
            {
            Member member = (Member) iter.next();
            if (memberAnchor == null || setService.getServiceJoinTime(member.getId())
                    < setService.getServiceJoinTime(memberAnchor.getId()))
                {
                memberAnchor = member;
                }
            }
        return memberAnchor;
        }

    /**
    * Convert a key hash into the partition id that the key converter
    * decorates the key with.
    */
    public int convertHash(int nHash) {
        return (int) ((nHash & 0xFFFFFFFFL) % getPartitionCount());
        }

    /**
    * Return true if the partitions are entered concurrently, i.e. the
    * daemon pool is running (see pinOwnedPartitions).
    */
    public boolean isConcurrent() {
        return getDaemonPool().isStarted();
        }

    /**
    * Initialize the partition data structures, the key converter and
    * strategies, the partition controls and the config listeners, then
    * try to complete the startup.
    */
    public void onServiceStarted() {
        validateServiceConfig();

        KeyAssociator          associator   = getKeyAssociator();
        KeyPartitioningStrategy partitioning = getKeyPartitioningStrategy();
        PartitionedService$Contention[]        aContention  = new PartitionedService$Contention[getPartitionCount()];

        setPartitionContention(aContention);

        // create the chart that holds the ownership information
        setPartitionAssignments((int[][]) Array.newInstance(int.class,
            getPartitionCount(), getBackupCount() + 1));

        PartitionedService$ConverterKeyToBinary convKeyDown = instantiateKeyToBinaryConverter(false);
        setKeyToBinaryConverter(convKeyDown);

        // The associator is never null here because configure falls back to DefaultKeyAssociator.
        // A missing partitioning strategy is replaced by the key converter created just above.
        associator.init(this);
        if (partitioning == null)
            {
            setKeyPartitioningStrategy(convKeyDown);
            }
        else
            {
            partitioning.init(this);
            }

        // Partition controls, the daemon pool and transfer control exist only on ownership-enabled
        // members. getPartitionControl returns null elsewhere, so enterPartition and the transfer
        // methods require ownership.
        if (isOwnershipEnabled())
            {
            PartitionedService$PartitionControl[] aControl = new PartitionedService$PartitionControl
                    [getPartitionCount()];

            for (int i = 0, c = aControl.length; i < c; ++i)
                {
                aControl[i] = (PartitionedService$PartitionControl) _newChild("PartitionControl");
                }
            setPartitionControl(aControl);

            DaemonPool pool = getDaemonPool();
            if (pool.getDaemonCount() > 0)
                {
                pool.setThreadGroup(new ThreadGroup(getServiceName()));
                pool.start();
                }

            getTransferControl().init();
            }

        // attach to configuration maps
        getServiceConfigMap().getConfig().attachConfigListener();
        // The listeners are attached only after the assignments, converter and controls exist,
        // because config updates immediately use them. onExit removes them.
        getPartitionConfigMap().getConfig().attachConfigListener();

        // announce this member to the other service members (MemberJoined)
        notifyServiceJoined();

        getActionPolicy().init(this);
        finalizeStartup();
        }

    /**
    * Process the transfer request. For the primary storage, the ownership
    * of the queued partitions is taken over upon the last transfer.
    *
    * @param msgRequest  the TransferRequest from the sender member
    */
    public void onTransferRequest(PartitionedService$TransferRequest msgRequest) {
        // Primary transfers are accepted only while a distribution is in progress. Backup
        // transfers (store > 0) are accepted at any time.
        _assert(isDistributionInProgress() || msgRequest.getStore() > 0);

        Grid$Response          response      = (Grid$Response) instantiateMessage("Response");
        response.respondTo(msgRequest);

        PartitionedService$TransferControl ctrlTransfer     = getTransferControl();
        Member          memberThis      = getThisMember();
        Member          memberFrom       = msgRequest.getFromMember();
        Map             mapOwners       = null;
        boolean         fLastTransfer    = msgRequest.isLastTransfer();
        PartitionedService$PartitionControl[] aCtrlPartition = getPartitionControl();
        PartitionSet     partsLocked    = new PartitionSet(getPartitionCount());

        if (!isAcceptingClients() || !isOwnershipEnabled())
            {
            // A member that is not yet accepting clients, or has stopped owning partitions,
            // rejects every transfer. The sender then rolls the transfer back in
            // onTransferRequestCompleted.
            response.setValue(Base.makeInteger(PartitionedService$TransferRequest.RESPONSE_REJECT));
            }
        else
            {
            int iStore = msgRequest.getStore();
            int[][]aaiOwner = getPartitionAssignments();

            ctrlTransfer.onReceiveStarted(msgRequest);
            if (iStore == 0)
                {
                if (fLastTransfer)
                    {
                    int cBackup = getBackupCount();
                    Map mapResponse = new HashMap();

                    int iPartition = -1;
                    mapOwners   = new HashMap();
                    Iterator iterPending = ctrlTransfer.getQueuedTransfers().iterator();

                    while (iterPending.hasNext())
                        {
                        int iPartitionPrev = iPartition;
                        PartitionedService$TransferRequest msgPending = (PartitionedService$TransferRequest) iterPending.next();
                        iPartition = msgPending.getPartition();
                        if (iPartition != iPartitionPrev)
                            {
                            int   nMemberSender = msgPending.getFromMember().getId();
                            Integer IPartition   = Base.makeInteger(iPartition);
                            int[] aiOwner = aaiOwner[iPartition];
                            if (isPrimaryOwner(iPartition))
                                {
                                _trace("Request to transfer already owned "
                                        + "primary partition " + iPartition
                                        + " from member " + nMemberSender, 1);
                                }

                            // Failing to get the lock within 200 ms is only traced. The ownership
                            // is still taken over, and only partitions that were actually
                            // locked are recorded for the unlock.
                            if (aCtrlPartition[iPartition].lock(200L,
                                    PartitionedService$PartitionControl.LOCK_PRIMARY_XFER_IN))
                                {
                                partsLocked.add(iPartition);
                            }
                            else
                                {
                                _trace("Failed to obtain a lock for an un-owned partition "
                                    + iPartition, 4);
                                }

                            Ownership owners = assignPrimaryPartition(iPartition, 'r');
                            mapOwners.put(IPartition, owners);

                            // tell the sender which backup it keeps, if any
                            int iResponse = PartitionedService$TransferRequest.RESPONSE_RELEASE;
                            for (int iBackup = 1; iBackup <= cBackup; iBackup++)
                                {
                                if (aiOwner[iBackup] == nMemberSender)
                                    {
                                    iResponse = iBackup;
                                    break;
                                    }
                                }
                            mapResponse.put(IPartition, Base.makeInteger(iResponse));
                            }
                        }
                    response.setValue(mapResponse);
                    }
                else
                    {
                    // Intermediate primary requests only queue their content. The ownership is
                    // taken over when the request flagged as the last transfer arrives.
                    response.setValue(Base.makeInteger(
                            PartitionedService$TransferRequest.RESPONSE_INCOMPLETE));
                    }
                }
            else
                {
                // backup transfer
                int iPartition = msgRequest.getPartition();
                preparePartition(iPartition, iStore);
                receivePartition(iPartition, iStore, msgRequest);

                // A backup slot is written in place and not published here. The sender publishes
                // the new backup owners when it gets RESPONSE_RELEASE (see
                // onTransferRequestCompleted).
                aaiOwner[iPartition][iStore] = getThisMember().getId();

                int iResult = msgRequest.isLastTransfer()
                        ? PartitionedService$TransferRequest.RESPONSE_RELEASE
                        : PartitionedService$TransferRequest.RESPONSE_INCOMPLETE;
                response.setValue(Base.makeInteger(iResult));

                ctrlTransfer.onReceiveCommitted(msgRequest);
                }
            }
            // The response is posted before the queued content is received and before the
            // locked partitions are unlocked. The locks therefore cover the whole
            // receive even though the sender already has its answer.
            post(response);
        if (mapOwners != null)
            {
            // publish the new ownership, then receive the queued transfers
            putPartitionConfig(mapOwners);

            int         iPartitionPrev = -1;
            Iterator iter           = ctrlTransfer.getQueuedTransfers().iterator();
            // This is reached only after the last primary TransferRequest built mapOwners, and the
            // queue must hold at least one transfer. Iterator.next() on an empty queue throws
            // NoSuchElementException.
            PartitionedService$TransferRequest msgTransfer = (PartitionedService$TransferRequest) iter.next();
            int         iPartition     = msgTransfer.getPartition();


            // The queued transfers are expected to be grouped so that requests for the same
            // partition sit next to each other. RECEIVE_BEGIN fires when the partition id differs
            // from the previous one. RECEIVE_COMMIT fires for the previous id once the next id
            // differs or the queue runs out (-1). Example: a queue of 4,4,9 gives BEGIN 4, two
            // receives, COMMIT 4, BEGIN 9, one receive, COMMIT 9.
            do {
                if (!(iPartition == iPartitionPrev))
                    {
                    firePartitionEvent(
                        PartitionEvent.PARTITION_RECEIVE_BEGIN,
                        iPartition, memberFrom, memberThis);
                    iPartitionPrev = iPartition;
                    }

                receivePartition(iPartition, 0, msgTransfer);
                iter.remove();

                if (iter.hasNext())
                    {
                    msgTransfer  = (PartitionedService$TransferRequest) iter.next();
                    iPartition = msgTransfer.getPartition();
                    }
                else
                    {
                    iPartition = -1;
                    }

                if (!(iPartition == iPartitionPrev))
                    {
                    firePartitionEvent(
                        PartitionEvent.PARTITION_RECEIVE_COMMIT,
                        iPartitionPrev, memberFrom, memberThis);
                    }
                }
            while (iPartition >= 0);

            ctrlTransfer.onReceiveCommitted(msgTransfer);

            // unlock all partitions
            for (int i = partsLocked.next(0); i >= 0;
                    i = partsLocked.next(i + 1))
                {
                aCtrlPartition[i].unlock();
                }
            }
        }

    /**
    * Process the response from the member that has received the partitions
    * and schedule the next distribution check when no transfer is in
    * progress.
    *
    * @param msgRequest   the TransferRequest sent to the member
    * @param oResult      the result of the transfer operation
    */
    public void onTransferRequestCompleted(PartitionedService$TransferRequest msgRequest, Object oResult) {
        if (getServiceState() != SERVICE_STOPPED)
           {
           int[][]          aaiOwner   = getPartitionAssignments();
           Member           memberThis = getThisMember();
           int              nMemberThis = memberThis.getId();
           PartitionedService$TransferControl  ctrlTransfer = getTransferControl();
           PartitionedService$PartitionControl[] aCtrlPartition = getPartitionControl();
           boolean            fPrimary = msgRequest.getStore() == 0;

            if (fPrimary)
                {
                if (oResult instanceof Integer)
                    {
                    int iResult = ((Integer) oResult).intValue();
                    if (iResult == PartitionedService$TransferRequest.RESPONSE_REJECT)
                        {
                        // The rollback runs once, on the response to the last transfer. Every
                        // partition still in progress whose local primary is no longer this member
                        // is reclaimed and republished in a single putPartitionConfig.
                        if (msgRequest.isLastTransfer())
                            {
                            // roll back the rejected primary transfers
                            Map mapOwners = new HashMap();
                            PartitionSet partsLocked = new PartitionSet(getPartitionCount());
                            PartitionedService$TransferControl$TransferIterator
                                                iter = ctrlTransfer.iterateTransfersInProgress();
                            while (iter.hasNext())
                                {
                                iter.next();

                                int iPartition =  iter.getPartition();
                                int iStore     =  iter.getBackup();
                                int nOwner     =  aaiOwner[iPartition][0];

                                _assert(iStore == 0);
                                if (nOwner != nMemberThis)
                                    {
                                    _trace("Failed primary transfer for partition "
                                        + iPartition + " to member "
                                        + msgRequest.getToMemberSet().getFirstId()
                                        + "; reclaiming the ownership from: " + nOwner, 4);

                                    // Reclaiming goes through assignPartitionOwner, so the primary
                                    // slot is replaced on a copy and the partition's contention
                                    // profile is cleared.
                                    assignPartitionOwner(iPartition, 0, nMemberThis);

                                    firePartitionEvent(
                                        PartitionEvent.PARTITION_TRANSMIT_ROLLBACK,
                                        iPartition, null, memberThis);

                                    Ownership owners =  getPartitionConfig(iPartition);
                                    owners.setOwner(0, nMemberThis);
                                    mapOwners.put(Base.makeInteger(iPartition), owners);

                                    ctrlTransfer.onTransmitRejected(iPartition, 0);
                                    partsLocked.add(iPartition);
                                    }
                                }
                            ctrlTransfer.onTransmitRollback(msgRequest);

                            // unlock all locked partitions
                            for (int i = partsLocked.next(0); i >= 0;
                                    i = partsLocked.next(i + 1))
                                {
                                aCtrlPartition[i].unlock();
                                }

                            _assert(!isTransferInProgress());
                            putPartitionConfig(mapOwners);
                            }
                        }
                    else
                        {
                        _assert(iResult == PartitionedService$TransferRequest.RESPONSE_INCOMPLETE);
                        }
                    }
                else
                    {
                    // the response maps each partition to the release
                    // instruction or to the backup index this member keeps
                    Map mapResponses = (Map) oResult;
                    Iterator iter = mapResponses.entrySet().iterator();
                    while (iter.hasNext())
                        {
                        Map.Entry entry = (Map.Entry) iter.next();
                        int   iPartition = ((Integer) entry.getKey()).intValue();
                        int   iResult    = ((Integer) entry.getValue()).intValue();

                        // This is the receiver's per-partition answer. Either the primary copy is
                        // released here, or it is moved into the backup slot index the receiver
                        // assigned to this member.
                        if (iResult == PartitionedService$TransferRequest.RESPONSE_RELEASE)
                            {
                            releasePartition(iPartition, 0);
                            }
                        else
                            {
                            _assert(iResult > 0);

                            movePartition(iPartition, 0, iResult);
                            // Written in place, mirroring the receiver's assignment. Nothing is
                            // published here because the receiver published the whole Ownership
                            // when it took the primary.
                            aaiOwner[iPartition][iResult] = nMemberThis;
                            }

                        int nMemberTo = msgRequest.getToMemberSet().getFirstId();
                        firePartitionEvent(
                            PartitionEvent.PARTITION_TRANSMIT_COMMIT,
                            iPartition, memberThis,
                            getServiceMemberSet().getMember(nMemberTo));

                        // This lock was taken in transferPrimary with LOCK_PRIMARY_XFER_OUT. It is
                        // held for the whole round trip and released only here, once the partition
                        // is committed.
                        aCtrlPartition[iPartition].unlock();

                        ctrlTransfer.onTransmitCompleted(iPartition, 0);
                        }

                    _assert(!isTransferInProgress());
                    }
                }
            else
                {
                int iPartition = msgRequest.getPartition();

                if (aaiOwner[iPartition][0] == nMemberThis)
                    {
                    int iResult = ((Integer) oResult).intValue();
                    if (iResult == PartitionedService$TransferRequest.RESPONSE_REJECT)
                        {
                        if (msgRequest.isLastTransfer())
                            {
                            // restore the published backup owners
                            PartitionedService$TransferControl$TransferIterator
                                iter = ctrlTransfer.iterateTransfersInProgress();
                            while (iter.hasNext())
                                {
                                iter.next();

                                iPartition =  iter.getPartition();
                                int iStore        =  iter.getBackup();

                                int     nBackupOwner = getPartitionConfig(iPartition).getOwner(iStore);
                                int[] aiOwner      = aaiOwner[iPartition];

                                _assert(iStore > 0);

                                if (aiOwner[iStore] != nBackupOwner)
                                    {
                                    _trace("Failed backup transfer for partition "
                                        + iPartition + " to member "
                                        + msgRequest.getToMemberSet().getFirstId()
                                        + "; restoring owner from: " + aiOwner[iStore]
                                        + " to: " + nBackupOwner, 4);

                                    // The local backup owner is reset to the last published owner.
                                    // The published config was never changed for a rejected backup
                                    // transfer, so it still holds the previous owner.
                                    aiOwner[iStore] = nBackupOwner;
                                    }
                                ctrlTransfer.onTransmitRejected(iPartition, iStore);
                                }
                            _assert(!isTransferInProgress());
                            }
                        }
                    else if (iResult == PartitionedService$TransferRequest.RESPONSE_RELEASE)
                        {
                        int iMember = msgRequest.getToMemberSet().getFirstId();
                        // publish the new backup owners
                        Map mapOwners = new HashMap();
                        PartitionedService$TransferControl$TransferIterator iter =
                            ctrlTransfer.iterateTransfersInProgress();
                        while (iter.hasNext())
                            {
                            iter.next();

                            iPartition =  iter.getPartition();
                            int    iStore     =  iter.getBackup();
                            Ownership owners    =  getPartitionConfig(iPartition);

                            _assert(iStore > 0);
                            // The published backup owner is taken from the local assignment, which
                            // transferPartition set to the target member when the backup was sent.
                            owners.setOwner(iStore, aaiOwner[iPartition][iStore]);
                            mapOwners.put(Base.makeInteger(iPartition), owners);

                            ctrlTransfer.onTransmitCompleted(iPartition, iStore);
                            }
                        putPartitionConfig(mapOwners);
                        }
                    else
                        {
                        _assert(iResult == PartitionedService$TransferRequest.RESPONSE_INCOMPLETE);
                        }
                    }
                else
                    {
                    // The reported partition is no longer primary owned by this member. The backup
                    // response is ignored, and only the mismatch with the published config is
                    // logged.
                    _trace("Partition " + iPartition
                        + " ownership was transferred to member "
                        + aaiOwner[iPartition][0]
                        + " without consent:\n" + getPartitionConfig(iPartition), 1);
                    }
                }

            // After a primary transfer the next check runs immediately. After a backup transfer it
            // waits DistributionRepeatMillis / DistributionAggressiveness. Example: 1000 / 20 = 50
            // ms.
            if (!isTransferInProgress())
                {
                // schedule the next distribution check
                setDistributionNextMillis(Base.getSafeTimeMillis() +
                    (fPrimary? 0 : getDistributionRepeatMillis()/getDistributionAggressiveness()));
                }
            }
        }

    /**
    * Return false if any member that joined the service before this member
    * has not published its ownership status yet or its status is pending.
    */
    protected boolean validateMemberConfig() {
        int              nThisMember    = getThisMember().getId();
        boolean          fValid         = true;
        ServiceMemberSet setService     = getServiceMemberSet();
        long             ldtJoinedThis  = setService.getServiceJoinTime(nThisMember);


        for (Iterator iter = setService.iterator(); iter.hasNext();)
            {
            Member memberThat       = (Member) iter.next();         
                int nMemberThat      = memberThat.getId();
            long ldtJoinedThat = setService.getServiceJoinTime(nMemberThat);
            if (ldtJoinedThat < ldtJoinedThis)
                {
                Integer IOwnership = (Integer) setService.getMemberConfigMap(
                        nMemberThat).get("ownership-enabled");
                // Only members that joined earlier are checked. A member with no status yet, or
                // one still PENDING, blocks this member's startup for another round.
                if (IOwnership == null || IOwnership.intValue() == OWNERSHIP_PENDING)
                    {
                    _trace("Waiting for member config update from member "
                           + nMemberThat
                           + " that is in the process of joining", 4);

                    fValid = false;
                    }
                }
            }

        return fValid;
        }

    /**
    * Configure the service from the specified XML.
    */
    public synchronized void configure(XmlElement xml) {
        super.configure(xml);
        if (xml != null)
            {
            final int KB = 1024;

            boolean fOwnership;
            // Edition values of 2 or less force ownership off whatever local-storage says.
            if (((com.tangosol.coherence.component.application.console.Coherence)
                 com.tangosol.coherence.component.application.console.Coherence.get_Instance()
                ).getEdition() > 2)
                {
                fOwnership = xml.getSafeElement("local-storage").getBoolean(isOwnershipEnabled());
                }
            else
                {
                // editions up to 2 never own partitions
                fOwnership = false;
                }
            setOwnershipEnabled(fOwnership);

            int cPartitions = xml.getSafeElement("partition-count")
                .getInt(getPartitionCount());
            // Non-positive values from the XML are ignored and the current value is kept.
            if (cPartitions > 0)
                {
                setPartitionCount(cPartitions);
                }

            int cKbTransferThreshold = xml.getSafeElement("transfer-threshold")
                .getInt(512);
            if (cKbTransferThreshold > 0)
                {
                // The XML value is in KB and is stored in bytes. The default of 512 gives 524288
                // bytes, and non-positive values are ignored.
                setTransferThreshold(cKbTransferThreshold * KB);
                }

            int cBackups = xml.getSafeElement("backup-count")
                .getInt(getBackupCount());
            // Backup counts outside 0..256 are ignored and the current value is kept.
            if (cBackups >= 0 && cBackups <= 256)
                {
                setBackupCount(cBackups);
                }

            // key association
            XmlElement xmlAssociator = xml.getSafeElement("key-associator");
            if (!XmlHelper.isInstanceConfigEmpty(xmlAssociator))
                {
                try
                    {
                    setKeyAssociator((KeyAssociator)
                            XmlHelper.createInstance(xmlAssociator,
                                getContextClassLoader(), null));
                    }
                catch (Exception e)
                    {
                    throw Base.ensureRuntimeException(e, "Invalid KeyAssociator configuration: "
                        + xmlAssociator);
                    }
                }
            else
                {
                setKeyAssociator(new DefaultKeyAssociator());
                }

            // key partitioning
            XmlElement xmlPartitioning = xml.getSafeElement("key-partitioning");
            if (!XmlHelper.isInstanceConfigEmpty(xmlPartitioning))
                {
                try
                    {
                    setKeyPartitioningStrategy((KeyPartitioningStrategy)
                            XmlHelper.createInstance(xmlPartitioning, getContextClassLoader(), null));
                    }
                catch (Exception e)
                    {
                    throw Base.ensureRuntimeException(e, "Invalid KeyPartitioningStrategy configuration: "
                        + xmlPartitioning);
                    }
                }

            // ConfigurableQuorumPolicy
            XmlElement xmlPolicy = xml.getSafeElement("partitioned-quorum-policy-scheme");
            setActionPolicy(new LegacyXmlConfigurableQuorumPolicy().createPolicyBuilder(xmlPolicy,
                getOperationalContext(), Base.getContextClassLoader()).realize(new NullParameterResolver(), Base.getContextClassLoader(), null));

            // the partition listener is only configured for ownership enabled members
            if (fOwnership)
                {
                XmlElement  xmlListener = xml.getSafeElement("partition-listener");
                if (!XmlHelper.isInstanceConfigEmpty(xmlListener))
                    {
                    try
                        {
                        setPartitionListener((PartitionListener)
                                XmlHelper.createInstance(xmlListener, getContextClassLoader(), null));
                        }
                    catch (Exception e)
                        {
                        throw Base.ensureRuntimeException(e, "Invalid PartitionListener configuration: "
                            + xmlListener);
                        }
                    }
                }

            DistributionStrategy strategy = (DistributionStrategy)
                _newChild("AutonomousDistributionStrategy");
            strategy.setService(this);
            setDistributionStrategy(strategy);

            String sFactor = System.getProperty("tangosol.coherence.distributed.aggressive");
            if (sFactor != null && sFactor.length() > 0)
                {
                try
                    {
                    // A non-numeric value is ignored, and values below 1 are raised to 1 by the
                    // setter.
                    setDistributionAggressiveness(Integer.parseInt(sFactor));
                    }
                catch (NumberFormatException e) {}
                }

            String sFlag = System.getProperty("tangosol.coherence.distributed.synchronize");
            if (sFlag != null)
                {
                // Any value other than "true" (case-insensitive) disables the synchronization.
                setDistributionSynchronized(Boolean.valueOf(sFlag));
                }
            }
        }

    /**
    * Initialize the local partition assignments from the PartitionConfigMap.
    * If the map is empty, the ownership senior creates the partition
    * config; other members wait for it.
    *
    * @return true if the partition config is valid
    */
    protected boolean validatePartitionConfig() {
        Member           memberThis   = getThisMember();
        int              nThisMember  = memberThis.getId();
        Member           memberSenior = getOwnershipSenior();
        int              nSeniorMember;

        if (memberSenior == null)
            {
            nSeniorMember = isOwnershipEnabled() ? nThisMember : 0;
            }
        else
            {
            nSeniorMember = memberSenior.getId();
            }

        MemberSet setOwners   = getOwnershipMemberSet();
        int       cPartitions = getPartitionCount();
        int       cBackups    = getBackupCount();

        if (getPartitionConfigMap().isEmpty())
            {
            // An empty config map is created only by the ownership senior, or by this member when
            // no senior exists and it owns storage. Other members wait for it (false). With no
            // owners at all, every partition gets an empty Ownership that is not published.
            if (nSeniorMember == nThisMember)
                {
                // create the ownership for all partitions
                resetPartitionConfig();
                PartitionSet partitions = new PartitionSet(cPartitions);
                partitions.fill();
                firePartitionEvent(PartitionEvent.PARTITION_ASSIGNED,
                    partitions, null, memberThis);
                }
            else if (nSeniorMember != 0)
                {
                _trace("Waiting for partition config from member "
                    + nSeniorMember + " that is in the process of joining", 4);

                return false;
                }
            else
                {
                initPartitionConfig();
                }
            }
        else
            {
            boolean fValid = true;
            int[][] aaiOwner = getPartitionAssignments();

            for (int iPartition = 0; iPartition < cPartitions && fValid; iPartition++)
                {
                Ownership owners = getPartitionConfig(iPartition);

                if (owners == null)
                    {
                    throw new IllegalStateException("Missing the ownership data for partition " + iPartition);
                    }

                int[] aiOwner = aaiOwner[iPartition];
                for (int iStore = 0; iStore <= cBackups; iStore++)
                    {
                    int nOwner = owners.getOwner(iStore);
                    if (nOwner == nThisMember)
                        {
                        // A published entry naming this member is adopted only if this member is
                        // the senior. Anyone else waits, because a partition it does not yet own
                        // locally cannot be claimed from old data.
                        if (nThisMember == nSeniorMember)
                            {
                            aiOwner[iStore] = nOwner;
                            preparePartition(iPartition, iStore);
                            }
                        else
                            {
                            _trace("Waiting for ownership update from member "
                                +  nSeniorMember + " for partition "
                                +  iPartition + " " + owners, 4);

                           fValid = false;
                           break;
                           }
                        }
                    else
                        {
                        // only ownership-enabled members are kept as owners
                        aiOwner[iStore] = nOwner > 0
                                && setOwners.contains(nOwner) ? nOwner : 0;
                        }
                    }
                }
            return fValid;
            }
        return true;
        }

    /**
    * Process an update of the PartitionConfigMap for a partition: the
    * primary owner restores its view of the ownership, other members
    * apply the update to their local assignments.
    *
    * @param evt  the map event
    */
    public void onPartitionConfigUpdate(MapEvent evt) {
        MemberSet setMembers    = getServiceMemberSet();
        int          nMemberThis = getThisMember().getId();
        int          cBackups    = getBackupCount();

        final int      iPartition   = ((Integer)   evt.getKey()).intValue();
        final Ownership owners      = (Ownership)    evt.getNewValue();
        int[]          aiOwner      = getPartitionAssignments()[iPartition];
        int            nOwnedIndex  = getOwnedIndex(iPartition, nMemberThis);
        boolean        fPrimeOwner  = nOwnedIndex == 0;
        boolean        fBackupOwner = nOwnedIndex > 0;
        boolean        fRepublish   = false;

        for (int iStore = 0; iStore <= cBackups; iStore++)
            {
            int nMemberCur = aiOwner[iStore];
            int nMemberNew = owners.getOwner(iStore);

            if (fPrimeOwner)
                {
                // The primary owner's local view prevails. Every differing slot is overwritten in
                // owners and republished, provided this member owns storage.
                if (nMemberCur != nMemberNew)
                    {
                    // the primary owner's view prevails; republish it
                    _trace("Obsolete partition info; restoring "
                        +  (iStore == 0 ? "primary" : "backup")
                        +  " owner for partition " + iPartition
                        +  " from member " + nMemberNew + " to " + nMemberCur, 4);

                    fRepublish = true;
                    owners.setOwner(iStore, nMemberCur);
                    }
                }
            else
                {
                // An update naming this member as primary when it does not own the partition
                // locally is rejected. If the local view has no owner, the published primary is
                // cleared and republished. The remaining slots are not processed.
                if (iStore == 0 && nMemberNew == nMemberThis)
                    {
                    // this member does not own the partition locally
                    _trace("Rejecting obsolete ownership update"
                            + " for partition " + iPartition + "["
                            + nMemberCur + "]", 4);

                    if (nMemberCur == 0)
                        {
                        fRepublish = true;
                        owners.setPrimaryOwner(0);
                        }
                    break;
                    }
                else if (nMemberNew > 0 &&
                         setMembers.getMember(nMemberNew) == null)
                    {
                    // the new owner is not a service member
                    continue;
                    }
                else if (iStore > 0 && nMemberNew == 0
                         && getOwnedIndex(iPartition, nMemberThis) == iStore)
                    {
                    _trace("Deferring backup[" + iStore
                        + "] release for partition " + iPartition, 4);

                    continue;
                    }
                else if (nMemberNew != nMemberCur)
                    {
                    assignPartitionOwner(iPartition, iStore, nMemberNew);
                    }
                }

            // the primary owner is gone; check the distribution right away
            if (iStore == 0 && nMemberNew == 0
                && nMemberCur != 0)
                {
                if (isOwnershipEnabled())
                    {
                    setDistributionNextMillis(0);
                    }
                }
            }

        if (isOwnershipEnabled())
            {
            PartitionedService$TransferControl ctrlTransfer = getTransferControl();
            boolean         fTransitional = ctrlTransfer.
                                            getTransitionalPartitions().contains(iPartition);
            ctrlTransfer.onTransferAnnounced(iPartition, owners);

            // This compares backup ownership before and after the update. A lost backup releases
            // the old slot's storage. A gained one prepares it, and it is logged as indirect
            // unless the partition was transitional.
            if (isBackupOwner(iPartition) ^ fBackupOwner)
                {
                if (fBackupOwner)
                    {
                    // the backup ownership was lost
                    releasePartition(iPartition, nOwnedIndex);
                    }
                else
                    {
                    // the backup ownership was gained
                    nOwnedIndex = getOwnedIndex(iPartition, nMemberThis);
                    _assert(nOwnedIndex > 0);

                    if (! fTransitional)
                        {
                        _trace("Accepting indirect backup ownership[" + nOwnedIndex
                            + "] assignment for partition " + iPartition, 2);
                        }

                    preparePartition(iPartition, nOwnedIndex);
                    }
                }

            if (fRepublish)
                {
                putPartitionConfig(iPartition, owners);
                }
            }
        }
}
