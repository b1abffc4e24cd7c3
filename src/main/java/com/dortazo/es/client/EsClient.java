/*
 * Supplies the Spring container with one RestHighLevelClient over plain http, built from the
 * es.host and es.port properties (defaults localhost and 9200). The container calls its close
 * method on shutdown, and COMMON_OPTIONS exposes the library's default request options.
 */
package com.dortazo.es.client;

import org.apache.http.HttpHost;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * ES 客户端配置
 */
@Configuration
public class EsClient {

    /**
     * 通用请求选项
     */
    public static final RequestOptions COMMON_OPTIONS = RequestOptions.DEFAULT;

    @Value("${es.host:localhost}")
    private String host;

    @Value("${es.port:9200}")
    private int port;

    /**
     * 高级客户端(随容器关闭)
     */
    @Bean(destroyMethod = "close")
    public RestHighLevelClient restHighLevelClient() {
        return new RestHighLevelClient(RestClient.builder(new HttpHost(host, port, "http")));
    }
}
