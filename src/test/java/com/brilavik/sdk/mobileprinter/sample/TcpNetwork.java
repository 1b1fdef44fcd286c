/*
 * Test helper that sets Robolectric's Wi-Fi shadow to a loopback address, so the network code
 * under test uses a local address.
 */
package com.brilavik.sdk.mobileprinter.sample;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** Gives the Wi-Fi the address 127.0.0.1 with a full netmask, so discovery broadcasts to it. */
public class TcpNetwork {

    public static void pointBroadcastAtLoopback(Context context) throws UnknownHostException {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        // A value of -1 sets all 32 mask bits, so the host part is empty and a broadcast computed
        // as (ip & mask) | ~mask stays 127.0.0.1.
        dhcp.netmask = -1;
        shadowOf(wifi).setDhcpInfo(dhcp);
    }
}
