package com.misaria.naghamat;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

// No Context reaches the callers, so ConnectivityManager is out of reach: the answer is
// whether any network interface other than the loopback is up.
final class NetworkChecker {
	
	static boolean isAvailable() {
		
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			
			while(interfaces != null && interfaces.hasMoreElements()) {
				
				NetworkInterface networkInterface = interfaces.nextElement();
				if(networkInterface.isUp() && !networkInterface.isLoopback())
					return true;
			}
		}
		catch(SocketException e) {
		}
		
		return false;
	}
}
