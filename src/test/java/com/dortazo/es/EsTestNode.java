/*
 * Shares one embedded single-node Elasticsearch cluster and one Spring container among all test
 * classes in the JVM. The first call to context starts the node and waits for yellow health. It
 * then publishes the node's http port as the es.port system property, which EsClient reads, and
 * scans com.dortazo.es. A shutdown hook closes the container first, then stops and cleans up the
 * node. createIndex and refresh go through the container's client, and await turns a
 * listener-based asynchronous call into a blocking result.
 */
package com.dortazo.es;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.codelibs.elasticsearch.runner.ElasticsearchClusterRunner;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.CreateIndexRequest;
import org.elasticsearch.common.xcontent.XContentType;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * 测试节点: 整个测试运行只启动一个 ES 节点和一个 Spring 容器
 */
public final class EsTestNode {

    /**
     * Mapping for Doc: keyword fields match only exact values, and createTime must be written as
     * yyyy-MM-dd HH:mm:ss.
     */
    private static final String MAPPING = "{\"properties\":{\"id\":{\"type\":\"keyword\"},"
            + "\"name\":{\"type\":\"keyword\"},\"city\":{\"type\":\"keyword\"},\"age\":{\"type\":\"integer\"},"
            + "\"createTime\":{\"type\":\"date\",\"format\":\"yyyy-MM-dd HH:mm:ss\"}}}";

    /**
     * Null until the first call to context, which assigns it under the class lock.
     */
    private static AnnotationConfigApplicationContext context;

    private EsTestNode() {
    }

    /**
     * 启动节点(首次)并返回调用方方式创建的 Spring 容器
     */
    public static synchronized AnnotationConfigApplicationContext context() {
        if (context == null) {
            ElasticsearchClusterRunner runner = new ElasticsearchClusterRunner();
            runner.build(ElasticsearchClusterRunner.newConfigs().numOfNode(1).clusterName("es-test"));
            runner.ensureYellow();
            // Must be set before the container is built, since EsClient reads es.port when it
            // creates the client bean.
            System.setProperty("es.port", runner.node().settings().get("http.port"));
            context = new AnnotationConfigApplicationContext("com.dortazo.es");
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                // Closing the container first closes the client before its node goes away.
                context.close();
                try {
                    runner.close();
                } catch (Exception e) {
                    // 节点已关闭
                }
                runner.clean();
            }));
        }
        return context;
    }

    /**
     * 用测试映射新建索引
     */
    public static void createIndex(String index) throws Exception {
        // Creating an index that already exists fails, so each test class passes its own index
        // name.
        context().getBean(RestHighLevelClient.class).indices()
                .create(new CreateIndexRequest(index).mapping(MAPPING, XContentType.JSON), RequestOptions.DEFAULT);
    }

    public static void refresh(String index) throws Exception {
        context().getBean(RestHighLevelClient.class).indices().refresh(new RefreshRequest(index), RequestOptions.DEFAULT);
    }

    /**
     * 等待异步调用的监听结果
     */
    public static <T> T await(Consumer<ActionListener<T>> call) throws Exception {
        CompletableFuture<T> future = new CompletableFuture<>();
        call.accept(ActionListener.wrap(future::complete, future::completeExceptionally));
        // Waits at most 60 seconds. A listener failure is thrown from get as an
        // ExecutionException, and a timeout as a TimeoutException.
        return future.get(60, TimeUnit.SECONDS);
    }

    /**
     * 测试文档
     */
    public static class Doc {
        public String id;
        public String name;
        public String city;
        public Integer age;
        public String createTime;

        public static Doc of(String id, String name, String city, Integer age, String createTime) {
            Doc doc = new Doc();
            doc.id = id;
            doc.name = name;
            doc.city = city;
            doc.age = age;
            doc.createTime = createTime;
            return doc;
        }
    }
}
