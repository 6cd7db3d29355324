/*
 * Part of a small working replacement of the LH engine (stubs/): a select, which walks the keys of a file group by
 * group, reading each group under a shared lock. While it is open it holds a select lock on the table, so that no
 * split renumbers the groups under it. It is linked into the table's select queue until it is closed.
 */
package com.tangosol.io.lh;

import java.util.Iterator;
import java.util.Properties;

public class JLHSelect
        implements LHSelect
    {
    JLHSelect(JLHSession session, LHTable table, Properties options)
            throws LHException
        {
        m_table = table;
        table.InitializeFileUse();
        synchronized (table.syncResize)
            {
            table.SelectLocks++;
            }
        synchronized (table.syncLHQueues)
            {
            if (table.LHSelectQueueTail == null)
                table.LHSelectQueueHead = this;
            else
                table.LHSelectQueueTail.m_next = this;
            m_prev = table.LHSelectQueueTail;
            table.LHSelectQueueTail = this;
            }
        m_fActive = true;
        }

    public synchronized byte[] nextKey()
            throws LHException
        {
        if (!m_fActive)
            throw new LHNotActiveException("LHSelect");

        while (m_iterKeys == null || !m_iterKeys.hasNext())
            {
            if (m_iGroup >= m_table.m_iModulo)
                return null;
            LHSubs D = LHSubs.InitData(m_table);
            try
                {
                D.HoldGroup(m_iGroup, false);
                m_iterKeys = D.ReadGroup(m_iGroup++).iterator();
                }
            finally
                {
                D.TermData();
                }
            }
        return m_iterKeys.next()[0];
        }

    // Closing twice does nothing.
    public synchronized void close()
            throws LHException
        {
        if (!m_fActive)
            return;
        m_fActive = false;
        synchronized (m_table.syncResize)
            {
            m_table.SelectLocks--;
            }
        synchronized (m_table.syncLHQueues)
            {
            if (m_prev == null)
                m_table.LHSelectQueueHead = m_next;
            else
                m_prev.m_next = m_next;
            if (m_next == null)
                m_table.LHSelectQueueTail = m_prev;
            else
                m_next.m_prev = m_prev;

            if (m_table.LHFileQueueTail == null && m_table.LHSelectQueueTail == null)
                m_table.CloseFiles();
            }
        }

    private final LHTable      m_table;
    private JLHSelect          m_next, m_prev;   // the table's select queue
    private boolean            m_fActive;
    private int                m_iGroup;         // the next group to read
    private Iterator<byte[][]> m_iterKeys;       // the records of the group read last
    }
