/*
 * Holds one page of scroll query results: the records and the scroll id for fetching the next
 * batch.
 */
package com.dortazo.es.response;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Lombok generates accessors, equals, hashCode, toString and both constructors.
 */
@Data
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class QueryByScrollResponse<T> {

    /**
     * 数据集
     */
    private List<T> resultList;

    /**
     * scrollId
     */
    private String scrollId;
}
