/*
 * Starts a partitioned service in this JVM and a second member in a child JVM on the same cluster,
 * then checks how the 7 partitions and their backups are split, taken back when the child is
 * killed or leaves, and settled after ownership conflicts. Each test that starts a child waits in
 * finally for this member to own all 7 primaries again, so every test begins from the same
 * one-member state.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid;

import com.tangosol.coherence.component.net.Member;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.partition.PartitionEvent;
import com.tangosol.util.Base;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Distribution among two members: this JVM is the first member, a second
 * process runs PSXExample "member" in the same loopback cluster.
 */
public class PSXDistributionTest
    {
    static PartitionedService service;

    @BeforeClass
    public static void startService()
        {
        // Uses the process id in the cluster name, so test runs in other processes on the host
        // form clusters of their own.
        System.setProperty("coherence.cluster", "psx-test-" + ProcessHandle.current().pid());
        service = PSXExample.start();
        }

    @AfterClass
    public static void shutdownCluster()
        {
        CacheFactory.shutdown();
        }

    static Process startMember() throws Exception
        {
        // Same java binary, class path and cluster name, so the child joins this cluster; its
        // output is discarded.
        return new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"),
                "-Dcoherence.cluster=" + CacheFactory.getCluster().getClusterName(),
                PSXExample.class.getName(), "member")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        }

    static void await(String sWhat, BooleanSupplier condition)
        {
        // Polls every 100 ms for up to 60000 ms; a timeout fails with the ownership report in the
        // message.
        long ldtEnd = Base.getSafeTimeMillis() + 60000L;
        while (!condition.getAsBoolean())
            {
            assertTrue("timed out waiting: " + sWhat + "\n" + service.reportOwnership(true),
                Base.getSafeTimeMillis() < ldtEnd);
            Base.sleep(100L);
            }
        }

    static int primaries(int nMember)
        {
        int[] ac = service.calculateOwnership(null, true);
        // calculateOwnership returns counts indexed by member id, so an id past the array end
        // counts 0 primaries.
        return nMember < ac.length ? ac[nMember] : 0;
        }

    /** Wait for a second member to join and for the distribution to settle. */
    static Member awaitDistributed()
        {
        // Both members must own partitions before counts are compared.
        await("second owner", () -> service.getOwnershipMemberSet().size() == 2);
        Member other = (Member) service.getOwnershipOtherMemberSet(null).iterator().next();
        int nThis = service.getThisMember().getId();
        // With 7 partitions, at least 3 each means a 3 and 4 split; index 0 of the backup counts,
        // backups with no owner, must be 0, and no transfer may be under way.
        await("distribution", () -> primaries(other.getId()) >= 3 && primaries(nThis) >= 3
            && service.calculateOwnership(null, false)[0] == 0 && !service.isTransferInProgress());
        return other;
        }

    @Test
    public void joiningMemberGetsAboutHalf() throws Exception
        {
        Process process = startMember();
        try
            {
            Member other = awaitDistributed();
            int nThis = service.getThisMember().getId();
            int[] acBackup = service.calculateOwnership(null, false);
            assertEquals(7, primaries(nThis) + primaries(other.getId()));
            // with one backup each member backs up the other's primaries
            assertEquals(primaries(other.getId()), acBackup[nThis]);
            assertEquals(primaries(nThis), acBackup[other.getId()]);
            String sReport = service.reportOwnership(false);
            assertTrue(sReport, sReport.contains("total=7 (primary=" + primaries(other.getId())));
            assertTrue(sReport, sReport.contains("*** Orphans:\nPrimary[]#000\nBackup[1]#000"));
            }
        finally
            {
            process.destroyForcibly().waitFor();
            await("restore", () -> primaries(service.getThisMember().getId()) == 7);
            }
        }

    @Test
    public void leavingMemberIsRestoredFromBackup() throws Exception
        {
        Process process = startMember();
        List listEvents = new CopyOnWriteArrayList();
        try
            {
            Member other = awaitDistributed();
            assertTrue(primaries(other.getId()) > 0);
            // Records each event as id:count of partitions, so assertions can match kinds and
            // sizes as strings.
            service.addPartitionListener(evt -> listEvents.add(evt.getId() + ":" + evt.getPartitionSet().cardinality()));

            process.destroyForcibly().waitFor();
            await("restore", () -> primaries(service.getThisMember().getId()) == 7);
            // No partition may be lost: each must be restored from this member's backups.
            assertFalse(listEvents.toString(), listEvents.stream().anyMatch(o -> ((String) o).startsWith(PartitionEvent.PARTITION_LOST + ":")));
            // At least one event receiving a single partition must be seen.
            assertTrue(listEvents.toString(), listEvents.contains(PartitionEvent.PARTITION_RECEIVE_COMMIT + ":1"));
            // Alone, this member owns every primary, so all 7 backups have no owner and count at
            // index 0.
            assertEquals(7, service.calculateOwnership(null, false)[0]);
            }
        finally
            {
            service.removePartitionListener(service.getPartitionListener());
            process.destroyForcibly().waitFor();
            }
        }

    @Test
    public void keysHaveALiveOwnerThroughout() throws Exception
        {
        List listBad  = new CopyOnWriteArrayList();
        List listSeen = new CopyOnWriteArrayList();
        List listFrom = new CopyOnWriteArrayList();
        AtomicBoolean fStop = new AtomicBoolean();
        Thread reader = new Thread(() ->
            {
            // Polls the owners of key0 to key49 until stopped, collecting owners that are null or
            // not in the member set as bad, and each live owner once in listSeen; only this thread
            // adds to listSeen, so its check-then-add keeps it free of duplicates.
            while (!fStop.get())
                {
                for (int i = 0; i < 50; i++)
                    {
                    Member owner = (Member) service.getKeyOwner("key" + i);
                    if (owner == null || !service.getServiceMemberSet().contains(owner))
                        {
                        listBad.add("key" + i + "->" + owner);
                        }
                    else if (!listSeen.contains(owner))
                        {
                        listSeen.add(owner);
                        }
                    }
                }
            });
        reader.start();

        Process process = startMember();
        try
            {
            Member other  = awaitDistributed();
            // Counted before the leave, since the child's primaries are what must come back.
            int    cOther = primaries(other.getId());
            // the sender of each received partition: 0 when it is restored from a backup
            service.addPartitionListener(evt ->
                {
                if (evt.getId() == PartitionEvent.PARTITION_RECEIVE_COMMIT)
                    {
                    listFrom.add(evt.getFromMember() == null ? 0 : evt.getFromMember().getId());
                    }
                });
            process.getOutputStream().write('\n');   // leave the service
            process.getOutputStream().flush();
            // Waits until this member owns all 7, is the only member and has seen a receive for
            // each of the child's primaries.
            await("leave", () -> primaries(service.getThisMember().getId()) == 7
                && service.getServiceMemberSet().size() == 1 && listFrom.size() >= cOther);
            // the leaving member handed its partitions back by transfer
            assertEquals(Collections.nCopies(cOther, other.getId()), listFrom);
            }
        finally
            {
            service.removePartitionListener(service.getPartitionListener());
            fStop.set(true);
            // The reader is joined before the lists are checked, so no write races the assertions.
            reader.join();
            process.destroyForcibly().waitFor();
            }
        // No key ever lacked a live owner, and exactly the two members owned keys over the run.
        assertEquals("[]", listBad.toString());
        assertEquals(2, listSeen.size());
        }

    @Test
    public void ownershipConflictsAreResolved()
        {
        int   nThis   = service.getThisMember().getId();
        int[] aiOwner = new int[7];
        java.util.Arrays.fill(aiOwner, nThis);
        // With every partition owned by this member there is no conflict, and the result is null.
        assertNull(service.calculateOwnershipConflicts(nThis + 1, aiOwner, 5, null));

        // another member (with a higher id) claims partition 2, and no member claims partition 5
        aiOwner[2] = nThis + 1;
        aiOwner[5] = 0;
        // The same set comes back with 1 or 5 as the third argument.
        assertEquals("PartitionSet{2, 5}", String.valueOf(service.calculateOwnershipConflicts(nThis + 1, aiOwner, 1, null)));
        assertEquals("PartitionSet{2, 5}", String.valueOf(service.calculateOwnershipConflicts(nThis + 1, aiOwner, 5, null)));
        // the lower member id keeps the partition, and this member's ownership is republished
        assertTrue(service.isPrimaryOwner(2));
        assertTrue(service.isPrimaryOwner(5));
        assertEquals(nThis, service.getPartitionConfig(2).getPrimaryOwner());
        }
    }
