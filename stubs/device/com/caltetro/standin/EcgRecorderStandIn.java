// Stand-in for the Bluetooth ECG recorder (a device that cannot be had here); see the class comment.
package com.caltetro.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the Bluetooth ECG recorder (a device), for runs under Robolectric's Bluetooth
 * shadows. It shows up under the name it is given, and on a connection the app made to it
 * ({@link #accept}) it waits for the start frame, then sends one status frame and a data frame
 * every 250 ms: 128 samples of a synthetic ECG at the heart rate it was given. Framing and sample
 * scale are those of the native stand-ins (stubs/native/hk_common.h): A5 5A type len(u16 LE)
 * payload sum; data payload = baseline u16 LE + 128 samples u16 LE, 1 step = 1 uV.
 */
public class EcgRecorderStandIn {
	public static final int BASELINE = 0x8000;
	public static final int SAMPLE_RATE = 512;
	public static final int SAMPLES_PER_FRAME = 128;
	public static final byte[] START_FRAME = {(byte) 0xA5, 0x5A, 0x10, 0, 0, 0x10};

	protected final BluetoothDevice device;
	protected volatile int heartRate;
	protected volatile boolean leadOff;
	protected volatile boolean running;
	protected long sampleIndex;
	protected Thread thread;

	public EcgRecorderStandIn(String address, String name, int heartRate) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		this.device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		this.heartRate = heartRate;
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	public void setHeartRate(int heartRate) {
		this.heartRate = heartRate;
	}

	/** Electrodes off: the samples stay flat at the baseline. */
	public void setLeadOff(boolean leadOff) {
		this.leadOff = leadOff;
	}

	/** What a discovery reports: ACTION_FOUND with this device. */
	public void announce() {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_NAME, device.getName()));
	}

	/**
	 * Serves the connection the app opened to this device: asks for pairing if not bonded (bonded
	 * once the app has answered with a PIN), waits for the start frame, then streams.
	 */
	public void accept(BluetoothSocket socket) {
		final InputStream fromApp = shadowOf(socket).getOutputStreamSink();
		final OutputStream toApp = shadowOf(socket).getInputStreamFeeder();
		if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
					.putExtra(BluetoothDevice.EXTRA_DEVICE, device)
					.putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PIN));
		}
		running = true;
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					int matched = 0;
					while (matched < START_FRAME.length) {
						int b = fromApp.read();
						if (b < 0) return;
						matched = (byte) b == START_FRAME[matched] ? matched + 1 : ((byte) b == START_FRAME[0] ? 1 : 0);
					}
					toApp.write(statusFrame());
					while (running) {
						if (shadowOf(device).getPin() != null) shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
						toApp.write(nextDataFrame());
						toApp.flush();
						Thread.sleep(250);
					}
				} catch (IOException e) {
					// the app closed the link
				} catch (InterruptedException e) {
					// stopped
				}
			}
		}, "ecg-recorder-stand-in");
		thread.start();
	}

	/** Switches the recorder off: the stream stops. */
	public void stop() throws InterruptedException {
		running = false;
		if (thread != null) {
			thread.interrupt();
			thread.join();
		}
	}

	public static byte[] frame(int type, byte[] payload) {
		byte[] f = new byte[payload.length + 6];
		f[0] = (byte) 0xA5;
		f[1] = 0x5A;
		f[2] = (byte) type;
		f[3] = (byte) payload.length;
		f[4] = (byte) (payload.length >> 8);
		System.arraycopy(payload, 0, f, 5, payload.length);
		int sum = 0;
		for (int i = 2; i < f.length - 1; i++) sum += f[i] & 0xFF;
		f[f.length - 1] = (byte) sum;
		return f;
	}

	public static byte[] statusFrame() {
		return frame(1, new byte[] {1});
	}

	/** The next 0.25 s of the synthetic ECG as a data frame. */
	public synchronized byte[] nextDataFrame() {
		byte[] payload = new byte[2 + 2 * SAMPLES_PER_FRAME];
		putU16(payload, 0, BASELINE);
		for (int i = 0; i < SAMPLES_PER_FRAME; i++, sampleIndex++) {
			int v = leadOff ? BASELINE : BASELINE + (int) Math.round(ecgMillivolts(sampleIndex) * 1000);
			putU16(payload, 2 + 2 * i, v);
		}
		return frame(2, payload);
	}

	/** P, Q, R, S and T waves as Gaussians around an R peak in the middle of each RR interval. */
	protected double ecgMillivolts(long sample) {
		double rr = 60.0 / heartRate;
		double d = (sample / (double) SAMPLE_RATE) % rr - rr / 2;
		double v = 0;
		for (double t = d - rr; t <= d + rr; t += rr) {
			v += wave(t, -0.2, 0.15, 0.025) + wave(t, -0.03, -0.1, 0.01) + wave(t, 0, 1.2, 0.012)
					+ wave(t, 0.03, -0.25, 0.01) + wave(t, 0.3, 0.3, 0.05);
		}
		return v;
	}

	private static double wave(double t, double at, double mv, double width) {
		return mv * Math.exp(-(t - at) * (t - at) / (2 * width * width));
	}

	private static void putU16(byte[] b, int at, int v) {
		b[at] = (byte) v;
		b[at + 1] = (byte) (v >> 8);
	}
}
