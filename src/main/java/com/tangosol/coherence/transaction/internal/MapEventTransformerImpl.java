package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.coherence.transaction.internal.storage.KeyIndex;
import com.tangosol.coherence.transaction.internal.storage.LocalMemberState;
import com.tangosol.coherence.transaction.internal.storage.LocalPartitionState;
import com.tangosol.coherence.transaction.internal.storage.Storage;
import com.tangosol.coherence.transaction.internal.storage.StorageImpl;
import com.tangosol.coherence.transaction.internal.storage.SyntheticKey;
import com.tangosol.coherence.transaction.internal.storage.TableInfo;
import com.tangosol.coherence.transaction.internal.storage.TableInfoImpl;
import com.tangosol.coherence.transaction.internal.storage.XidSyntheticKey;
import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.net.CacheFactory;
import com.tangosol.util.Base;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.Filter;
import com.tangosol.util.MapEvent;
import com.tangosol.util.MapEventTransformer;
import com.tangosol.util.NullImplementation;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * MapEventTransformerImpl
 */
public class MapEventTransformerImpl
    implements MapEventTransformer, ExternalizableLite,
        PortableObject
    {
    // ------------------------------------------------------------------------
    // Properties
    // ------------------------------------------------------------------------

    /**
     * Filter on a specific key?
     */
    private boolean m_fFilterOnKey = false;

    /**
     * The table name
     */
    private String m_sTable;

    /**
     * The service name
     */
    private String m_sService;

    /**
     * The filter
     */
    private Filter m_filter;

    /**
     * The key
     */
    private Object m_oKey;

    // ------------------------------------------------------------------------
    // Constructors
    // ------------------------------------------------------------------------

    /**
     * Default constructor for ExternalizableLite
     */
    public MapEventTransformerImpl()
        {
        }

    /**
     * MapEventTransformerImpl constructor
     *
     * @param sTable
     * @param sService
     */
    MapEventTransformerImpl(String sTable, String sService)
        {
        // Transforms every event, with no key filter and no event filter.
        m_sTable   = sTable;
        m_sService = sService;
        }

    /**
     * MapEventTransformerImpl constructor
     *
     * @param sTable
     * @param sService
     * @param oKey
     */
    MapEventTransformerImpl(String sTable, String sService, Object oKey)
        {
        m_sTable    = sTable;
        m_sService  = sService;
        m_oKey      = oKey;
        // Only this constructor turns key filtering on. With a null key, only events whose natural
        // key cannot be resolved match, since Base.equals treats two nulls as equal.
        m_fFilterOnKey = true;
        }

    /**
     * MapEventTransformerImpl constructor
     *
     * @param sTable
     * @param sService
     *
     * @param filter
     */
    MapEventTransformerImpl(String sTable, String sService, Filter filter)
        {
        m_sTable    = sTable;
        m_sService  = sService;
        // Key filtering stays off here; transform applies the filter to the rebuilt event.
        m_filter    = filter;
        }

    /**
     * @param event
     *
     * @return MapEvent
     */
    public MapEvent transform(MapEvent event)
        {
        // Resolved before the key check, and null when the key index has no entry for the
        // synthetic key.
        Object   naturalKey = getNaturalKey(event);
        MapEvent newEvent   = null;

        // Ignore the event if we're only looking for a specific key
        // and this isn't for that key.
        if (!m_fFilterOnKey || Base.equals(m_oKey, naturalKey))
            {
            Storage     storage = getStorage();
            TableInfo   info    = new TableInfoImpl(m_sTable, m_sService);
            Object      oVal    = getValue(event, storage, info);
            Object      oOldVal = getOldValue(event, storage, info);
            // When both values are present, the event is an update.
            int         nId = MapEvent.ENTRY_UPDATED;

            // a NIL value means no entry: NIL for both values means
            // nothing to report, NIL for the new value means a delete
            // and NIL for the old value means an insert
            if (Storage.NIL.equals(oVal))
                {
                if (Storage.NIL.equals(oOldVal))
                    {
                    // Returning null suppresses the event entirely.
                    return null;
                    }
                else
                    {
                    nId   = MapEvent.ENTRY_DELETED;
                    oVal  = null;
                    }
                }
            else if (Storage.NIL.equals(oOldVal))
                {
                nId    = MapEvent.ENTRY_INSERTED;
                oOldVal = null;
                }

            // evaluate the filter using the event that we would actually fire
            if (m_filter == null ||
                m_filter.evaluate(
                    new MapEvent(NullImplementation.getObservableMap(), nId, naturalKey, oOldVal, oVal)))
                {
                // The original event id is kept, and the effective type travels inside a
                // MapEventValue with the new value.
                newEvent = getNewEvent(event, nId, naturalKey, oOldVal, oVal);
                }
            }

        return newEvent;
        }

    //----- ExternalizableLite methods ---------------------------------------

    /**
     * @param in
     *
     * @throws java.io.IOException
     */
    public void readExternal(DataInput in)
            throws IOException
        {
        // Field order must match writeExternal(DataOutput): table, service, key flag, key, filter.
        m_sTable       = (String) ExternalizableHelper.readObject(in);
        m_sService     = (String) ExternalizableHelper.readObject(in);
        m_fFilterOnKey = in.readBoolean();
        m_oKey         = ExternalizableHelper.readObject(in);
        m_filter       = (Filter) ExternalizableHelper.readObject(in);
        }

    /**
     * @param out
     *
     * @throws java.io.IOException
     */
    public void writeExternal(DataOutput out)
            throws IOException
        {
        ExternalizableHelper.writeObject(out, m_sTable);
        ExternalizableHelper.writeObject(out, m_sService);
        out.writeBoolean(m_fFilterOnKey);
        ExternalizableHelper.writeObject(out, m_oKey);
        ExternalizableHelper.writeObject(out, m_filter);
        }

    //----- PortableObject interface ------------------------------------------

    /**
     * @param in
     *
     * @throws java.io.IOException
     */
    public void readExternal(PofReader in)
            throws IOException
        {
        // POF indices 1 to 5 must match writeExternal(PofWriter).
        m_sTable       = in.readString(1);
        m_sService     = in.readString(2);
        m_fFilterOnKey = in.readBoolean(3);
        m_oKey         = in.readObject(4);
        m_filter       = (Filter) in.readObject(5);
        }

    /**
     * @param out
     *
     * @throws java.io.IOException
     */
    public void writeExternal(PofWriter out)
            throws IOException
        {
        out.writeString(1, m_sTable);
        out.writeString(2, m_sService);
        out.writeBoolean(3, m_fFilterOnKey);
        out.writeObject(4, m_oKey);
        out.writeObject(5, m_filter);
        }

    //-----  helper methods ---------------------------------------------------

    /**
     * get the local partition state
     *
     * @param iPartition
     *
     * @return LocalPartitionState instance
     */
    protected LocalPartitionState getLocalPartitionState(int iPartition)
        {
        // Creates the partition state when this member has none yet for the partition.
        return LocalMemberState.getMemberState(m_sService)
                        .ensureLocalPartitionState(iPartition);
        }

    /**
     * get Storage instance
     *
     * @return Storage instance
     */
    protected synchronized Storage getStorage()
        {
        // a new StorageImpl is created on every call
        return new StorageImpl();
        }

    /**
     * creates a new event instance for the natural key; the effective
     * event type is carried in the new value of the event
     *
     * @param event
     * @param nId event type indicator (uses ids ENTRY_INSERTED,
     *            ENTRY_UPDATED, ENTRY_DELETED)
     * @param newKey
     * @param oOldVal
     * @param oVal
     *
     * @return the revised event
     */
    private MapEvent getNewEvent(MapEvent event, int nId, Object newKey,
            Object oOldVal, Object oVal)
        {
        // Receivers must unwrap the new value to get both the real value and the event type.
        return new MapEvent(event.getMap(), event.getId(), newKey,
            oOldVal,
            new MapEventValue(oVal, nId)
            );
        }

    /**
     * returns the natural key with the given event
     *
     * @param event
     *
     * @return the natural key of the given event
     */
    private Object getNaturalKey(MapEvent event)
        {
        XidSyntheticKey xidKey = (XidSyntheticKey) event.getKey();
        long            lKey      = xidKey.getKey();
        int partition  = SyntheticKey.getPartition(lKey);
        long        index     = SyntheticKey.getIndex(lKey);
        LocalPartitionState lps = getLocalPartitionState(partition);
        KeyIndex keyIndex = lps.getKeyIndex(m_sTable);

        Object naturalKey;

        // A missing natural key is logged as a warning and yields null rather than an exception,
        // so the event still goes on with a null key.
        if (keyIndex.containsNaturalKey(index))
            {
            naturalKey = keyIndex.getNaturalKey(index);
            }
        else 
            {
            CacheFactory.log("Can't find natural key for event transformation. Event: " + event, Base.LOG_WARN);
            naturalKey = null;
            }

        return naturalKey;
        }

    /**
     * reads the value stored under the event's synthetic key
     *
     * @param event
     * @param storage
     * @param info
     *
     * @return the value for the event's synthetic key
     */
    private Object getValue(MapEvent event, Storage storage, TableInfo info)
        {
        // read the backing map with the event's synthetic key
        return storage.read(info, event.getKey());
        }

    /**
     * Get the value of the previous version
     *
     * @param event
     * @param storage
     * @param info
     *
     * @return the previous value, or NIL if there is none
     */
    private Object getOldValue(MapEvent event, Storage storage, TableInfo info)
        {
        // get the 'old' value
        // 1) access the original event's key
        XidSyntheticKey xidKey = (XidSyntheticKey) event.getKey();
        // 2) use that key to access the local versionIndex
        int iPartition = SyntheticKey.getPartition(xidKey.getKey());
        // SyntheticKey identifies the entry across versions, while XidSyntheticKey ties it to one
        // transaction.
        SyntheticKey synKey = new SyntheticKey(xidKey.getKey());
        TransactionId xidOld = getLocalPartitionState(iPartition)
                .ensureVersionIndex(m_sTable)
                .getPreviousXid(synKey, xidKey.getXid());

        // 3) use storage to read 'early' value
        Object o  = Storage.NIL;
        // When the version index holds no previous transaction, the result stays NIL, which
        // transform reports as an insert.
        if (xidOld != null)
            {
            XidSyntheticKey xidKeyOld = new XidSyntheticKey(synKey, xidOld);
            o = storage.read(info, xidKeyOld);
            }
        return o;
        }
    }
