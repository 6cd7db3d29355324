package com.tangosol.coherence.transaction.internal.storage;

/**
 * Stand-in for the missing transaction framework: a table's name and its service's name.
 */
public class TableInfoImpl
        implements TableInfo
    {
    public TableInfoImpl(String sTable, String sService)
        {
        m_sTable   = sTable;
        m_sService = sService;
        }

    public String getTableName()
        {return m_sTable;}

    public String getServiceName()
        {return m_sService;}

    private final String m_sTable;

    private final String m_sService;
    }
