/*
 * Serializes Java objects to JSON with fastjson and indexes them asynchronously, either one at a
 * time or as a bulk request of at most bulk_size documents. Null fields are kept in the JSON, so
 * they are written to the document. Both methods return once the request is handed to the injected
 * client. Success or failure reaches the caller only through the ActionListener.
 */
package com.dortazo.es;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.dortazo.es.client.EsClient;
import com.dortazo.es.exception.EsException;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.xcontent.XContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 添加/保存数据
 */
@Service
public class EsSave {

    private static final Logger log = LoggerFactory.getLogger(EsSave.class);

    @Autowired
    private RestHighLevelClient client;

    // ES bulk 一次批量插入数量限制
    public static final int bulk_size = 10000;

    /**
     * 单条数据添加(异步)
     * @param index
     * @param id 为空 - ES 生成
     * @param obj
     * @param listener
     * @param <T>
     */
    public<T> void singleAsyncSave(String index, String id, T obj, ActionListener<IndexResponse> listener){
        String json = JSON.toJSONString(obj, SerializerFeature.WriteMapNullValue);
        IndexRequest request = new IndexRequest(index).id(id).source(json, XContentType.JSON);
        // Returns immediately; the listener's onResponse or onFailure runs later.
        client.indexAsync(request, EsClient.COMMON_OPTIONS, listener);
    }

    /**
     * bulk 批量添加数据(异步)
     * @param index
     * @param idFieldName 主键名称
     * @param objList
     * @param listener
     * @param <T>
     */
    public<T> void bulkAsyncSave(String index, String idFieldName, List<T> objList,
                                 ActionListener<BulkResponse> listener){
        // A null or empty list sends nothing, and the listener is never called, so callers must
        // not wait on it in that case.
        if (CollectionUtils.isEmpty(objList)) {
            return;
        }

        // Checked before any request is built: 10000 objects are accepted, while 10001 throw
        // without anything being sent.
        if (objList.size() > bulk_size) {
            throw new EsException("bulk size must be less than or equal to : " + bulk_size);
        }

        BulkRequest bulkRequest = new BulkRequest();
        for (int i=0; i<objList.size(); i++) {
            T obj = objList.get(i);
            String json = JSON.toJSONString(obj, SerializerFeature.WriteMapNullValue);
            IndexRequest request = new IndexRequest(index);// 为空，则自动生成
            if (StringUtils.isNotBlank(idFieldName)) {
                // The id is read by parsing the object's own serialized JSON back into a map, so
                // idFieldName must match the key as it appears in that JSON.
                Map<String, Object> map = JSONObject.parseObject(json, new TypeReference<Map<String, Object>>(){});
                // Only a missing key throws; because nulls are written, a null id value passes and
                // leaves the id unset, so Elasticsearch generates one.
                if (!map.containsKey(idFieldName)) {
                    throw new EsException("unable to find the specified id, list index = " + i);
                }
                // Non-string ids are converted with toString; for example, a Long 42 becomes the
                // document id "42".
                request.id(Objects.toString(map.get(idFieldName), null));
            }
            request.source(json, XContentType.JSON);
            bulkRequest.add(request);
        }
        client.bulkAsync(bulkRequest, EsClient.COMMON_OPTIONS, listener);
    }
}
