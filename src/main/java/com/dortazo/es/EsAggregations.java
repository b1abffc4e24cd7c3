/*
 * Runs one search against an index that combines a caller-built bool query with a single
 * aggregation. It returns the raw SearchResponse, so the caller reads both the hits and the
 * aggregation buckets from it. The Elasticsearch client is injected by Spring and shared by every
 * call.
 */
package com.dortazo.es;

import com.dortazo.es.client.EsClient;
import com.dortazo.es.exception.EsException;

import java.io.IOException;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 聚合查询
 */
@Service
public class EsAggregations {

    private static final Logger log = LoggerFactory.getLogger(EsAggregations.class);

    @Autowired
    private RestHighLevelClient client;

    /**
     * 聚合查询(针对 bool query 分词)
     * @param index
     * @param queryBuilder
     * @param aggregation
     * @param size 返回结果集条数
     * @return
     */
    public SearchResponse aggregationByBoolQuery (String index, BoolQueryBuilder queryBuilder,
                                                  AggregationBuilder aggregation, int size) {
        SearchRequest searchRequest = new SearchRequest(index);
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(queryBuilder).aggregation(aggregation);
        // Size limits only the hits returned next to the aggregation results, so a size of 0
        // returns just the aggregations, which do not depend on size.
        sourceBuilder.size(size);
        searchRequest.source(sourceBuilder);

        try {
            // Only IOException is wrapped into the unchecked EsException; runtime exceptions
            // thrown by the client pass through unchanged.
            return client.search(searchRequest, EsClient.COMMON_OPTIONS);
        } catch (IOException e) {
            throw new EsException("ES aggregationByBoolQuery 查询失败", e);
        }
    }
}
