package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.OptimisticNamedCache;
import com.tangosol.util.MapEvent;
import com.tangosol.util.MapListener;

/**
 * A MapListenerWrapper instance wraps a user's MapListener instance and will
 * re-construct the event that would have been fired had an appropriate
 * MapEventTransfomer been in place
 */
public class MapListenerWrapper
    implements MapListener
    {
    // ------------------------------------------------------------------------
    // Properties
    // ------------------------------------------------------------------------

    // the MapListener instance being wrapped
    private MapListener m_listener;

    // the cache that the MapListener can be used with
    private OptimisticNamedCache m_cache;

    // ------------------------------------------------------------------------
    // Constructors
    // ------------------------------------------------------------------------

    /**
     * @param listener
     * @param cache
     */
    public MapListenerWrapper(MapListener listener, OptimisticNamedCache cache)
        {
        this.m_listener = listener;
        this.m_cache = cache;
        }

    /**
     * @param evt
     */
    public void entryInserted(MapEvent evt)
        {
        // Every event reaching this wrapper must carry a MapEventValue as its new value, otherwise
        // the cast throws. The type inside it, not the event's own id, picks the listener method.
        MapEventValue eventValue = (MapEventValue) evt.getNewValue();
        Object        oKey       = evt.getKey();
        int           nId        = eventValue.getId();
        Object        oVal       = eventValue.getValue();
        Object        oOldVal    = evt.getOldValue();
        // The rebuilt event names the wrapped cache as its source and carries the plain, unwrapped
        // new value.
        MapEvent      event      = new MapEvent(m_cache, nId, oKey, oOldVal, oVal);

        switch (nId)
            {
            case MapEvent.ENTRY_INSERTED:
                this.m_listener.entryInserted(event);
                break;

            case MapEvent.ENTRY_UPDATED:
                this.m_listener.entryUpdated(event);
                break;

            case MapEvent.ENTRY_DELETED:
                this.m_listener.entryDeleted(event);
                break;

            // Any other event type throws.
            default:
                throw new RuntimeException("Unknown map event id: "
                        + evt.getId());
            }
        }

    /**
     * Nop method
     *
     * @param evt
     */
    public void entryUpdated(MapEvent evt)
        {
        // nop
        }

    /**
     * Nop method
     * @param evt
     */
    public void entryDeleted(MapEvent evt)
        {
        // nop
        }

    /**
     * Equals implementation
     *
     * @param o
     *
     * @return boolean
     */
    @Override
    public boolean equals(Object o)
        {
        boolean result;

        if (this == o)
            {
            result = true;
            }
        else if (!(o instanceof MapListenerWrapper))
            {
            result = false;
            }
        else
            {
            MapListenerWrapper that = (MapListenerWrapper) o;

            // Two wrappers are equal only when both listener and cache are equal; hashCode uses
            // the same two fields.
            result = this.m_listener.equals(that.m_listener)
                     && this.m_cache.equals(that.m_cache);
            }

        return result;
        }

    @Override
    public int hashCode()
        {
        // For a listener hash of 10 and a cache hash of 20, the result is 37.
        return this.m_listener.hashCode() + 7 + this.m_cache.hashCode();
        }
    }
