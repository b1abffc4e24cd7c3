package com.dortazo.es.options;

import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateUtil;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 日期选项
 */
public class TimeOption {
	/**
	 * Logger is never written to inside this class, so a failed date parse is not logged here and
	 * simply propagates to the caller.
	 */
	private static final Logger log = LoggerFactory.getLogger(TimeOption.class);
	
	/**
     * 时间字段
     */
    private final String field;
    /**
     * 开始时间
     */
    private String startTime;
    /**
     * 结束时间
     */
    private String endTime;
    /**
     * 日期范式暂默认这一种
     */
    private final static String date_pattern = "yyyy-MM-dd";
    /**
     * 开始时间的后缀
     */
    private static final String DEFAULT_START_PATTERN = "yyyy-MM-dd 00:00:00";
    /**
     * 结束时间的后缀
     */
    private static final String DEFAULT_END_PATTERN = "yyyy-MM-dd 23:59:59";
    /**
     * 表示<code>timezone</code>时区 value值与默认时区的小时差
     */
    private Integer interval = 0;

    /**
     * @param field    类型字段
     * @param interval 时间间隔（多少小时）
     */
    public TimeOption(String field, Integer interval) {
        // The field name ends up as the target of a range query in ParamQueryBuilder. This
        // constructor leaves both bounds null until range() or one of the relative setters is
        // called.
        this.field = field;
        this.interval = interval;
    }

    /**
     * 设置时间范围
     *
     * @param field     类型字段
     * @param interval  时间间隔（多少小时）
     * @param startTime 开始时间
     * @param endTime   结束时间
     */
    public TimeOption(String field, Integer interval, Date startTime, Date endTime) {
        // Both dates are snapped to the start or end of their day before the hour offset is added.
        // For example, with interval 8 a start of 2020-01-02 10:15 becomes "2020-01-02 08:00:00".
        this.field = field;
        this.interval = interval;
        this.startTime = beginAndFormat(startTime, DEFAULT_START_PATTERN);
        this.endTime = endAndFormat(endTime, DEFAULT_END_PATTERN);
    }

    /**
     * 设置范围
     *
     * @param startTime 开始时间
     * @param endTime   结束时间
     * @return 当前对象，两者都为空时返回null
     */
    public TimeOption range(Date startTime, Date endTime) {
        // When both bounds are null the method returns null instead of this. A chained call on the
        // result would then throw, so callers must check the result.
        if (startTime == null && endTime == null) {
            return null;
        }
        // With only one bound given, the other field keeps whatever value it already had, which
        // may be null or an earlier value.
        if (startTime == null) {
            return setEndTime(endTime, DEFAULT_END_PATTERN);
        }
        if (endTime == null) {
            return setStartTime(startTime, DEFAULT_START_PATTERN);
        }
        this.startTime = beginAndFormat(startTime, DEFAULT_START_PATTERN);
        this.endTime = endAndFormat(endTime, DEFAULT_END_PATTERN);
        return this;
    }


    /**
     * 设置范围
     *
     * @param startTime        开始时间
     * @param startTimePattern 开始时间的后缀
     * @param endTime          结束时间
     * @param endTimePattern   结束时间的后缀
     * @return 当前对象，两者都为空时返回null
     */
    public TimeOption range(Date startTime, String startTimePattern, Date endTime, String endTimePattern) {
        // The pattern arguments control the output format. They are not suffixes appended to the
        // date; a pattern of "yyyy-MM-dd" drops the time part entirely.
        if (startTime == null && endTime == null) {
            return null;
        }
        if (startTime == null) {
            return setEndTime(endTime, endTimePattern);
        }
        if (endTime == null) {
            return setStartTime(startTime, startTimePattern);
        }
        this.startTime = beginAndFormat(startTime, startTimePattern);
        this.endTime = endAndFormat(endTime, endTimePattern);
        return this;
    }

    /**
     * 设置范围
     *
     * @param startTime 开始时间
     * @param endTime   结束时间
     * @return 当前对象，两者都为空时返回null
     */
    public TimeOption range(String startTime, String endTime) {
        // String inputs must match yyyy-MM-dd, because they are parsed with date_pattern. Input
        // that does not match makes the parse throw.
        if (startTime == null && endTime == null) {
            return null;
        }
        if (startTime == null) {
            return setEndTime(endTime, DEFAULT_END_PATTERN);
        }
        if (endTime == null) {
            return setStartTime(startTime, DEFAULT_START_PATTERN);
        }
        this.startTime = beginAndFormat(startTime, DEFAULT_START_PATTERN);
        this.endTime = endAndFormat(endTime, DEFAULT_END_PATTERN);
        return this;
    }


    /**
     * 设置范围
     *
     * @param startTime        开始时间
     * @param startTimePattern 开始时间的后缀
     * @param endTime          结束时间
     * @param endTimePattern   结束时间的后缀
     * @return 当前对象，两者都为空时返回null
     */
    public TimeOption range(String startTime, String startTimePattern, String endTime, String endTimePattern) {
        if (startTime == null && endTime == null) {
            return null;
        }
        if (startTime == null) {
            return setEndTime(endTime, endTimePattern);
        }
        if (endTime == null) {
            return setStartTime(startTime, startTimePattern);
        }
        this.startTime = beginAndFormat(startTime, startTimePattern);
        this.endTime = endAndFormat(endTime, endTimePattern);
        return this;
    }

    /**
     * 设置时间范围为最近24小时
     */
    public TimeOption in24h() {
        String h = "now-24h";
        // Only startTime is set, to an Elasticsearch date-math string. endTime is left unchanged,
        // and the offset is added only when interval is greater than 0, so a negative interval is
        // ignored. For example, with interval 8 the value becomes "now-24h+8h".
        startTime = this.interval > 0 ? h + "+" + this.interval + "h" : h;
        return this;
    }

    /**
     * 设置时间范围为当前天
     */
    public TimeOption currentDay() {
        String h = "now";
        // The "/d" rounding is always appended; the offset only when interval is greater than 0.
        // For example, "now/d" with interval 0 and "now+8h/d" with interval 8.
        startTime = (this.interval > 0 ? h + "+" + this.interval + "h" : h) + "/d";
        return this;
    }

    /**
     * 设置时间范围为当前周
     */
    public TimeOption currentWeek() {
        String h = "now";
        // Rounded to the week in both cases: "now/w" with interval 0, "now+8h/w" with interval 8.
        startTime = (this.interval > 0 ? h + "+" + this.interval + "h" : h) + "/w";
        return this;
    }

    /**
     * 设置时间范围为当前月
     */
    public TimeOption currentMonth() {
        String h = "now";
        startTime = (this.interval > 0 ? h + "+" + this.interval + "h" : h) + "/M";
        return this;
    }

    /**
     * 设置时间范围为近day日
     *
     * @param day 多少天
     */
    public TimeOption near(int day) {
        String h = "now";
        // The day count applies in both cases. For example, near(7) produces "now-7d/d" with
        // interval 0 and "now+8h-7d/d" with interval 8.
        startTime = (this.interval > 0 ? h + "+" + this.interval + "h" : h) + "-" + day + "d/d";
        return this;
    }

    /**
     * 设置开始时间
     *
     * @param startTime        开始时间
     * @param startTimePattern 开始时间的后缀
     */
    private TimeOption setStartTime(Date startTime, String startTimePattern) {
        if (startTime != null) {
            this.startTime = beginAndFormat(startTime, startTimePattern);
        }
        return this;
    }

    /**
     * 设置结束时间
     *
     * @param endTime        结束时间
     * @param endTimePattern 结束时间后缀
     */
    private TimeOption setEndTime(Date endTime, String endTimePattern) {
        if (endTime != null) {
            this.endTime = endAndFormat(endTime, endTimePattern);
        }
        return this;
    }

    /**
     * 获取日期的起始时刻
     *
     * @param start            原始时间
     * @param startTimePattern 开始时间的后缀
     */
    private String beginAndFormat(Date start, String startTimePattern) {
        // The offset is applied after beginOfDay, so a positive interval moves the start of the
        // day later. For example, with interval 8, midnight becomes 08:00.
        return DateUtil.format(DateUtil.offset(
                DateUtil.beginOfDay(start), DateField.HOUR_OF_DAY, this.interval), startTimePattern);
    }

    /**
     * 获取日期的最终时刻
     *
     * @param end            原始时间
     * @param endTimePattern 结束时间后缀
     */
    private String endAndFormat(Date end, String endTimePattern) {
        // endOfDay is 23:59:59.999 of the same day. Adding the interval can push the result into
        // the next day; for example, with interval 8 it becomes 07:59:59 of the next day.
        return DateUtil.format(DateUtil.offset(
                DateUtil.endOfDay(end), DateField.HOUR_OF_DAY, this.interval), endTimePattern);
    }

    /**
     * 设置开始时间
     *
     * @param startTime        开始时间
     * @param startTimePattern 开始时间的后缀
     */
    private TimeOption setStartTime(String startTime, String startTimePattern) {
        if (startTime != null) {
            this.startTime = beginAndFormat(startTime, startTimePattern);
        }
        return this;
    }

    /**
     * 设置结束时间
     *
     * @param endTime        结束时间
     * @param endTimePattern 结束时间后缀
     */
    private TimeOption setEndTime(String endTime, String endTimePattern) {
        if (endTime != null) {
            this.endTime = endAndFormat(endTime, endTimePattern);
        }
        return this;
    }

    /**
     * 获取日期的起始时刻
     *
     * @param start            原始时间
     * @param startTimePattern 开始时间的后缀
     */
    private String beginAndFormat(String start, String startTimePattern) {
        // Only the date part of the input is read. Any time text present in the input is not
        // matched by date_pattern, so the parse fails.
        return DateUtil.format(DateUtil.offset(
                DateUtil.beginOfDay(DateUtil.parseByPatterns(start, date_pattern).getTime()), DateField.HOUR_OF_DAY,
                this.interval), startTimePattern);
    }

    /**
     * 获取日期的最终时刻
     *
     * @param end            原始时间
     * @param endTimePattern 结束时间后缀
     */
    private String endAndFormat(String end, String endTimePattern) {
        return DateUtil.format(DateUtil.offset(
                DateUtil.endOfDay(DateUtil.parseByPatterns(end, date_pattern).getTime()), DateField.HOUR_OF_DAY,
                this.interval), endTimePattern);
    }

    public String getField() {
        return field;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    /**
     * This value may be null if a caller passed null. In that case the comparisons in in24h and
     * the related methods would throw when they unbox it.
     */
    public Integer getInterval() {
        return interval;
    }

}
