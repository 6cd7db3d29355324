/*
 * Part of a small working replacement of the LH engine (stubs/): the folder that holds LH files, each kept as
 * NAME.LK (primary frames) and NAME.OV (overflow frames). It keeps one LHTable per file name, so that the files
 * and locks of every session on that name meet on the same table. A read-only volume refuses every write.
 */
package com.tangosol.io.lh;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class LHVolume
    {
    public LHVolume(File dir, boolean fReadOnly)
        {
        m_dir       = dir;
        m_fReadOnly = fReadOnly;
        }

    synchronized LHTable getTable(String sName)
        {
        return m_mapTables.computeIfAbsent(sName, s -> new LHTable(this, s));
        }

    // When set, every update is forced to the disk before it returns.
    public boolean m_FlushAllUpdates;

    final File    m_dir;
    final boolean m_fReadOnly;

    private final Map<String, LHTable> m_mapTables = new HashMap<>();
    }
