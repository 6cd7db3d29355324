package com.tangosol.coherence.transaction;

import com.tangosol.net.NamedCache;

/**
 * Stand-in for the missing transaction framework: the user's transactional cache, here only the type of the
 * source of the events that MapListenerWrapper rebuilds.
 */
public interface OptimisticNamedCache
        extends NamedCache
    {
    }
