/*
 * Checks the four wrappers against member state that writeTwoTransactions rebuilds before each
 * test. The filter tests read at xid1's commit version, either as a new transaction or as xid2,
 * and compare the natural-key maps that select returns. The index tests build indexes with
 * createIndexes and check how applyIndex narrows the binary key set. The event test pushes each
 * version's event through transformers and a listener wrapper in write order. The serialization
 * test round-trips the wrappers through Java and POF serializers.
 */
package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.coherence.transaction.internal.storage.Storage;
import com.tangosol.coherence.transaction.internal.storage.XidSyntheticKey;
import com.tangosol.io.DefaultSerializer;
import com.tangosol.io.Serializer;
import com.tangosol.io.pof.ConfigurablePofContext;
import com.tangosol.util.Binary;
import com.tangosol.util.ConditionalIndex;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.Filter;
import com.tangosol.util.MapEvent;
import com.tangosol.util.MapIndex;
import com.tangosol.util.MapListener;
import com.tangosol.util.extractor.ConditionalExtractor;
import com.tangosol.util.extractor.IdentityExtractor;
import com.tangosol.util.extractor.KeyExtractor;
import com.tangosol.util.filter.AlwaysFilter;
import com.tangosol.util.filter.EqualsFilter;
import com.tangosol.util.filter.MapEventFilter;
import com.tangosol.util.filter.OrFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The four transactional wrappers over a member's versioned cache: xid1 wrote apple=red and pear=green and
 * committed; xid2 then wrote apple=yellow, deleted pear and wrote plum=blue, and has not committed.
 */
public class TransactionWrappersTest
    {
    /**
     * JUnit creates a new instance for each test, so each test gets its own member under its own
     * random service name.
     */
    private final TransactionExample m_member = new TransactionExample(UUID.randomUUID().toString());

    private TransactionId m_xid1;

    private TransactionId m_xid2;

    private long m_lVersion1;

    @Before
    public void writeTwoTransactions()
        {
        m_xid1 = XidManager.begin();
        m_member.write(m_xid1, "apple", "red");
        m_member.write(m_xid1, "pear", "green");
        m_lVersion1 = XidManager.commit(m_xid1);
        m_xid2 = XidManager.begin();
        m_member.write(m_xid2, "apple", "yellow");
        m_member.write(m_xid2, "pear", Storage.NIL);
        m_member.write(m_xid2, "plum", "blue");
        }

    @Test
    public void evaluateEntryMatchesVisibleVersionsByNaturalKey()
        {
        // Matches on the natural key, not the synthetic one; the expected results show the wrapper
        // exposing natural keys to the user's filter.
        Filter filterApple = new EqualsFilter(new KeyExtractor(IdentityExtractor.INSTANCE), "apple");
        // A new transaction at version 1 sees xid1's committed apple=red, while xid2 sees its own
        // apple=yellow instead.
        assertEquals(Map.of("apple", "red"), select(filterApple, m_lVersion1, XidManager.begin()));
        assertEquals(Map.of("apple", "yellow"), select(filterApple, m_lVersion1, m_xid2));
        // pear is missing for xid2 because its deletion hides the committed green version.
        assertEquals(Map.of("apple", "yellow", "plum", "blue"), select(AlwaysFilter.INSTANCE, m_lVersion1, m_xid2));
        }

    @Test
    public void applyIndexNarrowsByVisibilityAndRewrapsWithNaturalKeys()
        {
        Map mapIndex = m_member.createIndexes(IdentityExtractor.INSTANCE);
        Set setKeys  = m_member.getBinaryKeys();
        // The index resolves the filter completely, so applyIndex returns null and leaves only the
        // key of apple's committed red version.
        assertNull(m_member.filter(new EqualsFilter(IdentityExtractor.INSTANCE, "red"), m_lVersion1,
                XidManager.begin()).applyIndex(mapIndex, setKeys));
        assertEquals(Set.of("apple"), m_member.getNaturalKeys(setKeys));

        // the index resolves "yellow" to a key filter, which comes back holding natural keys
        setKeys = m_member.getBinaryKeys();
        // "yellow" matches apple's xid2 version, and length 4 matches plum's "blue". "red" (3
        // letters) and "green" (5) match neither.
        Filter filter = m_member.filter(new OrFilter(new EqualsFilter(IdentityExtractor.INSTANCE, "yellow"),
                new EqualsFilter("length", 4)), m_lVersion1, m_xid2).applyIndex(mapIndex, setKeys);
        assertEquals(Set.of("apple", "plum"), m_member.getNaturalKeys(setKeys));
        assertEquals(Map.of("apple", "yellow", "plum", "blue"), m_member.select(filter, setKeys));
        }

    @Test
    public void extractorWrapperExtractsAndIndexesUnderTheUsersExtractor()
        {
        // Position 2 in write order is xid2's apple version, whose value is yellow.
        XidSyntheticKey  key            = new ArrayList<>(m_member.m_setVersions).get(2);
        KeyExtractor     extractorKey   = new KeyExtractor(IdentityExtractor.INSTANCE);
        ExtractorWrapper extractorValue = new ExtractorWrapper(IdentityExtractor.INSTANCE, m_member.m_context,
                TransactionExample.TABLE);
        assertEquals("apple", new ExtractorWrapper(extractorKey, m_member.m_context, TransactionExample.TABLE)
                .extractFromEntry(m_member.entry(key)));
        assertEquals("yellow", extractorValue.extractFromEntry(m_member.entry(key)));

        Map mapIndex = m_member.createIndexes(extractorKey);
        // The key index holds each natural key once, although apple and pear have two versions
        // each.
        assertEquals(Set.of("apple", "pear", "plum"), ((MapIndex) mapIndex.get(extractorKey)).getIndexContents()
                .keySet());
        mapIndex = m_member.createIndexes(IdentityExtractor.INSTANCE);
        MapIndex index = (MapIndex) mapIndex.get(IdentityExtractor.INSTANCE);
        // Only the four real values appear; pear's deletion adds no value to the index.
        assertEquals(Set.of("red", "green", "yellow", "blue"), index.getIndexContents().keySet());
        // destroyIndex returns the removed index itself and leaves only the key index, hence size
        // 1.
        assertSame(index, extractorValue.destroyIndex(mapIndex));
        assertEquals(1, mapIndex.size());

        // an index-aware extractor finds and removes its own index, not the IndexWrapper it is stored in
        ExtractorWrapper extractorCond = new ExtractorWrapper(new ConditionalExtractor(AlwaysFilter.INSTANCE,
                IdentityExtractor.INSTANCE, true), m_member.m_context, TransactionExample.TABLE);
        mapIndex = new HashMap();
        extractorCond.createIndex(false, null, mapIndex, null);
        // The second createIndex leaves a single entry, since one destroyIndex then empties the
        // map.
        extractorCond.createIndex(false, null, mapIndex, null);
        assertTrue(extractorCond.destroyIndex(mapIndex) instanceof ConditionalIndex);
        assertTrue(mapIndex.isEmpty());
        }

    @Test
    public void transformerGivesTheUsersEventsAndListenerWrapperDispatchesThem()
        {
        List<String> listCalls = new ArrayList<>();
        MapListenerWrapper listener = new MapListenerWrapper(new MapListener()
            {
            public void entryInserted(MapEvent evt)
                {record("inserted", evt);}

            public void entryUpdated(MapEvent evt)
                {record("updated", evt);}

            public void entryDeleted(MapEvent evt)
                {record("deleted", evt);}

            private void record(String sMethod, MapEvent evt)
                {
                // Every event must carry the user's cache as its source, not the versioned map.
                assertSame(m_member.m_cache, evt.getMap());
                listCalls.add(sMethod + " " + evt.getKey() + " " + evt.getOldValue() + " " + evt.getNewValue());
                }
            }, m_member.m_cache);
        String sService = m_member.m_info.getServiceName();
        List<MapEvent> listByKey = new ArrayList<>();
        List<MapEvent> listByFilter = new ArrayList<>();
        for (XidSyntheticKey key : m_member.m_setVersions)
            {
            // Events go in write order. So apple's second version arrives as an update from red to
            // yellow, and pear's NIL arrives as a delete of green.
            listener.entryInserted(new MapEventTransformerImpl(TransactionExample.TABLE, sService)
                    .transform(m_member.event(key)));
            // This transformer is restricted to natural key apple, so only the first and third
            // versions produce an event.
            listByKey.add(new MapEventTransformerImpl(TransactionExample.TABLE, sService, "apple")
                    .transform(m_member.event(key)));
            // This transformer is restricted to deletes, so only the fourth version, pear's
            // deletion, passes.
            listByFilter.add(new MapEventTransformerImpl(TransactionExample.TABLE, sService,
                    new MapEventFilter(MapEventFilter.E_DELETED)).transform(m_member.event(key)));
            }
        assertEquals(List.of("inserted apple null red", "inserted pear null green", "updated apple red yellow",
                "deleted pear green null", "inserted plum null blue"), listCalls);
        assertEquals(List.of(true, false, true, false, false), isPresent(listByKey));
        assertEquals(List.of(false, false, false, true, false), isPresent(listByFilter));
        MapEvent evt = listByFilter.get(3);
        // The outer event stays an insert; the user-level kind travels in the MapEventValue's id.
        assertEquals(MapEvent.ENTRY_INSERTED, evt.getId());
        assertEquals(MapEvent.ENTRY_DELETED, ((MapEventValue) evt.getNewValue()).getId());
        }

    @Test
    public void wrappersComeBackEqualFromBothSerialForms()
        {
        FilterWrapper filter = m_member.filter(new EqualsFilter(IdentityExtractor.INSTANCE, "yellow"), m_lVersion1,
                m_xid2);
        ExtractorWrapper extractor = new ExtractorWrapper(new KeyExtractor(IdentityExtractor.INSTANCE),
                m_member.m_context, TransactionExample.TABLE);
        String sService = m_member.m_info.getServiceName();
        for (Serializer serializer : new Serializer[] {new DefaultSerializer(),
                new ConfigurablePofContext("transaction-pof-config.xml")})
            {
            for (Object o : new Object[] {filter, extractor,
                    new MapEventTransformerImpl(TransactionExample.TABLE, sService, "apple"),
                    new MapEventTransformerImpl(TransactionExample.TABLE, sService,
                            new MapEventFilter(MapEventFilter.E_UPDATED))})
                {
                Binary bin  = ExternalizableHelper.toBinary(o, serializer);
                Object copy = ExternalizableHelper.fromBinary(bin, serializer);
                // Re-serializing the copy must give the same bytes, so a field lost in the round
                // trip would fail here.
                assertEquals(bin, ExternalizableHelper.toBinary(copy, serializer));
                if (o == extractor)
                    {
                    assertEquals(extractor, copy);
                    }
                else if (o == filter)
                    {
                    // The filter copy is checked by behaviour rather than equals: it must still
                    // select xid2's apple=yellow.
                    assertEquals(Map.of("apple", "yellow"), m_member.select((Filter) copy, null));
                    }
                }
            }
        }

    // ----- the visibility rules ---------------------------------------------

    @Test
    public void applyIndexFindsKeysMissingFromTheKeyIndex()
        {
        // The indexes are built before xid3 writes fig, so fig is missing from both.
        Map mapIndex = m_member.createIndexes(IdentityExtractor.INSTANCE);
        TransactionId xid3 = XidManager.begin();
        m_member.write(xid3, "fig", "yellow");
        Set setKeys = m_member.getBinaryKeys();
        // xid3 at version 1 sees the committed apple and pear plus its own fig. applyIndex keeps
        // fig's key even though fig is in no index.
        assertNull(m_member.filter(AlwaysFilter.INSTANCE, m_lVersion1, xid3).applyIndex(mapIndex, setKeys));
        assertEquals(Set.of("apple", "pear", "fig"), m_member.getNaturalKeys(setKeys));

        setKeys = m_member.getBinaryKeys();
        // With only the value index and no key index, the key set still narrows to apple.
        m_member.filter(new EqualsFilter(IdentityExtractor.INSTANCE, "yellow"), m_lVersion1, m_xid2)
                .applyIndex(Map.of(IdentityExtractor.INSTANCE, mapIndex.get(IdentityExtractor.INSTANCE)), setKeys);
        assertEquals(Set.of("apple"), m_member.getNaturalKeys(setKeys));
        }

    @Test
    public void deletingAMissingRowGivesNoEvent()
        {
        // kiwi was never written, so deleting it gives the transformer nothing to report, and it
        // returns null.
        XidSyntheticKey key = m_member.write(m_xid2, "kiwi", Storage.NIL);
        assertNull(new MapEventTransformerImpl(TransactionExample.TABLE, m_member.m_info.getServiceName())
                .transform(m_member.event(key)));
        }

    // ----- helpers ------------------------------------------------------------

    private Map select(Filter filter, long lVersion, TransactionId xid)
        {
        return m_member.select(m_member.filter(filter, lVersion, xid), null);
        }

    private static List<Boolean> isPresent(List<MapEvent> listEvents)
        {
        List<Boolean> list = new ArrayList<>();
        for (MapEvent evt : listEvents)
            {
            // Records only whether the transformer produced an event, for the position-by-position
            // checks.
            list.add(evt != null);
            }
        return list;
        }
    }
