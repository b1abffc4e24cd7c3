/*
 * Exercises EsSave and EsUpdate against the shared node from EsTestNode. Each test creates its own
 * index and blocks on the asynchronous call through EsTestNode.await. It then refreshes the index
 * so the writes become searchable, and reads them back through EsSearch. The save tests cover
 * given versus ES-generated ids, the id field used by bulk saves, and input rejected before any
 * request goes out. The update test runs a script over the documents matched by an EsQueryParam.
 */
package com.dortazo.es;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import com.dortazo.es.EsTestNode.Doc;
import com.dortazo.es.exception.EsException;
import com.dortazo.es.options.ConditionOption;
import com.dortazo.es.param.EsQueryParam;
import com.dortazo.es.param.EsUpdateByQueryParam;
import com.dortazo.es.param.FieldValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.DocWriteResponse;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.index.reindex.BulkByScrollResponse;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 保存与按条件更新
 */
public class EsSaveUpdateTest {

    private static EsSave save;
    private static EsSearch search;

    /**
     * Runs once per class; EsTestNode.context starts the node only on first use, so these beans
     * come from the one shared container.
     */
    @BeforeClass
    public static void setUp() {
        save = EsTestNode.context().getBean(EsSave.class);
        search = EsTestNode.context().getBean(EsSearch.class);
    }

    @Test
    public void singleAsyncSaveWithGivenOrGeneratedId() throws Exception {
        String index = "es_save_single";
        EsTestNode.createIndex(index);
        // A given id comes back unchanged, and because the index is new the result is CREATED.
        IndexResponse given = EsTestNode.<IndexResponse>await(
                l -> save.singleAsyncSave(index, "a1", Doc.of("a1", "alice", null, 20, null), l));
        assertEquals("a1", given.getId());
        assertEquals(DocWriteResponse.Result.CREATED, given.getResult());
        // A null id leaves the choice of id to ES; only a non-null id is asserted.
        IndexResponse generated = EsTestNode.<IndexResponse>await(
                l -> save.singleAsyncSave(index, null, Doc.of(null, "bob", null, 30, null), l));
        assertNotNull(generated.getId());
        // Without a refresh the just-indexed documents may not yet be visible, and the size check
        // of 2 could fail.
        EsTestNode.refresh(index);
        // The fourth argument is a raw offset of 0 here, unlike queryList, whose pages count from
        // 1.
        List<Doc> docs = search.queryListByIds(index, new String[]{"a1", generated.getId()}, 0, 10, Doc.class);
        assertEquals(2, docs.size());
    }

    @Test
    public void bulkAsyncSaveUsesIdField() throws Exception {
        String index = "es_save_bulk";
        EsTestNode.createIndex(index);
        // Two documents carry ids and two have a null id field.
        List<Doc> docs = Arrays.asList(Doc.of("b1", "x", "beijing", 1, null), Doc.of("b2", "y", "beijing", 2, null),
                Doc.of(null, "z", "beijing", 3, null), Doc.of(null, "w", "beijing", 4, null));
        // "id" names the field whose value becomes each document's id.
        BulkResponse response = EsTestNode.<BulkResponse>await(l -> save.bulkAsyncSave(index, "id", docs, l));
        assertFalse(response.hasFailures());
        // Bulk response items follow the input order, so item 1 belongs to the second document,
        // b2.
        assertEquals("b2", response.getItems()[1].getId());
        EsTestNode.refresh(index);
        assertEquals(2, search.queryListByIds(index, new String[]{"b1", "b2"}, 0, 10, Doc.class).size());
        // 主键值为空的文档由 ES 生成 id, 互不覆盖
        assertEquals(Long.valueOf(4), search.queryCount(index, new EsQueryParam()));
    }

    @Test
    public void bulkAsyncSaveRejectsBeforeSending() {
        // Either branch of the listener sets the flag, so any callback at all fails the final
        // assertion.
        AtomicBoolean called = new AtomicBoolean();
        ActionListener<BulkResponse> listener = ActionListener.wrap(r -> called.set(true), e -> called.set(true));
        // An empty list must return quietly: no exception and no callback.
        save.bulkAsyncSave("es_save_rejected", "id", new ArrayList<Doc>(), listener);
        // One more document than bulk_size is rejected with EsException.
        List<Doc> tooMany = Collections.nCopies(EsSave.bulk_size + 1, Doc.of("c", "c", "c", 1, null));
        assertThrows(EsException.class, () -> save.bulkAsyncSave("es_save_rejected", "id", tooMany, listener));
        // Maps are accepted as documents; the second map lacks the "id" key, so the whole batch is
        // rejected even though the first map has one.
        List<Map<String, Object>> noId = Arrays.asList(Collections.singletonMap("id", "d1"),
                Collections.singletonMap("name", "d2"));
        assertThrows(EsException.class, () -> save.bulkAsyncSave("es_save_rejected", "id", noId, listener));
        // None of the three calls reached the listener, so each rejection happens before a request
        // is sent.
        assertFalse(called.get());
    }

    @Test
    public void updateByQueryAsyncRunsScriptOnMatches() throws Exception {
        String index = "es_update";
        EsTestNode.createIndex(index);
        // u1 and u2 are in beijing and u3 is in shanghai.
        List<Doc> docs = Arrays.asList(Doc.of("u1", "a", "beijing", 10, null),
                Doc.of("u2", "b", "beijing", 20, null), Doc.of("u3", "c", "shanghai", 30, null));
        EsTestNode.<BulkResponse>await(l -> save.bulkAsyncSave(index, "id", docs, l));
        EsTestNode.refresh(index);

        EsQueryParam query = new EsQueryParam();
        query.put("city", new FieldValue<>("beijing", ConditionOption.equal));
        // The script adds params.add to age, and the map given to updateFieldAndVal must reach it
        // as those params for the expected ages to hold.
        EsUpdateByQueryParam param = new EsUpdateByQueryParam().index(index).queryParams(query)
                .scrip("ctx._source.age += params.add").updateFieldAndVal(Collections.singletonMap("add", 5));
        BulkByScrollResponse response = EsTestNode.<BulkByScrollResponse>await(
                l -> EsTestNode.context().getBean(EsUpdate.class).updateByQueryAsync(param, l, 1));
        // Only the two beijing documents match, so updated is 2.
        assertEquals(2, response.getUpdated());

        List<Doc> after = search.queryListByIds(index, new String[]{"u1", "u2", "u3"}, 0, 10, Doc.class);
        // Sorted by id so the check does not depend on the order of hits: u1 10+5=15, u2 20+5=25,
        // and u3 stays at 30.
        after.sort((x, y) -> x.id.compareTo(y.id));
        assertEquals(Arrays.asList(15, 25, 30), Arrays.asList(after.get(0).age, after.get(1).age, after.get(2).age));
    }
}
