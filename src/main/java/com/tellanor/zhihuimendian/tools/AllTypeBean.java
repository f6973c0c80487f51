/*
 * Holds a single name, which AllTypePopupWindow shows as one list row.
 */
package com.tellanor.zhihuimendian.tools;

public class AllTypeBean {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
