/*
 * Runnable walkthrough against whatever ES es.host and es.port point to. It recreates the
 * example_person index, bulk-saves three Person documents, then lists and counts those in beijing.
 * The container scanned from com.dortazo.es supplies the client and the EsSave and EsSearch beans.
 * Try-with-resources closes the container, and that also closes the client through its destroy
 * method.
 */
package com.dortazo.es.example;

import com.dortazo.es.EsSave;
import com.dortazo.es.EsSearch;
import com.dortazo.es.options.ConditionOption;
import com.dortazo.es.param.EsQueryParam;
import com.dortazo.es.param.FieldValue;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.CreateIndexRequest;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.common.xcontent.XContentType;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * 示例: 建索引、批量保存、条件查询与计数(连接 es.host / es.port)
 */
public class EsExample {

    private static final String INDEX = "example_person";

    /**
     * 示例文档
     */
    public static class Person {
        public String id;
        public String name;
        public String city;

        public Person() {
        }

        Person(String id, String name, String city) {
            this.id = id;
            this.name = name;
            this.city = city;
        }

        @Override
        public String toString() {
            return id + " " + name + " " + city;
        }
    }

    public static void main(String[] args) throws Exception {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.dortazo.es")) {
            RestHighLevelClient client = context.getBean(RestHighLevelClient.class);
            // Deleting an existing index first makes every run start from the same three
            // documents; creating an index that already exists would fail.
            if (client.indices().exists(new GetIndexRequest(INDEX), RequestOptions.DEFAULT)) {
                client.indices().delete(new DeleteIndexRequest(INDEX), RequestOptions.DEFAULT);
            }
            client.indices().create(new CreateIndexRequest(INDEX).mapping("{\"properties\":{"
                    + "\"id\":{\"type\":\"keyword\"},\"name\":{\"type\":\"keyword\"},\"city\":{\"type\":\"keyword\"}}}",
                    XContentType.JSON), RequestOptions.DEFAULT);

            // bulkAsyncSave reports only through a listener, so a future bridges it; get blocks
            // until the save finishes and rethrows a failure.
            CompletableFuture<BulkResponse> saved = new CompletableFuture<>();
            context.getBean(EsSave.class).bulkAsyncSave(INDEX, "id", Arrays.asList(
                    new Person("1", "alice", "beijing"), new Person("2", "bob", "shanghai"),
                    new Person("3", "carol", "beijing")), ActionListener.wrap(saved::complete, saved::completeExceptionally));
            saved.get();
            // Without a refresh the query could run before the saved documents are searchable.
            client.indices().refresh(new RefreshRequest(INDEX), RequestOptions.DEFAULT);

            EsSearch search = context.getBean(EsSearch.class);
            EsQueryParam param = new EsQueryParam();
            param.put("city", new FieldValue<>("beijing", ConditionOption.equal));
            // Expected: persons 1 and 3 in the list, and a count of 2.
            System.out.println("queryList city=beijing: " + search.queryList(INDEX, param, 1, 10, Person.class));
            System.out.println("queryCount city=beijing: " + search.queryCount(INDEX, param));
        }
    }
}
