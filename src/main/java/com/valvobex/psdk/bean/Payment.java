/*
 * Immutable value holding one purchase request: the game's order id, product fields, an int ratio,
 * the price in fen and an extra string passed through untouched. Instances are built once through
 * the constructor and only read through getters, and SSCPay copies each field into the
 * order-creation request.
 */
package com.valvobex.psdk.bean;

/**
 * 支付信息，金额单位：分
 */
public class Payment {
    private String orderId; // 游戏订单号
    private String productId;
    private String productName;
    private String productDesc;
    private int ratio;
    /**
     * Price in fen (hundredths of a yuan), so 6.48 arrives as 648; keeping it an int means no
     * rounding happens anywhere along the way.
     */
    private int productPrice; // 分
    private String extra; // 透传参数

    public Payment(String orderId, String productId, String productName, String productDesc, int ratio,
                   int productPrice, String extra) {
        this.orderId = orderId;
        this.productId = productId;
        this.productName = productName;
        this.productDesc = productDesc;
        this.ratio = ratio;
        this.productPrice = productPrice;
        this.extra = extra;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductDesc() {
        return productDesc;
    }

    public int getRatio() {
        return ratio;
    }

    public int getProductPrice() {
        return productPrice;
    }

    public String getExtra() {
        return extra;
    }

    @Override
    public String toString() {
        // Prints every field, extra included, so whatever a caller puts in extra shows up wherever
        // this is logged.
        return "Payment{orderId='" + orderId + "', productId='" + productId + "', productName='" + productName
                + "', productDesc='" + productDesc + "', ratio=" + ratio + ", productPrice=" + productPrice
                + ", extra='" + extra + "'}";
    }
}
