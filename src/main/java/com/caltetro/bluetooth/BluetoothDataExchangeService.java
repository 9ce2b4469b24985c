/*
 * Runs a background loop that reads bytes from a Bluetooth connection, feeds each byte to the ECG
 * protocol parser and posts every complete packet to a Handler as message 1. Clients bind through
 * LocalBinder to supply the Handler and the Connection. They then call resume() to start reading
 * and stop() to end it. Stream, parse and no-data failures are reported as message 27, and the
 * streams are closed when the loop exits.
 */
package com.caltetro.bluetooth;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.caltetro.jni.HKECGProtocalUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BluetoothDataExchangeService extends Service {
	Handler handler = null;
	BluetoothConnector.Connection connection = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	protected byte[] buffer;
	
	/**
	 * These fields are shared between binder calls and the reader thread, hence volatile. paused
	 * is checked before running, so the loop waits rather than exits until resume() or stop()
	 * clears paused.
	 */
	protected volatile boolean running = true;
	protected volatile boolean paused = true;
	protected volatile boolean connected = false;
	
	public class LocalBinder extends Binder {
		public Service getService() {
			return BluetoothDataExchangeService.this;
		}
		public void setHandler(Handler h) {
			handler = h;
		}
		public void setConnection(BluetoothConnector.Connection connection) {
			BluetoothDataExchangeService.this.connection = connection;
		}
		public void resume() {
			BluetoothDataExchangeService.this.running = true;
			BluetoothDataExchangeService.this.paused = false;
		}
		public void stop() {
			BluetoothDataExchangeService.this.paused = false;
			BluetoothDataExchangeService.this.running = false;
			
		}
	}
	
	LocalBinder binder = new LocalBinder();
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With paused set, the new thread sleeps in 250 ms steps. resume() then lets it read,
		// while stop() makes it break at the next check, so the handler and connection must be set
		// before resume().
		paused = true;
		running = false;
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				runReadLoop();
			}
		}).start();
		return START_STICKY;
	}
	
	protected boolean connectStreams() {
		if (connection == null) return false;
		
		try {
			outputStream = connection.openOutputStream();
			inputStream  = connection.openInputStream();
		} catch (Exception ignore) {
			return false;
		}
		return true;
	}
	
	protected void initProtocol() {
		HKECGProtocalUtils.setSender(outputStream);
	}
	
	protected void closeStreams() {
		try {
			if (inputStream != null) inputStream.close();
			if (outputStream != null) {
				outputStream.flush();
				outputStream.close();
			}
		} catch (IOException ignore) { }
	}
	
	protected void runReadLoop() {
		int failedReadAttempts = 0;
		buffer = new byte[1024];
		while (true) {
			try {
				/* Wait for pause / resume */
				if (paused) {
					Thread.sleep(250);
					continue;
				}
				
				if (!running) break;
				
				if (!connected) {
					// Streams are opened once per loop, and the protocol sender is given the
					// output stream before any byte is parsed.
					if (!connectStreams()) { handler.sendEmptyMessage(27); break; }
					initProtocol();
					connected = true;
				}
				
				if (inputStream.available() == 0) {
					// The counter resets after each read. So 20 empty polls in a row, 125 ms
					// apart, about 2.5 s with no data, end the loop.
					if (++failedReadAttempts == 20) {
						// No data for too long: report the device as disconnected
						handler.sendEmptyMessage(27);
						throw new IOException();
					}
					Thread.sleep(125);
					continue;
				}
				
				failedReadAttempts = 0;
				int readCount = inputStream.read(buffer);
				
				for (int i = 0; i < readCount; i++) {
					HKECGProtocalUtils.EcgParsedPacketHandle packet = HKECGProtocalUtils.parseData(buffer[i]);
					if (packet != null) {
						Message msg = handler.obtainMessage(1);
						msg.obj = packet;
						msg.sendToTarget();
					}
				}
				
				Thread.sleep(125);
			} catch (InterruptedException ignore) {
			} catch (IOException e) {
				break;
			} catch (HKECGProtocalUtils.EcgParseException e) {
				handler.sendEmptyMessage(27);
				break;
			}
			
		}
		
		closeStreams();
	}
}
