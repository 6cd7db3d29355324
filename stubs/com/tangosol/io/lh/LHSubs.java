/*
 * Part of a small working replacement of the LH engine (stubs/): the work area of one operation on a table.
 *
 * A group is a byte stream over its LK frame and its chain of OV frames (see LHTable): a run of records, each
 *     [record length] [key length] [key] [data] 255
 * and then the byte 128 that ends the group. The record length counts the key length field, the key and the data.
 * A length is one byte when below 0x7F, else 0x7F and four bytes, so no record starts with 128.
 *
 * F walks a group reading; M writes it again from where a record started, following the same chain and adding
 * frames (free list first) when the group grows, and the frames past M's last are freed when it shrinks.
 */
package com.tangosol.io.lh;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

class LHSubs
    {
    private LHSubs(LHTable table)
        {
        m_table = table;
        F       = new LHBuffer(table.FrameSize);
        }

    // Starts an operation: the files are open and no split runs until TermData.
    static LHSubs InitData(LHTable table)
            throws LHException
        {
        synchronized (table.syncResize)
            {
            table.InitializeFileUse();
            table.SizeLock++;
            return new LHSubs(table);
            }
        }

    // Ends the operation, dropping the group lock it may still hold.
    void TermData()
        {
        UnlockGroupF();
        synchronized (m_table.syncResize)
            {
            m_table.SizeLock--;
            }
        }

    // Splits groups while the load is past the split load, only when no other operation or select is inside.
    static void CheckForResize(LHTable table)
            throws LHException
        {
        synchronized (table.syncResize)
            {
            if (table.SizeLock > 1 || table.SelectLocks != 0)
                return;
            LHSubs D = new LHSubs(table);
            while (table.IsOverloaded())
                {
                D.Split();
                }
            }
        }

    // Linear hashing: the group at the split pointer shares its records with the new last group.
    private void Split()
            throws LHException
        {
        int iNew = m_table.m_iModulo;
        int iOld = iNew - Integer.highestOneBit(iNew);
        List<byte[][]> listOld = ReadGroup(iOld);
        List<byte[][]> listNew = new ArrayList<>();
        m_table.m_iModulo++;
        for (Iterator<byte[][]> iter = listOld.iterator(); iter.hasNext(); )
            {
            byte[][] aabRecord = iter.next();
            if (m_table.GroupOf(aabRecord[0]) == iNew)
                {
                listNew.add(aabRecord);
                iter.remove();
                }
            }
        WriteGroup(iOld, listOld);
        WriteGroup(iNew, listNew);
        m_table.SaveFreeList();
        m_table.WriteHeader();
        }

    // Holds a group for this operation until UnlockGroupF or TermData, waiting for a conflicting holder.
    void HoldGroup(int iGroup, boolean fExclusive)
            throws LHException
        {
        m_table.LockGroup(m_table.m_mapGroupLocks, iGroup, fExclusive, true);
        m_iGroupHeld = iGroup;
        }

    void UnlockGroupF()
        {
        if (m_iGroupHeld >= 0)
            {
            m_table.UnlockGroup(m_table.m_mapGroupLocks, m_iGroupHeld);
            m_iGroupHeld = -1;
            }
        }

    // A user lock on a group; it fails at once on a conflict.
    void LockGroup(int iGroup, boolean fExclusive, LHGroupLock lock)
            throws LHException
        {
        lock.group = iGroup;
        m_table.LockGroup(m_table.m_mapUserGroupLocks, iGroup, fExclusive, false);
        }

    void UnlockGroup(LHGroupLock lock)
        {
        m_table.UnlockGroup(m_table.m_mapUserGroupLocks, lock.group);
        }

    // Rereads alpha and the record count on disk, holding group 0 when fLock.
    void LoadGroup0Header(boolean fLock)
            throws LHException
        {
        if (fLock)
            HoldGroup(0, true);
        m_table.LoadHeader(false);
        }

    void UnloadGroup0Header()
            throws LHException
        {
        m_table.WriteHeader();
        }

    // Writes the header when the running alpha or record count differ from those on disk.
    void FlushGroup0()
            throws LHException
        {
        if (m_table.NewAlpha != m_table.Alpha || m_table.NewRecordCount != m_table.RecordCount)
            m_table.WriteHeader();
        }

    void ComputeDelta(int cbOldGroup, int cbNewGroup)
        {
        synchronized (m_table.syncAlpha)
            {
            m_table.NewAlpha += cbNewGroup - cbOldGroup;
            }
        }

    // true: makes the file empty at its initial modulo; false: empties every group in place, one at a time.
    void InitAllFrames(boolean fShrink)
            throws LHException
        {
        if (fShrink)
            {
            m_table.Format();
            return;
            }
        for (int iGroup = 0; iGroup < m_table.m_iModulo; iGroup++)
            {
            HoldGroup(iGroup, true);
            int cRecords = ReadGroup(iGroup).size();
            WriteGroup(iGroup, new ArrayList<>());
            UnlockGroupF();
            synchronized (m_table.syncRecordCount)
                {
                m_table.NewRecordCount -= cRecords;
                }
            ComputeDelta(grouplength, 0);
            }
        SaveFreeList();
        FlushGroup0();
        }

    // Holds the key's group (exclusively for an update) and looks for the key. Found: F is at the record's data.
    // Not found: F is at the end marker. Either way indexsave, framesave and overflowsave are where F stopped
    // before the record's lengths.
    boolean FindKeyId(byte[] abKey, boolean fUpdate)
            throws LHException
        {
        int iGroup = m_table.GroupOf(abKey);
        HoldGroup(iGroup, fUpdate);
        LoadGroup(iGroup);
        for (;;)
            {
            boolean fEnd = CheckEndOfGroup();
            indexsave    = F.index;
            framesave    = F.frame;
            overflowsave = F.overflow;
            if (fEnd)
                return false;
            GetRecordLengths(false);
            if (Arrays.equals(InBytes(recidlength), abKey))
                return true;
            SkipRecord();
            }
        }

    // The records of a group as {key, data} pairs; F ends at the end marker.
    List<byte[][]> ReadGroup(int iGroup)
            throws LHException
        {
        LoadGroup(iGroup);
        List<byte[][]> listRecords = new ArrayList<>();
        while (!CheckEndOfGroup())
            {
            GetRecordLengths(false);
            byte[] abKey = InBytes(recidlength);
            listRecords.add(new byte[][] {abKey, ExtractRecord()});
            }
        return listRecords;
        }

    // Writes a group anew from {key, data} pairs, reusing its chain of frames.
    private void WriteGroup(int iGroup, List<byte[][]> listRecords)
            throws LHException
        {
        M          = new LHBuffer(m_table.FrameSize);
        M.group    = M.frame = iGroup;
        M.overflow = false;
        ReadFrame(M, 4);
        M.index = DataStart(M);
        for (byte[][] aabRecord : listRecords)
            {
            PutRecordLengths(aabRecord[0].length, aabRecord[1].length);
            MoveToFile(aabRecord[0], 0, aabRecord[0].length);
            MoveToFile(aabRecord[1], 0, aabRecord[1].length);
            OutByte(255);
            }
        OutByte(128);
        ReleaseOverflowFrames();
        }

    private void LoadGroup(int iGroup)
            throws LHException
        {
        F.group    = F.frame = iGroup;
        F.overflow = false;
        ReadFrame(F, m_table.FrameSize);
        F.index = DataStart(F);
        m_cbRead = 0;
        }

    // True when F is at the end marker (moving F into the next frame if need be); then grouplength is set.
    boolean CheckEndOfGroup()
            throws LHException
        {
        if (F.index >= m_table.FrameSize)
            GetNextOverflowFrame();
        if ((F.buffer[F.index] & 0xFF) != 128)
            return false;
        grouplength = m_cbRead;
        return true;
        }

    // Reads a record's two lengths at F, and with fCopy writes them to M.
    void GetRecordLengths(boolean fCopy)
            throws LHException
        {
        reclength       = InLength();
        len_reclength   = LengthSize(reclength);
        recidlength     = InLength();
        len_recidlength = LengthSize(recidlength);
        if (fCopy)
            {
            OutLength(reclength);
            OutLength(recidlength);
            }
        }

    void CopyKeyId()
            throws LHException
        {
        byte[] abKey = InBytes(recidlength);
        MoveToFile(abKey, 0, abKey.length);
        }

    void CopyRecord()
            throws LHException
        {
        byte[] abData = ExtractRecord();
        MoveToFile(abData, 0, abData.length);
        OutByte(255);
        }

    // The data of the record at F, stepping over its trailing 255.
    byte[] ExtractRecord()
            throws LHException
        {
        byte[] abData = InBytes(reclength - len_recidlength - recidlength);
        if (InBytes(1)[0] != (byte) 255)
            throw new LHException(m_table.Name() + ": group " + F.group + " is damaged");
        return abData;
        }

    void SkipRecord()
            throws LHException
        {
        ExtractRecord();
        }

    // Writes the lengths of a record of the given key and data lengths to M.
    void PutRecordLengths(int cbKey, int cbData)
            throws LHException
        {
        recidlength     = cbKey;
        len_recidlength = LengthSize(cbKey);
        reclength       = len_recidlength + cbKey + cbData;
        len_reclength   = LengthSize(reclength);
        OutLength(reclength);
        OutLength(recidlength);
        }

    void MoveToFile(byte[] ab, int of, int cb)
            throws LHException
        {
        while (cb > 0)
            {
            if (M.index >= m_table.FrameSize)
                NextFrameM();
            int cbPart = Math.min(cb, m_table.FrameSize - M.index);
            System.arraycopy(ab, of, M.buffer, M.index, cbPart);
            M.index += cbPart;
            of      += cbPart;
            cb      -= cbPart;
            }
        }

    void OutByte(int b)
            throws LHException
        {
        MoveToFile(new byte[] {(byte) b}, 0, 1);
        }

    // MoveToFile and OutByte move M on to the next frame themselves, so a record of any length fits.
    void SkipCheck(int cbData)
        {
        }

    // The end marker always lands inside a frame: OutByte moves M on before writing into a full one.
    void SkipFinish()
        {
        }

    // Cuts the group's chain after M's frame, writes M's frame and frees the rest of the chain.
    void ReleaseOverflowFrames()
            throws LHException
        {
        int iRest = GetLink(M.buffer);
        SetLink(M.buffer, 0);
        WriteFrame(M, m_table.FrameSize);
        if (iRest != 0)
            m_table.FreeFrames(iRest);
        }

    void SaveFreeList()
            throws LHException
        {
        m_table.SaveFreeList();
        }

    void GetNextOverflowFrame()
            throws LHException
        {
        int iNext = GetLink(F.buffer);
        if (iNext == 0)
            throw new LHException(m_table.Name() + ": group " + F.group + " runs past its last frame");
        F.overflow = true;
        F.frame    = iNext;
        ReadFrame(F, m_table.FrameSize);
        F.index = 4;
        }

    void ReadFrame(LHBuffer buf, int cb)
            throws LHException
        {
        m_table.Read(buf.overflow, buf.frame, 0, buf.buffer, 0, cb);
        }

    // Writes a frame's first cb bytes; in LK frame 0 the group 0 header is left as it is on disk.
    void WriteFrame(LHBuffer buf, int cb)
            throws LHException
        {
        int of = 0;
        if (!buf.overflow && buf.frame == 0)
            {
            m_table.Write(false, 0, 0, buf.buffer, 0, 4);
            of = m_table.Group0HeaderSize;
            }
        m_table.Write(buf.overflow, buf.frame, of, buf.buffer, of, cb - of);
        }

    void FlushFile(boolean fOverflow)
            throws LHException
        {
        try
            {
            if (fOverflow)
                {
                m_table.OV.flush();
                m_table.OVUpdated = false;
                }
            else
                {
                m_table.LK.flush();
                m_table.LKUpdated = false;
                }
            }
        catch (IOException e)
            {
            throw new LHIOException(m_table.Name(), fOverflow, "Flushing", e.getMessage());
            }
        }

    // M is full: writes it and moves on to the group's next frame, adding one at the end of the chain.
    private void NextFrameM()
            throws LHException
        {
        int iNext = GetLink(M.buffer);
        boolean fNew = iNext == 0;
        if (fNew)
            {
            iNext = m_table.AllocateFrame();
            SetLink(M.buffer, iNext);
            }
        WriteFrame(M, m_table.FrameSize);
        M.overflow = true;
        M.frame    = iNext;
        M.index    = 4;
        if (fNew)
            SetLink(M.buffer, 0);
        else
            ReadFrame(M, 4);
        }

    private byte[] InBytes(int cb)
            throws LHException
        {
        byte[] ab = new byte[cb];
        for (int of = 0; of < cb; )
            {
            if (F.index >= m_table.FrameSize)
                GetNextOverflowFrame();
            int cbPart = Math.min(cb - of, m_table.FrameSize - F.index);
            System.arraycopy(F.buffer, F.index, ab, of, cbPart);
            F.index += cbPart;
            of      += cbPart;
            }
        m_cbRead += cb;
        return ab;
        }

    private int InLength()
            throws LHException
        {
        int n = InBytes(1)[0];
        return n < 0x7F ? n : ByteBuffer.wrap(InBytes(4)).getInt();
        }

    private void OutLength(int n)
            throws LHException
        {
        if (n < 0x7F)
            {
            OutByte(n);
            }
        else
            {
            OutByte(0x7F);
            MoveToFile(ByteBuffer.allocate(4).putInt(n).array(), 0, 4);
            }
        }

    private static int LengthSize(int n)
        {
        return n < 0x7F ? 1 : 5;
        }

    private int DataStart(LHBuffer buf)
        {
        return !buf.overflow && buf.frame == 0 ? m_table.Group0HeaderSize : 4;
        }

    private static int GetLink(byte[] ab)
        {
        return ByteBuffer.wrap(ab).getInt(0);
        }

    private static void SetLink(byte[] ab, int iFrame)
        {
        ByteBuffer.wrap(ab).putInt(0, iFrame);
        }

    LHBuffer F, M;    // the frame read and the frame written

    int     len_reclength, reclength, len_recidlength, recidlength;   // of the record at F
    int     indexsave, framesave;
    boolean overflowsave;
    int     grouplength;                                               // bytes of the group's records

    private final LHTable m_table;
    private int           m_iGroupHeld = -1;   // the group this operation holds, -1 for none
    private int           m_cbRead;            // bytes F has read since the group's start
    }
