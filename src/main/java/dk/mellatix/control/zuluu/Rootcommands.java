package dk.mellatix.control.zuluu;

import android.util.Log;

import java.io.DataOutputStream;

/**
 * Runs shell commands as root on the rooted four-inch tablets.
 */
public class Rootcommands {
	private static final String TAG = "Rootcommands";

	/**
	 * Runs the command in a shell started through su. True when the shell exits with 0.
	 */
	public static boolean runRootCommand(String command) {
		Process process = null;
		try {
			process = Runtime.getRuntime().exec("su");
			DataOutputStream os = new DataOutputStream(process.getOutputStream());
			os.writeBytes(command + "\n");
			os.writeBytes("exit\n");
			os.flush();
			os.close();
			return process.waitFor() == 0;
		} catch (Exception e) {
			Log.d(TAG, "Root command failed: " + e.getMessage());
			return false;
		} finally {
			if (process != null) {
				process.destroy();
			}
		}
	}
}
