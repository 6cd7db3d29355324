/*
 * Part of a small working replacement of the LH engine (stubs/): a session, which opens LH files on a volume, owns
 * them and their file and record locks, and logs for them (at verbose level 2 every call is logged).
 */
package com.tangosol.io.lh;

public class JLHSession
    {
    public JLHSession(LHVolume volume, int iVerbose)
        {
        m_volume   = volume;
        m_iVerbose = iVerbose;
        }

    // Opens the named file of the volume, creating an empty one when it does not exist yet.
    public LHFile openFile(String sName)
            throws LHException
        {
        LHTable table = m_volume.getTable(sName);
        table.InitializeFileUse();
        return new JLHFile(this, table, null);
        }

    void LogInfo(String sWhere, String sText)
        {
        System.out.println(Format(sWhere, sText));
        }

    void LogError(String sWhere, String sText)
        {
        System.err.println(Format(sWhere, sText));
        }

    private static String Format(String sWhere, String sText)
        {
        return sWhere == null ? sText : sText == null ? sWhere : sWhere + ": " + sText;
        }

    private final LHVolume m_volume;

    int     m_iVerbose;
    JLHFile m_SessionFileListHead, m_SessionFileListTail;
    LHLock  FileLocks, RecordLocks;

    final Object m_syncSessionObjectList = new Object();
    final Object syncLocks               = new Object();
    }
