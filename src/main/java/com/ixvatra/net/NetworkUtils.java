/*
 * Opens URL connections with fixed timeouts and answers questions about the device's connectivity.
 * Connections go through the system HTTP proxy when the active network is not Wi-Fi and a proxy
 * host is set. Other methods report whether mobile or Wi-Fi links are up or connecting, whether
 * the active network is roaming, and the local MAC and IP addresses. Mobile availability is
 * derived from the other two checks: some link is up, but Wi-Fi is not. The proxy lookup and MAC
 * address use the context from IxvatraPai.getContext() rather than one passed in.
 */
package com.ixvatra.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.ixvatra.pai.IxvatraPai;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;

public class NetworkUtils {
	
	/**
	 * Timeouts in milliseconds, applied by openConnection: 5 seconds to connect and 10 seconds for
	 * each read.
	 */
	public static final int CONNECT_TIMEOUT = 5000;
	public static final int READ_TIMEOUT = 10000;
	
	public static URLConnection openConnection(String str) throws MalformedURLException, IOException {
		URLConnection conn = null;
		// Non-null only when the active network is not Wi-Fi and a proxy host is set; element 0 is
		// the host String and element 1 the port as an Integer, matching the casts below.
		Object[] hostPort = getActiveMobileProxy();
		
		if (hostPort != null) {
			Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress((String)hostPort[0], (Integer)hostPort[1]));
			conn = new URL(str).openConnection(proxy);
		} else {
			conn = new URL(str).openConnection();
		}
        if (conn != null) {
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
        }
		return conn;
	}
	

	
    /**
    *
    * @param context
    * @return true:正在使用2G/3G模式 false:没有使用2G/3G模式
    */
   public static boolean IsMobileNetworkAvailable(Context context)
   {
       // Returns true only when some mobile or Wi-Fi link is connected or connecting and Wi-Fi is
       // not, so a device with both up reports false.
       if (IsNetworkAvailable(context))
       {
           if (!IsWifiNetworkAvailable(context))
           {
               return true;
           }
           return false;
       }
       return false;
   }

   public static boolean IsWifiNetworkAvailable(Context context)
   {
       ConnectivityManager conmgr = (ConnectivityManager)(context
               .getSystemService(Context.CONNECTIVITY_SERVICE));
       // A connection that is still CONNECTING counts as available.
       NetworkInfo.State wifi = conmgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
       if(wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING)
           return true;
       return false;
   }

   public static boolean IsRoaming(Context context) {
       ConnectivityManager mConnectivityManager = (ConnectivityManager) context
               .getSystemService(Context.CONNECTIVITY_SERVICE);
       // The active network of any type; when there is none, the method reports not roaming.
       NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
       if(mNetworkInfo == null)
           return false;
       
       if (mNetworkInfo.isRoaming()) {  
         return true;
       }

       return false;

   }

   public static boolean IsNetworkAvailable(Context context)
   {
       ConnectivityManager conmgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
       if(conmgr == null)
       {
           return false;
       }
       // Any network type other than TYPE_MOBILE and TYPE_WIFI is not considered.
       // A device without a mobile radio (or without Wi-Fi) has no info for that type.
       NetworkInfo mobileInfo = conmgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
       NetworkInfo wifiInfo = conmgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
       // A type with no info leaves its state null, and null matches none of the states tested
       // below, so that type simply does not count.
       NetworkInfo.State gprs = mobileInfo == null ? null : mobileInfo.getState();
       NetworkInfo.State wifi = wifiInfo == null ? null : wifiInfo.getState();
       return (gprs == NetworkInfo.State.CONNECTED || gprs == NetworkInfo.State.CONNECTING || wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING);//获取网络的连接情况
   }
   
   public static String getLocalMacAddress() {
       // Uses the application context from IxvatraPai, not a caller's context, and returns
       // whatever WifiInfo reports for the current connection.
       WifiManager wifi = (WifiManager) IxvatraPai.getContext().getSystemService(Context.WIFI_SERVICE);       
       WifiInfo info = wifi.getConnectionInfo();
       return info.getMacAddress();
   }

   public static String getLocalIpAddress()
   {
       String ipaddress = null;
       try {
           for (Enumeration<NetworkInterface> en = NetworkInterface
                   .getNetworkInterfaces(); en.hasMoreElements();)
           {
               NetworkInterface intf = en.nextElement();
               for (Enumeration<InetAddress> enumIpAddr = intf
                       .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                   InetAddress inetAddress = enumIpAddr.nextElement();
                   // Returns the first non-loopback address in enumeration order, across all
                   // interfaces, which may be IPv4 or IPv6; returns null if none is found or if
                   // enumeration throws SocketException, which is printed, not rethrown.
                   if (!inetAddress.isLoopbackAddress())
                   {

                       ipaddress = inetAddress.getHostAddress().toString();

                       return ipaddress;
                   }
               }
           }
       }
       catch (SocketException ex)
       {
           ex.printStackTrace();
       }
       return ipaddress;

   }

   // WifiInfo.getIpAddress keeps the address's first byte lowest.
   public static String intToIp(int i) {
       
       return       (i & 0xFF ) + "." +       
       ((i >> 8 ) & 0xFF) + "." +       
       ((i >> 16 ) & 0xFF) + "." +       
       ( i >> 24 & 0xFF) ;
   }
   
	public static Object[] getActiveMobileProxy() {
		Context context = IxvatraPai.getContext();
		ConnectivityManager conNet = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE); 
		NetworkInfo mNetworkInfo = conNet.getActiveNetworkInfo();
		// On Wi-Fi no proxy is used even if one is configured; with no active network the code
		// falls through to the proxy lookup.
		if (mNetworkInfo != null && mNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			return null;
		}
		String host = android.net.Proxy.getHost(context);
		if (host != null) {
			Object[] hostPort = new Object[2];
			hostPort[0] = host;
			hostPort[1] = android.net.Proxy.getPort(context);
			return hostPort;
		} 
		return null;
	}

}
