/*
 * Adapts a value extractor to caches keyed by XidSyntheticKey, so that extraction and indexing
 * work on natural keys and plain values. When the wrapped extractor targets the key,
 * extractFromEntry decodes the synthetic key into a partition and a slot, finds the table's
 * KeyIndex, and passes the natural key to the wrapped extractor. createIndex and destroyIndex hand
 * an index-aware wrapped extractor a map view that stores each index wrapped in IndexWrapper and
 * unwraps it on reads. The shared index map therefore holds wrappers, while the wrapped extractor
 * only ever handles the bare index it built. Equality and hashing use only the wrapped extractor,
 * and both serialization forms carry the target, extractor, context and table.
 */
package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.internal.storage.KeyIndex;
import com.tangosol.coherence.transaction.internal.storage.LocalMemberState;
import com.tangosol.coherence.transaction.internal.storage.LocalPartitionState;
import com.tangosol.coherence.transaction.internal.storage.SyntheticKey;
import com.tangosol.coherence.transaction.internal.storage.XidSyntheticKey;
import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.net.BackingMapContext;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.MapIndex;
import com.tangosol.util.SimpleMapEntry;
import com.tangosol.util.SimpleMapIndex;
import com.tangosol.util.ValueExtractor;
import com.tangosol.util.extractor.AbstractExtractor;
import com.tangosol.util.extractor.IndexAwareExtractor;
import com.tangosol.util.extractor.KeyExtractor;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * ValueExtractor for XidSyntheticKey based caches
 */
public class ExtractorWrapper
    extends AbstractExtractor
    implements IndexAwareExtractor, ExternalizableLite, PortableObject
    {
    // ------------------------------------------------------------------------
    // Properties
    // ------------------------------------------------------------------------

    private ValueExtractor m_valueExtractor;

    /**
     * Although transient, the context is written and read explicitly by both serialization paths;
     * getNaturalKey uses its service name to find the member state.
     */
    private transient ServiceContext m_context;

    /**
     * Names the table whose KeyIndex maps synthetic slots back to natural keys.
     */
    private String m_sTable;

    // ------------------------------------------------------------------------
    // Constructors
    // ------------------------------------------------------------------------

    /**
     *  Default constructor (necessary for the ExternalizableLite interface).
     */
    public ExtractorWrapper()
        {
        // A deserialized instance starts here, and readExternal then overwrites this target with
        // the value that was written.
        m_nTarget = 0;
        }

    /**
     *  Extractor wrapper constructor
     *
     * @param valueExtractor
     * @param context
     * @param sTable
     */
    public ExtractorWrapper(ValueExtractor valueExtractor, ServiceContext context, String sTable)
        {
        m_valueExtractor = valueExtractor;
        m_context        = context;
        m_sTable         = sTable;

        // a KeyExtractor targets the key, which has to be resolved from the
        // synthetic key to the natural key
        m_nTarget = (m_valueExtractor instanceof KeyExtractor ? KEY : VALUE);
        }

    /**
     * @param oTarget
     *
     * @return Object
     */
    public Object extract(Object oTarget)
        {
        // Passes the target straight through with no synthetic-key translation; only
        // extractFromEntry resolves natural keys.
        return m_valueExtractor.extract(oTarget);
        }

    /**
     * @param entry
     *
     * @return Object
     */
    @Override
    @SuppressWarnings("unchecked")
    public Object extractFromEntry(Map.Entry entry)
        {
        // The value is read first because both branches use it; in the KEY branch it is carried
        // unchanged into the rebuilt entry beside the natural key.
        Object oValue = entry.getValue();
        Object o;
        if (m_nTarget == KEY)
            {
            // m_valueExtractor is a KeyExtractor so need natural key from
            // synthetic key not value in map entry.
            XidSyntheticKey xidSynKey = (XidSyntheticKey) entry.getKey();
            // need the natural key for KeyExtractor.extractFromEntry()
            o = ((KeyExtractor) m_valueExtractor)
                       .extractFromEntry(new SimpleMapEntry(
                           getNaturalKey(xidSynKey), oValue));
            }
        else
            {
            // this is the VALUE case; extract from the value directly
            o = m_valueExtractor.extract(oValue);
            }
        return o;
        }

    /**
     * creates an index for the underlying valueExtractor
     *
     * @param fOrdered
     * @param comparator
     * @param mapIndex
     *
     * @return MapIndex
     */
    @SuppressWarnings("unchecked")
    public MapIndex createIndex(boolean fOrdered, Comparator comparator, Map mapIndex, BackingMapContext ctx)
        {
        MapIndex index;
        // The wrapped extractor builds its own index and stores it through IndexMapWrapper, which
        // wraps it in IndexWrapper on put; the index it returns is wrapped here as well, so
        // callers and the map both see IndexWrapper.
        if (m_valueExtractor instanceof IndexAwareExtractor)
            {
            index = new IndexWrapper(
                ((IndexAwareExtractor) m_valueExtractor).createIndex(fOrdered, comparator,
                        new IndexMapWrapper(mapIndex), ctx));
            }
        else
            {
            // The SimpleMapIndex is built over this wrapper, so its entries come from
            // extractFromEntry and hold natural-key results. It is stored under the wrapped
            // extractor, the same key that destroyIndex later removes.
            index = new IndexWrapper(new SimpleMapIndex(this, fOrdered, comparator, ctx));
            mapIndex.put(m_valueExtractor, index);
            }

        return index;
        }

    /**
     * destroy the given Map index
     *
     * @param mapIndex
     *
     * @return MapIndex
     */
    @SuppressWarnings("unchecked")
    public MapIndex destroyIndex(Map mapIndex)
        {
        // Mirrors createIndex. The delegated path removes through IndexMapWrapper, whose remove
        // unwraps, so the bare index is returned. The direct path returns whatever the map held
        // under the wrapped extractor, which is the IndexWrapper put there by createIndex.
        return (m_valueExtractor instanceof IndexAwareExtractor
                ? ((IndexAwareExtractor) m_valueExtractor).destroyIndex(new IndexMapWrapper(mapIndex))
                : (MapIndex) mapIndex.remove(m_valueExtractor));
        }

    /**
     * equals method
     *
     * @param o
     *
     * @return boolean
     */
    public boolean equals(Object o)
        {
        // Only the wrapped extractor is compared, so wrappers with the same extractor but a
        // different context or table are equal and share an index key.
        return o == this
               || (o instanceof ExtractorWrapper
                   && m_valueExtractor.equals((
                   (ExtractorWrapper) o).m_valueExtractor));
        }

    /**
     * hashCode method
     *
     * @return int
     */
    public int hashCode()
        {
        // Agrees with equals by hashing only the wrapped extractor; an instance that is not yet
        // deserialized has a null extractor, and this call would then throw NullPointerException.
        return m_valueExtractor.hashCode();
        }

    @Override
    public String toString()
        {
        return "ExtractorWrapper(" + m_valueExtractor.toString() + ")";
        }

    /**
     * class that wraps Map and handles extracting IndexWrapper instance
     */
    private class IndexMapWrapper
            implements Map
        {
        // backing map
        private Map m_map;

        /**
         * Every read and write goes through to the caller's map, so indexes the wrapped extractor
         * stores here land in the real index map.
         */
        public IndexMapWrapper(Map map)
            {m_map = map;}

        public int size()
            {
            return m_map.size();
            }

        public boolean isEmpty()
            {
            return m_map.isEmpty();
            }

        public boolean containsKey(Object oKey)
            {
            return m_map.containsKey(oKey);
            }

        @SuppressWarnings("unchecked")
        public boolean containsValue(Object oValue)
            {
            // A bare index is wrapped before the lookup, so it is compared in the same wrapped
            // form that put stores.
            if (oValue instanceof MapIndex)
                {
                // wrap the index
                MapIndex index = (MapIndex) oValue;
                oValue = new IndexWrapper(index);
                }

            return m_map.containsValue(oValue);
            }

        @SuppressWarnings("unchecked")
        public Object get(Object oKey)
            {
            Object oValue = m_map.get(oKey);
            // Unwrapping lets the wrapped extractor get back the bare index it created, not the
            // IndexWrapper held in the map.
            return (oValue instanceof IndexWrapper
                    ? ((IndexWrapper) oValue).getIndex()
                    : oValue);
            }

        @SuppressWarnings("unchecked")
        public Object put(Object oKey, Object oValue)
            {
            // Only MapIndex values are wrapped; any other value is stored unchanged.
            if (oValue instanceof MapIndex)
                {
                // wrap the index
                MapIndex index = (MapIndex) oValue;
                oValue = new IndexWrapper(index);
                }

            return m_map.put(oKey, oValue);
            }

        @SuppressWarnings("unchecked")
        public Object remove(Object oKey)
            {
            Object oValue = m_map.remove(oKey);
            // Unwraps like get, so the delegated destroyIndex receives the bare index.
            return (oValue instanceof IndexWrapper
                    ? ((IndexWrapper) oValue).getIndex()
                    : oValue);
            }

        @SuppressWarnings("unchecked")
        public void putAll(Map map)
            {
            // Routes each entry through put so that every index in the batch is wrapped too.
            for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext(); )
                {
                Entry entry = (Entry) iterator.next();
                put(entry.getKey(), entry.getValue());
                }
            }

        public void clear()
            {
            m_map.clear();
            }

        public Set keySet()
            {
            // Keys are not wrapped, so the key set can be returned as is; values and entrySet
            // throw UnsupportedOperationException instead of exposing wrapped indexes.
            return m_map.keySet();
            }

        public Collection values()
            {
            throw new UnsupportedOperationException("values is not supported.");
            }

        public Set entrySet()
            {
            throw new UnsupportedOperationException("entrySet is not supported.");
            }
        }

    //----- private methods --------------------------------------------------

    /**
     * get the natural key for the given synthetic key
     *
     * @param xidSynKey
     *
     * @return the natural key
     */
    private Object getNaturalKey(XidSyntheticKey xidSynKey)
        {
        // The synthetic key's long holds a partition and a slot. The partition selects the
        // LocalPartitionState for this service, the table name selects its KeyIndex, and the slot
        // is looked up there to get the natural key.
        long lKey = xidSynKey.getKey();
        LocalPartitionState lps = LocalMemberState.getMemberState(m_context
                .getServiceName()).getLocalPartitionState(
                SyntheticKey.getPartition(lKey));
        KeyIndex           keyIndex = lps.getKeyIndex(m_sTable);
        return keyIndex.getNaturalKey(SyntheticKey.getIndex(lKey));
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
        // The read order of target, extractor, context and table must match the write order in
        // writeExternal(DataOutput).
        m_nTarget         = ExternalizableHelper.readInt(in);
        m_valueExtractor  = (ValueExtractor) ExternalizableHelper.readObject(in);
        m_context         = (ServiceContext) ExternalizableHelper.readExternalizableLite(
                in);
        m_sTable          = (String) ExternalizableHelper.readObject(in);
        }

    /**
     * @param out
     *
     * @throws java.io.IOException
     */
    public void writeExternal(DataOutput out)
            throws IOException
        {
        // Writes the fields in the order that readExternal(DataInput) reads them; reordering
        // either side would misread the stream.
        ExternalizableHelper.writeInt(out, m_nTarget);
        ExternalizableHelper.writeObject(out, m_valueExtractor);
        ExternalizableHelper.writeExternalizableLite(out, m_context);
        ExternalizableHelper.writeObject(out, m_sTable);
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
        // POF indexes 1 to 4 must match those used by writeExternal(PofWriter), field for field.
        m_nTarget        = in.readInt(1);
        m_valueExtractor = (ValueExtractor) in.readObject(2);
        m_context        = (ServiceContext) in.readObject(3);
        m_sTable         = in.readString(4);
        }

    /**
     * @param out
     *
     * @throws java.io.IOException
     */
    public void writeExternal(PofWriter out)
            throws IOException
        {
        // Index 1 carries the target, so a reader restores KEY or VALUE handling without checking
        // the extractor's type again.
        out.writeInt(1, m_nTarget);
        out.writeObject(2, m_valueExtractor);
        out.writeObject(3, m_context);
        out.writeString(4, m_sTable);
        }
    }
