package android.serialport;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the tablet's serial port library (the sensor board's UART, its watchdog and the
 * board reboot). The port is the device path under the folder named by the system property
 * serialport.root (default /); its stream reads like a tty: at the end of the data it waits for
 * more, and close() ends a waiting read with an IOException. The watchdog and reboot calls only log
 * what the board would do; the watchdog value is kept in a file of the app.
 */
public class SerialPort {
	private static final String TAG = "SerialPort";
	private static final String WATCHDOG_FILE = "watchdog";

	private final FileInputStream file;
	private volatile boolean closed;

	private final InputStream mFileInputStream = new InputStream() {
		@Override
		public int read() throws IOException {
			while (!closed) {
				int b = file.read();
				if (b >= 0) {
					return b;
				}
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
			}
			throw new IOException("serial port closed");
		}
	};

	public SerialPort(File device, int baudrate) throws SecurityException, IOException {
		File path = new File(System.getProperty("serialport.root", "/"), device.getPath());
		Log.i(TAG, "open " + path + " @ " + baudrate);
		file = new FileInputStream(path);
	}

	public InputStream getInputStream() {
		return mFileInputStream;
	}

	public void close() {
		closed = true;
		try {
			file.close();
		} catch (IOException e) {
			Log.w(TAG, "close", e);
		}
	}

	public static void findWatchDogTimer() {
		Log.i(TAG, "watchdog timer found");
	}

	public static void writeToFile(String value, Context context) {
		try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), WATCHDOG_FILE))) {
			out.write(value.getBytes());
		} catch (IOException e) {
			Log.w(TAG, "writeToFile", e);
		}
	}

	public static void writeWatchdogd() {
		Log.i(TAG, "watchdog daemon started");
	}

	public static String readFromFile(Context context) {
		try (FileInputStream in = new FileInputStream(new File(context.getFilesDir(), WATCHDOG_FILE))) {
			byte[] buffer = new byte[64];
			int len = in.read(buffer);
			return len < 0 ? "" : new String(buffer, 0, len);
		} catch (IOException e) {
			return "";
		}
	}

	public static void rebootDevice() {
		Log.i(TAG, "reboot requested");
	}
}
