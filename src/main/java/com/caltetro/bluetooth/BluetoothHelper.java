/*
 * Holds the app's shared Bluetooth state as static fields: adapter, chosen device and open
 * connection. It stores the device address, product id and the way the last connection succeeded
 * in shared preferences. connectInBackground() runs a ConnectTask on a five-thread pool. The task
 * reuses a saved connection type and secure flag when present; otherwise it tries every way and
 * saves the one that worked. Pairing helpers set a PIN and confirm pairing through reflection on
 * BluetoothDevice.
 */
package com.caltetro.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.caltetro.myheart.AppConfig;
import com.caltetro.navigation.BaseTask;
import com.caltetro.prefs.SharedPrefsProvider;
import com.caltetro.strings.StringUtils;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BluetoothHelper {
	/**
	 * Created lazily by getAdapter(). ConnectTask reads this field directly, which works because
	 * its cancelDiscovery() call goes through getAdapter() first.
	 */
	protected static BluetoothAdapter adapter = null;
	protected static BluetoothDevice device;
	protected static BluetoothConnector.Connection connection;
	protected static Boolean discovering = false;
	
	public static Boolean debugEnabled = AppConfig.DEBUG;
	public static int retryCount   = 0;
	public static int connectTimeout = 300;
	public static int retryDelay   = 200;
	
	static ExecutorService executor = Executors.newFixedThreadPool(5);
	
	public static BluetoothAdapter getAdapter() {
		if (adapter == null)
			adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter;
	}
	
	/**
	 * Load the saved connection type and "mode"
	 *
	 * @return A ConnectionResult containing the result,
	 * NULL if no connection was saved
	 */
	public static ConnectionManager.ConnectionResult loadSavedConnection(Context context) {
		// -1, the default when nothing is stored, means no saved connection; a missing secure flag
		// reads as false.
		int type = SharedPrefsProvider.getPrefs(context).getInt("connection_t", -1);
		if (type == -1) {
			return null;
		}
		ConnectionManager.ConnectionResult result = new ConnectionManager.ConnectionResult();
		result.update(SharedPrefsProvider.getPrefs(context).getBoolean("connection_s", false), type);
				
		return result;
	}
	
	/**
	 * Connect to a device in the background
	 *
	 * @return The started task
	 */
	public static BaseTask connectInBackground(Context context, BluetoothDevice device, ConnectListener listener) {
		ConnectTask task = new ConnectTask(context, device, listener);
		executor.execute(task);
		return task;
	}
	
	/**
	 * Store the device
	 */
	public static void setDevice(BluetoothDevice dev) {
		BluetoothHelper.device = dev;
	}
	
	/**
	 * Sets the PIN and tries to confirm the pair
	 */
	public static void pairWithPin(BluetoothDevice device, String pin) {
		try {
			setPinAndConfirm(device.getClass(), device, pin);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Passes the PIN request on to the PinCallback, if there is one
	 */
	public static void notifyPinRequest(BluetoothDevice device, String pin, PinCallback callback) {
		if (callback != null)
			callback.onPinRequest(pin, device.getAddress(), device);
	}
	
	/**
	 * Persist the device
	 */
	public static void saveDevice(Context context, BluetoothDevice device) {
		if (device != null) {
			SharedPrefsProvider.getPrefs(context).putString("bt_device_address", device.getAddress());
			// The product id is the name minus its first six characters, stored only when
			// non-empty, so a six-character name saves just the address.
			String productId = DeviceNameUtils.parseDeviceName(device.getName()).getProductId();
			if (StringUtils.isNotEmpty(productId)) {
				SharedPrefsProvider.getPrefs(context).putString("product_id", productId);
			}
		}
	}
	
	/**
	 * Stores the connection information
	 */
	public static void saveConnection(Context context, ConnectionManager.ConnectionResult result) {
		if (result != null ) {
			// The type is the mode BluetoothConnector reported, 1 or 2, which connectWith() later
			// passes to connectWithMode().
			SharedPrefsProvider.getPrefs(context).putInt("connection_t", result.getType());
			SharedPrefsProvider.getPrefs(context).putBoolean("connection_s", result.isSecure());
		}
	}
	
	/**
	 * Set the connection to a connected connection
	 */
	public static void setConnection(BluetoothConnector.Connection connection) {
		BluetoothHelper.connection = connection;
	}
	
	
	/**
	 * The PIN bytes use the platform default charset. Errors are printed, not thrown, and true is
	 * returned whichever step fails.
	 */
	public static boolean setPinAndConfirm(
			Class<? extends BluetoothDevice> klazz,
			BluetoothDevice device,
			String pin
	) {
		byte[] pinBytes = pin.getBytes();
		try {
			Method setPin = device.getClass().getMethod("setPin", byte[].class);
			setPin.invoke(device, (Object) pinBytes);
			
			try {
				Method setPairingConfirmation = device.getClass().getMethod("setPairingConfirmation", boolean.class);
				setPairingConfirmation.invoke(device, true);
				
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	
	public static BluetoothConnector.Connection getConnection() {
		return connection;
	}
	
	public static boolean restoreDevice(Context context) {
		// A missing address means no device was saved; otherwise the static device is rebuilt from
		// the address through the adapter.
		String address = SharedPrefsProvider.getPrefs(context).getString("bt_device_address", null);
		if (address == null) return false;
		device = getAdapter().getRemoteDevice(address);
		
		return device != null;
	}
	
	public static BluetoothDevice getDevice() {
		return device;
	}
	
	public static class ConnectTask extends BaseTask {
		BluetoothDevice device;
		BluetoothConnector.Connection connection;
		ConnectListener listener;
		
		public ConnectTask(Context context, BluetoothDevice device, ConnectListener listener) {
			this.device = device;
			this.listener = listener;
			this.context = context;
		}
		
		@Override
		protected void execute() {
			// Cancelling first means no discovery is running during the attempts, and the call
			// creates the static adapter before ConnectionManager gets it.
			cancelDiscovery();
			try {
				ConnectionManager.ConnectionResult result;
				ConnectionManager connectionManager = new ConnectionManager(device, adapter);
				// With a saved result only that connector and mode is tried; connectWith() may
				// return null if the reflective socket can't be built, and that null reaches
				// onConnected(). Otherwise every way is tried and the winner saved for later
				// tasks.
				if ((result = loadSavedConnection(context)) != null)
					this.connection = connectionManager.connectWith(result);
				else {
					this.connection = connectionManager.connect();
					saveConnection(context, connectionManager.getLastResult());
				}
			} catch (Exception e) {
				// Any exception goes to onError() with its message, and onConnected() is then
				// skipped.
				if (listener != null) listener.onError(e.getMessage());
				return;
			}
			
			if (listener != null) listener.onConnected(this.connection, device);
		}
	}
	
	public static void disconnect(Context context) {
		// Nothing happens without a stored device. The adapter is disabled only if getAdapter()
		// already created it, and the static device and connection keep their values.
		if (device == null) return;
		if (getConnection() != null)
			try {
				getConnection().close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		if (adapter != null) {
			adapter.disable();
		}
	}
	
	public static void enableAdapter() {
		getAdapter().enable();
	}
	
	static public void disableAdapter() {
		getAdapter().disable();
	}
	
	public static Boolean startDiscovery() {
		return getAdapter().startDiscovery();
	}
	
	public static void cancelDiscovery() {
		getAdapter().cancelDiscovery();
	}
	
	public interface PinCallback {
		void onPinRequest(String pin, String address, BluetoothDevice device);
	}
	
	public interface ConnectListener {
		void onConnected(BluetoothConnector.Connection connection, BluetoothDevice device);
		
		void onError(String err);
	}
}
