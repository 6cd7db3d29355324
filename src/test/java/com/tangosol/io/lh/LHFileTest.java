/*
 * Exercises LHFile over a fresh temporary folder per test: writes, updates, deletes and clears,
 * record counts, read-only volumes, full scans after the table has grown, lock conflicts between
 * sessions, and the exact bytes of one stored record. setUp makes a new LHVolume for each test,
 * and open() starts a new JLHSession on it for every file, so two open() calls behave as two
 * sessions. Some tests read LHTable fields to check the modulo and frame size, and read the F.LK
 * file directly to check the layout.
 */
package com.tangosol.io.lh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LHFileTest
    {
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    private LHVolume m_volume;

    @Before
    public void setUp()
        {
        // The false flag makes the volume writable; countClearAndReadOnly later opens a second
        // volume on the same folder with true.
        m_volume = new LHVolume(m_folder.getRoot(), false);
        }

    private LHFile open()
            throws LHException
        {
        // Every call opens file F through a new session, so handles from two calls contend for
        // locks.
        return new JLHSession(m_volume, 0).openFile("F");
        }

    private static byte[] b(String s)
        {
        return s.getBytes(StandardCharsets.UTF_8);
        }

    private static byte[] filled(int cb, int nSeed)
        {
        byte[] ab = new byte[cb];
        for (int i = 0; i < cb; i++)
            {
            // Byte i is i * 31 plus the seed, cut to a byte, so filled(3, 1) is {1, 32, 63};
            // different seeds give different contents of the same length.
            ab[i] = (byte) (i * 31 + nSeed);
            }
        return ab;
        }

    @Test
    public void writeReadAndReopen()
            throws Exception
        {
        LHFile file = open();
        file.writeRecord(b("k1"), b("one"));
        assertArrayEquals(b("one"), file.readRecord(b("k1")));
        assertNull(file.readRecord(b("missing")));
        file.close();

        // A new LHVolume on the same folder shows the record reached the files, not only the first
        // volume's memory.
        file = new JLHSession(new LHVolume(m_folder.getRoot(), false), 0).openFile("F");
        assertArrayEquals(b("one"), file.readRecord(b("k1")));
        file.close();
        }

    @Test
    public void updateAndDelete()
            throws Exception
        {
        LHFile file = open();
        file.writeRecord(b("a"), b("xyz"));
        file.writeRecord(b("b"), b("keep"));
        assertArrayEquals(b("xyz"), file.updateRecord(b("a"), b("XYZ"), true));
        assertArrayEquals(b("XYZ"), file.readRecord(b("a")));

        byte[] abLong = filled(3000, 1);
        // Growing a 3-byte value to 3000 bytes, then replacing it with other 3000 bytes, checks
        // that large values are stored and replaced whole.
        assertArrayEquals(b("XYZ"), file.updateRecord(b("a"), abLong, true));
        assertArrayEquals(abLong, file.readRecord(b("a")));
        byte[] abSame = filled(3000, 2);
        assertArrayEquals(abLong, file.updateRecord(b("a"), abSame, true));
        assertArrayEquals(abSame, file.readRecord(b("a")));
        // With false the update returns null instead of the old value.
        assertNull(file.updateRecord(b("a"), b("short"), false));
        assertArrayEquals(b("short"), file.readRecord(b("a")));

        file.deleteRecord(b("a"));
        assertNull(file.readRecord(b("a")));
        assertArrayEquals(b("keep"), file.readRecord(b("b")));
        try
            {
            file.deleteRecord(b("a"));
            fail();
            }
        catch (LHRecordNotFoundException e)
            {
            // expected
            }
        // the group is usable after the failed delete
        file.writeRecord(b("a"), b("again"));
        assertArrayEquals(b("again"), file.readRecord(b("a")));
        file.close();
        }

    @Test
    public void countClearAndReadOnly()
            throws Exception
        {
        LHFile file = open();
        for (int i = 0; i < 50; i++)
            {
            file.writeRecord(b("k" + i), b("v" + i));
            }
        file.writeRecord(b("k7"), b("rewritten"));
        file.deleteRecord(b("k8"));
        // 50 writes add 50 keys, rewriting k7 replaces rather than adds, and deleting k8 leaves
        // 49.
        assertEquals(49, file.getRecordCount());

        // with a select open the groups are emptied in place
        LHSelect select = file.select();
        file.clear();
        assertEquals(0, file.getRecordCount());
        // The select opened before the clear finds no key afterwards.
        assertNull(select.nextKey());
        select.close();
        assertNull(file.readRecord(b("k1")));

        // else the file is made anew at its first size
        for (int i = 0; i < 200; i++)
            {
            // 200 records of 40 bytes grow the modulo past its initial value, which the next
            // assertion checks before clear resets it.
            file.writeRecord(b("k" + i), filled(40, i));
            }
        LHTable table = m_volume.getTable("F");
        assertTrue(table.m_iModulo > table.m_iInitialModulo);
        file.clear();
        assertEquals(0, file.getRecordCount());
        assertEquals(table.m_iInitialModulo, table.m_iModulo);
        file.writeRecord(b("k1"), b("v1"));
        assertEquals(1, file.getRecordCount());
        file.close();

        // A read-only volume still reads and counts, but writes and clear throw
        // LHReadOnlyException.
        LHFile fileRO = new JLHSession(new LHVolume(m_folder.getRoot(), true), 0).openFile("F");
        assertArrayEquals(b("v1"), fileRO.readRecord(b("k1")));
        assertEquals(1, fileRO.getRecordCount());
        expect(LHReadOnlyException.class, () -> fileRO.writeRecord(b("k2"), b("v2")));
        expect(LHReadOnlyException.class, fileRO::clear);
        fileRO.close();
        }

    @Test
    public void selectWalksEveryKeyOnceAsTheFileGrows()
            throws Exception
        {
        LHFile  file  = open();
        LHTable table = m_volume.getTable("F");
        int     cInitial = table.m_iModulo;
        for (int i = 0; i < 2000; i++)
            {
            file.writeRecord(b("key" + i), filled(20 + i % 50, i));
            }
        // 2000 records of 20 to 69 bytes grow the modulo to more than four times its start, so the
        // scan runs over a much larger table.
        assertTrue(table.m_iModulo > 4 * cInitial);
        assertEquals(2000, file.getRecordCount());

        Set<String> setKeys = new HashSet<>();
        LHSelect select = file.select();
        // another session's file closing on the table leaves the select open
        open().close();
        for (byte[] abKey; (abKey = select.nextKey()) != null; )
            {
            // add returns false for a key seen twice, so a repeated key fails here; the size check
            // after the loop catches a missed one.
            assertTrue(setKeys.add(new String(abKey, StandardCharsets.UTF_8)));
            }
        select.close();
        assertEquals(2000, setKeys.size());
        for (int i = 0; i < 2000; i++)
            {
            // Every value is compared again, so growth must have kept each record intact.
            assertArrayEquals(filled(20 + i % 50, i), file.readRecord(b("key" + i)));
            }
        file.close();
        }

    @Test
    public void locksConflictBetweenSessions()
            throws Exception
        {
        LHFile fileA = open();
        LHFile fileB = open();

        assertTrue(fileA.lockFile(false));
        assertTrue(fileB.lockFile(false));
        // A second shared file lock from the same file is refused with the flag false, naming
        // itself as holder; a request against another session's lock sets it true.
        expectLocked(() -> fileA.lockFile(false), false);
        fileB.unlockFile();
        expectLocked(() -> fileB.lockFile(true), true);
        fileA.unlockFile();
        // Exclusive succeeds once no other file holds a shared lock.
        assertTrue(fileB.lockFile(true));
        fileB.unlockFile();

        assertTrue(fileA.lockRecord(b("r"), true));
        expectLocked(() -> fileB.lockRecord(b("r"), false), true);
        expectLocked(() -> fileA.lockRecord(b("r"), false), false);
        fileA.unlockRecord(b("r"));
        // After A's unlock both files can share r, and B can release and retake its shared lock
        // while A keeps its own.
        assertTrue(fileA.lockRecord(b("r"), false));
        assertTrue(fileB.lockRecord(b("r"), false));
        fileB.unlockRecord(b("r"));
        assertTrue(fileB.lockRecord(b("r"), false));
        fileB.unlockRecord(b("r"));
        fileA.unlockRecord(b("r"));
        // An exclusive lock is granted only after A has released its shared one.
        assertTrue(fileB.lockRecord(b("r"), true));
        fileB.unlockRecord(b("r"));

        // Group locks return false on conflict; while A holds group 3, its own request for group 1
        // also fails, and getGroupLockId reports 3.
        assertTrue(fileA.lockGroup(3, true));
        assertEquals(3, fileA.getGroupLockId());
        assertFalse(fileB.lockGroup(3, false));
        assertFalse(fileA.lockGroup(1, false));
        fileA.unlockGroup(3);
        assertTrue(fileB.lockGroup(3, false));
        // Shared group locks from both files coexist.
        assertTrue(fileA.lockGroup(3, false));
        fileA.unlockGroup(3);

        // closing a file drops its locks and leaves the other session's file open
        fileB.lockRecord(b("r"), true);
        fileB.close();
        assertTrue(fileA.lockGroup(3, true));
        assertTrue(fileA.lockRecord(b("r"), true));
        fileA.writeRecord(b("r"), b("v"));
        assertArrayEquals(b("v"), fileA.readRecord(b("r")));

        // Every call on the closed file throws LHNotActiveException, including select and lock
        // requests.
        expect(LHNotActiveException.class, () -> fileB.readRecord(b("r")));
        expect(LHNotActiveException.class, () -> fileB.writeRecord(b("r"), b("w")));
        expect(LHNotActiveException.class, fileB::select);
        expect(LHNotActiveException.class, () -> fileB.lockRecord(b("s"), false));
        fileA.close();
        }

    // layout: one record in a group, as JLHFile reads and writes it
    @Test
    public void groupLayout()
            throws Exception
        {
        LHFile  file  = open();
        LHTable table = m_volume.getTable("F");
        byte[]  abKey = b("key");
        file.writeRecord(abKey, b("data"));
        int iGroup = table.GroupOf(abKey);
        // Group 0's frame has a longer header, so its first record starts at byte 26 instead of 4;
        // the frame's first four bytes are zero here.
        int of     = iGroup == 0 ? 26 : 4;
        byte[] abFrame = frame(false, iGroup, table.FrameSize);
        assertEquals(0, abFrame[0] | abFrame[1] | abFrame[2] | abFrame[3]);
        // The record is a length byte, 8 = 1 key-length byte + 3 key bytes + 4 data bytes, then
        // the key length 3, the key, the data, and the two bytes 255 and 128 after it.
        assertArrayEquals(new byte[] {8, 3, 'k', 'e', 'y', 'd', 'a', 't', 'a', (byte) 255, (byte) 128},
                          Arrays.copyOfRange(abFrame, of, of + 11));

        // a length of 0x7F or more is 0x7F and four bytes
        byte[] abData = filled(200, 0);
        file.writeRecord(abKey, abData);
        abFrame = frame(false, iGroup, table.FrameSize);
        // Here the length is 1 + 3 + 200 = 204, written as 0x7F and then 0, 0, 0, 204, high byte
        // first.
        assertArrayEquals(new byte[] {0x7F, 0, 0, 0, (byte) 204, 3, 'k', 'e', 'y'},
                          Arrays.copyOfRange(abFrame, of, of + 9));
        assertEquals((byte) 255, abFrame[of + 9 + 200]);
        assertEquals((byte) 128, abFrame[of + 10 + 200]);
        file.close();
        }

    private byte[] frame(boolean fOverflow, int iFrame, int cbFrame)
            throws Exception
        {
        byte[] ab = new byte[cbFrame];
        try (RandomAccessFile raf = new RandomAccessFile(new File(m_folder.getRoot(), fOverflow ? "F.OV" : "F.LK"), "r"))
            {
            // Frame iFrame begins at iFrame * cbFrame in F.LK, or in F.OV for overflow frames; the
            // cast to long keeps the product from overflowing int.
            raf.seek((long) iFrame * cbFrame);
            raf.readFully(ab);
            }
        return ab;
        }

    private static void expectLocked(LHCall call, boolean fByOther)
        {
        try
            {
            call.run();
            fail();
            }
        catch (LHAlreadyLockedException e)
            {
            // The holder flag is checked through the message of an exception built with the
            // expected flag.
            assertEquals(new LHAlreadyLockedException(fByOther).getMessage(), e.getMessage());
            }
        catch (LHException e)
            {
            // Any other LHException fails the test with the cause attached.
            throw new AssertionError(e);
            }
        }

    private static void expect(Class<?> clzException, LHCall call)
        {
        try
            {
            call.run();
            fail();
            }
        catch (LHException e)
            {
            // The class must match exactly, so a subclass fails.
            assertEquals(clzException, e.getClass());
            }
        }

    /**
     * Lets lambdas that throw the checked LHException be passed to expect and expectLocked.
     */
    private interface LHCall
        {
        void run() throws LHException;
        }
    }
