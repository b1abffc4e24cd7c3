/*
 * Pairs a query value with the ConditionOption that ParamQueryBuilder uses to choose the clause
 * kind. The value may be a single object, a List (one clause per element) or a TimeOption (range
 * clause, condition ignored).
 */
package com.dortazo.es.param;

import com.dortazo.es.options.ConditionOption;

/**
 * 字段名和值类
 *
 * @param <V> 值类型
 */
public class FieldValue<V> {

    /**
     * 值
     */
    private V value;
    /**
     * 匹配条件匹配
     */
    private ConditionOption conditionOption;

    /**
     * @param value 值
     * @return 当前对象
     */
    public FieldValue<V> value(V value) {
        this.value = value;
        return this;
    }

    /***
     * @param conditionOption 匹配条件
     * @return 当前对象
     */
    public FieldValue<V> conditionOption(ConditionOption conditionOption) {
        this.conditionOption = conditionOption;
        return this;
    }

    public FieldValue(V value, ConditionOption conditionOption) {
        this.value = value;
        this.conditionOption = conditionOption;
    }

    /**
     * conditionOption stays null until set. ParamQueryBuilder switches on it for any non-null,
     * non-TimeOption value, so it must be set first.
     */
    public FieldValue() {
    }

    public V getValue() {
        return value;
    }

    public ConditionOption getConditionOption() {
        return conditionOption;
    }

}
