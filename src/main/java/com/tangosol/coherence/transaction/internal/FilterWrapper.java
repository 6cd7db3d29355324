package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.coherence.transaction.internal.storage.LocalPartitionState;
import com.tangosol.coherence.transaction.internal.storage.Storage;
import com.tangosol.coherence.transaction.internal.storage.TableInfo;
import com.tangosol.coherence.transaction.internal.storage.TableInfoImpl;
import com.tangosol.coherence.transaction.internal.storage.XidSyntheticKey;
import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.Serializer;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.util.Binary;
import com.tangosol.util.BinaryEntry;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMapHelper;
import com.tangosol.util.MapIndex;
import com.tangosol.util.SimpleMapEntry;
import com.tangosol.util.filter.ArrayFilter;
import com.tangosol.util.filter.IndexAwareFilter;
import com.tangosol.util.filter.KeyFilter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * wrapper filter that evaluates the wrapped filter against natural keys
 * and drops synthetic keys not visible to the current transaction
 */
public class FilterWrapper
    implements IndexAwareFilter, ExternalizableLite,
        PortableObject
    {
    // ------------------------------------------------------------------------
    // Properties
    // ------------------------------------------------------------------------

    // current set of synthetic keys belonging to the given tx
    // that need to be included in the filter results
    private Set m_currentXidSynKeys = new HashSet();

    /**
     * LocalPartitionState
     */
    private transient LocalPartitionState m_localPartitionState = null;

    /**
     * A wrapped filter
     */
    private Filter m_filter;

    /**
     * The current ServiceContext
     */
    private transient ServiceContext m_context;

    /**
     * The table name
     */
    private String m_sTable;

    /**
     * The version number
     */
    private long m_lVersion;

    /**
     * The current transaction id
     */
    private TransactionId m_currentXid;

    // ------------------------------------------------------------------------
    // Constructors
    // ------------------------------------------------------------------------

    /**
     *  Default Constructor where ServiceContext is not known.
     */
    public FilterWrapper()
        {}

    /**
     *  FilterWrapper constructor
     *
     * @param filter
     * @param context
     * @param sTable
     */
    public FilterWrapper(Filter filter, ServiceContext context, String sTable)
        {
        // Until the setters run, the version stays 0, the current xid stays null and the synthetic
        // key set stays empty. writeExternal(PofWriter) needs a non-null current xid.
        m_filter  = filter;
        m_context = context;
        m_sTable  = sTable;
        }

    /**
     * FilterWrapper constructor
     *
     * @param filter
     * @param context
     * @param sTable
     * @param lVersion
     * @param currentXid
     * @param currentXidSynKeys
     */
    public FilterWrapper(Filter filter, ServiceContext context, String
            sTable, long lVersion, TransactionId currentXid,
            Set currentXidSynKeys)
        {
        m_filter = filter;
        m_context = context;
        m_sTable = sTable;
        m_lVersion = lVersion;
        m_currentXid = currentXid;
        // The set is held by reference and shared with any wrapper that applyIndex builds. Unlike
        // setCurrentXidSynKeys, this constructor stores a null set as it is.
        m_currentXidSynKeys = currentXidSynKeys;
        }

    /**
     * @param o
     *
     * @return boolean
     */
    public boolean evaluate(Object o)
        {
        // Plain delegation with no visibility check and no natural key conversion; only
        // evaluateEntry applies those.
        return m_filter.evaluate(o);
        }

    /**
     * @param entry
     *
     * @return boolean
     */
    @SuppressWarnings("unchecked")
    public boolean evaluateEntry(Map.Entry entry)
        {
        Object oValue = entry.getValue();

        // An entry holding the NIL marker never matches, whatever the wrapped filter would say.
        if (!Storage.NIL.equals(oValue))
            {
            // convert to SimpleMapEntry so natural key can be used in
            // filter.evaluate
            XidSyntheticKey xidSynKey = XidManager.getXidSynKeyFromEntry(
                    (BinaryEntry) entry, m_sTable);

            TableInfoImpl info = new TableInfoImpl(m_sTable,
                    m_context.getServiceName());

            // Visibility is checked first, so entries of transactions not visible to the current
            // one are rejected without running the wrapped filter. The filter then sees the
            // natural key, not the synthetic one.
            if (includeInResults(xidSynKey, info))
                {
                Object oNaturalKey = XidManager.getNaturalKey(xidSynKey, info);
                return InvocableMapHelper.evaluateEntry(m_filter,
                    new SimpleMapEntry(oNaturalKey, oValue));
                }
            }
        return false;
        }

    /**
     * @param mapIndexes
     * @param setKeys
     *
     * @return int
     */
    @SuppressWarnings("unchecked")
    public int calculateEffectiveness(Map mapIndexes, Set setKeys)
        {
        // A filter that cannot use indexes reports an effectiveness of 1.
        return m_filter instanceof IndexAwareFilter
               ? ((IndexAwareFilter) m_filter)
               .calculateEffectiveness(mapIndexes, setKeys) : 1;
        }

    /**
     * @param mapIndexes
     * @param keys
     *
     * @return Filter
     */
    @SuppressWarnings("unchecked")
    public Filter applyIndex(Map mapIndexes, Set keys)
        {
        FilterWrapper filter;
        if (m_filter instanceof IndexAwareFilter)
            {
            // The wrapped filter narrows the keys first. The loop below then drops keys not
            // visible to the current transaction from whatever that filter kept.
            Filter filterResult = ((IndexAwareFilter) m_filter)
                                                           .applyIndex(
                            mapIndexes, keys);

            Set setKeep = new HashSet();

            // calculate the synthetic cache name for the cache
            // wrapped by this cache so that
            // it can be used as index name for retrieving an existing index
            MapIndex index = (MapIndex) mapIndexes.get(new ValuesKeyExtractor(m_sTable));

            TableInfoImpl info = new TableInfoImpl(m_sTable,
                m_context.getServiceName());

            for (Iterator i = keys.iterator(); i.hasNext();)
                {
                Binary binKey = (Binary) i.next();
                XidSyntheticKey xidSynKey = getXidSyntheticKey(binKey, index);

                // filter to remove keys that are for transactions
                // that are not visible for the current transaction
                if (includeInResults(xidSynKey, info))
                    {
                    setKeep.add(binKey);
                    }
                }
            // The key set is narrowed in place because the caller reads the result from the set it
            // passed in.
            keys.clear();
            keys.addAll(setKeep);

            // A null result means the index fully resolved the wrapped filter. Otherwise the
            // remaining filter is rewrapped with the same transaction state and its KeyFilter keys
            // are turned into natural keys, so evaluateEntry keeps applying visibility.
            filter = (filterResult == null
                      ? null
                      : new FilterWrapper(convertFilterKeys(filterResult, index, info),
                    m_context, m_sTable, m_lVersion, m_currentXid, m_currentXidSynKeys));
            }
        else
            {
            // A filter without index support returns this wrapper and leaves the key set
            // untouched; evaluateEntry then checks every key.
            filter = this;
            }
        return filter;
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
        // Field order must match writeExternal(DataOutput). The version is written with writeLong
        // and must be read back with readLong.
        m_filter    = (Filter) ExternalizableHelper.readObject(in);
        m_context   = (ServiceContext) ExternalizableHelper.readExternalizableLite(
                in);
        m_sTable    = (String) ExternalizableHelper.readObject(in);
        m_lVersion   = in.readLong();
        m_currentXid = (TransactionId) ExternalizableHelper.readObject(in);
        // A fresh set replaces the one from the field initializer before the collection is read
        // into it.
        m_currentXidSynKeys = new HashSet();
        ExternalizableHelper.readCollection(in, m_currentXidSynKeys, null);
        }

    /**
     * @param out
     *
     * @throws java.io.IOException
     */
    public void writeExternal(DataOutput out)
            throws IOException
        {
        ExternalizableHelper.writeObject(out, m_filter);
        ExternalizableHelper.writeExternalizableLite(out, m_context);
        ExternalizableHelper.writeObject(out, m_sTable);
        out.writeLong(m_lVersion);
        ExternalizableHelper.writeObject(out, m_currentXid);
        ExternalizableHelper.writeCollection(out, m_currentXidSynKeys);
        }

    //----- PortableObject methods --------------------------------------------

    /**
     * @param in
     *
     * @throws java.io.IOException
     */
    public void readExternal(PofReader in)
            throws IOException
        {
        m_filter            = (Filter) in.readObject(1);
        m_context           = (ServiceContext) in.readObject(2);
        m_sTable            = in.readString(3);
        m_lVersion           = in.readLong(4);
        // POF carries only the transaction id as a long, so the current xid always comes back as a
        // SimpleXid, whatever type was written.
        m_currentXid        = new SimpleXid(in.readLong(5));
        // Reads into the existing set, which after the default constructor is the empty HashSet
        // from the field initializer.
        in.readCollection(6, m_currentXidSynKeys);
        }

    /**
     * @param out
     *
     * @throws java.io.IOException
     */
    public void writeExternal(PofWriter out)
            throws IOException
        {
        out.writeObject(1, m_filter);
        out.writeObject(2, m_context);
        out.writeString(3, m_sTable);
        out.writeLong(4, m_lVersion);
        out.writeLong(5, m_currentXid.getId());
        out.writeCollection(6, m_currentXidSynKeys);
        }

    //---- Accessors	--------------------------------------------------------

    /**
     * @param lVersion
     */
    public void setVersion(long lVersion)
        {this.m_lVersion = lVersion;}

    /**
     * @param currentXid
     */
    public void setCurrentXid(TransactionId currentXid)
        {this.m_currentXid = currentXid;}

    /**
     * @param currentXidSynKeys
     */
    public void setCurrentXidSynKeys(Set currentXidSynKeys)
        {this.m_currentXidSynKeys = (currentXidSynKeys == null
                                     ? new HashSet()
                                     : currentXidSynKeys);}

    //----- helper methods ---------------------------------------------------

    /**
     * does check to see if key should be exposed as part of it's results
     *
     * @param xidSynKey
     * @param tableInfo
     *
     * @return boolean
     */
    private boolean includeInResults(XidSyntheticKey xidSynKey,
            TableInfo tableInfo)
        {
        // the key is included only if it is visible to the current transaction
        return XidManager.isKeyVisibleByTx(xidSynKey, m_currentXid,
            m_currentXidSynKeys, m_lVersion, tableInfo);
        }

    /**
     * helper method to convert the index specific keys into
     * the natural keys of the this filter
     *
     * @param filter a results filter
     * @param index index for this filter
     * @param info table info
     *
     * @return a filter instance
     */
    private Filter convertFilterKeys(Filter filter, MapIndex index,
            TableInfo info)
        {
        // Key filters produced by the index hold binary keys. They are replaced with the natural
        // keys that the wrapped filter is meant to see.
        if (filter instanceof KeyFilter)
            {
            // need to convert `binKey' value to natural key
            Set newKeys = new HashSet();

            Set setKeys = ((KeyFilter) filter).getKeys();

            for (Iterator i = setKeys.iterator(); i.hasNext();)
                {
                Object oKey = i.next();
                if (oKey instanceof Binary)
                    {
                    XidSyntheticKey xidSynKey = getXidSyntheticKey(
                            (Binary) oKey, index);

                    Object oNaturalKey = XidManager.getNaturalKey(xidSynKey,
                        info);
                    newKeys.add(oNaturalKey);
                    }
                else
                    {
                    // A single non-binary key keeps the whole original KeyFilter unchanged, and
                    // any keys already converted are dropped.
                    return filter;
                    }
                }
            return new KeyFilter(newKeys);
            }

        if (filter instanceof ArrayFilter)
            {
            Filter[] aFilter = ((ArrayFilter) filter).getFilters();
            for (int i = 0; i < aFilter.length; i++)
                {
                // Sub-filters are converted recursively and written back into the array that
                // getFilters returned; the same ArrayFilter instance is returned.
                aFilter[i] = convertFilterKeys(aFilter[i], index, info);
                }
            }
        return filter;
        }

    /**
     * get the XidSyntheticKey instance for the given binKey value;
     * uses the provide index index (if XidSyntheticKey exists within
     * index, otherwise Binary is deserialized))
     *
     * @param binKey key
     * @param index
     *
     * @return XidSyntheticKey instance
     */
    private XidSyntheticKey getXidSyntheticKey(Binary binKey, MapIndex index)
        {
        XidSyntheticKey xidSynKey = null;
        // The index lookup is only a shortcut. When the index is missing or holds no value for
        // the key, the key is deserialized with the schema's storage serializer.
        if (index != null)
            {
            Object oKey = index.get(binKey);
            xidSynKey = oKey == MapIndex.NO_VALUE ? null : (XidSyntheticKey) oKey;
            }

        // if index doesn't exist or did and it returns null then
        // need to deserialize the binKey
        Serializer serializer = m_context.getSchema()
                        .getStorageSerializer();

        return (xidSynKey == null
                ? (XidSyntheticKey) ExternalizableHelper.fromBinary(binKey, serializer)
                : xidSynKey);
        }
    }
