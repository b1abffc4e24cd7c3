package com.dortazo.es.param;

import java.util.Map;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.index.reindex.BulkByScrollResponse;

/**
 * 批量更新参数
 */
public class EsUpdateByQueryParam {

    /**
     * The class does not implement Serializable, so this constant has no effect on serialization.
     */
    private static final long serialVersionUID = 1L;
    /**
     * 索引
     */
    private String index;
    /**
     * 查询参数
     */
    private EsQueryParam queryParam;
    /**
     * 返回字段
     */
    private String[] includes = {};
    /**
     * 需要修改的字段和值
     */
    private Map<String, Object> updateFieldAndVal;
    /**
     * 脚本 例如：ctx._source.userId+= "1"
     */
    private String script;

    /**
     * 监听器
     */
    private ActionListener<BulkByScrollResponse> listener;

    /**
     * @param index 索引
     * @return 当前对象
     */
    public EsUpdateByQueryParam index(String index) {
        this.index = index;
        return this;
    }

    /**
     * @param queryParam 查询参数
     * @return 当前对象
     */
    public EsUpdateByQueryParam queryParams(EsQueryParam queryParam) {
        this.queryParam = queryParam;
        return this;
    }

    /**
     * @param includes 要查询修改的字段集合
     * @return 当前对象
     */
    public EsUpdateByQueryParam includes(String[] includes) {
        this.includes = includes;
        return this;
    }

    /**
     * @param updateFieldAndVal 修改的字段集合
     * @return 当前对象
     */
    public EsUpdateByQueryParam updateFieldAndVal(Map<String, Object> updateFieldAndVal) {
        this.updateFieldAndVal = updateFieldAndVal;
        return this;
    }

    /**
     * @param scrip 表达式 例如：ctx._source.userId+= "1"
     * @return 当前对象
     */
    public EsUpdateByQueryParam scrip(String scrip) {
        this.script = scrip;
        return this;
    }


    /**
     * @param listener 监听类
     * @return 当前对象
     */
    public EsUpdateByQueryParam listener(ActionListener<BulkByScrollResponse> listener) {
        this.listener = listener;
        return this;
    }

    /**
     * @return 获取索引
     */
    public String getIndex() {
        return index;
    }

    /**
     * @return 获取查询参数
     */
    public EsQueryParam getQueryParam() {
        return queryParam;
    }

    /**
     * @return 获取返回字段集合
     */
    public String[] getIncludes() {
        return includes;
    }

    /**
     * @return 获取修改的集合
     */
    public Map<String, Object> getUpdateFieldAndVal() {
        return updateFieldAndVal;
    }


    /**
     * @return 获取脚本的表达式
     */
    public String getScript() {
        return script;
    }

    /**
     * @return 获取监听类
     */
    public ActionListener<BulkByScrollResponse> getListener() {
        return this.listener;
    }

    /**
     * 修改选项类构造器
     *
     * @param index             索引
     * @param queryParam        查询参数
     * @param includes          查询结果集中的字段名
     * @param updateFieldAndVal 要更新的字段名
     * @param script            脚本表达式
     * @param listener          监听器
     */
    public EsUpdateByQueryParam(String index, EsQueryParam queryParam, String[] includes, Map<String, Object> updateFieldAndVal, String script, ActionListener<BulkByScrollResponse> listener) {
        // The full constructor accepts nulls for every argument without checks.
        super();
        this.index = index;
        this.queryParam = queryParam;
        this.includes = includes;
        this.updateFieldAndVal = updateFieldAndVal;
        this.script = script;
        this.listener = listener;
    }

    public EsUpdateByQueryParam() {
        super();
    }

}
