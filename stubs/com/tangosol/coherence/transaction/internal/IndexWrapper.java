package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.internal.storage.Storage;
import com.tangosol.util.MapIndex;
import com.tangosol.util.ValueExtractor;

import java.util.Comparator;
import java.util.Map;

/**
 * Stand-in for the missing transaction framework: an index over a versioned cache; it hands every call to the
 * wrapped index but keeps deleted versions (Storage.NIL) out of it.
 */
public class IndexWrapper
        implements MapIndex
    {
    public IndexWrapper(MapIndex index)
        {m_index = index;}

    public MapIndex getIndex()
        {return m_index;}

    public ValueExtractor getValueExtractor()
        {return m_index.getValueExtractor();}

    public boolean isOrdered()
        {return m_index.isOrdered();}

    public boolean isPartial()
        {return m_index.isPartial();}

    public Map getIndexContents()
        {return m_index.getIndexContents();}

    public Object get(Object oKey)
        {return m_index.get(oKey);}

    public Comparator getComparator()
        {return m_index.getComparator();}

    public void insert(Map.Entry entry)
        {
        if (!Storage.NIL.equals(entry.getValue()))
            {
            m_index.insert(entry);
            }
        }

    public void update(Map.Entry entry)
        {
        if (Storage.NIL.equals(entry.getValue()))
            {
            m_index.delete(entry);
            }
        else
            {
            m_index.update(entry);
            }
        }

    public void delete(Map.Entry entry)
        {m_index.delete(entry);}

    public boolean equals(Object o)
        {return o instanceof IndexWrapper && m_index.equals(((IndexWrapper) o).m_index);}

    public int hashCode()
        {return m_index.hashCode();}

    private final MapIndex m_index;
    }
