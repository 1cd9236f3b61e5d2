/*
 * Mutable holder of query paging values: two string ids bounding the range and a result count.
 */
package com.prirorex.domain;

public class BaseQueryParam {

    private String sinceId;
    private String maxId;
    /**
     * Stays 20 unless setCount is called; setCount makes no range check.
     */
    private int count = 20;

    public void setSinceId(String sinceId) {
        this.sinceId = sinceId;
    }

    public void setMaxId(String maxId) {
        this.maxId = maxId;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getSinceId() {
        return this.sinceId;
    }

    public String getMaxId() {
        return this.maxId;
    }

    public int getCount() {
        return this.count;
    }
}
