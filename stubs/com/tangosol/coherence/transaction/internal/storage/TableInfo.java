package com.tangosol.coherence.transaction.internal.storage;

/**
 * Stand-in for the missing transaction framework: names a table and the service it belongs to.
 */
public interface TableInfo
    {
    String getTableName();

    String getServiceName();
    }
