package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid;

import com.tangosol.coherence.component.net.Member;
import com.tangosol.coherence.component.net.MemberSet;
import com.tangosol.coherence.component.net.Message;
import com.tangosol.coherence.component.net.memberSet.actualMemberSet.ServiceMemberSet;
import com.tangosol.coherence.component.net.message.responseMessage.SimpleResponse;
import com.tangosol.coherence.component.util.daemon.queueProcessor.Service;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$Response;
import com.tangosol.net.partition.PartitionSet;
import com.tangosol.util.Base;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Distribution strategy in which every member balances the partition
 * distribution by messaging other members directly:
 *
 * distributionInitiator            distributionRecipient
 * ---------------------            ---------------------
 * checkDistribution                onDistributionRequest
 * onDistributionRequestCompleted
 */
public class PartitionedService$AutonomousDistributionStrategy
        extends com.tangosol.coherence.component.util.DistributionStrategy {
    // ---- Fields declarations ----

    /**
     * Property __mapChildren
     *
     */
    private static com.tangosol.util.ListMap __mapChildren;

    // Static initializer
    static {
        __initStatic();
    }

    // ---- Constructors ----

    /**
     * Default constructor
     */
    public PartitionedService$AutonomousDistributionStrategy() {
        this(null, null, true);
    }

    /**
     * Constructs a PartitionedService$AutonomousDistributionStrategy
     *
     *
     * @param sName the component's name
     * @param compParent the component's parent
     * @param fInit (used internally) if this component should initialize itself
     *        completely
     */
    public PartitionedService$AutonomousDistributionStrategy(java.lang.String sName,
            com.tangosol.coherence.Component compParent, boolean fInit) {
        super(sName, compParent, false);

        if (fInit) {
            __init();
        }
    }

    // Private initializer
    protected void __initPrivate() {
        super.__initPrivate();

    }

    // Static initializer
    private static void __initStatic() {
        // register all classes
        __mapChildren = new com.tangosol.util.ListMap();
        __mapChildren.put("DistributionRequest", PartitionedService$AutonomousDistributionStrategy$DistributionRequest.get_CLASS());
    }

    // ---- Public methods ----

    public static com.tangosol.coherence.Component get_Instance() {
        return new com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.PartitionedService$AutonomousDistributionStrategy();
    }

    private final com.tangosol.coherence.Component get_Module() {
        return get_Parent();
    }

    protected int calculateFairShare(int cMembers, boolean fPrimary) {
        int cPartitionsTotal = (fPrimary? 1 : getBackupCount()) * getPartitionCount();
        // Zero members is treated as one, so the division never sees zero.
        if (cMembers == 0) cMembers = 1;
        // The +1 puts the share one above the floor even on an exact split. With 256 partitions
        // and 4 members the share is 65, not 64; backups use getBackupCount() times the partition
        // count.
        return cPartitionsTotal / cMembers + 1;
    }

    /**
     * Return the TransferControl component that provides the throttling
     * capabilities.
     *
     * @return the TransferControl component
     */
    public PartitionedService$TransferControl getTransferControl() {
        return getService().getTransferControl();
    }

    // Accessor for the property "ChildClasses"
    protected java.util.Map get_ChildClasses() {
        return __mapChildren;
    }

    // Declared at the super level
    /**
     * Register the DistributionRequest message type with the parent service.
     */
    public void onInit() {
        super.onInit();
        
        PartitionedService service = (PartitionedService) get_Module();
        // Lets the service instantiate the message by name, as in sendDistributionRequest.
        service.registerMessageType("DistributionRequest", PartitionedService$AutonomousDistributionStrategy$DistributionRequest.get_CLASS());
    }

    /**
     * Return a human-readable description of the distribution state that
     * indicates the fair share deviation.
     *
     * @return a human-readable description of the distribution state
     */
    public String reportDistributionState() {
        int cPartitions = getPartitionCount();
        int cBackups    = getBackupCount();
        PartitionedService service = getService();
        int cMembers = service.getOwnershipMemberSet().size();

        // primary information
        int cFairShare = calculateFairShare(cMembers, true);
        // The slack left by the +1 rounding. With 257 partitions and 4 members: 4 * 65 - 257 = 3.
        int nError = cMembers * cFairShare - cPartitions;

        StringBuffer sb = new StringBuffer();
        sb.append("Distribution state{")
          .append("Fair share=").append(cFairShare)
          .append(", deviation=").append(nError);
        if (cBackups >= 1)
            {
            // backup information
            cFairShare = calculateFairShare(cMembers, false);
            // With 2 backups, 514 backup slots and 4 members: share 129, deviation 4 * 129 - 514 =
            // 2.
            nError = cMembers * cFairShare - cPartitions * cBackups;
            sb.append(", backup fair share=").append(cFairShare)
              .append(", backup deviation=").append(nError);
            }
        sb.append("}");

        return sb.toString();
    }

    /**
     * Ask the specified member to transfer the given number of primary
     * partitions to this member.
     */
    protected void sendDistributionRequest(
            Member member, int cPartitions) {
        PartitionedService service  = getService();

        PartitionedService$AutonomousDistributionStrategy$DistributionRequest msg =
            (PartitionedService$AutonomousDistributionStrategy$DistributionRequest)
                service.instantiateMessage("DistributionRequest");
        msg.addToMember(member);
        msg.setPartitionCount(cPartitions);

        _trace("Asking member " + member.getId() + " for " + cPartitions + " primary partitions", 4);
        // Cleared again in onDistributionRequestCompleted.
        setDistributionInProgress(true);
        service.post(msg);
        // Periodic checks stay suspended until onDistributionRequestCompleted sets a real time
        // again.
        service.setDistributionNextMillis(Long.MAX_VALUE);
    }

    // Declared at the super level
    /**
     * Initialize the newly-instantiated Component.
     */
    public void __init() {
        // private initialization
        __initPrivate();

        // signal the end of the initialization
        set_Constructed(true);
    }

    /**
     * Move up to cTransfer partitions that the specified member does not
     * back up from the endangered set into a new set.
     *
     * @return the set of partitions to transfer
     */
    protected PartitionSet collectTransfer(PartitionSet setEndangered, int nMember, int cTransfer) {
        PartitionedService service = getService();
        PartitionSet setTransfer = new PartitionSet(setEndangered.getPartitionCount());
        // The loop stops once cTransfer reaches zero; a zero or negative count returns an empty
        // set.
        for (int iPartition = setEndangered.next(0); iPartition >= 0 && cTransfer > 0;
                iPartition = setEndangered.next(iPartition + 1)) {
            // Partitions the member already backs stay in setEndangered for other members.
            if (!service.isBackupOwner(iPartition, nMember)) {
                setTransfer.add(iPartition);
                setEndangered.remove(iPartition);
                cTransfer--;
            }
        }
        return setTransfer;
    }

    /**
     * Handle a request from another member for primary partitions; respond
     * directly if nothing has been transferred.
     */
    public void onDistributionRequest(PartitionedService$AutonomousDistributionStrategy$DistributionRequest msgRequest) {
        PartitionedService service = getService();
        // While distribution is deferred, the request is answered without a transfer.
        if (!service.checkDeferredDistribution()) {
            int cPartitionsThis = service.calculateThisOwnership(true);
            int cOverload;
            if (service.getServiceState() == Service.SERVICE_STOPPING) {
                // a stopping service gives away all of its partitions
                cOverload = cPartitionsThis;
            } else {
                int cFairShare = calculateFairShare(true);
                // Keeping the +1 of the fair share, a member holding exactly its share can still
                // give one away. With a share of 65 and 65 owned, the overload is 1.
                cOverload = cPartitionsThis - cFairShare + 1;
            }
            if (cOverload > 0) {
                // The request is cut to no more than was asked and no more than the overload.
                int cPartitions = Math.min(msgRequest.getPartitionCount(), cOverload);
                msgRequest.setPartitionCount(cPartitions);
                if (transferPrimary(msgRequest) > 0) {
                    // Once partitions were sent, no Response is posted here; a Response is only
                    // posted when nothing was transferred.
                    return;
                }
            }
        }
        // Reached when distribution is deferred, when there is no overload, or when the transfer
        // sent nothing.
        Message msgResponse = (Grid$Response) service.instantiateMessage("Response");
        msgResponse.respondTo(msgRequest);
        service.post(msgResponse);
    }

    public static Class get_CLASS() {
        try {
            return Class.forName("com/tangosol/coherence/component/util/daemon/queueProcessor/service/grid/PartitionedService$AutonomousDistributionStrategy"
                    .replace('/', '.'));
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Calculate the fair share based on the service members that have
     * ownership enabled and are not leaving.
     */
    protected int calculateFairShare(boolean fPrimary) {
        int cMembers = 0;
        PartitionedService service = getService();
        ServiceMemberSet setService = service.getServiceMemberSet();
        for (Iterator iter = setService.iterator(); iter.hasNext(); ) {
            Member member = (Member) iter.next();
            // Only members with ownership enabled and not leaving count, this member included when
            // it qualifies.
            if (service.isOwnershipEnabled(member) && !setService.isServiceLeaving(member.getId())) {
                cMembers++;
            }
        }
        return calculateFairShare(cMembers, fPrimary);
    }

    /**
     * Called when a distribution request sent by this member has completed;
     * schedules the next distribution check, backing off if the request was
     * rejected.
     */
    public void onDistributionRequestCompleted(int iResult) {
        PartitionedService service = getService();
        setDistributionInProgress(false);
        // Integer division, for example a repeat of 1000 ms at aggressiveness 5 gives 200 ms.
        int nRetryMillis = service.getDistributionRepeatMillis() / service.getDistributionAggressiveness();
        if (iResult == SimpleResponse.RESULT_FAILURE) {
            MemberSet setOwners = service.getOwnershipMemberSet();
            int cFairShare = calculateFairShare(true);
            int[] anPartitions = service.calculateOwnership(setOwners, true);
            int cUnderloaded = 0;
            int cOverloaded = 0;
            for (Iterator iter = setOwners.iterator(); iter.hasNext(); ) {
                Member member = (Member) iter.next();
                int cPartitions = anPartitions[member.getId()];
                // At or above the fair share counts as overloaded, because the share already
                // includes the +1.
                if (cPartitions >= cFairShare) {
                    cOverloaded++;
                } else {
                    cUnderloaded++;
                }
            }
            // With no overloaded member, there is no backoff beyond the base retry.
            if (cOverloaded != 0) {
                // For example, with 6 underloaded and 2 overloaded members: (6 / 2 + 1) * 10 = 40,
                // capped by aggressiveness 5, so 200 ms becomes 1000 ms.
                int iThrottle = Math.min((cUnderloaded / cOverloaded + 1) * 10, service.getDistributionAggressiveness());
                nRetryMillis *= iThrottle;
                _trace("DistributionRequest was rejected because the receiver was busy."
                        + "  Next retry in: " + nRetryMillis + "ms", 6);
            }
            // Only a rejected request rolls back the transfer control.
            getTransferControl().onReceiveRollback();
        }
        service.setDistributionNextMillis(Base.getSafeTimeMillis() + nRetryMillis);
        // A completed request must not leave a transfer running.
        _assert(!service.isTransferInProgress());
    }

    /**
     * Transfer primary partitions owned by this member to the member that
     * sent the request.
     *
     * @return the number of partitions sent, or zero if none
     */
    protected int transferPrimary(PartitionedService$AutonomousDistributionStrategy$DistributionRequest msgRequest)
        {
        PartitionedService service = getService();
        Member           self      = getThisMember();
        Member           member    = msgRequest.getFromMember();
        int              nMember   = member.getId();
        int              cRequest  = msgRequest.getPartitionCount();

        // the vulnerable and strongly available passes only apply to a
        // member on another machine
        boolean fStrong = self.getMachineId() != member.getMachineId();

        // The pass counter advances at the end of the body; a same-machine requester starts at
        // pass 3.
        for (int iPass = fStrong ? 1 : 3; iPass <= 4; )
            {
            PartitionSet setAvailable;
            if (iPass == 1)
                {
                // pass 1: primary-vulnerable
                setAvailable = service.collectVulnerablePartitions();
                }
            else
                {
                // pass 2-4: primary-available
                setAvailable = service.collectOwnedPartitions(true);
                }

            // select the partitions for the transfer (based on the pass)
            switch (iPass)
                {
                // Vulnerable partitions are offered without filtering.
                case 1:    // primary-vulnerable
                    break;

                case 2:    // primary-strongly available
                    for (int iPartition = setAvailable.next(0);
                            iPartition >= 0; iPartition = setAvailable.next(iPartition+1))
                        {
                        // Index 0 selects the primary, as backups use 1 through getBackupCount()
                        // in the assignment array.
                        if (service.isTransferVulnerable(iPartition, 0, member))
                            {
                            // strong safety check
                            setAvailable.remove(iPartition);
                            }
                        }
                    break;

                case 3:    // primary-available
                    for (int iPartition = setAvailable.next(0);
                            iPartition >= 0; iPartition = setAvailable.next(iPartition+1))
                        {
                        // Giving the requester a partition it already backs would put primary and
                        // backup on one member.
                        if (service.isBackupOwner(iPartition, nMember))
                            {
                            setAvailable.remove(iPartition);
                            }
                        }
                    break;

                // Any owned partition is offered, even one the requester backs.
                case 4:    // any owned partition
                    break;

                default:
                    throw new IllegalStateException();
                }

            if (!setAvailable.isEmpty())
                {
                // transfer the available primary partitions to the member
                int cTransfer = service.transferPrimary(member, msgRequest, setAvailable, cRequest);
                if (cTransfer > 0)
                    {
                    _trace(iPass+ "> Transferring " +
                        (iPass == 1? "vulnerable " : "primary ") +
                            setAvailable+ " to member " +nMember+ " requesting " +
                                cRequest , 5);

                    return cTransfer;
                    }
                // The first pass with a non-empty set ends the request, even if the transfer sent
                // nothing; later passes are not tried.
                return 0;
                }

            if (++iPass > 4)
                {
                break;
                }
            }
            return 0;
        }

    /**
     * Check the distribution state.  If this member is underloaded, ask an
     * overloaded member for primary partitions; otherwise try to balance the
     * backups.
     *
     * @param setOwners     the current ownership MemberSet
     * @param setLeaving    the set of leaving members
     */
    public void checkDistribution(MemberSet setOwners, Set setLeaving)
        {
        super.checkDistribution(setOwners, setLeaving);

        PartitionedService service  = getService();

        // find an overloaded member to ask for a distribution request
        MemberSet setOthers    = service.getOwnershipOtherMemberSet(setOwners);
        Member    self         = getThisMember();
        Member    member       = null;
        int       nMemberFrom  = self.getId();
        int       cOverload    = 0;
        // Others plus this member, minus leavers. With 3 others and 1 leaving, the count is 3.
        int       cMembers     = setOthers.size() + 1 - setLeaving.size();
        int       cPartitions  = getPartitionCount();

        // primary distribution info
        int[] anOwnershipPrimary = service.calculateOwnership(setOwners, true);
        int cFairShare           = calculateFairShare(cMembers, true);
        int cUnderloadThis       = cFairShare - anOwnershipPrimary[nMemberFrom];
        boolean fRegular         = setLeaving.isEmpty();

        if (cUnderloadThis > 0)
            {
            Set setMembers;
            if (fRegular)
                {
                setMembers = setOthers;
                }
            else
                {
                // any partition owned by a leaving member is an overload
                setMembers = setLeaving;
                // With a zero share, any partition a leaving member owns counts as overload.
                cFairShare = 0;
                }

            // A random order keeps several underloaded members from all asking the same member.
            for (Iterator iter = Base.randomize(setMembers).iterator(); iter.hasNext(); )
                {
                Member memberNext = (Member) iter.next();

                cOverload = anOwnershipPrimary[memberNext.getId()] - cFairShare;
                if (cOverload > 0)
                    {
                    member = memberNext;
                    break;
                    }
                }
            }

        // Only sending is gated here; the search above runs regardless.
        if (service.isDistributionAllowed())
            {
            // if an overloaded member has been found, ask for a partition distribution
            if (member != null)
                {
                // ask for no more than this member is missing and the other one has in excess
                int cRequest  = Math.min(cUnderloadThis, cOverload);

                sendDistributionRequest(member, cRequest);
                }
            else if (fRegular)
                {
                // The slack from rounding up the fair share; see reportDistributionState.
                int nError = cMembers * cFairShare - cPartitions;

                // A shortfall within the slack means the primaries are as even as rounding allows.
                if (cUnderloadThis <= nError)
                    {
                    final int nDevMax  = 1;

                    // Holds when this member owns no more than its fair share; backups are only
                    // rebalanced then.
                    if (-cUnderloadThis <= 0)
                        {
                        // With no backups configured, the backup check is skipped.
                        if (getBackupCount() == 0 || checkBackupDistribution(setOwners, setOthers))
                            {
                            if (refineDistribution(cMembers, anOwnershipPrimary, setOthers, nDevMax))
                                {
                                // we have reached perfect primary and backup state
                                service.setDistributionNextMillis(Base.getSafeTimeMillis()
                                            + service.getDistributionRepeatMillis() * 4);
                                }
                            }
                        }
                    }
                else
                    {
                    _trace("Failed to find an overloaded member to" +
                                " request: " + cUnderloadThis  + " partitions", 2);
                    }
                }
            }
        }

    /**
     * If the deviations between the members' partition ownership and the
     * fair-share levels are small enough, try to balance the backup loads
     * as well.
     *
     * @return true if the fair share distribution can be considered
     *         accomplished
     */
    protected boolean refineDistribution(int cMembers, int[] anPartitions, MemberSet setOthers, final int nDevMax)
        {
        PartitionedService service  = getService();

        // Requires the count to be exactly the others plus this member, so no member may be
        // leaving.
        if (cMembers != setOthers.size() + 1)
            {
            return false;
            }

        int nMember         = getThisMember().getId();
        int cFairSharePri   = calculateFairShare(cMembers, true);
        int cUnderloadPri   = cFairSharePri - anPartitions[nMember];
        // Primaries are only requested when this member is short by more than nDevMax.
        if (cUnderloadPri > nDevMax)
            {
            Member member;
            for (Iterator iter = Base.randomize(setOthers).iterator();
                    iter.hasNext(); )
                {
                member    = (Member) iter.next();

                // ask the first member that is at or above the primary fair share
                int cOverloadPri = anPartitions[member.getId()] - cFairSharePri;
                if (cOverloadPri >= 0)
                    {
                    // Mirrors onDistributionRequest, where a member at exactly its share offers
                    // one. With a share of 65 and 65 owned, it asks for min(underload, 1).
                    int cRequest = Math.min(cUnderloadPri, cOverloadPri+1);
                    sendDistributionRequest(member, cRequest);
                    // At most one request per check; false means the distribution is not settled.
                    return false;
                    }
                }
            }

        // sort the other members by their backup and total ownership
        int[] anBackups = service.calculateOwnership(setOthers, false);
        int[] anTotals  = new int[anBackups.length];
        for (int i = 0; i < anTotals.length; i++)
            {
            anTotals[i] = anPartitions[i] + anBackups[i];
            }
        List listOthers = service.sortMembers(setOthers, anBackups, anTotals);

        // move backups around
        int cFairShareBackup = calculateFairShare(cMembers, false);

        int[][]   aanDistribution = getPartitionAssignments();
        PartitionSet setPartition = service.collectOwnedPartitions(true);
        int cBackups       = getBackupCount();
        // One backup per transfer here, against 128 in checkBackupDistribution.
        int cTransferLimit = 1;
        for (int iBackup = 1; iBackup <= cBackups; ++iBackup)
            {
            Member member;
            for (Iterator iter = listOthers.iterator(); iter.hasNext(); )
                {
                member      = (Member) iter.next();
                nMember     = member.getId();
                int cUnderloadBackup = cFairShareBackup - anBackups[nMember];
                if (cUnderloadBackup > nDevMax)
                    {
                    // chances to be picked are cUnderloadBackup/cMembers
                    if (Base.getRandom().nextDouble() >= (double) cUnderloadBackup / cMembers)
                        {
                        // skip the member for now
                        continue;
                        }
                    }
                else
                    {
                    // The scan for this backup index ends at the first member within nDevMax
                    // rather than skipping it.
                    break; // at or slightly over the fair-share
                    }

                // keep the partitions whose backup may move to this member
                for (int iPartition = setPartition.next(0);
                        iPartition >= 0; iPartition = setPartition.next(iPartition+1))
                    {
                    int nOwnerBackup  = aanDistribution[iPartition][iBackup];
                    int cOverloadBack = anBackups[nOwnerBackup] - cFairShareBackup;
                    if (service.isBackupOwner(iPartition, nMember)
                            || (!service.isPartitionVulnerable(iPartition)
                                && service.isTransferVulnerable(iPartition, iBackup, member))
                            || cOverloadBack < 0)
                        {
                        // (1) the member already owns a backup of the partition
                        // (2) the transfer would make the partition vulnerable
                        // (3) the current backup owner is under the fair share
                        setPartition.remove(iPartition);
                        }
                    else
                        {
                        // take the opportunity to update the backup-counter
                        anBackups[nOwnerBackup]--;
                        anBackups[nMember]++;
                        }
                    }

                if (!setPartition.isEmpty() &&
                        service.transferBackup(member, setPartition, iBackup, cTransferLimit) > 0)
                    {
                    return false;
                    }
                }
            }
        // True only when no backup transfer was started.
        return true;
        }

    /**
     * Transfer the endangered backups to other members and then balance the
     * backup ownership among the members.
     *
     * @param setOwners     the current ownership MemberSet
     * @param setOthers     the ownership MemberSet excluding this member
     *
     * @return true if the backup distribution is balanced
     */
    protected boolean checkBackupDistribution(MemberSet setOwners, MemberSet setOthers)
        {
        PartitionedService service  = getService();

        Member self         = getThisMember();
        int    nMemberFrom  = self.getId();
        int    cMembers     = setOthers.size() + 1;

        int[][] aanDistribution = getPartitionAssignments();
        int    cPartitions  = aanDistribution.length;
        int    cBackups     = getBackupCount();

        final boolean fVulnerabilityAvoidable = service.isVulnerabilityAvoidable(setOwners);

        int cFairShare = calculateFairShare(cMembers, false);
        int[] anOwnership = service.calculateOwnership(setOwners, false);
        List listOthers   = service.sortMembers(setOthers, anOwnership, null);

        int nMachineFrom  = self.getMachineId();
        int iBackup;

        // transfer the endangered backups first
        for (iBackup = 1; iBackup <= cBackups; iBackup++)
            {
            PartitionSet setEndangered = service.collectEndangeredPartitions(iBackup);
            int          cEndangered   = setEndangered.cardinality();
            if (cEndangered == 0)
                {
                continue;
                }

            int cFairShareMembers = 0;
            int cMemberEndangered = service.calculateEndangeredMembers();
            // Endangered partitions imply an endangered member; the count is the divisor below.
            _assert(cMemberEndangered > 0);

            for (int iPass = 1; iPass <= 4; iPass++)
                {
                int cBusyPartitions = 0;
                Member member;
                members:
                for (Iterator iter = listOthers.iterator(); iter.hasNext()
                        && cEndangered > 0; )
                    {
                    member   = (Member) iter.next();

                    int nMember = member.getId();
                    boolean fMachineSafe = member.getMachineId() != nMachineFrom;

                    int cUnderload = cFairShare - anOwnership[nMember];
                    int cFairShareTransfer;
                    switch (iPass)
                        {
                        case 1: // machine-safe members under the fair share
                            if (fMachineSafe)
                                {
                                ++cFairShareMembers;
                                }
                            else if (fVulnerabilityAvoidable)
                                {
                                // stop at the first member on this machine
                                _assert(cFairShareMembers > 0);
                                // The assertion expects at least one machine-safe member ahead of
                                // the first member on this machine.
                                break members;
                                }
                            if (cUnderload <= 0)
                                {
                                // member is over-loaded, skip it
                                continue;
                                }

                            // For example, an underload of 10 with 3 endangered members and 20
                            // endangered partitions gives min(10 / 3 + 1, 20) = 4.
                            cFairShareTransfer = Math.min(cUnderload / cMemberEndangered + 1, cEndangered);
                            break;

                        case 2: // machine-safe members
                            if (fVulnerabilityAvoidable && fMachineSafe)
                                {
                                // Uses the machine-safe count gathered in pass 1. For example, 20
                                // endangered over 3 members gives 7 each.
                                cFairShareTransfer = cEndangered / cFairShareMembers + 1;
                                }
                            else
                                {
                                break members;
                                }
                            break;

                        case 3: // spread over the other members
                            if (cMembers > 2)
                                {
                                // For example, with 5 members and 20 endangered, each other member
                                // gets up to 6. With two members it falls through and takes all.
                                cFairShareTransfer = cEndangered / (cMembers - 1) + 1;
                                break;
                                }
                            // fall through
                        case 4: // any member
                            cFairShareTransfer = cEndangered;
                            break;

                        default:
                            throw new IllegalStateException();
                        }

                    // collectTransfer removes the chosen partitions from setEndangered, so they
                    // are not offered to later members or passes.
                    PartitionSet setTransfer = collectTransfer(setEndangered, nMember,
                            cFairShareTransfer);
                    int cTransfer = setTransfer.cardinality();
                    if (cTransfer > 0)
                        {
                        _trace(iPass+ "> Transferring " +
                            cTransfer + " out of " + cEndangered +
                            " partitions to a " + (fMachineSafe? "machine-safe" : "node-safe") +
                            " backup " + iBackup + " at member " +
                                nMember + " (under " + cUnderload + ")" , 4);

                        // request the backup transfer
                        int cTransferSent = service.transferBackup(member, setTransfer, iBackup, cTransfer);
                        if (cTransferSent > 0)
                            {
                            return false;
                            }

                        cEndangered -= cTransferSent;
                        // Partitions chosen but not sent count as busy.
                        cBusyPartitions += (cTransfer - cTransferSent);
                        }
                    }

                // Endangered partitions are still left and some could not be sent, so the check
                // returns and retries later.
                if (cEndangered > 0 && cBusyPartitions > 0)
                    {
                    _trace("Deferring backup transfer for " + cEndangered +
                        " in-use partitions", 4);
                    return false;  // defer
                    }

                // stop the processing if a transfer is in progress
                if (service.isTransferInProgress())
                    {
                    return false;
                    }
                }
            }

        // balance the backups among the other members
        int nMaxOverload   = Math.max(0, anOwnership[nMemberFrom] - cFairShare);
        int cVulnerable    = service.calculateVulnerable();
        int cTransferLimit = 128;
        // The third pass, on vulnerable partitions for every member, runs only when vulnerability
        // is avoidable.
        int cPass          = fVulnerabilityAvoidable ? 3 : 2;
        for (int iPass = 1; iPass <= cPass; iPass++)
            {
            for (iBackup = 1; iBackup <= cBackups; iBackup++)
                {
                // pass 2 works on all owned partitions, the others on the vulnerable ones
                PartitionSet setPartition;
                if (iPass == 2)
                    {
                    setPartition = service.collectOwnedPartitions(true);
                    }
                else
                    {
                    setPartition = service.collectVulnerablePartitions();
                    }
                if (setPartition.isEmpty())
                    {
                    // An empty set also skips the remaining backup indices of this pass.
                    break;
                    }

                for (Iterator iter = listOthers.iterator(); iter.hasNext(); )
                    {
                    Member member    = (Member) iter.next();
                    int    nMember   = member.getId();
                    int    cOverload = anOwnership[nMember] - cFairShare;
                    // Passes 1 and 2 consider only members under the share, picked at random; pass
                    // 3 considers every member.
                    if (iPass < 3)
                        {
                        if (cOverload >= 0)
                            {
                            nMaxOverload = Math.max(nMaxOverload, cOverload);
                            continue;
                            }
                        // chances to be picked are -cOverload/cMembers
                        if (Base.getRandom().nextDouble() >= (double) -cOverload / cMembers)
                            {
                            continue;
                            }
                        }

                    // keep the partitions whose backup may move to this member
                    for (int iPartition = setPartition.next(0);
                            iPartition >= 0; iPartition = setPartition.next(iPartition+1))
                        {
                        int     nOwnerBackup         = aanDistribution[iPartition][iBackup];
                        int     cBackupOverload      = anOwnership[nOwnerBackup] - cFairShare;
                        boolean fTransferVulnerable  = service.isTransferVulnerable(iPartition, iBackup, member);
                        boolean fPartitionVulnerable = service.isPartitionVulnerable(iPartition);
                        // Drop the partition if the member already holds one of its backups, if
                        // the move would make a healthy partition vulnerable, or if its
                        // vulnerability is unchanged and either the current backup owner is not
                        // above the fair share or the member is no longer under it. The only case
                        // kept regardless of load is a vulnerable partition whose move would make
                        // it not vulnerable.
                        if (service.isBackupOwner(iPartition, nMember)
                                || (!fPartitionVulnerable && fTransferVulnerable)
                                || (!(fPartitionVulnerable ^ fTransferVulnerable)
                                    && (cBackupOverload <= 0 || cOverload >= 0)))
                            {
                            setPartition.remove(iPartition);
                            }
                        else
                            {
                            anOwnership[nOwnerBackup]--;
                            // Counters move per kept partition, so once the member reaches the
                            // fair share, later partitions with unchanged vulnerability are
                            // dropped by the rule above.
                            cOverload = ++anOwnership[nMember] - cFairShare;
                            }
                        }

                    if (!setPartition.isEmpty() &&
                            service.transferBackup(member, setPartition, iBackup, cTransferLimit) > 0)
                        {
                        return false;
                        }
                    }
                }
            }

        // The count was taken before this round's transfers; while avoidable vulnerability
        // remains, the backups are not reported balanced.
        if (cVulnerable != 0 && fVulnerabilityAvoidable)
            {
            return false;
            }
        // Balanced only when no member seen, this one included, holds more backups than the fair
        // share.
        return nMaxOverload == 0;
        }
    }
