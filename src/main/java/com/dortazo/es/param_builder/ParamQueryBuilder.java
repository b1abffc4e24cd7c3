/*
 * Adds clauses for an EsQueryParam to a caller-supplied Elasticsearch BoolQueryBuilder, changing
 * it in place. Each map key is a field name, and its FieldValue's ConditionOption picks prefix or
 * wildcard filters, or term must, mustNot or should clauses. A List value yields one clause per
 * element. A TimeOption entry value, and the param's own TimeOption, each add a gte/lte range must
 * clause.
 */
package com.dortazo.es.param_builder;

import com.dortazo.es.options.TimeOption;
import com.dortazo.es.param.EsQueryParam;
import com.dortazo.es.param.FieldValue;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;

/**
 * 通用查询条件构造
 */
public class ParamQueryBuilder {

    /**
     * 构造查询条件
     *
     * @param queryBuilder 查询条件
     * @param esQueryParam 查询参数
     */
    public static void paramBoolQueryBuilder(BoolQueryBuilder queryBuilder, EsQueryParam esQueryParam) {
        // Null builder or param is a no-op.
        if (queryBuilder == null || esQueryParam == null) {
            return;
        }
        // HashMap order is unspecified, but all clauses go into one bool query whose groups don't
        // depend on order.
        esQueryParam.forEach((k, v) -> {
            // Blank keys and null values are skipped. Blank Strings are skipped below, but a List
            // holding blank strings is not.
            if (StringUtils.isNotBlank(k) && v != null && v.getValue() != null) {
                if (v.getValue() instanceof String) {
                    String value = String.valueOf(v.getValue());
                    if (StringUtils.isBlank(value)) {
                        return;
                    }
                }
                // The range field comes from the TimeOption itself, not the map key.
                if (v.getValue() instanceof TimeOption) {
                    TimeOption value = (TimeOption) v.getValue();
                    RangeQueryBuilder rangeQueryBuilder = QueryBuilders.rangeQuery(value.getField());
                    rangeQueryBuilder.gte(value.getStartTime());
                    rangeQueryBuilder.lte(value.getEndTime());
                    queryBuilder.must(rangeQueryBuilder);
                } else {
                    // Switching on a null conditionOption throws NullPointerException.
                    switch (v.getConditionOption()) {
                        case prefix:
                            // Only String values or String List elements produce prefix filters.
                            // Several prefixes must all match, so ["ab","ac"] on a single-valued
                            // field matches nothing.
                            if (v.getValue() instanceof List) {
                                List<?> vs = (List<?>) v.getValue();
                                vs.forEach(e -> {
                                    if (e instanceof String) {
                                        queryBuilder.filter(QueryBuilders.prefixQuery(k, e.toString()));
                                    }
                                });
                            } else {
                                if (v.getValue() instanceof String) {
                                    queryBuilder.filter(QueryBuilders.prefixQuery(k, v.getValue().toString()));
                                }
                            }
                            break;
                        case equal:
                            // Each element adds its own must term, so [1, 2] requires the field to
                            // hold both values.
                            if (v.getValue() instanceof List) {
                                List<?> list = (List<?>) v.getValue();
                                list.forEach(e -> {
                                    // must 等于多个值（必须满足该条件，并且会额外返回条件的匹配率，所以响应慢）
                                    queryBuilder.must(QueryBuilders.termQuery(k, e));
                                });
                            } else {
                                //must 只等于单个值（必须满足该条件，并且会额外返回条件的匹配率，所以响应慢）
                                queryBuilder.must(QueryBuilders.termQuery(k, v.getValue()));
                            }
                            break;
                        case not_equal:
                            if (v.getValue() instanceof List) {
                                List<?> list = (List<?>) v.getValue();
                                list.forEach(e -> {
                                    // 不等于多个值
                                    queryBuilder.mustNot(QueryBuilders.termQuery(k, e));
                                });
                            } else {
                                // 不等于1个值
                                queryBuilder.mustNot(QueryBuilders.termQuery(k, v.getValue()));
                            }
                            break;
                        case or:
                            // minimumShouldMatch(1) applies to the whole bool query, so should
                            // clauses from every or entry share one pool. With a=[1,2] and b=3, a
                            // document matching only b=3 passes.
                            if (v.getValue() instanceof List) {
                                List<?> list = (List<?>) v.getValue();
                                list.forEach(e -> {
                                    // 多个值 选择其中的任意一个都会返回
                                    queryBuilder.should(QueryBuilders.termQuery(k, e));
                                });
                            } else {
                                // 选择这个值会返回
                                queryBuilder.should(QueryBuilders.termQuery(k, v.getValue()));
                            }
                            // 这里是设置最小匹配数 上面插入多个条件的时候 选择其中任意一个都会返回
                            queryBuilder.minimumShouldMatch(1);
                            break;
                        case like:
                            // Elements become wildcard patterns via toString(), and all like
                            // filters must match.
                            if (v.getValue() instanceof List) {
                                List<?> list = (List<?>) v.getValue();
                                list.forEach(e -> {
                                    // 通配符匹配
                                    queryBuilder.filter(QueryBuilders.wildcardQuery(k, e.toString()));
                                });
                            } else {
                                // 通配符匹配
                                queryBuilder.filter(QueryBuilders.wildcardQuery(k, v.getValue().toString()));
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        });
        // Added after the map entries, so a TimeOption entry value plus this one requires both
        // ranges. Presets such as in24h() set only startTime, leaving getEndTime() null.
        if (esQueryParam.getTimeOption() != null) {// 添加时间范围
            RangeQueryBuilder rangeQueryBuilder = QueryBuilders.rangeQuery(esQueryParam.getTimeOption().getField());
            rangeQueryBuilder.gte(esQueryParam.getTimeOption().getStartTime());
            rangeQueryBuilder.lte(esQueryParam.getTimeOption().getEndTime());
            queryBuilder.must(rangeQueryBuilder);
        }
    }
}
