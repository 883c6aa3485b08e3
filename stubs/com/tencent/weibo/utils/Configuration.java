/*
 * Stand-in for the QQ Weibo client SDK (com.tencent.weibo), written from this app's calls: SDK
 * settings; the app stores the device's address here.
 */
package com.tencent.weibo.utils;

public class Configuration {

    public static String wifiIp;
}
