/*
 * Checks EsSearch and EsAggregations against one index of five documents, loaded once in setUp.
 * Most tests build an EsQueryParam of field conditions and compare the returned ids as sorted
 * sets, so hit order does not matter. Coverage spans the condition options, paging (page numbers
 * for queryList, a raw offset for queryListByIds), search_after and scroll iteration, counts, and
 * an aggregation that returns only buckets. It also covers absolute TimeOption ranges and how
 * server and connection failures surface as EsException.
 */
package com.dortazo.es;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cn.hutool.core.date.DateUtil;
import com.dortazo.es.EsTestNode.Doc;
import com.dortazo.es.exception.EsException;
import com.dortazo.es.options.ConditionOption;
import com.dortazo.es.options.TimeOption;
import com.dortazo.es.param.EsQueryParam;
import com.dortazo.es.param.FieldValue;
import com.dortazo.es.response.QueryByScrollResponse;
import com.dortazo.es.response.QueryBySearchAfterResponse;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.elasticsearch.ElasticsearchStatusException;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

/**
 * 查询、计数、聚合与时间范围
 */
public class EsSearchTest {

    /**
     * Every test reads this index; only setUp writes to it.
     */
    private static final String INDEX = "es_search";

    private static EsSearch search;

    @BeforeClass
    public static void setUp() throws Exception {
        AnnotationConfigApplicationContext context = EsTestNode.context();
        search = context.getBean(EsSearch.class);
        EsTestNode.createIndex(INDEX);
        // Cities: 1 and 3 beijing, 2 and 5 shanghai, 4 shenzhen. Ages rise by 10 from 20.
        // createTime falls on the 1st, 2nd, 3rd, 5th and 6th days of one month, at varying times
        // of day.
        List<Doc> docs = Arrays.asList(
                Doc.of("1", "alice", "beijing", 20, "2020-01-01 10:00:00"),
                Doc.of("2", "bob", "shanghai", 30, "2020-01-02 12:00:00"),
                Doc.of("3", "carol", "beijing", 40, "2020-01-03 23:30:00"),
                Doc.of("4", "dave", "shenzhen", 50, "2020-01-05 08:00:00"),
                Doc.of("5", "alina", "shanghai", 60, "2020-01-06 09:00:00"));
        EsTestNode.<BulkResponse>await(l -> context.getBean(EsSave.class).bulkAsyncSave(INDEX, "id", docs, l));
        // Refreshed once here so every test sees all five documents.
        EsTestNode.refresh(INDEX);
    }

    /**
     * Builds a one-condition param; option may be null when the value is itself a TimeOption, as
     * in timeOptionAbsoluteRanges.
     */
    private static EsQueryParam param(String field, Object value, ConditionOption option) {
        EsQueryParam param = new EsQueryParam();
        param.put(field, new FieldValue<>(value, option));
        return param;
    }

    /**
     * A TreeSet of ids makes the assertions ignore hit order.
     */
    private static Set<String> ids(List<Doc> docs) {
        return docs.stream().map(d -> d.id).collect(Collectors.toCollection(TreeSet::new));
    }

    private static Set<String> ids(String... ids) {
        return new TreeSet<>(Arrays.asList(ids));
    }

    /**
     * Page 1 with up to 10 hits, which covers all five documents.
     */
    private static Set<String> list(EsQueryParam param) {
        return ids(search.queryList(INDEX, param, 1, 10, Doc.class));
    }

    @Test
    public void defaultQueryRunsCallerRequest() {
        // Bypasses EsQueryParam and sends the caller's own request; only docs 1 and 3 are in
        // beijing.
        SearchRequest request = new SearchRequest(INDEX)
                .source(new SearchSourceBuilder().query(QueryBuilders.termQuery("city", "beijing")));
        SearchResponse response = search.defaultQuery(request);
        assertEquals(2, response.getHits().getTotalHits().value);
    }

    @Test
    public void queryListConditions() {
        assertEquals(ids("1", "3"), list(param("city", "beijing", ConditionOption.equal)));
        // not_equal with a list excludes every listed value, leaving only doc 4.
        assertEquals(ids("4"), list(param("city", Arrays.asList("beijing", "shanghai"), ConditionOption.not_equal)));
        // prefix "ali" matches alice (1) and alina (5).
        assertEquals(ids("1", "5"), list(param("name", "ali", ConditionOption.prefix)));
        // or with a list matches any listed value: shenzhen gives 4, shanghai gives 2 and 5.
        assertEquals(ids("2", "4", "5"), list(param("city", Arrays.asList("shenzhen", "shanghai"), ConditionOption.or)));
        // like takes wildcard syntax; of the five names, only carol contains "ro".
        assertEquals(ids("3"), list(param("name", "*ro*", ConditionOption.like)));
        // 空白与 null 值被跳过
        EsQueryParam skipped = param("city", "beijing", ConditionOption.equal);
        skipped.put("name", new FieldValue<>(" ", ConditionOption.equal));
        skipped.put("age", new FieldValue<>(null, ConditionOption.equal));
        assertEquals(ids("1", "3"), list(skipped));
    }

    @Test
    public void queryListPagesFromOne() {
        List<Doc> all = new ArrayList<>();
        // Page 1 with size 2 already returns two documents, so page 1 is the first page.
        assertEquals(2, search.queryList(INDEX, new EsQueryParam(), 1, 2, Doc.class).size());
        // Pages 1 to 3 of size 2 yield 2 + 2 + 1 documents, and all five ids appear.
        for (int page = 1; page <= 3; page++) {
            all.addAll(search.queryList(INDEX, new EsQueryParam(), page, 2, Doc.class));
        }
        assertEquals(5, all.size());
        assertEquals(ids("1", "2", "3", "4", "5"), ids(all));
    }

    @Test
    public void queryListByIdsUsesRawOffset() {
        // id 9 does not exist, so only 2 and 4 come back.
        String[] wanted = {"2", "4", "9"};
        assertEquals(ids("2", "4"), ids(search.queryListByIds(INDEX, wanted, 0, 10, Doc.class)));
        // Here the third argument is an offset, not a page: offset 1 skips one of the two hits,
        // leaving 1.
        assertEquals(1, search.queryListByIds(INDEX, wanted, 1, 10, Doc.class).size());
    }

    @Test
    public void queryBySearchAfterPagesAscending() {
        List<Integer> ages = new ArrayList<>();
        Object[] after = null;
        QueryBySearchAfterResponse<Doc> page;
        // A null param means no conditions. Each call sorts by age and continues after the sort
        // values of the previous page's last hit; a null resultLast ends the loop.
        while ((page = search.queryBySearchAfter(INDEX, null, Collections.singletonList("age"), after, 2, Doc.class))
                .getResultLast() != null) {
            page.getResultList().forEach(d -> ages.add(d.age));
            after = page.getResultLast().getSortValues();
        }
        // The closing page is empty, and pages of 2, 2 and 1 give the ages in ascending order.
        assertTrue(page.getResultList().isEmpty());
        assertEquals(Arrays.asList(20, 30, 40, 50, 60), ages);
    }

    @Test
    public void queryByScrollReadsAllBatches() {
        // keepAlive is passed on each scroll call, both the first and every later one.
        TimeValue keepAlive = TimeValue.timeValueMinutes(1);
        // Excluding shenzhen leaves docs 1, 2, 3 and 5, read in batches of 2.
        QueryByScrollResponse<Doc> batch = search.queryByScrollFirst(INDEX,
                param("city", "shenzhen", ConditionOption.not_equal), keepAlive, 2, Doc.class);
        List<Doc> all = new ArrayList<>();
        // Each later batch is fetched with the previous scroll id; an empty batch ends the loop.
        while (!batch.getResultList().isEmpty()) {
            all.addAll(batch.getResultList());
            batch = search.queryByScrollThen(batch.getScrollId(), keepAlive, Doc.class);
        }
        assertEquals(ids("1", "2", "3", "5"), ids(all));
    }

    @Test
    public void queryCountMatchesParam() {
        assertEquals(Long.valueOf(2), search.queryCount(INDEX, param("city", "shanghai", ConditionOption.equal)));
        // A null param counts all five documents.
        assertEquals(Long.valueOf(5), search.queryCount(INDEX, null));
    }

    @Test
    public void aggregationByBoolQueryReturnsBucketsOnly() {
        // With 0 as the last argument the response carries no hits, only the aggregation buckets.
        SearchResponse response = EsTestNode.context().getBean(EsAggregations.class).aggregationByBoolQuery(INDEX,
                QueryBuilders.boolQuery().mustNot(QueryBuilders.termQuery("city", "shenzhen")),
                AggregationBuilders.terms("cities").field("city"), 0);
        assertEquals(0, response.getHits().getHits().length);
        Terms cities = response.getAggregations().get("cities");
        // The mustNot removes shenzhen, leaving two buckets of two documents each.
        assertEquals(2, cities.getBuckets().size());
        assertEquals(2, cities.getBucketByKey("beijing").getDocCount());
        assertEquals(2, cities.getBucketByKey("shanghai").getDocCount());
        assertNull(cities.getBucketByKey("shenzhen"));
    }

    @Test
    public void timeOptionAbsoluteRanges() {
        String pattern = "yyyy-MM-dd HH:mm:ss";
        // A date-only range from day 2 to day 3 returns doc 3 at 23:30, so the end day counts in
        // full.
        EsQueryParam byString = new EsQueryParam().timeOption(
                new TimeOption("createTime", 0).range("2020-01-02", "2020-01-03"));
        assertEquals(ids("2", "3"), list(byString));
        // The TimeOption's own field is used, not the map key "ignored". Doc 2 at 12:00 still
        // matches although the start bound is 15:00, so Date bounds widen to whole days here.
        EsQueryParam byDateValue = param("ignored", new TimeOption("createTime", 0)
                .range(DateUtil.parse("2020-01-02 15:00:00"), DateUtil.parse("2020-01-03 01:00:00")), null);
        assertEquals(ids("2", "3"), list(byDateValue));
        EsQueryParam byPatterns = new EsQueryParam(new TimeOption("createTime", 0)
                .range("2020-01-05", "yyyy-MM-dd 00:00:00", "2020-01-06", "yyyy-MM-dd 23:59:59"));
        assertEquals(ids("4", "5"), list(byPatterns));
        EsQueryParam byDatePatterns = new EsQueryParam(new TimeOption("createTime", 0)
                .range(DateUtil.parse("2020-01-01 10:00:00"), pattern, DateUtil.parse("2020-01-02 12:00:00"), pattern));
        // 模式只决定输出格式: 开始取当天 00:00:00, 结束取当天 23:59:59
        assertEquals(ids("1", "2"), list(byDatePatterns));
        // 只给一端时另一端不限
        assertEquals(ids("4", "5"), list(new EsQueryParam(new TimeOption("createTime", 0).range("2020-01-05", null))));
        // With both ends null, range returns null instead of the option.
        assertNull(new TimeOption("createTime", 0).range((String) null, null));
    }

    @Test
    public void failuresReachCallerAsEsException() throws IOException {
        // A missing index: the server's status error is kept as the cause.
        EsException missing = assertThrows(EsException.class,
                () -> search.queryList("es_missing", new EsQueryParam(), 1, 10, Doc.class));
        assertTrue(missing.getCause() instanceof ElasticsearchStatusException);
        int closedPort;
        // Binding port 0 picks a free port and closing the socket releases it, so a connection
        // there is expected to be refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // A second container, closed by try-with-resources together with its client.
        try (AnnotationConfigApplicationContext unreachable = new AnnotationConfigApplicationContext()) {
            // addFirst gives this es.port priority over the system property set by EsTestNode, so
            // this container's client targets the closed port.
            unreachable.getEnvironment().getPropertySources().addFirst(
                    new MapPropertySource("test", Collections.singletonMap("es.port", closedPort)));
            unreachable.scan("com.dortazo.es");
            unreachable.refresh();
            EsException refused = assertThrows(EsException.class,
                    () -> unreachable.getBean(EsSearch.class).defaultQuery(new SearchRequest(INDEX)));
            // A refused connection also surfaces as EsException, with the IOException as its
            // cause.
            assertTrue(refused.getCause() instanceof IOException);
        }
    }
}
