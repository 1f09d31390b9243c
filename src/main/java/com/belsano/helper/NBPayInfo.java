/*
 * Mutable holder for one order's details, filled through setters and read back through getters and
 * toString. Every String field starts as "" rather than null, so an unset value reads and prints
 * as empty, and the int fields start at 0. The setters do no validation: passing null replaces the
 * "" default with null.
 */
package com.belsano.helper;

/**
 * 订单信息
 */
public class NBPayInfo {
    private String cpOrderId = "";
    private String goodsId = "";
    private String goodsName = "";
    private String goodsDesc = "";
    /**
     * goodsNum, goinNum and unitName have setters but no getters here, so toString is the only way
     * their values are read back in this class.
     */
    private int goodsNum;
    private int goinNum;
    private String unitName = "";
    /**
     * A plain int with no unit or range check in this class, so whoever sets it and whoever reads
     * it must agree on the unit.
     */
    private int orderAmount;
    private String cpExtra = "";
    private String sdkExtra = "";

    public String getCpOrderId() {
        return cpOrderId;
    }

    public void setCpOrderId(String cpOrderId) {
        this.cpOrderId = cpOrderId;
    }

    public String getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(String goodsId) {
        this.goodsId = goodsId;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getGoodsDesc() {
        return goodsDesc;
    }

    public void setGoodsDesc(String goodsDesc) {
        this.goodsDesc = goodsDesc;
    }

    public void setGoodsNum(int goodsNum) {
        this.goodsNum = goodsNum;
    }

    public void setGoinNum(int goinNum) {
        this.goinNum = goinNum;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }

    public int getOrderAmount() {
        return orderAmount;
    }

    public void setOrderAmount(int orderAmount) {
        this.orderAmount = orderAmount;
    }

    public String getCpExtra() {
        return cpExtra;
    }

    public void setCpExtra(String cpExtra) {
        this.cpExtra = cpExtra;
    }

    public String getSdkExtra() {
        return sdkExtra;
    }

    /**
     * Concatenates all ten fields in declaration order; a field set to null prints as "null".
     */
    @Override
    public String toString() {
        return "NBPayInfo{cpOrderId=" + cpOrderId + ", goodsId=" + goodsId + ", goodsName=" + goodsName
                + ", goodsDesc=" + goodsDesc + ", goodsNum=" + goodsNum + ", goinNum=" + goinNum
                + ", unitName=" + unitName + ", orderAmount=" + orderAmount + ", cpExtra=" + cpExtra
                + ", sdkExtra=" + sdkExtra + "}";
    }
}
