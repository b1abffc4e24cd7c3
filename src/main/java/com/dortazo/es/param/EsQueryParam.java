/*
 * Holds search conditions as a map from field name to FieldValue, plus one optional TimeOption
 * range. ParamQueryBuilder turns both into bool query clauses.
 */
package com.dortazo.es.param;

import com.dortazo.es.options.TimeOption;

import java.util.HashMap;

/**
 * 查询参数
 */
public class EsQueryParam extends HashMap<String, FieldValue<?>> {
    /**
     * 时间区间参数
     */
    private TimeOption timeOption;

    /**
     * @param timeOption 时间参数
     * @return 当前查询参数
     */
    public EsQueryParam timeOption(TimeOption timeOption) {
        this.timeOption = timeOption;
        // Returns this so calls can be chained after construction.
        return this;
    }

    /**
     * 获取时间区间
     */
    public TimeOption getTimeOption() {
        return this.timeOption;
    }


    public EsQueryParam(TimeOption timeOption) {
        this.timeOption = timeOption;
    }

    public EsQueryParam() {
    }

}
