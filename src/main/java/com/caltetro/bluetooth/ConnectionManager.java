package com.caltetro.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.io.IOException;

/**
 * In some cases a connection can't be established in a normal way
 * If this happens, you can use the ConnectionManager to automatically choose the correct way
 * Also the result of connecting with the 'correct' way will be remembered.
 */
public class ConnectionManager {
		
	/**
	 * Holds the connection mode and if the connection is secure
	 */
	public static class ConnectionResult {
		/**
		 * type is the BluetoothConnector state (1 or 2) of the connector that succeeded.
		 */
		int type;
		boolean secure;
		
		public int getType() {
			return type;
		}
		
		public void update(boolean secure, int type) {
			this.type = type;
			this.secure = secure;
		}
		
		public boolean isSecure() {
			return secure;
		}
	}
	
	ConnectionResult lastResult;
	BluetoothConnector secureConnector, insecureConnector;
	
	public ConnectionManager(BluetoothDevice device, BluetoothAdapter adapter) {
		secureConnector   = new BluetoothConnector(device, true,  adapter, null);
		insecureConnector = new BluetoothConnector(device, false, adapter, null);
		
		// Stays at type 0, insecure, until a connect() succeeds; it is updated only on success.
		lastResult = new ConnectionResult();
	}
	
	/**
	 * Try the insecure connector first, then the secure one
	 * @return The established connection
	 */
	public BluetoothConnector.Connection connect() throws IOException {
		BluetoothConnector.Connection connection = null;
		boolean connected = false;
		
		try {
			// The insecure connector's failure is discarded and the secure one is tried; only if
			// both fail is an IOException thrown.
			connection = insecureConnector.connect();
			connected = true;
			lastResult.update(false, insecureConnector.getState());
		} catch (IOException e) {
			try {
				connection = secureConnector.connect();
				connected = true;
				lastResult.update(true, secureConnector.getState());
			} catch (IOException ignore) { }
		}
		
		if (!connected)
			throw new IOException("Could not connect to device");
		
		return connection;
	}
	
	/**
	 * Connect using a connectionResult
	 * @return A connection, NULL otherwise
	 * @throws IOException when the connection didn't succeed
	 */
	public BluetoothConnector.Connection connectWith(ConnectionResult connectionResult) throws IOException {
		// The saved flag picks the connector and the saved type picks its mode, with no fallback
		// on failure.
		BluetoothConnector connector = connectionResult.isSecure()
				? secureConnector
				: insecureConnector;
		return connector.connectWithMode(connectionResult.getType());
	}
	
	/**
	 * @return The result of the last connection attempt
	 */
	public ConnectionResult getLastResult() {
		return lastResult;
	}
}
