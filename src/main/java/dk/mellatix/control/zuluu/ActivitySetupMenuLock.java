/*
 * Shows a password dialog over an otherwise empty screen. When OK is pressed, the typed text is
 * compared with the settingspassword preference. A match starts the settings and a mismatch starts
 * the main screen. Either way this screen then closes itself.
 */
package dk.mellatix.control.zuluu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Asks for the settings password (settingspassword) before the settings open. A wrong password, or
 * cancel, returns to the main screen.
 */
public class ActivitySetupMenuLock extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final EditText password = new EditText(this);
		password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		// setCancelable(false) keeps back presses and outside touches from dismissing the dialog,
		// so one of the two buttons always decides which screen comes next.
		new AlertDialog.Builder(this).setTitle(R.string.SettingsLocked).setView(password).setCancelable(false)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String stored = PreferenceManager.getDefaultSharedPreferences(ActivitySetupMenuLock.this).getString("settingspassword", "");
						if (stored.equals(password.getText().toString())) {
							open(ActivitySetupMenu.class);
						} else {
							Toast.makeText(ActivitySetupMenuLock.this, R.string.WrongPassword, Toast.LENGTH_SHORT).show();
							open(ActivityMain.class);
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						open(ActivityMain.class);
					}
				}).show();
	}

	/**
	 * finish() after starting the next screen takes this one off the back stack, so pressing back
	 * never returns to the password dialog.
	 */
	private void open(Class<?> activity) {
		startActivity(new Intent(this, activity));
		finish();
	}
}
