/*
 * Holds one page of search_after results: the records and the last raw SearchHit, whose sort
 * values seed the next search_after request.
 */
package com.dortazo.es.response;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import org.elasticsearch.search.SearchHit;

/**
 * Lombok generates accessors, equality, toString, and no-arg and all-args constructors.
 */
@Data
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class QueryBySearchAfterResponse<T> {

    /**
     * 数据集
     */
    private List<T> resultList;

    /**
     * searchAfter需要传的参数
     */
    private SearchHit resultLast;
}
