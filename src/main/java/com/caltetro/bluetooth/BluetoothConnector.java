/*
 * Opens an RFCOMM connection to one Bluetooth device by trying each UUID in a list. For each UUID
 * it first tries a socket made for that UUID, then a second socket obtained by reflection on the
 * remote device. Both kinds sit behind the Connection interface, so callers read, write and close
 * without knowing which socket is in use. connect() records the way that worked in state (1 or 2),
 * and connectWithMode() can later go straight to that way. Secure or insecure sockets are fixed in
 * the constructor.
 */
package com.caltetro.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BluetoothConnector {
	public static class SocketCreateException extends Exception {
		public SocketCreateException(Exception e) { super(e); }
	}
	
	/**
	 * The base socket stays in the superclass, so getSocket() still returns it, but streams,
	 * connect and close go to the reflective socket; closing this connection does not close the
	 * base socket, which is why callers also close getSocket().
	 */
	public class ReflectiveConnection extends SocketConnection {
		private BluetoothSocket fallbackSocket;
		
		public ReflectiveConnection(BluetoothSocket socket) throws SocketCreateException {
			super(socket);
			
			try {
				// createRfcommSocket is looked up on the device's runtime class and invoked with
				// argument 1; any lookup or invocation error, or a result that is not a
				// BluetoothSocket, becomes a SocketCreateException.
				Method m = socket.getRemoteDevice().getClass().getMethod("createRfcommSocket", new Class[] {int.class});
				fallbackSocket = (BluetoothSocket) m.invoke(socket.getRemoteDevice() , 1);
			} catch (Exception e) {
				throw new SocketCreateException(e);
			}
		}
		
		public InputStream openInputStream() throws IOException {
			return fallbackSocket.getInputStream();
		}
		
		public OutputStream openOutputStream() throws IOException {
			return fallbackSocket.getOutputStream();
		}
		
		public void connect() throws IOException {
			fallbackSocket.connect();
		}
		
		public void close() throws IOException {
			fallbackSocket.close();
		}
		
	}
	
	public static class SocketConnection implements Connection {
		private BluetoothSocket socket;
		
		public SocketConnection(BluetoothSocket socket) { this.socket = socket; }
		public InputStream openInputStream() throws IOException { return socket.getInputStream(); }
		public OutputStream openOutputStream() throws IOException { return socket.getOutputStream(); }
		public void connect() throws IOException { socket.connect(); }
		public void close() throws IOException { socket.close(); }
		public BluetoothSocket getSocket() { return socket; }
	}
	
	/**
	 * Common interface for the socket connections
	 */
	public interface Connection {
		InputStream openInputStream() throws IOException;
		OutputStream openOutputStream() throws IOException;
		public void connect() throws IOException;
		public void close() throws IOException;
		public BluetoothSocket getSocket();
	}
	
	/** Connection state, -1 = not connected */
	private int state = -1;

	private boolean secure;
	private List<UUID> uuids;
	private int uuidIndex;
	private Connection connection;
	private BluetoothDevice device;
	private BluetoothAdapter adapter;
	
	public BluetoothConnector(BluetoothDevice device, boolean secure, BluetoothAdapter adapter, List<UUID> uuids) {
		this.device = device;
		this.secure = secure;
		this.adapter = adapter;
		this.uuids = uuids;
		
		// A null or empty list is replaced by a new one-element list with a fixed default UUID, so
		// tryNextUuid() and connectWithMode() always have a UUID to use.
		if (this.uuids == null || this.uuids.isEmpty()) {
			this.uuids = new ArrayList<UUID>();
			this.uuids.add(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		}
	}
	
	private BluetoothSocket createSocket(UUID uuid) throws IOException {
		return secure
				? device.createRfcommSocketToServiceRecord(uuid)
				: device.createInsecureRfcommSocketToServiceRecord(uuid);
	}
	
	/**
	 * Try to get another UUID from the list
	 */
	private boolean tryNextUuid() throws IOException {
		// Returns false once every UUID has been used; otherwise it stores an unconnected plain
		// SocketConnection for the next UUID in connection, for the loop in connect() to try.
		if (uuidIndex >= uuids.size())
			return false;
		
		UUID uuid = uuids.get(uuidIndex);
		uuidIndex ++;
		
		BluetoothSocket socket = createSocket(uuid);
		connection = new SocketConnection(socket);
		return true;
	}
	
	/**
	 * Try to connect with each UUID, first with the plain socket (state 1),
	 * then with the reflective socket (state 2)
	 *
	 * @return A connection
	 * @throws IOException If no attempt succeeded
	 */
	public Connection connect() throws IOException {
		boolean connected = false;
		uuidIndex = 0;
		
		while (tryNextUuid()) {
			adapter.cancelDiscovery();
			
			try {
				connection.connect();
				connected = true;
				state = 1;
				break;
			} catch (IOException e) {
			}
			
			try {
				// The failed plain connection's socket is used only to reach the remote device. An
				// interrupt during the 500 ms pause skips the reflective try and goes on to
				// cleanup and the next UUID.
				connection = new ReflectiveConnection(connection.getSocket());
				Thread.sleep(500);
				connection.connect();
				connected = true;
				state = 2;
				break;
			} catch (SocketCreateException e) {
			} catch (InterruptedException ignore) { }
			catch (IOException e) {
			}
			
			// Neither way connected with this UUID: its sockets are closed before the next one.
			try {
				// If the reflective wrapper could not be built, connection is still the plain one
				// and both calls close the same socket; otherwise the first closes the reflective
				// socket and the second the base one.
				connection.close();
				connection.getSocket().close();
			} catch (IOException ignore) { }
		}
		
		if (!connected)
			throw new IOException("Could not connect to device: " + device.getAddress());
		
		return connection;
	}
	
	/**
	 * Connect using a specified mode
	 *
	 * @param mode 1 for the plain socket, 2 for the reflective socket
	 * @return A connection, or NULL if the reflective socket could not be created
	 * @throws IOException If the connection fails
	 */
	public Connection connectWithMode(int mode) throws IOException {
		// Only the first UUID is tried here, unlike connect(), which walks the whole list.
		BluetoothSocket socket = createSocket(uuids.get(0));
		Connection connection = null;
		
		switch (mode) {
		case 1:
			connection = new SocketConnection(socket);
			break;
		case 2:
			try {
				connection = new ReflectiveConnection(socket);
			} catch (SocketCreateException e) {
				socket.close();
				return null;
			}
			break;
		}
		
		try {
			connection.connect();
		} catch (IOException e) {
			connection.close();
			socket.close();
			throw e;
		}
		return connection;
	}
	
	/**
	 * Stays -1 until a connect() call succeeds, then holds 1 or 2 from the latest success;
	 * connectWithMode() never changes it.
	 */
	public int getState() {
		return state;
	}
}
