/*
 * Builds one member's versioned copy of table "fruit" and runs the transactional wrappers over it.
 * write stores each version through StorageImpl and records its synthetic key in m_setVersions, in
 * write order. entry, event, select, createIndexes and the key helpers all rebuild their views
 * from that set by reading back through StorageImpl, so they see only the writes made before they
 * are called. main commits xid1 and leaves xid2 open while it queries through FilterWrapper and
 * ExtractorWrapper. It then commits xid2 and passes each version's event through
 * MapEventTransformerImpl and MapListenerWrapper.
 */
package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.OptimisticNamedCache;
import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.coherence.transaction.internal.storage.Storage;
import com.tangosol.coherence.transaction.internal.storage.StorageImpl;
import com.tangosol.coherence.transaction.internal.storage.TableInfo;
import com.tangosol.coherence.transaction.internal.storage.TableInfoImpl;
import com.tangosol.coherence.transaction.internal.storage.XidSyntheticKey;
import com.tangosol.net.cache.BackingMapBinaryEntry;
import com.tangosol.net.cache.WrapperNamedCache;
import com.tangosol.util.Base;
import com.tangosol.util.Binary;
import com.tangosol.util.BinaryEntry;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.Filter;
import com.tangosol.util.MapEvent;
import com.tangosol.util.MapIndex;
import com.tangosol.util.MultiplexingMapListener;
import com.tangosol.util.ObservableHashMap;
import com.tangosol.util.SimpleMapIndex;
import com.tangosol.util.ValueExtractor;
import com.tangosol.util.extractor.IdentityExtractor;
import com.tangosol.util.extractor.KeyExtractor;
import com.tangosol.util.filter.AlwaysFilter;
import com.tangosol.util.filter.EqualsFilter;
import com.tangosol.util.filter.OrFilter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Short example of the transactional wrappers: one member's state of table "fruit" written by two transactions,
 * queried through FilterWrapper and ExtractorWrapper, and its writes turned into the user's events by
 * MapEventTransformerImpl and MapListenerWrapper. The tests use the same member state.
 */
public class TransactionExample
    {
    public static final String TABLE = "fruit";

    public TransactionExample(String sService)
        {
        // The context supplies the storage serializer that toBinary and getNaturalKeys use, so
        // both convert keys the same way.
        m_context = new ServiceContext(sService);
        m_info    = new TableInfoImpl(TABLE, sService);
        }

    public static void main(String[] asArg)
        {
        TransactionExample member = new TransactionExample("example");
        TransactionId      xid1   = XidManager.begin();
        member.write(xid1, "apple", "red");
        member.write(xid1, "pear", "green");
        // The commit version becomes the read version that every filter below uses.
        long lVersion1 = XidManager.commit(xid1);
        TransactionId xid2 = XidManager.begin();
        member.write(xid2, "apple", "yellow");
        member.write(xid2, "pear", Storage.NIL);
        member.write(xid2, "plum", "blue");
        System.out.println("xid1 committed at version " + lVersion1 + "; xid2 wrote apple, deleted pear, wrote plum");

        Filter filter = AlwaysFilter.INSTANCE;
        System.out.println("FilterWrapper.evaluateEntry, another reader at version " + lVersion1 + ": "
                + member.select(member.filter(filter, lVersion1, XidManager.begin()), null));
        // xid2 sees its own writes over the committed ones. The test expects {apple=yellow,
        // plum=blue}, with pear hidden by xid2's deletion.
        System.out.println("FilterWrapper.evaluateEntry, xid2 at version " + lVersion1 + ": "
                + member.select(member.filter(filter, lVersion1, xid2), null));

        Map mapIndex = member.createIndexes(IdentityExtractor.INSTANCE);
        Set setKeys  = member.getBinaryKeys();
        // applyIndex narrows setKeys in place to the visible versions that match. select then
        // evaluates whatever filter applyIndex returns, on the narrowed keys only.
        filter = member.filter(new OrFilter(new EqualsFilter(IdentityExtractor.INSTANCE, "yellow"),
                new EqualsFilter("length", 4)), lVersion1, xid2).applyIndex(mapIndex, setKeys);
        System.out.println("FilterWrapper.applyIndex(value is yellow or has 4 letters), xid2: keys "
                + member.getNaturalKeys(setKeys) + ", remaining filter " + filter.getClass().getSimpleName()
                + ", selects " + member.select(filter, setKeys));

        // KeyExtractor makes the wrapper extract from the natural key. For xid2's apple version it
        // gives "apple", while the value extractor gives "yellow".
        ExtractorWrapper extractorKey   = new ExtractorWrapper(new KeyExtractor(IdentityExtractor.INSTANCE),
                member.m_context, TABLE);
        ExtractorWrapper extractorValue = new ExtractorWrapper(IdentityExtractor.INSTANCE, member.m_context, TABLE);
        for (XidSyntheticKey key : member.m_setVersions)
            {
            System.out.println("ExtractorWrapper of " + member.describe(key)
                    + ": key " + extractorKey.extractFromEntry(member.entry(key))
                    + ", value " + extractorValue.extractFromEntry(member.entry(key)));
            }
        // destroyIndex runs inside the string, after the index contents have been read. The &&
        // checks both that an index came back and that the map no longer holds it.
        System.out.println("ExtractorWrapper.createIndex holds " + ((MapIndex) mapIndex.get(IdentityExtractor.INSTANCE))
                .getIndexContents().keySet() + "; destroyIndex removes it: "
                + (extractorValue.destroyIndex(mapIndex) != null && !mapIndex.containsKey(IdentityExtractor.INSTANCE)));

        // The queries above ran with xid2 still open; it is committed before the events are
        // produced.
        XidManager.commit(xid2);
        MapListenerWrapper listener = new MapListenerWrapper(new MultiplexingMapListener()
            {
            protected void onMapEvent(MapEvent evt)
                {
                System.out.println("  user's listener: " + evt);
                }
            }, member.m_cache);
        for (XidSyntheticKey key : member.m_setVersions)
            {
            // Each version's write arrives as an insert on the versioned map. The transformer
            // turns it into the user's event, whose new value is a MapEventValue carrying the
            // user-level id. For example, pear's NIL version comes out as a delete.
            MapEvent evt = new MapEventTransformerImpl(TABLE, "example").transform(member.event(key));
            System.out.println("MapEventTransformerImpl of " + member.describe(key)
                    + ": " + (evt == null ? null : MapEvent.getDescription(((MapEventValue) evt.getNewValue()).getId())
                    + " " + evt.getKey()));
            // Every event goes to entryInserted. The wrapper dispatches on the MapEventValue's id,
            // so the user's listener also receives updates and deletes.
            listener.entryInserted(evt);
            }
        }

    // ----- the member's versioned cache, as the tests use it ----------------

    /**
     * Writes a version of the natural key's row, in the partition its hash picks.
     */
    public XidSyntheticKey write(TransactionId xid, Object oNaturalKey, Object oValue)
        {
        // Base.mod keeps the partition in 0..256 even for a negative hash code; a hash of -1 gives
        // 256.
        XidSyntheticKey key = new StorageImpl().write(m_info, Base.mod(oNaturalKey.hashCode(), 257), oNaturalKey,
                xid, oValue);
        // The set keeps write order, which select, getBinaryKeys and the tests' lookup by position
        // all depend on.
        m_setVersions.add(key);
        return key;
        }

    /**
     * @return the entry of the versioned cache that the storage gives a filter or an index for the version
     */
    public BinaryEntry entry(XidSyntheticKey key)
        {
        // The value is read once, when the entry is built.
        Object oValue = new StorageImpl().read(m_info, key);
        // Only the binary key goes to the base entry. getKey and getValue are overridden to return
        // the synthetic key and the stored value directly, with no backing map or context behind
        // them.
        return new BackingMapBinaryEntry(toBinary(key), null, null, null)
            {
            public Object getKey()
                {
                return key;
                }

            public Object getValue()
                {
                return oValue;
                }
            };
        }

    /**
     * @return the event of the versioned cache for the version's write
     */
    public MapEvent event(XidSyntheticKey key)
        {
        // Every version is reported as an insert with no old value. Telling inserts, updates and
        // deletes apart is left to MapEventTransformerImpl.
        return new MapEvent(m_mapVersioned, MapEvent.ENTRY_INSERTED, key, null, new StorageImpl().read(m_info, key));
        }

    public FilterWrapper filter(Filter filter, long lVersion, TransactionId xid)
        {
        // Collects the versions this xid wrote, so the wrapper can show them to that transaction.
        // A freshly begun xid collects none.
        Set setOwn = new HashSet();
        for (XidSyntheticKey key : m_setVersions)
            {
            if (key.getXid().equals(xid))
                {
                setOwn.add(key);
                }
            }
        return new FilterWrapper(filter, m_context, TABLE, lVersion, xid, setOwn);
        }

    /**
     * @return the natural keys and values of the versions (all, or those of the binary keys) that the filter
     *         selects; a null filter selects them all
     */
    public Map select(Filter filter, Set setBinaryKeys)
        {
        Map map = new LinkedHashMap();
        for (XidSyntheticKey key : m_setVersions)
            {
            BinaryEntry entry = entry(key);
            // A null key set or a null filter means no restriction. Any non-null filter must be a
            // FilterWrapper, or the cast throws.
            if ((setBinaryKeys == null || setBinaryKeys.contains(entry.getBinaryKey()))
                && (filter == null || ((FilterWrapper) filter).evaluateEntry(entry)))
                {
                // Results are keyed by natural key. When two selected versions share a natural
                // key, the later one in write order wins.
                map.put(XidManager.getNaturalKey(key, m_info), entry.getValue());
                }
            }
        return map;
        }

    /**
     * @return the versioned cache's indexes: its key index and one made through ExtractorWrapper for the
     *         extractor, both holding every version
     */
    public Map createIndexes(ValueExtractor extractor)
        {
        Map                mapIndex    = new HashMap();
        // The key index is built on ValuesKeyExtractor for the table and is unordered (false).
        ValuesKeyExtractor extractorVk = new ValuesKeyExtractor(TABLE);
        mapIndex.put(extractorVk, new SimpleMapIndex(extractorVk, false, null, null));
        // createIndex adds the wrapper's index to mapIndex. The loop below fills both indexes by
        // inserting every version.
        new ExtractorWrapper(extractor, m_context, TABLE).createIndex(false, null, mapIndex, null);
        for (XidSyntheticKey key : m_setVersions)
            {
            for (Object index : mapIndex.values())
                {
                ((MapIndex) index).insert(entry(key));
                }
            }
        return mapIndex;
        }

    public Set getBinaryKeys()
        {
        Set setKeys = new HashSet();
        for (XidSyntheticKey key : m_setVersions)
            {
            // Serializes with the same storage serializer as entry() uses for its binary key, so
            // these keys match entry.getBinaryKey() in select.
            setKeys.add(toBinary(key));
            }
        return setKeys;
        }

    public Set getNaturalKeys(Set setBinaryKeys)
        {
        Set setKeys = new HashSet();
        for (Object binKey : setBinaryKeys)
            {
            // Reverses toBinary and maps the synthetic key back to its natural key. Duplicates
            // collapse, so apple's two versions count once.
            setKeys.add(XidManager.getNaturalKey((XidSyntheticKey) ExternalizableHelper.fromBinary((Binary) binKey,
                    m_context.getSchema().getStorageSerializer()), m_info));
            }
        return setKeys;
        }

    public String describe(XidSyntheticKey key)
        {
        // Gives, for example, "xid<id>'s version of apple".
        return "xid" + key.getXid().getId() + "'s version of " + XidManager.getNaturalKey(key, m_info);
        }

    public Binary toBinary(XidSyntheticKey key)
        {
        return ExternalizableHelper.toBinary(key, m_context.getSchema().getStorageSerializer());
        }

    /**
     * The user's transactional cache, the source of the events its listeners get.
     */
    public static class TransactionalCache
            extends WrapperNamedCache
            implements OptimisticNamedCache
        {
        public TransactionalCache(String sName)
            {
            super(sName);
            }
        }

    public final ServiceContext m_context;

    public final TableInfo m_info;

    public final Set<XidSyntheticKey> m_setVersions = new LinkedHashSet<>();

    /**
     * Used only as the event source in event(); nothing is ever put into it.
     */
    public final ObservableHashMap m_mapVersioned = new ObservableHashMap();

    /**
     * The user's cache handed to MapListenerWrapper. The test checks that the user's listener sees
     * it as the source of every event.
     */
    public final TransactionalCache m_cache = new TransactionalCache(TABLE);
    }
