/*
 * Starts the PSX service and runs it one of two ways, chosen by the first argument, printing each
 * step's result under a "== step:" header. start() runs first. It gets the service from the
 * cluster, configures it from the cluster's service config, starts it, and unwraps the SafeService
 * so that runSingle and runMember can call PartitionedService methods directly. Both runs end by
 * shutting the service down, and main then leaves the cluster with CacheFactory.shutdown().
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid;

import com.tangosol.coherence.component.util.SafeService;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.Service;
import com.tangosol.net.partition.PartitionSet;
import com.tangosol.util.Base;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;

/**
 * The example host of PartitionedService: starts the "PSX" service (the
 * PSXService leaf, registered by tangosol-coherence-override.xml) in a
 * cluster on loopback without multicast, and prints what each call returns.
 * <p/>
 * No argument: a single-member run that configures, starts, uses and shuts
 * the service down. "member": joins the cluster, prints the ownership
 * whenever it changes, and leaves when a line is read from the input.
 */
public class PSXExample
    {
    public static void main(String[] asArg) throws Exception
        {
        PartitionedService service = start();
        // No argument, or any first argument other than "member", takes the single-member run. The
        // length check keeps an empty array from throwing.
        if (asArg.length > 0 && asArg[0].equals("member"))
            {
            runMember(service);
            }
        else
            {
            runSingle(service);
            }
        // Runs after either path has already stopped the service, so here only the cluster itself
        // is left.
        CacheFactory.shutdown();
        }

    /**
    * Join the loopback cluster (tangosol-coherence-override.xml), then
    * configure and start the PSX service from its XML in that configuration.
    */
    public static PartitionedService start()
        {
        // ensureService returns the wrapper, not the PartitionedService. The return statement
        // below casts it to SafeService, so a wrapper of any other type would throw
        // ClassCastException there.
        Service safe = CacheFactory.ensureCluster().ensureService("PSX", "PSX");
        // Configure is called before start so that the partition count and the other settings from
        // the service XML are in place when the service starts.
        safe.configure(CacheFactory.getServiceConfig("PSX"));
        safe.start();
        // getService unwraps to the running component, so callers can reach methods that the
        // Service interface lacks, such as reportOwnership.
        return (PartitionedService) ((SafeService) safe).getService();
        }

    static void runSingle(PartitionedService service)
        {
        print("configure", "PartitionCount=" + service.getPartitionCount()
            + ", BackupCount=" + service.getBackupCount()
            + ", OwnershipEnabled=" + service.isOwnershipEnabled()
            + ", TransferThreshold=" + service.getTransferThreshold()
            + ", Strategy=" + service.getDistributionStrategy().get_Name()
            + ", ActionPolicy=" + service.getActionPolicy().getClass().getSimpleName());
        print("getDescription", service.getDescription());
        // Both calls return counts per member id. The test expects slot 0 to count partitions with
        // no owner, which is 0 for primaries and 7 for backups on a single member.
        print("calculateOwnership", "primary " + Arrays.toString(service.calculateOwnership(null, true))
            + ", backup " + Arrays.toString(service.calculateOwnership(null, false)));
        print("getOwnedPartitions", String.valueOf(service.getOwnedPartitions(service.getThisMember())));
        // "hello" appears twice, so the output shows the same key giving the same partition and
        // owner each time.
        for (String sKey : new String[] {"hello", "world", "hello"})
            {
            // getKeyPartition takes the serialized Binary, so the key first goes through the
            // service's own key converter. getKeyOwner takes the plain object.
            print("getKeyPartition(" + sKey + ")", service.getKeyPartition(
                (com.tangosol.util.Binary) service.getKeyToBinaryConverter().convert(sKey))
                + ", getKeyOwner -> " + service.getKeyOwner(sKey));
            }
        print("reportOwnership", service.reportOwnership(true));
        print("reportVulnerability", service.reportVulnerability(true));
        print("reportPartitionOwnership(3)", service.reportPartitionOwnership(3));

        // The set is sized to the service's partition count so that partitions 2 and 4 are in
        // range.
        PartitionSet parts = new PartitionSet(service.getPartitionCount());
        parts.add(2);
        parts.add(4);
        service.registerContention(parts);
        // Registering partition 2 a second time, on its own, makes its count in the report differ
        // from partition 4's.
        service.registerContention(2);
        print("registerContention(2, 4, 2)", service.reportContentions());
        service.clearContention(2);
        print("clearContention(2)", service.reportContentions());

        service.shutdown();
        // The state is read after shutdown returns. The suffix is added only when that state
        // equals SERVICE_STOPPED.
        print("shutdown", "ServiceState=" + service.getServiceState()
            + (service.getServiceState() == PartitionedService.SERVICE_STOPPED ? " (SERVICE_STOPPED)" : ""));
        }

    static void runMember(PartitionedService service) throws Exception
        {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String sLast = null;
        // ready() does not block, so the loop polls every 200 ms until input is available on
        // standard input. The line itself is never read.
        while (!in.ready())
            {
            String sReport = service.reportOwnership(false);
            // sLast starts as null, so the first report always prints. After that a report prints
            // only when its text changes, so a steady ownership is printed once.
            if (!sReport.equals(sLast))
                {
                print("reportOwnership", sReport);
                sLast = sReport;
                }
            Base.sleep(200L);
            }
        service.shutdown();
        print("shutdown", "ServiceState=" + service.getServiceState());
        }

    static void print(String sStep, String sResult)
        {
        System.out.println("== " + sStep + ":\n" + sResult);
        }
    }
