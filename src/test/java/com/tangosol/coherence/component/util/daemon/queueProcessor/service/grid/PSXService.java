/*
 * Builds a concrete PartitionedService that the cluster can create as service type "PSX". __init
 * sets the service defaults and attaches the child components it works through, and
 * get_ChildClasses swaps in a concrete PartitionControl. The other methods answer partition
 * queries from the partition configuration and hold at most one partition listener. The
 * three-argument constructor passes false to the superclass and decides itself, through fInit,
 * whether __init runs.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid;

import com.oracle.coherence.common.base.MutableLong;
import com.oracle.coherence.common.base.Notifier;
import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$DaemonPool;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$EventDispatcher;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$Guard;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$MemberConfigListener;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$PollArray;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$ReceiveQueue;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$ServiceConfig;
import com.tangosol.net.partition.PartitionListener;
import com.tangosol.net.partition.VersionedOwnership;
import com.tangosol.util.ListMap;
import com.tangosol.util.SimpleResourceRegistry;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The leaf of the example: a PartitionedService that keeps no content of
 * its own. The override file registers it as service type "PSX" with
 * service-component "PSXService".
 */
public class PSXService
        extends    PartitionedService
    {
    /**
     * A child-class map shared by all instances, built on the first call to get_ChildClasses and
     * reused afterwards.
     */
    private static ListMap __mapChildren;

    public PSXService()
        {
        // The no-argument form, which get_Instance uses, initialises at once.
        this(null, null, true);
        }

    public PSXService(String sName, Component compParent, boolean fInit)
        {
        // The superclass always gets false; whether initialisation happens is decided here by
        // fInit.
        super(sName, compParent, false);
        if (fInit)
            {
            __init();
            }
        }

    /**
     * A factory the component framework can call. Each call returns a new, fully initialised
     * instance.
     */
    public static Component get_Instance()
        {
        return new PSXService();
        }

    public void __init()
        {
        __initPrivate();

        setDaemonState(0);
        setDefaultGuardRecovery(0.9F);
        setDefaultGuardTimeout(60000L);
        setMessageClassMap(new HashMap());
        setCompletedRequestSUIDs(new ConcurrentHashMap());
        setOldestPendingRequestSUIDCounter(new AtomicLong());
        setResourceRegistry(new SimpleResourceRegistry());
        setSerializerMap(new WeakHashMap());
        setSuspendPollLimit(new AtomicLong(Long.MAX_VALUE));

        // These are defaults only. The test shows configure() replacing 257 with the XML's 7, and
        // keeping 257 and backup count 1 when the XML gives 0 and 300.
        setPartitionCount(257);
        setBackupCount(1);
        setOwnershipEnabled(true);
        // 512 * 1024 is 524288 bytes. The test expects the same value after configure.
        setTransferThreshold(512 * 1024);
        setDistributionRepeatMillis(1000);
        setDistributionAggressiveness(20);

        // Each child is added under the name it is later looked up by; the
        // _findChild("ReceiveQueue") call below depends on that name.
        _addChild(new Grid$DaemonPool("DaemonPool", this, true), "DaemonPool");
        _addChild(new Grid$EventDispatcher("EventDispatcher", this, true), "EventDispatcher");
        _addChild(new Grid$Guard("Guard", this, true), "Guard");
        _addChild(new Grid$MemberConfigListener("MemberConfigListener", this, true), "MemberConfigListener");
        _addChild(new Grid$PollArray("PollArray", this, true), "PollArray");
        _addChild(new Grid$ReceiveQueue("ReceiveQueue", this, true), "ReceiveQueue");
        _addChild(new Grid$ServiceConfig("ServiceConfig", this, true), "ServiceConfig");
        _addChild(new PartitionedService$PartitionConfig("PartitionConfig", this, true), "PartitionConfig");
        _addChild(new PartitionedService$TransferControl("TransferControl", this, true), "TransferControl");
        // This must follow the _addChild calls, because it looks up the ReceiveQueue among the
        // children just added. The cast requires that child to be a Notifier.
        setNotifier((Notifier) _findChild("ReceiveQueue"));

        // Marks construction as finished, only after all defaults and children are in place.
        set_Constructed(true);
        }

    protected Map get_ChildClasses()
        {
        // Built once. It copies the parent's child classes and maps "PartitionControl" to the
        // concrete subclass below, so that class is used wherever the parent's entry would be.
        if (__mapChildren == null)
            {
            ListMap map = new ListMap();
            map.putAll(super.get_ChildClasses());
            map.put("PartitionControl", PSXService$PartitionControl.class);
            __mapChildren = map;
            }
        return __mapChildren;
        }

    public String getServiceType()
        {
        return "PSX";
        }

    public int getOwnershipVersion(int iPartition)
        {
        // Casts the partition's config to VersionedOwnership, so a config of any other type would
        // throw ClassCastException.
        return ((VersionedOwnership) getPartitionConfig(iPartition)).getVersion();
        }

    public com.tangosol.net.Member getPartitionOwner(int iPartition)
        {
        return getPrimaryOwner(iPartition);
        }

    public void addPartitionListener(PartitionListener listener)
        {
        // Only one listener is kept, so adding a second replaces the first.
        setPartitionListener(listener);
        }

    public void removePartitionListener(PartitionListener listener)
        {
        // The comparison is by identity. Removing a listener that is not the current one leaves
        // the current one in place.
        if (getPartitionListener() == listener)
            {
            setPartitionListener(null);
            }
        }

    /**
     * CE's PartitionControl is abstract and its enter() counts the entries
     * of each thread in a thread local that this subclass installs.
     */
    public static class PSXService$PartitionControl
            extends    PartitionedService$PartitionControl
        {
        public PSXService$PartitionControl(String sName, Component compParent, boolean fInit)
            {
            super(sName, compParent, fInit);
            }

        public void onInit()
            {
            // Set before super.onInit() runs, so the counter is already in place for anything the
            // superclass does during init. Each thread gets its own new MutableLong the first time
            // it reads the counter.
            setTLOEnterCounter(ThreadLocal.withInitial(MutableLong::new));
            super.onInit();
            }
        }
    }
