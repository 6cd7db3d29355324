/*
 * Part of a small working replacement of the LH engine (stubs/): a file or record lock. Each lock is linked into
 * three lists: its table's (per key for record locks), its session's and its file's.
 */
package com.tangosol.io.lh;

class LHLock
    {
    JLHSession Session;
    LHTable    Table;
    JLHFile    File;
    boolean    exclusive;
    String     value;     // the record key of a record lock

    LHLock NextTable, PrevTable, NextSession, PrevSession, NextFile, PrevFile;
    }
