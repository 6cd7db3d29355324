/*
 * Part of a small working replacement of the LH engine (stubs/): an open LH file, as JLHFile implements it.
 */
package com.tangosol.io.lh;

public interface LHFile
    {
    String getFileName();

    int getGroupLockId();

    void close()
            throws LHException;

    int getRecordCount()
            throws LHException;

    LHSelect select()
            throws LHException;

    byte[] readRecord(byte[] K)
            throws LHException;

    byte[] updateRecord(byte[] K, byte[] NewRecord, boolean GetOldRecord)
            throws LHException;

    void writeRecord(byte[] K, byte[] NewRecord)
            throws LHException;

    void deleteRecord(byte[] K)
            throws LHException;

    void clear()
            throws LHException;

    void flush()
            throws LHException;

    boolean lockFile(boolean exclusive)
            throws LHException;

    void unlockFile()
            throws LHException;

    boolean lockGroup(int group, boolean exclusive)
            throws LHException;

    void unlockGroup(int group)
            throws LHException;

    boolean lockRecord(byte[] K, boolean exclusive)
            throws LHException;

    void unlockRecord(byte[] K)
            throws LHException;
    }
