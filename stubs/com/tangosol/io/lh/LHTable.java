/*
 * Part of a small working replacement of the LH engine (stubs/): the table of one LH file name, shared by the
 * files of every session open on it. It holds the two frame files, the group 0 header values, the overflow free
 * list, the group locks, and the file and record lock lists.
 *
 * Layout: every frame is FrameSize bytes and starts with a 4-byte link to the group's next OV frame (0 for none).
 * LK frame g is the primary frame of group g. LK frame 0 holds the group 0 header in bytes 4..25 (frame size,
 * initial modulo, split load %, header size, modulo, alpha = the bytes of all groups' records, record count), so
 * group 0's records start at byte 26 and every other frame's at byte 4. OV frame 0 holds the head of the free
 * list and the number of OV frames; free OV frames are chained through their links.
 */
package com.tangosol.io.lh;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

class LHTable
    {
    LHTable(LHVolume volume, String sName)
        {
        Volume   = volume;
        ReadOnly = volume.m_fReadOnly;
        m_sName  = sName;
        }

    String Name()
        {
        return m_sName;
        }

    // Opens the frame files unless they are open, making an empty file when there is none, and loads the header.
    void InitializeFileUse()
            throws LHException
        {
        synchronized (syncResize)
            {
            if (LK != null)
                return;
            File fileLK = new File(Volume.m_dir, m_sName + ".LK");
            boolean fNew = fileLK.length() == 0;
            try
                {
                OV = new LHChannel(new File(Volume.m_dir, m_sName + ".OV"), ReadOnly);
                LK = new LHChannel(fileLK, ReadOnly);
                }
            catch (IOException e)
                {
                throw new LHIOException(m_sName, LK == null && OV == null, "Opening", e.getMessage());
                }
            if (fNew)
                {
                FrameSize        = FRAME_SIZE;
                Group0HeaderSize = 26;
                m_iInitialModulo = INITIAL_MODULO;
                m_iSplitLoad     = SPLIT_LOAD;
                Format();
                }
            else
                {
                LoadHeader(true);
                }
            }
        }

    // Closes the frame files unless an operation is still inside them; the next use opens them again.
    void CloseFiles()
        {
        synchronized (syncResize)
            {
            if (SizeLock > 0 || LK == null)
                return;
            try
                {
                LK.close();
                OV.close();
                }
            catch (IOException e)
                {
                // nothing is buffered: every write went to the file when it was made
                }
            LK = OV = null;
            LKUpdated = OVUpdated = false;
            }
        }

    // Makes the file empty: the initial modulo of empty groups and no overflow frames.
    void Format()
            throws LHException
        {
        try
            {
            LK.setLength(0);
            OV.setLength(0);
            }
        catch (IOException e)
            {
            throw new LHIOException(m_sName, false, "Formatting", e.getMessage());
            }
        m_iModulo         = m_iInitialModulo;
        m_iFreeHead       = 0;
        m_cOverflowFrames = 1;
        synchronized (syncAlpha)
            {
            NewAlpha = 0;
            }
        synchronized (syncRecordCount)
            {
            NewRecordCount = 0;
            }
        for (int iGroup = 0; iGroup < m_iModulo; iGroup++)
            {
            byte[] ab = new byte[FrameSize];
            ab[iGroup == 0 ? Group0HeaderSize : 4] = (byte) 128;
            Write(false, iGroup, 0, ab, 0, FrameSize);
            }
        WriteHeader();
        SaveFreeList();
        }

    // Reads the group 0 header; fAll also sets the running alpha and record count and reads the free list.
    void LoadHeader(boolean fAll)
            throws LHException
        {
        byte[] ab = new byte[26];
        Read(false, 0, 0, ab, 0, ab.length);
        ByteBuffer buf = ByteBuffer.wrap(ab, 4, 22);
        FrameSize        = buf.getInt();
        m_iInitialModulo = buf.getInt();
        m_iSplitLoad     = buf.get();
        Group0HeaderSize = buf.get();
        m_iModulo        = buf.getInt();
        synchronized (syncAlpha)
            {
            Alpha = buf.getInt();
            }
        synchronized (syncRecordCount)
            {
            RecordCount = buf.getInt();
            }
        if (fAll)
            {
            NewAlpha       = Alpha;
            NewRecordCount = RecordCount;
            Read(true, 0, 0, ab, 0, 8);
            buf = ByteBuffer.wrap(ab);
            m_iFreeHead       = buf.getInt();
            m_cOverflowFrames = buf.getInt();
            }
        }

    // Writes the group 0 header with the running alpha and record count, which then are the ones on disk.
    void WriteHeader()
            throws LHException
        {
        synchronized (syncAlpha)
            {
            synchronized (syncRecordCount)
                {
                ByteBuffer buf = ByteBuffer.allocate(22).putInt(FrameSize).putInt(m_iInitialModulo)
                    .put((byte) m_iSplitLoad).put((byte) Group0HeaderSize).putInt(m_iModulo)
                    .putInt(NewAlpha).putInt(NewRecordCount);
                Write(false, 0, 4, buf.array(), 0, 22);
                Alpha       = NewAlpha;
                RecordCount = NewRecordCount;
                }
            }
        }

    // The group of a key: linear hashing of its FNV-1a hash over the current modulo.
    int GroupOf(byte[] abKey)
        {
        int nHash = 0x811C9DC5;
        for (byte b : abKey)
            {
            nHash = (nHash ^ (b & 0xFF)) * 0x01000193;
            }
        nHash &= 0x7FFFFFFF;
        int nBase  = Integer.highestOneBit(m_iModulo);
        int iGroup = nHash & (2 * nBase - 1);
        return iGroup < m_iModulo ? iGroup : nHash & (nBase - 1);
        }

    // True when the records fill the groups past the split load.
    boolean IsOverloaded()
        {
        synchronized (syncAlpha)
            {
            return (long) NewAlpha * 100 > (long) m_iSplitLoad * m_iModulo * (FrameSize - 4);
            }
        }

    // An OV frame for a group's chain: the head of the free list, else a new one at the end of the file.
    synchronized int AllocateFrame()
            throws LHException
        {
        int iFrame = m_iFreeHead;
        if (iFrame == 0)
            return m_cOverflowFrames++;
        m_iFreeHead = ReadLink(iFrame);
        return iFrame;
        }

    // Puts a chain of OV frames, from iFrame to its last, on the free list.
    synchronized void FreeFrames(int iFrame)
            throws LHException
        {
        int iLast = iFrame;
        for (int iNext; (iNext = ReadLink(iLast)) != 0; )
            {
            iLast = iNext;
            }
        Write(true, iLast, 0, ByteBuffer.allocate(4).putInt(m_iFreeHead).array(), 0, 4);
        m_iFreeHead = iFrame;
        }

    synchronized void SaveFreeList()
            throws LHException
        {
        Write(true, 0, 0, ByteBuffer.allocate(8).putInt(m_iFreeHead).putInt(m_cOverflowFrames).array(), 0, 8);
        }

    private int ReadLink(int iFrame)
            throws LHException
        {
        byte[] ab = new byte[4];
        Read(true, iFrame, 0, ab, 0, 4);
        return ByteBuffer.wrap(ab).getInt();
        }

    void Read(boolean fOverflow, int iFrame, int iOffset, byte[] ab, int of, int cb)
            throws LHException
        {
        try
            {
            (fOverflow ? OV : LK).ReadAt((long) iFrame * FrameSize + iOffset, ab, of, cb);
            }
        catch (IOException e)
            {
            throw new LHIOException(m_sName, fOverflow, "Reading", e.getMessage());
            }
        }

    void Write(boolean fOverflow, int iFrame, int iOffset, byte[] ab, int of, int cb)
            throws LHException
        {
        try
            {
            (fOverflow ? OV : LK).WriteAt((long) iFrame * FrameSize + iOffset, ab, of, cb);
            }
        catch (IOException e)
            {
            throw new LHIOException(m_sName, fOverflow, "Writing", e.getMessage());
            }
        if (fOverflow)
            OVUpdated = true;
        else
            LKUpdated = true;
        }

    // Locks a group in a lock map (group to the number of shared holders, or -1 when held exclusively). On a
    // conflict it waits when fWait, else throws LHAlreadyLockedException.
    synchronized void LockGroup(Map<Integer, Integer> map, int iGroup, boolean fExclusive, boolean fWait)
            throws LHException
        {
        for (;;)
            {
            int cHolders = map.getOrDefault(iGroup, 0);
            if (fExclusive ? cHolders == 0 : cHolders >= 0)
                {
                map.put(iGroup, fExclusive ? -1 : cHolders + 1);
                return;
                }
            if (!fWait)
                throw new LHAlreadyLockedException(true);
            try
                {
                wait();
                }
            catch (InterruptedException e)
                {
                Thread.currentThread().interrupt();
                throw new LHException("interrupted waiting for group " + iGroup + " of " + m_sName);
                }
            }
        }

    synchronized void UnlockGroup(Map<Integer, Integer> map, int iGroup)
        {
        int cHolders = map.getOrDefault(iGroup, 0);
        if (cHolders <= 1)
            map.remove(iGroup);
        else
            map.put(iGroup, cHolders - 1);
        notifyAll();
        }

    // A new file: 512-byte frames, 4 groups, split past 80% load.
    private static final int FRAME_SIZE     = 512;
    private static final int INITIAL_MODULO = 4;
    private static final int SPLIT_LOAD     = 80;

    final LHVolume Volume;
    final boolean  ReadOnly;
    LHChannel      LK, OV;
    boolean        LKUpdated, OVUpdated;

    int FrameSize, Group0HeaderSize;
    int Alpha, NewAlpha;                      // on disk, running
    int RecordCount, NewRecordCount;          // on disk, running
    int ModuloVerified, RecordCountVerified;  // groups below ModuloVerified have been recounted (none is here)
    int SizeLock;                             // operations inside the file
    int SelectLocks;                          // open selects (and a clear that may not reformat)

    JLHFile   LHFileQueueHead, LHFileQueueTail;
    JLHSelect LHSelectQueueHead, LHSelectQueueTail;
    LHLock    FileLocks;
    final Map<String, LHLock> RecordLocks = new HashMap<>();

    final Object syncLHQueues    = new Object();
    final Object syncLocks       = new Object();
    final Object syncAlpha       = new Object();
    final Object syncRecordCount = new Object();
    final Object syncVerified    = new Object();
    final Object syncResize      = new Object();

    int m_iModulo, m_iInitialModulo, m_iSplitLoad;
    int m_iFreeHead, m_cOverflowFrames;

    // the operations' group locks (they wait) and the users' (they fail at once)
    final Map<Integer, Integer> m_mapGroupLocks     = new HashMap<>();
    final Map<Integer, Integer> m_mapUserGroupLocks = new HashMap<>();

    private final String m_sName;
    }
