/*
 * Starts an asynchronous update-by-query: documents matching the bool query built from
 * EsUpdateByQueryParam are rewritten by an inline painless script. The script's params map comes
 * from getUpdateFieldAndVal, so its keys must match the names the script reads. The method returns
 * immediately, and the result, including conflict counts, arrives through the listener.
 */
package com.dortazo.es;

import com.dortazo.es.client.EsClient;
import com.dortazo.es.param.EsUpdateByQueryParam;
import com.dortazo.es.param_builder.ParamQueryBuilder;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.reindex.BulkByScrollResponse;
import org.elasticsearch.index.reindex.UpdateByQueryRequest;
import org.elasticsearch.script.Script;
import org.elasticsearch.script.ScriptType;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 更新数据
 */
@Service
public class EsUpdate {

    private static final Logger log = LoggerFactory.getLogger(EsUpdate.class);

    @Autowired
    private RestHighLevelClient client;

    /**
     * updateByQuery 更新数据
     * @param param
     * @param listener
     * @param slices
     */
    public void updateByQueryAsync(EsUpdateByQueryParam param, ActionListener<BulkByScrollResponse> listener,
                                          int slices) {
        UpdateByQueryRequest request = new UpdateByQueryRequest(param.getIndex());
        // Slices also drives the batch size further down: slices=4 gives batches of 4 * 1000 =
        // 4000 documents.
        request.setSlices(slices);// 并发切片数
        request.setConflicts("proceed");// 冲突策略 abort - 停止查询  proceed - 继续查询并且统计出现冲突的次数

        // 更新条件查询
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
        ParamQueryBuilder.paramBoolQueryBuilder(queryBuilder, param.getQueryParam());
        // The SearchSourceBuilder only carries the bool query here, and .query() hands that same
        // query back for setQuery.
        QueryBuilder sourceBuilder = new SearchSourceBuilder().query(queryBuilder)
                .fetchSource(param.getIncludes() != null ? param.getIncludes() : new String[]{}, new String[]{}).query();
        request.setQuery(sourceBuilder);
        // 更新语句
        request.setScript(new Script(ScriptType.INLINE, "painless", param.getScript(), param.getUpdateFieldAndVal()));
        // 每批处理数量 = slices * 1000
        request.setBatchSize(slices * 1000);
        // 超时及存活时间
        request.setScroll(TimeValue.timeValueMinutes(10));// scroll 存活时间
        // The timeout is 20 minutes against a 10-minute scroll keep-alive, and refresh is then set
        // so that updated documents are visible to searches once the request completes.
        request.setTimeout(TimeValue.timeValueMinutes(20));// 超时时间
        // 更新文档及时刷新
        request.setRefresh(true);

        // Returns at once; completion or failure is reported only to the listener.
        client.updateByQueryAsync(request, EsClient.COMMON_OPTIONS, listener);
    }
}
