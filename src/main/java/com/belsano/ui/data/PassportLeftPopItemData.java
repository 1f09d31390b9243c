/*
 * Data for one side-panel list entry. All seven fields are set by the constructor in declaration
 * order. The red-point flag is the only one that can change later, through setRedPoint.
 */
package com.belsano.ui.data;

/**
 * 侧边栏列表项
 */
public class PassportLeftPopItemData {
    private String keyword;
    private String url;
    private String icon;
    private String target;
    /**
     * The only field with a setter, so an item's red point can be shown or cleared without
     * rebuilding the entry.
     */
    private boolean redPoint;
    private String desc;
    private boolean defaultShow;

    public PassportLeftPopItemData(String keyword, String url, String icon, String target, boolean redPoint, String desc, boolean defaultShow) {
        this.keyword = keyword;
        this.url = url;
        this.icon = icon;
        this.target = target;
        this.redPoint = redPoint;
        this.desc = desc;
        this.defaultShow = defaultShow;
    }

    public String getKeyword() {
        return keyword;
    }

    public String getUrl() {
        return url;
    }

    public String getIcon() {
        return icon;
    }

    public String getTarget() {
        return target;
    }

    public boolean isRedPoint() {
        return redPoint;
    }

    public void setRedPoint(boolean redPoint) {
        this.redPoint = redPoint;
    }

    public String getDesc() {
        return desc;
    }

    public boolean isDefaultShow() {
        return defaultShow;
    }
}
