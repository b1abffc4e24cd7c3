package com.dortazo.es.options;

/**
 * ES数据查询匹配类
 */
public enum ConditionOption {
	/**
	 * 前缀
	 */
	prefix,
	/**
	 * 等于
	 */
	equal,
	/**
	 * 不等于
	 */
	not_equal,
	/**
	 * 包含
	 */
	or,
	/**
	 * 左含右含
	 */
	like;
}
