package com.tangosol.io.lh;

import java.io.IOException;
import java.util.Properties;

/*****************************************************************
**
**    Class JLHFile         Represents an open file
**
*****************************************************************/
public class JLHFile
    implements LHFile
    {

    // ------------------------------------------------------------------
    // LHFile declarations
    // ------------------------------------------------------------------

    // Fields

    private JLHSession m_ThisSession;     // Owning session
    private LHTable    Table;             // LHTable object
    private JLHFile    TableQueueNext;    // FileQueueNext in Table list
    private JLHFile    TableQueuePrevious;// FileQueuePrevious in Table list
    private JLHFile    m_SessionFileListNext;    // Next in Session list, will be non-null if a later element in list exists
    private JLHFile    m_SessionFileListPrevious;// Previous in Session list, will be non-null if an earlier element in list exists
    private LHLock     FileLocks;         // FileLock linked list for this LHFile
    private LHLock     RecordLocks;       // RecordLock linked list for this LHFile
    private LHGroupLock UserGroupLock;    // user LockGroup call
    private boolean    m_bActive;             // if true, this LHFile is active
    Properties m_selectOptions = null;


    // ------------------------------------------------------------------
    // LHFile Methods                  Opens a file
    // ------------------------------------------------------------------
    JLHFile( JLHSession Session, LHTable Table, Properties selectOptions )
        {
        // *** NOTE that FileLocks RecordLocks and UserGroupLock were initialized to
        // *** null by Java and have not been changed

        m_ThisSession = Session;
        this.Table = Table;
        // Passed unchanged to every JLHSelect created through select().
        m_selectOptions = selectOptions;
        if (m_ThisSession.m_iVerbose >= 2)
            m_ThisSession.LogInfo("JLHFile[" + this.hashCode() + "].JLHFile()",
                                  Table.Name());

        // Add to session object list (inherently synchronized)
        synchronized (m_ThisSession.m_syncSessionObjectList)
            {
            // A null tail means the session list is empty, so this becomes the head as well.
            if (m_ThisSession.m_SessionFileListTail == null)
                {
                // First element in linked list
                m_ThisSession.m_SessionFileListHead = this;
                }
            else
                {
                // Add to tail of existing list
                m_ThisSession.m_SessionFileListTail.m_SessionFileListNext = this;
                }

            // Initialize linked list for queue of objects in this session
            m_SessionFileListNext = null;
            m_SessionFileListPrevious = m_ThisSession.m_SessionFileListTail;
            m_ThisSession.m_SessionFileListTail = this;
            }

        // Put this element into the Table file queue
        synchronized (Table.syncLHQueues)
            {
            if (Table.LHFileQueueTail == null)
                {
                // First element in queue
                Table.LHFileQueueHead = this;
                }
            else
                {
                // Add to tail of existing queue
                Table.LHFileQueueTail.TableQueueNext = this;
                }

            // Initialize linked list for queue of objects in this table
            TableQueueNext = null;
            // Same ordering as the session list: the back link takes the old tail before the tail
            // is replaced.
            TableQueuePrevious = Table.LHFileQueueTail;
            Table.LHFileQueueTail = this;
            }

        // Confirm active
        m_bActive = true;
        }


  // ------------------------------------------------------------------
  // byte array to string, one char per byte with a zero high byte

  static String ByteToString( final byte buffer[] )
    {
     // Uses the String(byte[], hibyte) constructor, so each byte becomes one char with no charset
     // decoding. The result always has the same length as the array, and bytes 0x80-0xFF map to
     // U+0080-U+00FF rather than being rejected.
     return new String( buffer , 0);
    }


    // ------------------------------------------------------------------
    // Return the LH file name
    // ------------------------------------------------------------------
    public String getFileName()
        {
        return Table.Name();
        }


    // ------------------------------------------------------------------
    // Return the group of the user group lock
    // ------------------------------------------------------------------
    public int getGroupLockId()
        {
        // Only meaningful while a group lock is held. UserGroupLock starts null and is set back to
        // null by unlockGroup, and dereferencing it then throws NullPointerException.
        return UserGroupLock.group;
        }


    // ------------------------------------------------------------------
    // Close this LHFile...
    // ------------------------------------------------------------------
    public void close()
        throws LHException
        {
        if (m_ThisSession.m_iVerbose >= 2)
            m_ThisSession.LogInfo("JLHFile[" + this.hashCode() + "].close()", null);

        // Explicit close and GC finalization share one path. m_bActive makes the work happen once.
        finalize();
        }


    // ------------------------------------------------------------------
    // Destructor for an LHFile
    // ------------------------------------------------------------------
    protected synchronized void finalize()
        {
        /* Rules:
           -If the file is open for writing and the next record count or alpha
            don't match those in the group 0 header,  update the header
           -unlock all file/record locks and group lock;
           -unlink from session list
           -unlink from table list
           -if this was the last file and select for the table, close all channels
        */

        if (m_ThisSession.m_iVerbose >= 2)
            m_ThisSession.LogInfo("JLHFile[" + this.hashCode() + "].finalize()", null);

        // Confirm still active
        if ( m_bActive )
            {


            // Kill any locks outstanding for this object
            synchronized (m_ThisSession.syncLocks)
                {
                synchronized (Table.syncLocks)
                    {
                    // Release any active Locks for this LHFile
                    while (FileLocks != null)
                        ReleaseFileLock(FileLocks);

                    // Release any active RecordLocks for this LHFile
                    while (RecordLocks != null)
                        ReleaseRecordLock(RecordLocks);
                    }
                }

            // Release our main GroupLock
            if (UserGroupLock != null)
                {
                try
                    {
                    unlockGroup(UserGroupLock.group);
                    }
                catch (Exception e)
                    {
                    // Terminating...
                    }
                }

            // Cleared once the group lock is released (unlockGroup refuses an inactive file), so that
            // close() followed by a later GC finalize runs the body only once. The method is
            // synchronized, so the two calls cannot interleave.
            m_bActive = false;

            // Check to see what updates are necessary to group 0
            if (!Table.ReadOnly)
                {
                // First pass compares the in-memory values only, avoiding any group 0 I/O when
                // nothing changed.
                boolean Flush = false;

                // If next alpha differs from alpha, update alpha value
                synchronized (Table.syncAlpha)
                    {
                    if (Table.NewAlpha != Table.Alpha)
                        Flush = true;
                    }

                // If next record count differs from record count, update
                // record count value (only headers of size 26 hold a record count)
                if (!Flush && (Table.Group0HeaderSize == 26))
                    {
                    synchronized (Table.syncRecordCount)
                        {
                        if (Table.NewRecordCount != Table.RecordCount)
                            Flush = true;
                        }
                    }

                    // A failure writing group 0 is ignored so that closing never throws from here.
                    try
                    {
                    // Flush group 0 to make alpha and record count changes
                    if (Flush)
                        {
                        Table.InitializeFileUse();
                        LHSubs D = LHSubs.InitData( Table );
                        try
                            {
                            // Get current group 0 info
                            D.LoadGroup0Header( true );

                            // If next alpha differs from group 0 alpha,
                            // update alpha value
                            Flush = false;
                            synchronized (Table.syncAlpha)
                                {
                                if (Table.NewAlpha != Table.Alpha)
                                    Flush = true;
                                }

                            // If next record count differs from group 0
                            // record count, update record count value
                            if (!Flush && (Table.Group0HeaderSize == 26))
                                {
                                synchronized (Table.syncRecordCount)
                                    {
                                    if (Table.NewRecordCount != Table.RecordCount)
                                        Flush = true;
                                    }
                                }

                            if (Flush)
                                D.UnloadGroup0Header( );
                            }
                        finally
                            {
                            // Releases the work data whether or not the header load or write
                            // throws.
                            D.TermData( );
                            }
                        }
                    }
                catch ( LHException e )
                    {
                    // Do nothing
                    }
                }

            // Unlink from session list
            synchronized (m_ThisSession.m_syncSessionObjectList)
                {
                if (m_SessionFileListPrevious != null)
                    // Earlier element in list
                    m_SessionFileListPrevious.m_SessionFileListNext = m_SessionFileListNext;
                else
                    // First element in list
                    m_ThisSession.m_SessionFileListHead = m_SessionFileListNext;

                if (m_SessionFileListNext != null)
                    // Later element in list
                    m_SessionFileListNext.m_SessionFileListPrevious = m_SessionFileListPrevious;
                else
                    // Last element in list
                    m_ThisSession.m_SessionFileListTail = m_SessionFileListPrevious;
                }

            // Unlink from file queue and close if necessary
            synchronized (Table.syncLHQueues)
                {
                if (TableQueuePrevious != null)
                    // Earlier element in list
                    TableQueuePrevious.TableQueueNext = TableQueueNext;
                else
                    // First element in list
                    Table.LHFileQueueHead = TableQueueNext;

                if (TableQueueNext != null)
                    // Later element in list
                    TableQueueNext.TableQueuePrevious = TableQueuePrevious;
                else
                    // Last element in list
                    Table.LHFileQueueTail = TableQueuePrevious;

                // If both queues are empty, close the Table
                if ((Table.LHFileQueueTail == null) &&
                    (Table.LHSelectQueueTail == null))
                    Table.CloseFiles( );
                }

            // Any Throwable from the superclass finalizer is ignored so cleanup always completes.
            try
                {
                // Call superclass finalizer
                super.finalize();
                }
            catch (Throwable e) {}
            }
        }


    // ------------------------------------------------------------------
    // Return the number of records in this LHFile
    // ------------------------------------------------------------------
    public int getRecordCount()
        throws LHException
        {
        if (m_ThisSession.m_iVerbose >= 2)
            m_ThisSession.LogInfo("JLHFile[" + this.hashCode() + "].getRecordCount()", null);

        // Make sure file is open and table is ready
        Table.InitializeFileUse();
        // Returns RecordCount. updateRecord adjusts NewRecordCount instead, and finalize compares
        // the two to decide whether group 0 needs rewriting.
        return Table.RecordCount;
        }


    // ------------------------------------------------------------------
    // Create a select over this file
    // ------------------------------------------------------------------
    public LHSelect select()
        throws LHException
        {
        if (m_ThisSession.m_iVerbose >= 2)
            m_ThisSession.LogInfo("JLHFile[" + this.hashCode() + "].select()", null);

        if (!m_bActive)
            throw new LHNotActiveException("LHFile");

        return new JLHSelect( m_ThisSession, Table, m_selectOptions );
        }


    // ------------------------------------------------------------------
    // Read a record from LHFile
    // ------------------------------------------------------------------
    public byte[] readRecord( byte K[] )
        throws LHException
        {
        if (m_ThisSession.m_iVerbose >= 2)
            m_ThisSession.LogInfo("JLHFile[" + this.hashCode() + "].readRecord()", "Key - <" + ByteToString(K) + ">");

        // Make sure file is active
        if (!m_bActive)
            throw new LHNotActiveException("LHFile");


        // Make sure file is open and table is ready
        Table.InitializeFileUse();
        LHSubs D = LHSubs.InitData( Table );

        try
            {
            // false here. updateRecord passes true and then treats the group as locked.
            if (D.FindKeyId( K, false ))
                {
                return D.ExtractRecord();
                }
            else
                {
                if (m_ThisSession.m_iVerbose >= 2)
                    m_ThisSession.LogInfo(null, "**** KEY NOT FOUND ****");
                // A missing key returns null rather than throwing.
                return null;
                }
            }
        finally
            {
            D.TermData( );
            }
        }


    // ------------------------------------------------------------------
    // Write/Update a record in an LHFile
    // ------------------------------------------------------------------
    public byte[] updateRecord( byte K[], byte NewRecord[], boolean GetOldRecord )
        throws LHException
        {
        // Make sure file is active
        if (!m_bActive)
            throw new LHNotActiveException("LHFile");

        int oldrecleng = 0;
        LHBuffer save;

        // Make sure file is writable
        if (Table.ReadOnly)
            throw new LHReadOnlyException(Table.Name());

        byte OldRecord[] = null;

        // Find record using supplied K
        // *** Note: D->indexsave will point to first free space in group
        // ***       if D->Found is false.

        // Make sure file is open and table is ready
        Table.InitializeFileUse();
        LHSubs D = LHSubs.InitData( Table );

        try
            {
            // M is sized like F because frames move between the two buffers and the buffers are
            // swapped on a missing key.
            if (D.M == null)
                D.M = new LHBuffer( D.F.buffer.length );

            // The true argument is what the code below relies on for the group being locked.
            // readRecord passes false.
            if (D.FindKeyId( K, true ))
                {
                // success --- key already exists
                // Group is locked

                // new record sizes
                oldrecleng = D.len_reclength + D.reclength + 1;

                // If the new record has the same length as the old one,
                // overwrite it in place
                if (NewRecord != null && NewRecord.length == D.reclength - D.len_recidlength - D.recidlength)
                    {
                    // Start from beginning of record in F buffer
                    D.indexsave = 0;
                    // Cache new record if we need to return the old value
                    int nextrecleng = NewRecord.length;
                    if (GetOldRecord)
                        OldRecord = new byte[nextrecleng];
                    // Write record in place
                    int i;
                    int NewIndex = 0;
                    boolean Write = false;
                    while (nextrecleng > 0)
                        {
                        // See if we've hit end of frame (in which case move over one frame)
                        if (D.F.index >= Table.FrameSize)
                            {
                            // A frame is written only if this loop changed it. Write is reset
                            // afterwards so the same frame is not written twice.
                            if (Write == true)
                                {
                                // Write out D->F
                                D.WriteFrame( D.F, Table.FrameSize );
                                Write = false;
                                }
                            D.GetNextOverflowFrame();
                            }

                        // Place next chunk in F buffer
                        i = Table.FrameSize - D.F.index;
                        // Chunk size is the smaller of the room left in this frame and the bytes
                        // left to write. With FrameSize 512, index 500 and 30 bytes remaining, 12
                        // go here and 18 go into the next overflow frame.
                        if (nextrecleng < i)
                            i = nextrecleng;

                        // Copy to output if value wanted
                        if (GetOldRecord)
                            {
                            // The old bytes must be copied out before the next arraycopy
                            // overwrites them in the same buffer.
                            System.arraycopy( D.F.buffer, D.F.index, OldRecord, NewIndex, i);
                            }

                        // Copy to D->F
                        System.arraycopy( NewRecord, NewIndex, D.F.buffer, D.F.index, i);
                        Write = true;
                        D.F.index += i;
                        NewIndex += i;
                        nextrecleng -= i;
                        }
                    // Write out final D->F
                    if (Write)
                        D.WriteFrame( D.F, Table.FrameSize );

                    // Optionally flush all updates immediately
                    if ( Table.Volume.m_FlushAllUpdates )
                        {
                        // FlushFile is called with both flag values so each of the two files is
                        // flushed.
                        D.FlushFile( false );
                        D.FlushFile( true  );
                        }

                    // An in-place write leaves the group length and record count unchanged, so no
                    // ComputeDelta, record count or group 0 update is needed here.
                    return OldRecord;
                    }

                // we must rewrite all following records

                // init M buffer to data before changes
                D.M.group    = D.F.group;              // set group
                D.M.overflow = D.overflowsave;         // set overflow
                D.M.frame    = D.framesave;            // set frame
                // If F still holds the frame where the record started, the leading bytes are
                // copied from memory. Otherwise they are reread from the file.
                if (D.F.overflow == D.overflowsave && D.F.frame == D.framesave)
                    // F buffer has data already -- just move it over
                    System.arraycopy( D.F.buffer, 0, D.M.buffer, 0, D.indexsave );
                else
                    D.ReadFrame( D.M, D.indexsave );    // M buffer index = framesave
                D.M.index = D.indexsave;               // set new index

                // old record and length
                D.indexsave = 0;
                // ExtractRecord and SkipRecord both advance past the old record. ExtractRecord
                // also returns its bytes for the caller.
                if (GetOldRecord)
                    OldRecord = D.ExtractRecord();
                else
                    D.SkipRecord();         // no M buffer index = nextrecord

                // read remainder of this group
                for (;;)
                    {
                    if (D.CheckEndOfGroup())     // until end of group
                        break;

                    D.GetRecordLengths( true );
                    D.CopyKeyId();
                    D.CopyRecord();
                   }
                }
            else
                {
                // fail -- key not found -- D->Found false
                // *** Note that D->indexsave points to next free space
                // *** Also note that D->M buffer is not in use

                // Switch M and F buffers
                save = D.M;
                D.M = D.F;
                D.F = save;
                }

            // here if we need to write key and/or record
            if (NewRecord != null)
                {
                // write M buffer to file: go in buffer at  indexsave

                // write record header: recid length, and NewRecord length
                D.PutRecordLengths( K.length, NewRecord.length );

                // moving the key at key position
                D.MoveToFile( K, 0, K.length );

                // must check for overflow buffers
                D.SkipCheck( NewRecord.length );

                // moving the record at record position
                D.MoveToFile( NewRecord, 0, NewRecord.length );

                // flush end marker
                save = D.M;
                D.OutByte( 255 );

                // skip to finish while verifying contents of M buffer between files
                D.SkipFinish();

                // end marker
                save = D.M;
                D.OutByte( 128 );

                // release the overflow frames
                D.ReleaseOverflowFrames();

                // write out frames
                D.SaveFreeList();

                // increase record count if this is a new record
                if (oldrecleng == 0)
                    {
                    synchronized (Table.syncRecordCount)
                        {
                        Table.NewRecordCount++;
                        }

                    synchronized (Table.syncVerified)
                        {
                        // RecordCountVerified changes only for groups below ModuloVerified.
                        if (D.M.group < Table.ModuloVerified)
                            Table.RecordCountVerified++;
                        }
                    }

                // compute GrowthList
                D.ComputeDelta(D.grouplength,
                               D.grouplength - oldrecleng + D.len_reclength +
                               D.reclength + 1);

                // update group
                D.UnlockGroupF();
                D.FlushGroup0( );
                LHSubs.CheckForResize( Table );
                }
            else
                {
                // Delete

                // write M buffer to file: go in buffer at indexsave
                if (oldrecleng <= 0)
                    {
                    // record not found

                    // throw exception
                    throw new LHRecordNotFoundException( K );
                    }

                // key exists -- Record must exist here too
                // we need to delete

                // flush end marker
                save = D.M;
                // No new entry is written. The end marker goes at M's current index, just past the
                // records copied after the deleted one, so the old entry drops out.
                D.OutByte(128);

                // release the overflow frames
                D.ReleaseOverflowFrames();

                // write out changes;
                D.SaveFreeList();

                // decrease record count
                synchronized (Table.syncRecordCount)
                    {
                    Table.NewRecordCount--;
                    }

                synchronized (Table.syncVerified)
                    {
                    if (D.M.group < Table.ModuloVerified)
                        Table.RecordCountVerified--;
                    }

                // compute GrowthList
                D.ComputeDelta(D.grouplength, D.grouplength-oldrecleng);

                // update group
                D.UnlockGroupF();
                D.FlushGroup0( );
                LHSubs.CheckForResize( Table );
                }

                // Optionally flush all updates to disk immediately
                if ( Table.Volume.m_FlushAllUpdates )
                    {
                    D.FlushFile( false );
                    D.FlushFile( true  );
                    }
            }
        finally
            {
            D.TermData( );
            }

        // null when the key was new or GetOldRecord was false.
        return OldRecord;
        }


    // ------------------------------------------------------------------
    // Write a record in an LHFile
    // ------------------------------------------------------------------
    public void writeRecord( byte K[], byte NewRecord[] )
        throws LHException
        {
        if (m_ThisSession.m_iVerbose >= 2)
            m_ThisSession.LogInfo("JLHFile[" + this.hashCode() + "].writeRecord()", "Key - <" + ByteToString(K) + ">");

        // A null NewRecord turns this into a delete, the same as deleteRecord.
        updateRecord( K, NewRecord, false );
        }


    // ------------------------------------------------------------------
    // Delete the specified record...
    // ------------------------------------------------------------------
    public void deleteRecord( byte K[] )
        throws LHException
        {
        if (m_ThisSession.m_iVerbose >= 2)
            m_ThisSession.LogInfo("JLHFile[" + this.hashCode() + "].deleteRecord()", "Key - <" + ByteToString(K) + ">");
        // Throws LHRecordNotFoundException if the key is absent.
        updateRecord( K, null, false );
        }


    // ------------------------------------------------------------------
    // Empty the file...
    // ------------------------------------------------------------------
    public void clear()
        throws LHException
        {
        if (m_ThisSession.m_iVerbose >= 2)
            m_ThisSession.LogInfo("JLHFile[" + this.hashCode() + "].clear()", null);

        // Make sure file is active
        if (!m_bActive)
            throw new LHNotActiveException("LHFile");

        // Make sure file is writable
        if (Table.ReadOnly)
            throw new LHReadOnlyException(Table.Name());

        // clear file
        Table.InitializeFileUse();
        LHSubs D = LHSubs.InitData( Table );

        boolean bSizeLocked = true;
        try
            {
            synchronized (Table.syncResize)
                {
                // The choice is made and, when allowed, InitAllFrames(true) runs inside
                // syncResize. The true form is used only when SizeLock is at most 1 and no
                // SelectLocks are held.
                if (Table.SizeLock <= 1 && Table.SelectLocks == 0)
                    {
                    D.InitAllFrames( true );
                    bSizeLocked = false;
                    }
                else
                    {
                    // We can't change if size was locked before
                    // We can't change if we have SelectLocks
                    Table.SelectLocks++;
                    }
                }
            if (bSizeLocked)
                {
                D.InitAllFrames(false);

                synchronized (Table.syncResize)
                    {
                    if (Table.SelectLocks > 0)
                        Table.SelectLocks--;
                    }
                }
            }
        finally
            {
            D.TermData( );
            }

        // Runs after TermData, so the work data is released before the channels are closed.
        Table.CloseFiles( );
        }


    // ------------------------------------------------------------------
    // Flush output...
    // ------------------------------------------------------------------
    public void flush()
        throws LHException
        {
        if (m_ThisSession.m_iVerbose >= 2)
            m_ThisSession.LogInfo("JLHFile[" + this.hashCode() + "].flush()", null);

        if (Table.OVUpdated)
            {
            // The flag is cleared before flushing. If the flush fails, the flag stays false and
            // the error is rethrown.
            Table.OVUpdated = false;
            try
                {
                Table.OV.flush();
                }
            // Write failed
            catch (IOException ioe)
                {
                m_ThisSession.LogError("JLHFile[" + this.hashCode() + "].flush()",
                                       ioe.getMessage());
                // The second argument is true for OV here and false for LK below.
                throw new LHIOException(Table.Name(),
                                        true,
                                        "Flushing",
                                        ioe.getMessage());
                }
            }

        if (Table.LKUpdated)
            {
            Table.LKUpdated = false;
            try
                {
                Table.LK.flush();
                }
            // Write failed
            catch (IOException ioe)
                {
                m_ThisSession.LogError("JLHFile[" + this.hashCode() + "].flush()",
                                       ioe.getMessage());
                throw new LHIOException(Table.Name(),
                                        false,
                                        "Flushing",
                                        ioe.getMessage());
                }
            }
        }


    // ------------------------------------------------------------------
    // Lock file...
    // ------------------------------------------------------------------
    public boolean lockFile(boolean exclusive)
        throws LHException
        {
        if (m_ThisSession.m_iVerbose >= 2)
            m_ThisSession.LogInfo("JLHFile[" + this.hashCode() + "].lockFile()", "exclusive - " + exclusive);

        // Make sure file is active
        if (!m_bActive)
            throw new LHNotActiveException("LHFile");

        // Check for conflicts
        // NOTE -- synchronized over both session and table
        synchronized (m_ThisSession.syncLocks)
            {
            // Every lock path takes the session's syncLocks before Table.syncLocks. That includes
            // finalize, lockFile, unlockFile, lockGroup, unlockGroup, lockRecord and unlockRecord.
            // Taking them in the opposite order anywhere could deadlock against these paths.
            synchronized (Table.syncLocks)
                {
                LHLock FileLock = Table.FileLocks;
                // Any lock by this session conflicts, even a shared one. Shared locks from
                // different sessions coexist, and an exclusive lock on either side conflicts.
                while (FileLock != null)
                    {
                    // Conflict: locked by this session
                    if (FileLock.Session == m_ThisSession)
                        throw new LHAlreadyLockedException(false);
                    else
                        {
                        // Conflict: exclusive lock from other session
                        if (exclusive || FileLock.exclusive)
                            throw new LHAlreadyLockedException(true);
                        }
                    FileLock = FileLock.NextTable;
                    }

                // No conflicts

                // Allocate lock record
                FileLock = new LHLock();

                // Fill in lock information
                FileLock.Session    = m_ThisSession;
                FileLock.Table      = Table;
                FileLock.File       = this;
                FileLock.exclusive  = exclusive;

                // Add to doubly-linked lock lists
                FileLock.PrevTable = null;             // Table list
                // The new lock is pushed onto the head of three doubly linked lists: table,
                // session and file. ReleaseFileLock unlinks it from all three.
                FileLock.NextTable = Table.FileLocks;
                if (Table.FileLocks != null)
                    Table.FileLocks.PrevTable = FileLock;
                Table.FileLocks = FileLock;
                FileLock.PrevSession = null;           // Session list
                FileLock.NextSession = m_ThisSession.FileLocks;
                if (m_ThisSession.FileLocks != null)
                    m_ThisSession.FileLocks.PrevSession = FileLock;
                m_ThisSession.FileLocks = FileLock;
                FileLock.PrevFile = null;              // File list
                FileLock.NextFile = FileLocks;
                if (FileLocks != null)
                    FileLocks.PrevFile = FileLock;
                FileLocks = FileLock;

                // Always true. Conflicts are reported by exception, not by returning false.
                return true;
                }
            }
        }


    // ------------------------------------------------------------------
    // Unlock file...
    // ------------------------------------------------------------------
    public void unlockFile()
        throws LHException
        {
        if (m_ThisSession.m_iVerbose >= 2)
            m_ThisSession.LogInfo("JLHFile[" + this.hashCode() + "].unlockFile()", null);

        // Make sure file is active
        if (!m_bActive)
            throw new LHNotActiveException("LHFile");

        // Find and release FileLock for this session
        // NOTE -- synchronized over both session and table
        synchronized (m_ThisSession.syncLocks)
            {
            synchronized (Table.syncLocks)
                {
                LHLock FileLock = Table.FileLocks;
                while (FileLock != null)
                    {
                    // Locked by this session
                    if (FileLock.Session == m_ThisSession)
                        {
                        // Releases the first lock this session holds on the table, whichever
                        // JLHFile created it. ReleaseFileLock uses FileLock.File, so the owning
                        // file's list is updated.
                        ReleaseFileLock(FileLock);
                        return;
                        }
                    FileLock = FileLock.NextTable;
                    }
                // Not found: ignore request
                }
            }
        }


    // ------------------------------------------------------------------
    // Lock group...
    // ------------------------------------------------------------------
    public boolean lockGroup(int group, boolean exclusive)
        throws LHException
        {
        if (m_ThisSession.m_iVerbose >= 2)
            m_ThisSession.LogInfo("JLHFile[" + this.hashCode() + "].lockGroup()", "exclusive - " + exclusive);

        // Make sure file is active
        if (!m_bActive)
            throw new LHNotActiveException("LHFile");

        // Check for conflicts
        // NOTE -- synchronized over both session and table
        synchronized (m_ThisSession.syncLocks)
            {
            synchronized (Table.syncLocks)
                {
                // Returns false rather than throwing: each file holds at most one user group lock.
                if (UserGroupLock != null)
                    {
                    // Only one main lock group is allowed at a time.
                    return false;
                    }

                // Make sure file is open and table is ready
                Table.InitializeFileUse();
                LHSubs D = LHSubs.InitData( Table );

                try
                    {
                    // Created before LockGroup because LockGroup fills in this object.
                    UserGroupLock = new LHGroupLock();

                    D.LockGroup( group, exclusive, UserGroupLock );
                    }
                catch (LHException lhe)
                    {
                    // Failure is logged and reported as false instead of propagating.
                    m_ThisSession.LogError("JLHFile[" + this.hashCode() + "].lockGroup()", lhe.getMessage());
                    UserGroupLock = null;
                    return false;
                    }
                finally
                    {
                    D.TermData( );
                    }
                return true;
                }
            }
        }


    // ------------------------------------------------------------------
    // Unlock group...
    // ------------------------------------------------------------------
    public void unlockGroup(int group) throws LHException
        {
        if (m_ThisSession.m_iVerbose >= 2)
            m_ThisSession.LogInfo("JLHFile[" + this.hashCode() + "].unlockGroup()", null);

        // Make sure file is active
        if (!m_bActive)
            throw new LHNotActiveException("LHFile");

        // NOTE -- synchronized over both session and table
        synchronized (m_ThisSession.syncLocks)
            {
            synchronized (Table.syncLocks)
                {
                // Trying to unlock main lock group specified?
                if (UserGroupLock != null && UserGroupLock.group == group)
                    {
                    // Make sure file is open and table is ready
                    Table.InitializeFileUse();
                    LHSubs D = LHSubs.InitData( Table );

                    try
                        {
                        // Unlock group and drop the lock group object
                        D.UnlockGroup( UserGroupLock );
                        // Cleared only after UnlockGroup returns. If it throws, UserGroupLock is
                        // left as it was.
                        UserGroupLock = null;
                        }
                    finally
                        {
                        D.TermData( );
                        }
                    }
                // Do nothing if attempting to unlock an invalid group
                }
            }

        }


    // ------------------------------------------------------------------
    // Lock record...
    // ------------------------------------------------------------------
    public boolean lockRecord(byte K[], boolean exclusive)
        throws LHException
        {
        if (m_ThisSession.m_iVerbose >= 2)
            m_ThisSession.LogInfo("JLHFile[" + this.hashCode() + "].lockRecord()", "exclusive - " + exclusive);

        // Make sure file is active
        if (!m_bActive)
            throw new LHNotActiveException("LHFile");

        // Check for conflicts
        // NOTE -- synchronized over both session and table
        synchronized (m_ThisSession.syncLocks)
            {
            synchronized (Table.syncLocks)
                {
                LHLock HeadLock, RecordLock;
                // Record lock keys are built the same way as ByteToString, so keys that differ in
                // any byte give distinct map keys. unlockRecord must build its key identically or
                // it will not find the entry.
                String strKey = new String(K,0);

                // Table.RecordLocks maps a key string to a chain of locks on that key, linked
                // through NextTable. A shared lock may coexist with shared locks from other
                // sessions. Any lock held by this session, or any exclusive lock on either side,
                // makes the request throw instead.
                HeadLock = RecordLock = Table.RecordLocks.get(strKey);

                while (RecordLock != null)
                    {
                    if (RecordLock.Session == m_ThisSession)
                    // Locked by this session
                        {
                        if (m_ThisSession.m_iVerbose >= 2)
                            m_ThisSession.LogInfo(null, "**** LOCKED BY SELF ****");

                        throw new LHAlreadyLockedException(false);
                        }
                    else
                        {
                        if (exclusive || RecordLock.exclusive)
                            // Exclusive lock from another session
                            {
                            if (m_ThisSession.m_iVerbose >= 2)
                                m_ThisSession.LogInfo(null, "**** LOCKED BY OTHER ****");

                            throw new LHAlreadyLockedException(true);
                            }
                        }
                    RecordLock = RecordLock.NextTable;
                    }


                // No conflicts

                // Allocate lock record
                RecordLock = new LHLock();

                // Fill in lock information
                RecordLock.Session   = m_ThisSession;
                RecordLock.Table     = Table;
                RecordLock.File      = this;
                RecordLock.value     = strKey;
                RecordLock.exclusive = exclusive;

                // Insert lock at head of lock lists
                RecordLock.PrevTable = null;             // Table list
                RecordLock.NextTable = HeadLock;
                Table.RecordLocks.put(strKey, RecordLock);
                if (HeadLock != null)
                    HeadLock.PrevTable = RecordLock;
                RecordLock.PrevSession = null;           // Session list
                RecordLock.NextSession = m_ThisSession.RecordLocks;
                if (m_ThisSession.RecordLocks != null)
                    m_ThisSession.RecordLocks.PrevSession = RecordLock;
                m_ThisSession.RecordLocks = RecordLock;
                RecordLock.PrevFile = null;              // File list
                RecordLock.NextFile = RecordLocks;
                if (RecordLocks != null)
                    RecordLocks.PrevFile = RecordLock;
                RecordLocks = RecordLock;

                return true;
                }
            }
        }


    // ------------------------------------------------------------------
    // Unlock record...
    // ------------------------------------------------------------------
    public void unlockRecord( byte K[] ) throws LHException
        {
        if (m_ThisSession.m_iVerbose >= 2)
            m_ThisSession.LogInfo("JLHFile[" + this.hashCode() + "].unlockRecord()", null);

        // Make sure file is active
        if (!m_bActive)
            throw new LHNotActiveException("LHFile");

        // NOTE -- synchronized over both session and table
        synchronized (m_ThisSession.syncLocks)
            {
            synchronized (Table.syncLocks)
                {

                // Find RecordLock
                LHLock RecordLock =
                    Table.RecordLocks.get(new String(K, 0));

                while (RecordLock != null)
                    {
                    // Unlock record locked by this session
                    if (RecordLock.Session == m_ThisSession)
                        {
                        // Only this session's lock on the key is released. A request with no
                        // matching lock does nothing.
                        ReleaseRecordLock(RecordLock);
                        return;
                        }
                    RecordLock = RecordLock.NextTable;
                    }
                // Not found: ignore request

                }
            }
        }


    // ------------------------------------------------------------------
    // Release file lock
    // NOTE: assumes that session locks and table lock have been taken
    // ------------------------------------------------------------------
    void ReleaseFileLock(LHLock FileLock)
        {
        // Remove from table list
        if (FileLock.PrevTable == null)
            FileLock.Table.FileLocks = FileLock.NextTable;
        else
            FileLock.PrevTable.NextTable = FileLock.NextTable;
        // A null PrevTable means this lock is the head, so the owner's head pointer was advanced
        // instead.
        if (FileLock.NextTable != null)
            FileLock.NextTable.PrevTable = FileLock.PrevTable;

        // Remove from session list
        if (FileLock.PrevSession == null)
            FileLock.Session.FileLocks = FileLock.NextSession;
        else
            FileLock.PrevSession.NextSession = FileLock.NextSession;
        // Uses FileLock.Session and FileLock.File rather than this, so a lock held through any
        // file of the session can be released.
        if (FileLock.NextSession != null)
            FileLock.NextSession.PrevSession = FileLock.PrevSession;

        // Remove from this LHFile's list
        if (FileLock.PrevFile == null)
            FileLock.File.FileLocks = FileLock.NextFile;
        else
            FileLock.PrevFile.NextFile = FileLock.NextFile;
        if (FileLock.NextFile != null)
            FileLock.NextFile.PrevFile = FileLock.PrevFile;
        }


    // ------------------------------------------------------------------
    // Release record lock
    // NOTE: assumes that session locks and table lock have been taken
    // ------------------------------------------------------------------
    void ReleaseRecordLock(LHLock RecordLock)
        {
        // Remove from table list
        if  (RecordLock.PrevTable == null)
            {
            // First in table list

            if (RecordLock.NextTable == null)
                // RecordLock is only entry in list - remove completely from
                // hash list
                RecordLock.Table.RecordLocks.remove(RecordLock.value);
            else
                RecordLock.Table.RecordLocks.put(RecordLock.value, RecordLock.NextTable);
            }
        else
            {
            RecordLock.PrevTable.NextTable = RecordLock.NextTable;
            }

        if (RecordLock.NextTable != null)
            RecordLock.NextTable.PrevTable = RecordLock.PrevTable;

        // Unlink from session list
        if (RecordLock.PrevSession == null)
            RecordLock.Session.RecordLocks = RecordLock.NextSession;
        else RecordLock.PrevSession.NextSession = RecordLock.NextSession;
        // Session and file lists are head-linked like the table list. A null PrevSession or
        // PrevFile means this lock is the head.
        if (RecordLock.NextSession != null)
            RecordLock.NextSession.PrevSession = RecordLock.PrevSession;

        // Remove from this LHFile's list
        if (RecordLock.PrevFile == null)
            RecordLock.File.RecordLocks = RecordLock.NextFile;
        else
            RecordLock.PrevFile.NextFile = RecordLock.NextFile;
        if (RecordLock.NextFile != null)
            RecordLock.NextFile.PrevFile = RecordLock.PrevFile;
        }

    }
