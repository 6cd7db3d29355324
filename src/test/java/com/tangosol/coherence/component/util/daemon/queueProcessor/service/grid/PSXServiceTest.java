/*
 * Tests a single-member PSX service that PSXExample.start starts once for the whole class. The
 * tests share it through the static service field, and the cluster is shut down once after the
 * last test. Each test reads one aspect of the running service and compares it with the configured
 * 7 partitions and backup count 1. The service is shared, so the contention test clears the
 * partitions it registers. The shutdown test stops a second service rather than the shared one.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid;

import com.tangosol.coherence.component.util.SafeService;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.Service;
import com.tangosol.net.partition.PartitionSet;
import com.tangosol.run.xml.XmlElement;
import com.tangosol.run.xml.XmlHelper;
import com.tangosol.util.Binary;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.NullImplementation;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The single-member operations of PartitionedService, run through the PSX service
 * as PSXExample hosts it.
 */
public class PSXServiceTest
    {
    static PartitionedService service;

    @BeforeClass
    public static void startService()
        {
        // A cluster name that includes this process's id keeps test runs on the same host from
        // joining each other's cluster.
        System.setProperty("coherence.cluster", "psx-test-" + ProcessHandle.current().pid());
        service = PSXExample.start();
        }

    @AfterClass
    public static void shutdownCluster()
        {
        CacheFactory.shutdown();
        }

    static Binary toKey(Object oKey)
        {
        // Keys are converted with the service's own converter, so the partition computed from them
        // matches the one the service computes.
        return (Binary) service.getKeyToBinaryConverter().convert(oKey);
        }

    @Test
    public void configureFromServiceXml()
        {
        // The 7 comes from the service XML and replaces the 257 that PSXService.__init sets.
        assertEquals(7, service.getPartitionCount());
        assertEquals(1, service.getBackupCount());
        assertTrue(service.isOwnershipEnabled());
        assertEquals(512 * 1024, service.getTransferThreshold());
        assertTrue(service.getDistributionStrategy() instanceof PartitionedService$AutonomousDistributionStrategy);
        assertSame(NullImplementation.getActionPolicy(), service.getActionPolicy());

        // a quorum scheme gives a real policy; values out of range keep the current ones
        PSXService other = new PSXService();
        // This instance is configured but never started, so it needs no cluster and never joins
        // one.
        other.configure(XmlHelper.loadXml("<PSX><partition-count>0</partition-count><backup-count>300</backup-count>"
            + "<partitioned-quorum-policy-scheme><distribution-quorum>2</distribution-quorum>"
            + "</partitioned-quorum-policy-scheme></PSX>"));
        assertEquals(257, other.getPartitionCount());
        assertEquals(1, other.getBackupCount());
        assertNotSame(NullImplementation.getActionPolicy(), other.getActionPolicy());
        }

    @Test
    public void takesOwnershipOfEveryPartitionOnStart()
        {
        PartitionSet parts = service.getOwnedPartitions(service.getThisMember());
        assertEquals(7, parts.cardinality());
        int[] acPrimary = service.calculateOwnership(null, true);
        // Slot 0 counts partitions with no owner. It holds none for primaries and all 7 for
        // backups, because the only member already owns every primary.
        assertEquals(0, acPrimary[0]);
        assertEquals(7, acPrimary[service.getThisMember().getId()]);
        assertEquals(7, service.calculateOwnership(null, false)[0]);
        }

    @Test
    public void mapsKeysToPartitionsAndOwner()
        {
        for (int i = 0; i < 100; i++)
            {
            String sKey = "key" + i;
            int iPartition = service.getKeyPartition(toKey(sKey));
            assertEquals(iPartition, service.getKeyPartition(toKey(sKey)));
            // The service's partition must equal the natural partition over 7 of the key
            // serialized with the service's serializer. This ties the key converter and
            // ensureSerializer to the same binary form.
            assertEquals(ExternalizableHelper.toBinary(sKey, service.ensureSerializer())
                .calculateNaturalPartition(7), iPartition);
            assertSame(service.getThisMember(), service.getKeyOwner(sKey));
            }
        // an int decoration of a binary key names the partition
        assertEquals(5, service.getKeyPartition(ExternalizableHelper.toBinary(ExternalizableHelper.decorate("hello", 5))));
        // A null key gives partition 0 rather than an exception.
        assertEquals(0, service.getKeyPartition(null));
        }

    @Test
    public void reportsTheRealState()
        {
        String sReport = service.reportOwnership(true);
        int nMember = service.getThisMember().getId();
        // Member ids below 10 are padded with a leading space, so member 3 appears as "Member:
        // 3".
        assertTrue(sReport, sReport.contains("Member: " + (nMember < 10 ? " " : "") + nMember
            + " total=7 (primary=7, backup=0)\nPrimary[]#007: 000, 001, 002, 003, 004, 005, 006\nBackup[1]#000"));
        // The substring check fixes only the start of the orphaned-backup list, partitions 000 and
        // 001.
        assertTrue(sReport, sReport.contains("*** Orphans:\nPrimary[]#000\nBackup[1]#007: 000, 001"));
        assertTrue(sReport, sReport.startsWith("Distribution state{Fair share=8, deviation=1"));
        // With no second member, no partition has a backup. All 7 are endangered and none are
        // merely vulnerable.
        assertEquals("\n*** Endangered partitions: (7) 0,1,2,3,4,5,6\n*** Vulnerable partitions: (0) ",
            service.reportVulnerability(true));
        // backup[1]=0 reports no backup owner for partition 3, which matches the orphans in the
        // ownership report.
        assertEquals("Partition 3: owner=" + nMember + ", backup[1]=0", service.reportPartitionOwnership(3));
        }

    @Test
    public void tracksContentionPerPartition()
        {
        // Two registrations of partition 1 give count 1, and one registration of partition 6 gives
        // count 0, as the checks below show.
        service.registerContention(1);
        service.registerContention(1);
        service.registerContention(6);
        String sReport = service.reportContentions();
        assertTrue(sReport, sReport.contains("partition 1 among 0 threads; count 1"));
        assertTrue(sReport, sReport.contains("partition 6 among 0 threads; count 0"));

        PartitionSet parts = new PartitionSet(7);
        parts.add(1);
        parts.add(6);
        // Clearing both partitions empties the report and returns the shared service to the state
        // the other tests expect.
        service.clearContention(parts);
        assertEquals("", service.reportContentions());
        }

    @Test
    public void shutdownEndsStopped()
        {
        // A separate service name keeps this shutdown from stopping the shared service.
        Service safe = CacheFactory.getCluster().ensureService("PSX-stop", "PSX");
        safe.configure(CacheFactory.getServiceConfig("PSX"));
        safe.start();
        PartitionedService stopping = (PartitionedService) ((SafeService) safe).getService();
        // Either flag shows that the service came up running before it is stopped.
        assertTrue(stopping.isAcceptingOthers() || stopping.isAcceptingClients());

        stopping.shutdown();
        assertEquals(PartitionedService.SERVICE_STOPPED, stopping.getServiceState());
        }
    }
