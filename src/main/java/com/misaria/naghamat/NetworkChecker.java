package com.misaria.naghamat;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

// No Context reaches the callers, so ConnectivityManager is out of reach: the answer is
// whether any network interface is up (the loopback counts: a server on 127.0.0.1 is a network too).
final class NetworkChecker {
	
	static boolean isAvailable() {
		
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			
			while(interfaces != null && interfaces.hasMoreElements()) {
				
				if(interfaces.nextElement().isUp())
					return true;
			}
		}
		catch(SocketException e) {
		}
		
		return false;
	}
}
