/*
 * Wraps the injected Elasticsearch client for read operations: raw search, paged list queries, id
 * lookups, search_after paging, scroll paging and counts. Most methods build a bool query from an
 * EsQueryParam through ParamQueryBuilder, and those that return lists map each hit's _source JSON
 * onto resultClazz with fastjson. Deep paging takes two shapes. queryBySearchAfter is called
 * repeatedly with the previous page's last sort values. queryByScrollFirst opens a scroll context
 * whose returned scrollId is then fed into queryByScrollThen, and an empty result list means the
 * scroll is exhausted.
 */
package com.dortazo.es;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.dortazo.es.client.EsClient;
import com.dortazo.es.exception.EsException;
import com.dortazo.es.param.EsQueryParam;
import com.dortazo.es.param_builder.ParamQueryBuilder;
import com.dortazo.es.response.QueryByScrollResponse;
import com.dortazo.es.response.QueryBySearchAfterResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.core.CountRequest;
import org.elasticsearch.client.core.CountResponse;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 查询数据
 */
@Service
public class EsSearch {

    private static final Logger log = LoggerFactory.getLogger(EsSearch.class);

    @Autowired
    private RestHighLevelClient client;

    /**
     * 默认查询
     * matches documents matching boolean combinations of other queries.
     * @param searchRequest
     * @return
     */
    public SearchResponse defaultQuery(SearchRequest searchRequest) {
        try {
            // Passes the caller's request through untouched; only IOException is converted to
            // EsException, and other client exceptions propagate.
            return client.search(searchRequest, EsClient.COMMON_OPTIONS);
        } catch (IOException e) {
            throw new EsException("ES defaultQuery 查询失败", e);
        }
    }

    /**
     * 条件查询列表
     * @param index
     * @param esQueryParam
     * @param from 起始页
     * @param size size 每页数据量
     * @param resultClazz 返回结果反序列化对象 class
     * @param <T>
     * @return
     */
    public <T> List<T> queryList(String index, EsQueryParam esQueryParam, Integer from, Integer size, Class<T> resultClazz) {
        try {
            SearchRequest searchRequest = new SearchRequest(index);
            BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
            // ParamQueryBuilder adds the clauses from esQueryParam onto this empty bool query; a
            // bool query with no clauses matches all documents.
            ParamQueryBuilder.paramBoolQueryBuilder(queryBuilder, esQueryParam);
            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            sourceBuilder.query(queryBuilder);
            // Here from is a 1-based page number, not an offset: from=3 with size=20 skips
            // (3-1)*20 = 40 hits and returns hits 41 to 60. A null from or size fails unboxing,
            // and the resulting NullPointerException is wrapped by the catch below.
            sourceBuilder.from((from - 1) * size);// 默认=0
            sourceBuilder.size(size);// 默认=10
            searchRequest.source(sourceBuilder);

            SearchResponse searchResponse = client.search(searchRequest, EsClient.COMMON_OPTIONS);
            RestStatus status = searchResponse.status();
            // A non-OK status yields an empty list rather than an exception, so an empty result
            // does not prove that no documents matched.
            if (status != RestStatus.OK) {
                return Collections.emptyList();
            }

            List<T> resultList = Lists.newArrayList();
            for (SearchHit hit : searchResponse.getHits()) {
                resultList.add(JSON.parseObject(hit.getSourceAsString(), resultClazz));
            }
            return resultList;
        } catch (Exception e) {
            // Every Exception is caught here, including fastjson parse failures and runtime errors
            // from the client, and rethrown as EsException with the cause attached.
            throw new EsException("ES queryList 查询失败", e);
        }
    }

    /**
     * QueryBuilders.idsQuery() 批量主键查询
     * @param index
     * @param ids id 集合
     * @param from 起始位置
     * @param size size 每页显示数据量
     * @param resultClazz 返回结果反序列化对象 class
     * @param <T>
     * @return
     */
    public <T> List<T> queryListByIds(String index, String[] ids, Integer from, Integer size, Class<T> resultClazz) {
        try {
            SearchRequest searchRequest = new SearchRequest(index);
            BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();

            // Filter context restricts hits to the given ids without scoring. Ids absent from the
            // index are simply not returned, so the list can be shorter than ids.
            queryBuilder.filter(QueryBuilders.idsQuery().addIds(ids));

            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            sourceBuilder.query(queryBuilder);
            // Unlike in queryList, from here is a raw hit offset: from=20 with size=10 returns the
            // 21st to 30th matching documents.
            sourceBuilder.from(from);// 默认=0
            sourceBuilder.size(size);// 默认=10
            searchRequest.source(sourceBuilder);

            SearchResponse searchResponse = client.search(searchRequest, EsClient.COMMON_OPTIONS);
            RestStatus status = searchResponse.status();
            if (status != RestStatus.OK) {
                return Collections.emptyList();
            }

            List<T> resultList = Lists.newArrayList();
            for (SearchHit hit : searchResponse.getHits()) {
                resultList.add(JSON.parseObject(hit.getSourceAsString(), resultClazz));
            }
            return resultList;
        } catch (Exception e) {
            throw new EsException("ES queryListByIds 查询失败", e);
        }
    }

    /**
     * search after 翻页查询
     * @param index
     * @param esQueryParam
     * @param sortFieldList 排序字段
     * @param sortValues 上一页最后一条数据的排序字段值(首次查询为空)
     * @param size 每页数量
     * @param resultClazz 返回结果反序列化对象 class
     * @param <T>
     * @return
     */
    public <T> QueryBySearchAfterResponse<T> queryBySearchAfter(String index, EsQueryParam esQueryParam,
                                                                List<String> sortFieldList, Object[] sortValues,
                                                                Integer size, Class<T> resultClazz) {
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
        ParamQueryBuilder.paramBoolQueryBuilder(queryBuilder, esQueryParam);
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(queryBuilder);
        // Every field is sorted ascending. The same sortFieldList must be passed for each page,
        // because search_after values are matched position by position against these sort fields.
        sortFieldList.forEach(sf -> sourceBuilder.sort(sf, SortOrder.ASC));// 第二次调用同 sort field
        // A null sortValues marks the first page; any non-null array is sent as search_after.
        if (sortValues == null) {// 首次打开为空
            sourceBuilder.from(0);
        } else {
            sourceBuilder.searchAfter(sortValues);// 第二次调用无需 from(), 通过返回的索引位置进行翻页查找
        }
        sourceBuilder.size(size);
        SearchRequest searchRequest = new SearchRequest(index).source(sourceBuilder);
        try {
            SearchResponse searchResponse = client.search(searchRequest, EsClient.COMMON_OPTIONS);
            // getHits() holds only this page's hits, at most size of them.
            SearchHit[] hits = searchResponse.getHits().getHits();

            QueryBySearchAfterResponse<T> response = new QueryBySearchAfterResponse<>();
            response.setResultList(transSearchHits2Java(hits, resultClazz));
            // The last hit is kept only when the page is non-empty, and its sort values are what
            // the next call takes as sortValues. An empty page leaves resultLast unset, which
            // marks the end of the results.
            if (hits.length > 0) {
                response.setResultLast(hits[hits.length - 1]);
            }
            return response;
        } catch (IOException e) {
            throw new EsException("ES queryBySearchAfter 查询失败", e);
        }
    }

    /**
     * Scroll 深度下载查询(第一次打开)
     * @param index
     * @param esQueryParam
     * @param keepAlive 保存连接时长
     * @param size 每页显示条数
     * @param resultClazz
     * @param <T>
     * @return
     */
    public <T> QueryByScrollResponse<T> queryByScrollFirst(String index, EsQueryParam esQueryParam, TimeValue keepAlive,
                                                           Integer size, Class<T> resultClazz) {
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
        ParamQueryBuilder.paramBoolQueryBuilder(queryBuilder, esQueryParam);
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        // No from is set: scroll pages are taken in order from the scroll context, and each page
        // holds up to size hits.
        sourceBuilder.query(queryBuilder).size(size);// 不需要设置起始位置 from()
        // keepAlive is how long the server keeps the scroll context between calls, so each
        // queryByScrollThen call must arrive within it.
        SearchRequest searchRequest = new SearchRequest(index).source(sourceBuilder).scroll(keepAlive);// 创建scroll指定保留
        try {
            SearchResponse searchResponse = client.search(searchRequest, EsClient.COMMON_OPTIONS);
            SearchHit[] hits = searchResponse.getHits().getHits();

            QueryByScrollResponse<T> response = new QueryByScrollResponse<>();
            response.setResultList(transSearchHits2Java(hits, resultClazz));
            // This scrollId is the input for the first queryByScrollThen call.
            response.setScrollId(searchResponse.getScrollId());
            return response;
        } catch (IOException e) {
            throw new EsException("ES queryByScrollFirst 查询失败", e);
        }
    }

    /**
     * Scroll 深度下载查询(根据 scrollId 继续查询)
     * @param scrollId
     * @param keepAlive 保存连接时长
     * @param resultClazz
     * @param <T>
     * @return
     */
    public <T> QueryByScrollResponse<T> queryByScrollThen(String scrollId, TimeValue keepAlive,
                                                          Class<T> resultClazz) {
        try {
            // Passing keepAlive again extends the context for another period; for example, 1m
            // keeps it alive one more minute after this page.
            SearchScrollRequest searchScrollRequest = new SearchScrollRequest(scrollId).scroll(keepAlive);
            SearchResponse searchResponse = client.scroll(searchScrollRequest, EsClient.COMMON_OPTIONS);
            SearchHit[] hits = searchResponse.getHits().getHits();

            QueryByScrollResponse<T> response = new QueryByScrollResponse<>();
            response.setResultList(transSearchHits2Java(hits, resultClazz));
            // The scrollId can change between pages, so the next call should use the one returned
            // here rather than the original.
            response.setScrollId(searchResponse.getScrollId());
            return response;
        } catch (IOException e) {
            throw new EsException("ES queryByScrollThen 查询失败", e);
        }
    }

    /**
     * 根据条件查询结果总数量
     * @param index
     * @param esQueryParam
     * @return
     */
    public Long queryCount(String index, EsQueryParam esQueryParam) {
        try {
            // The count uses the same bool query construction as queryList, so for the same param
            // its total matches what that query would page through.
            CountRequest countRequest = new CountRequest(index);
            BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
            ParamQueryBuilder.paramBoolQueryBuilder(queryBuilder, esQueryParam);
            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            sourceBuilder.query(queryBuilder);
            countRequest.source(sourceBuilder);
            CountResponse countResponse = client.count(countRequest, EsClient.COMMON_OPTIONS);
            RestStatus status = countResponse.status();
            // A non-OK status is reported as a count of 0, not as an error.
            if (status != RestStatus.OK) {
                return 0L;
            }
            return countResponse.getCount();
        } catch (Exception e) {
            throw new EsException("ES queryCount 查询失败", e);
        }
    }

    /**
     * ES 查询结果 SearchHits 转换为 Java 对象
     * @param searchHits
     * @param resultClazz
     * @param <T>
     * @return
     */
    private<T> List<T> transSearchHits2Java(SearchHit[] searchHits, Class<T> resultClazz) {
        // Hit order is kept, so the list follows the request's sort; an empty array gives an
        // empty, mutable list.
        List<T> resultList = Lists.newArrayList();
        for (SearchHit hit : searchHits) {
            resultList.add(JSON.parseObject(hit.getSourceAsString(), resultClazz));
        }
        return resultList;
    }
}
