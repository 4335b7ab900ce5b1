/*
 * Static, mutable values shared across the app; each one is null until code at run time assigns
 * it.
 */
package com.brinevik.consts;

public class Constans {
    /** 支付宝支付结果页地址，后接订单号（gotoPay设置） */
    public static String ZFB_PAY_CALLBACK_URL;
    /** 标题栏左按钮的js函数 */
    public static String callBackFun;
    /** 微信支付的appId */
    public static String WXAPPID;
}
