/*
 * Runs the LH record API end to end on one volume: one session's file writes five keyed records,
 * then reads, updates, deletes, counts and scans them. A second session's file on the same volume
 * then contends for record, group and file locks. After both close, a third session reopens the
 * file to show the records outlived the first two handles.
 */
package com.tangosol.io.lh;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The LH file example: opens a file in a folder (the first argument, else a new temporary folder), writes, reads,
 * updates, deletes, counts, selects and locks records, closes, reopens and reads again, printing each result.
 */
public class LHExample
    {
    public static void main(String[] asArg)
            throws Exception
        {
        // With no argument the folder is a fresh temporary directory, which is left behind on
        // exit; mkdirs does nothing harmful when the folder already exists.
        File dir = asArg.length > 0 ? new File(asArg[0]) : Files.createTempDirectory("lh").toFile();
        dir.mkdirs();
        System.out.println("folder: " + dir);

        // The false second argument opens the volume for writing; the test opens a volume with
        // true for read-only access.
        LHVolume   volume  = new LHVolume(dir, false);
        JLHSession session = new JLHSession(volume, 0);
        LHFile     file    = session.openFile("CUSTOMERS");
        for (int i = 1; i <= 5; i++)
            {
            file.writeRecord(bytes("C" + i), bytes("customer " + i));
            }
        System.out.println("wrote C1..C5, count: " + file.getRecordCount());
        System.out.println("read C3: " + text(file.readRecord(bytes("C3"))));
        // A missing key reads as null, and text passes null through, so this prints "read C9:
        // null".
        System.out.println("read C9: " + text(file.readRecord(bytes("C9"))));
        // With true the update returns the previous value, here "customer 3".
        System.out.println("update C3, old value: " + text(file.updateRecord(bytes("C3"), bytes("customer three"), true)));
        System.out.println("read C3: " + text(file.readRecord(bytes("C3"))));
        file.deleteRecord(bytes("C5"));
        System.out.println("deleted C5, count: " + file.getRecordCount());
        try
            {
            // Deleting a key that is already gone throws instead of returning quietly.
            file.deleteRecord(bytes("C5"));
            }
        catch (LHRecordNotFoundException e)
            {
            System.out.println("delete C5 again: " + e.getMessage());
            }

        StringBuilder sb = new StringBuilder();
        LHSelect select = file.select();
        for (byte[] abKey; (abKey = select.nextKey()) != null; )
            {
            sb.append(' ').append(text(abKey));
            }
        select.close();
        System.out.println("select:" + sb);

        // A new session on the same volume gets its own handle to CUSTOMERS, so its locks conflict
        // with those held through file.
        LHFile other = new JLHSession(volume, 0).openFile("CUSTOMERS");
        System.out.println("lock record C1 exclusive: " + file.lockRecord(bytes("C1"), true));
        try
            {
            // C1 is held exclusively through file, so even a shared request from the other session
            // throws.
            other.lockRecord(bytes("C1"), false);
            }
        catch (LHAlreadyLockedException e)
            {
            System.out.println("other session locks C1: " + e.getMessage());
            }
        file.unlockRecord(bytes("C1"));
        System.out.println("after unlock, other session locks C1: " + other.lockRecord(bytes("C1"), false));
        // Group locks report a conflict by returning false instead of throwing.
        System.out.println("lock group 2 exclusive: " + file.lockGroup(2, true));
        System.out.println("other session locks group 2: " + other.lockGroup(2, false));
        System.out.println("lock file shared: " + file.lockFile(false) + ", other session shared: " + other.lockFile(false));
        other.close();
        file.close();
        try
            {
            // A closed file rejects further calls with LHNotActiveException.
            file.readRecord(bytes("C1"));
            }
        catch (LHNotActiveException e)
            {
            System.out.println("read after close: " + e.getMessage());
            }

        // A new session on the same volume still finds C3 with its updated value after the close.
        file = new JLHSession(volume, 0).openFile("CUSTOMERS");
        System.out.println("reopened, count: " + file.getRecordCount() + ", read C3: " + text(file.readRecord(bytes("C3"))));
        file.close();
        }

    private static byte[] bytes(String s)
        {
        return s.getBytes(StandardCharsets.UTF_8);
        }

    /**
     * Keys and values are UTF-8 bytes; null maps to null so absent records print as null.
     */
    private static String text(byte[] ab)
        {
        return ab == null ? null : new String(ab, StandardCharsets.UTF_8);
        }
    }
