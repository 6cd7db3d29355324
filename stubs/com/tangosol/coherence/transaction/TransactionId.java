package com.tangosol.coherence.transaction;

/**
 * Stand-in for the missing transaction framework: the id of a transaction, whose identity is its long id.
 */
public interface TransactionId
    {
    /**
     * @return the id of the transaction
     */
    long getId();
    }
