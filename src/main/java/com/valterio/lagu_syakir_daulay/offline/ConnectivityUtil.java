/*
 * Static check of whether any non-loopback network interface is up, as a rough test for network
 * access.
 */
package com.valterio.lagu_syakir_daulay.offline;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class ConnectivityUtil
{
	private ConnectivityUtil()
	{
	}

	/**
	 * True when a network interface other than loopback is up.
	 */
	static boolean isAvailable()
	{
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// getNetworkInterfaces can return null when none are found, and a SocketException also
			// ends in false.
			while(interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				if(networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return false;
	}
}
