/*
 * Checks that each relative TimeOption range (in24h, currentDay, currentWeek, currentMonth and
 * near(7)) keeps a current document and drops one three years old, for interval 0 and for interval
 * 8. Two groups are written: times formatted in UTC tagged city "0", and times formatted in UTC+8
 * tagged city "8". Each query pairs an interval with the group of the same tag, so exactly one
 * document should count.
 */
package com.dortazo.es;

import static org.junit.Assert.assertEquals;

import com.dortazo.es.EsTestNode.Doc;
import com.dortazo.es.options.ConditionOption;
import com.dortazo.es.options.TimeOption;
import com.dortazo.es.param.EsQueryParam;
import com.dortazo.es.param.FieldValue;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import org.elasticsearch.action.bulk.BulkResponse;
import org.junit.Test;

/**
 * 相对时间范围: interval 为存储时间领先 ES UTC now 的小时数
 */
public class TimeOptionRelativeTest {

    private static final String INDEX = "es_time_relative";

    @Test
    public void relativeRangesSelectRecentDocuments() throws Exception {
        EsTestNode.createIndex(INDEX);
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // Both clocks are read together, so the UTC+8 times run eight hours ahead of the UTC ones,
        // matching interval 8.
        ZonedDateTime utc = ZonedDateTime.now(ZoneOffset.UTC);
        ZonedDateTime utc8 = ZonedDateTime.now(ZoneOffset.ofHours(8));
        List<Doc> docs = new ArrayList<>();
        docs.add(Doc.of("0-now", null, "0", 0, utc.format(format)));
        // Three years back lies outside all five ranges tested.
        docs.add(Doc.of("0-old", null, "0", 0, utc.minusYears(3).format(format)));
        docs.add(Doc.of("8-now", null, "8", 8, utc8.format(format)));
        docs.add(Doc.of("8-old", null, "8", 8, utc8.minusYears(3).format(format)));
        EsTestNode.<BulkResponse>await(l -> EsTestNode.context().getBean(EsSave.class).bulkAsyncSave(INDEX, "id", docs, l));
        EsTestNode.refresh(INDEX);

        EsSearch search = EsTestNode.context().getBean(EsSearch.class);
        List<UnaryOperator<TimeOption>> options = List.of(TimeOption::in24h, TimeOption::currentDay,
                TimeOption::currentWeek, TimeOption::currentMonth, t -> t.near(7));
        for (int interval : new int[]{0, 8}) {
            for (int i = 0; i < options.size(); i++) {
                EsQueryParam param = new EsQueryParam()
                        .timeOption(options.get(i).apply(new TimeOption("createTime", interval)));
                // The city filter limits each count to the group written with the matching offset.
                param.put("city", new FieldValue<>(String.valueOf(interval), ConditionOption.equal));
                assertEquals("option " + i + ", interval " + interval, Long.valueOf(1), search.queryCount(INDEX, param));
            }
        }
    }
}
