/*
 * Builds the settings screen and picks one of two preference layouts by device model, applying
 * orientation, status bar and brightness settings on the model-matched path. On each resume it
 * registers a shared-preference listener, removed again on pause, and fills in Ethernet or Wi-Fi
 * details. That listener applies brightness changes and checks an address typed into the
 * preferences. A plain IP address, or other text with a dot, colon, slash or space and no scheme,
 * gets a reachability check. A bare single label, or a name after a scheme, goes to a NetBIOS
 * lookup and, if that fails, to a hand-built LLMNR multicast query. Each check runs in an
 * AsyncTask behind a progress dialog and stores a successful result under the "ip" key.
 */
package dk.mellatix.control.zuluu;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.smdt.SmdtManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.LinkAddress;
import android.net.RouteInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.serialport.ProximityApplication;
import android.text.format.Formatter;
import android.util.Log;
import android.util.Patterns;
import android.view.Display;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import dk.mellatix.control.zuluu.utils.DeviceUtils;
import dk.mellatix.control.zuluu.utils.dialogutils.DialogButtonClickListener;
import dk.mellatix.control.zuluu.utils.dialogutils.DialogUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import jcifs.netbios.NbtAddress;

public class ActivitySetupMenu extends PreferenceActivity implements DialogButtonClickListener {
    private SmdtManager smdtManager;

    private static final String TAG = "ActivitySetupMenu";

    private Date date;
    private Date dateCompareOne;
    private Date dateCompareTwo;
    private String compareStringOne = "9:45";
    private String compareStringTwo = "1:45";
    Button buttonstartSetDialog;
    TextView textAlarmPrompt;
    TimePicker myTimePicker;
    /**
     * Default shared preferences, the same store the preference screen writes; isTimerEnabled
     * reads from it.
     */
    private SharedPreferences mPrefs;
    public static final String inputFormat = "HH:mm a";
    /**
     * The pattern takes 24-hour hours, minutes and an AM/PM marker in US English; parseDate and
     * compareDates share this one parser instance.
     */
    SimpleDateFormat inputParser = new SimpleDateFormat(inputFormat, Locale.US);
    static final int RQS_1 = 1;

    //region Set status/task bar
    private void adjustBars() {
        // The null check lets this run even when the manager could not be created.
        if (smdtManager != null) smdtManager.smdtSetStatusBar(this.getApplicationContext(), true);
    }
    //endregion

    private boolean isMellatixTablet() {
        String model = android.os.Build.MODEL;
        // The match is case-insensitive on "mellatix" or "sibo"; a null model counts as not a Mellatix
        // tablet.
        return (model != null &&
                (model.toLowerCase().indexOf("mellatix") > -1 || model.toLowerCase().indexOf("sibo") > -1));
    }

    //region overrides
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The device model picks the layout: model-matched tablets get the Ethernet and
        // orientation screen, others the Wi-Fi screen with an orientation lock.
        if (isMellatixTablet()) {
            // Brightness mode is set to manual first, so the screen follows the SCREEN_BRIGHTNESS
            // level the brightness listener writes rather than adjusting on its own.
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

            smdtManager = SmdtManager.create(this);
            addPreferencesFromResource(R.xml.sibo_preferences);
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

            // Tapping the Ethernet entry opens the system wireless settings through this intent.
            getPreferenceScreen().findPreference("ethernet").setIntent(new Intent(Settings.ACTION_WIRELESS_SETTINGS));

            mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

            adjustBars();
            // addOrientationListener loads the stored orientation into the list first; the
            // branches below may then overwrite what the list shows.
            addOrientationListener();

            boolean autoBrightness = sharedPref.getBoolean("automaticbrightness", false);
            ListPreference listPreference = (ListPreference) findPreference("brightness");
            // The fixed brightness list is disabled while automatic brightness is on; the listener
            // keeps this in step when the switch changes later.
            listPreference.setEnabled(!autoBrightness);
            if (DeviceUtils.detectTabletType(this) == ProximityApplication.TabType.fourInchTab) {

                sendBroadcast(
                        new Intent("com.glorystartech.OpenStatus"));

                // The stored value is a degree string, and the default 90 gives portrait. A value
                // other than 0, 90 or 270 leaves the requested orientation unchanged, and a
                // non-numeric one throws NumberFormatException.
                int ori = Integer.parseInt(sharedPref.getString("orientation", "90"));
                switch (ori) {
                    case 0:
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        break;
                    case 90:
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        break;
                    case 270:
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                        break;
                }
                ListPreference lp = (ListPreference) findPreference("orientation");
                lp.setSummary("Select between portrait and landscape orientations");
            } else {
                // On the other model-matched tablets the list shows the display's current shape
                // instead of the stored value: 90 when it is taller than wide, otherwise 0.
                final int deviceOrientation = getScreenOrientation();
                ListPreference lp = (ListPreference) findPreference("orientation");
                lp.setValue("" + deviceOrientation);
            }
        } else {
            addPreferencesFromResource(R.xml.preferences);

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

            Boolean orientationlock = sharedPref.getBoolean("orientationlock", false);
            if (orientationlock) {
                // With the lock on, any stored choice other than "land" gives portrait, and a
                // missing choice counts as landscape. With the lock off, the sensor decides.
                if (!sharedPref.getString("orientationchoice", "land").equals("land"))
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                else
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }

            getPreferenceScreen().findPreference("wifi").setIntent(new Intent(Settings.ACTION_WIFI_SETTINGS));
            // The Wi-Fi details entry only displays text; onResume fills in its summary.
            getPreferenceScreen().findPreference("wifiinfo").setSelectable(false);

            // This path uses a local manager, so the smdtManager field stays null.
            // updateEthernetInfo is therefore reached only on Mellatix devices.
            SmdtManager manager = SmdtManager.create(this);
            if(manager!=null)
                manager.smdtSetStatusBar(this.getApplicationContext(), true);
        }
        // Both preference resources must define the uninstall, exit and clearcache entries,
        // because these lookups run on either path and use the result directly.
        getPreferenceScreen().findPreference("uninstall").setIntent(new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));

        getPreferenceScreen().findPreference("exit").setIntent(new Intent(this, ActivityMain.class));
        // Returning false lets the framework go on to start the exit entry's intent, so
        // ActivityMain opens while this screen finishes.
        getPreferenceScreen().findPreference("exit").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ActivitySetupMenu.this.finish();
                return false;
            }
        });
        // Keeps the display awake while the settings list is shown.
        getListView().setKeepScreenOn(true);
        getPreferenceScreen().findPreference("clearcache").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Only a flag is stored here. The dialog just confirms it, and its OK button only
                // closes the dialog.
                ClearWebViewCache();
                AlertDialog alertDialog = new AlertDialog.Builder(ActivitySetupMenu.this).create();
                alertDialog.setMessage(ActivitySetupMenu.this.getString(R.string.BrowserCacheDeleted));
                alertDialog.setTitle(ActivitySetupMenu.this.getString(R.string.Cache));
                alertDialog.setButton(ActivitySetupMenu.this.getString(R.string.OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog.show();
                return false;
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void compareDates(String timeTwo) {

        Calendar now = Calendar.getInstance();
        String timeOneString = now.get(Calendar.HOUR) + ":" + now.get(Calendar.MINUTE) + " " + now.get(Calendar.AM_PM);
        date = parseDate(timeOneString);
        final String dateAsString = inputParser.format(date);


        this.dateCompareOne = parseDate(timeTwo);
        this.dateCompareTwo = parseDate(dateAsString);

        if (dateCompareOne.equals(dateCompareTwo)) {
        }
    }

    /**
     * Returns the epoch date rather than null when the text does not fit inputFormat, so callers
     * always receive a Date.
     */
    private Date parseDate(String date) {

        try {
            return inputParser.parse(date);
        } catch (java.text.ParseException e) {
            return new Date(0);
        }
    }

    private void createConfirmRotationChangeDialog(final String rotation) {
        // Used on tablets other than the four-inch type. Only OK stores the degree string and
        // passes it to the manager; Cancel leaves both the stored value and the list as they were.
        new AlertDialog.Builder(this)
                .setTitle(R.string.PreferencesOrientationDialogTitle)
                .setMessage(R.string.PreferencesOrientationDialogMessage)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ActivitySetupMenu.this);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString("orientation", rotation);
                        // commit writes synchronously, so the value is stored before setRotation
                        // is called.
                        editor.commit();

                        // smdtManager is set only on the Mellatix path in onCreate. That path also
                        // installs this listener, after the manager is created.
                        smdtManager.setRotation(rotation);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create().show();
    }

    private void addOrientationListener() {
        ListPreference lp = (ListPreference) getPreferenceScreen().findPreference("orientation");
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The default differs by tablet type: 90 on four-inch tablets, matching the default
        // onCreate reads there, and 0 elsewhere.
        if (DeviceUtils.detectTabletType(this) == ProximityApplication.TabType.fourInchTab)
            lp.setValue(sharedPref.getString("orientation", "90"));
        else
            lp.setValue(sharedPref.getString("orientation", "0"));
        lp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Tablets other than the four-inch type go through the confirmation dialog, which
                // stores the value only when OK is pressed.
                if (DeviceUtils.detectTabletType(ActivitySetupMenu.this) != ProximityApplication.TabType.fourInchTab) {
                    createConfirmRotationChangeDialog(newValue.toString());
                } else {
                    // Four-inch tablets store the choice at once. Any value but 0 restarts the
                    // screen so onCreate applies it through its switch: choosing 270 stores it,
                    // restarts, and onCreate requests reverse portrait. A choice of 0 is applied
                    // directly as landscape.
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ActivitySetupMenu.this);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("orientation", newValue.toString());
                    editor.commit();
                    int ori = Integer.parseInt(newValue.toString());
                    if (ori != 0) restartActivity();
                    else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                // Returning false stops the list from saving the new value itself; both branches
                // above write the same key directly instead.
                return false;
            }
        });
    }

    public int getScreenOrientation() {
        Display display = getWindowManager().getDefaultDisplay();
        // A square display counts as 0.
        return display.getWidth() < display.getHeight() ? 90 : 0;
    }

    private void restartActivity() {
        // Starting a fresh instance before finishing this one reruns onCreate, which reads the
        // newly stored orientation.
        Intent i = new Intent(this, ActivitySetupMenu.class);
        startActivity(i);
        finish();
    }

    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly. onResume
     * registers it and onPause removes it, so it reacts only while this screen is in the
     * foreground.
     */
    SharedPreferences.OnSharedPreferenceChangeListener listener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                public void onSharedPreferenceChanged
                        (SharedPreferences prefs, String key) {
                    Log.d("JML", "KEY: " + key);
                    if ("brightness".equals(key)) {
                        // The Automatic entry has no numeric level, so nothing is written for it.
                        if (prefs.getString(key, "80").equals("Automatic")) {
                            return;
                        }

                        // The stored percentage is scaled to the 0–255 range with integer
                        // arithmetic. For example, "80" gives 80 × 255 = 20400, and 20400 / 100 =
                        // 204. A value that is not a number throws NumberFormatException.
                        int brightnessToSet = (int) Math.ceil(Integer.valueOf(prefs.getString(key, "80"), 10) * 255 / 100);
                        Log.d(TAG, "desired brightness: " + brightnessToSet);

                        Settings.System.putInt(getContentResolver(),
                                Settings.System.SCREEN_BRIGHTNESS, brightnessToSet);

                        try {
                            // Reads the setting back only to log what was stored.
                            Log.d(TAG, "actual brightness: " + Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
                        } catch (Settings.SettingNotFoundException e) {
                            e.printStackTrace();
                        }
                    } else if (key.equals("automaticbrightness")) {
                        boolean autoBrightness = prefs.getBoolean("automaticbrightness", false);

                        ListPreference listPreference = (ListPreference) findPreference("brightness");
                        listPreference.setEnabled(!autoBrightness);
                    }

                    // This check runs after the brightness branches, and both address keys lead to
                    // the same validation.
                    if (key.equals("stringAddress")
                            || key.equalsIgnoreCase("ip")) {
                        // For example, "room1" is a single label, so it goes to the name lookup;
                        // "ctrl.local:8080" has a dot and no scheme, so it takes the else branch.
                        String ip = prefs.getString(key, "");
                        // A host name after a scheme, or plain as one label (no dot, port or path), is
                        // looked up by name; https:// and http::// get the toast. Other addresses are
                        // checked for reachability.
                        if (!Patterns.IP_ADDRESS.matcher(ip).matches() && (ip.contains("://") || ip.matches("[^.:/ ]+"))) {
                            if (ip.contains("http:://") || ip.contains("https://")) {
                                Toast.makeText(ActivitySetupMenu.this, "Kindly enter host name without http://", Toast.LENGTH_LONG).show();
                            } else {
                                resolveHostNameTask(ip.replace("http://", ""));
                            }
                            return;
                        } else {
                            if (!ip.contains("http://")) {
                                ip = "http://" + ip;
                            }

                            // An address without a host name (empty, or with a space or an
                            // underscore) has nothing to check: it is an unknown host.
                            try {
                                // URI.create throws IllegalArgumentException for malformed text,
                                // and parseServerAuthority throws URISyntaxException when the
                                // authority is not a valid host and port.
                                URI uri = URI.create(ip).parseServerAuthority();
                                checkIpReachable(uri);
                            } catch (IllegalArgumentException | URISyntaxException e) {
                                DialogUtils.showUnknownHostDialog(ActivitySetupMenu.this);
                            }
                        }
                    }

                }
            };


    //endregion
    private static boolean isIPAddress(final String ip) {
        // Null and empty input give false. Only the dotted-quad shape is matched, with one to
        // three digits per part; the numeric value of each part is not checked.
        if (ip == null || ip.isEmpty()) return false;
        return ip.matches("^([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3})$");
    }

    private String resolveIPAddress(List<LinkAddress> addresses) {
        // Returns the first address whose text has the IPv4 shape, or an empty string when there
        // is none.
        for (LinkAddress address : addresses) {
            if (isIPAddress(address.getAddress().getHostAddress()))
                return address.getAddress().getHostAddress();
        }
        return "";
    }

    private String resolveDNS(List<InetAddress> addresses) {
        // Same first-match rule as resolveIPAddress, applied to DNS server addresses.
        for (InetAddress address : addresses) {
            if (isIPAddress(address.getHostAddress()))
                return address.getHostAddress();
        }
        return "";
    }

    private String resolveGateway(List<RouteInfo> routes) {
        for (RouteInfo route : routes) {
            InetAddress inetAddress = route.getGateway();
            if (isIPAddress(inetAddress.getHostAddress()) && !"0.0.0.0".equals(inetAddress.getHostAddress()))
                return inetAddress.getHostAddress();
        }
        return "";
    }

    private void updateEthernetInfo() {
        // Tablets other than the four-inch type ask the manager for link state, address and MAC.
        // Four-inch tablets scan the system interfaces instead and report connected when any
        // non-loopback IPv4 address exists.
        if (DeviceUtils.detectTabletType(this) != ProximityApplication.TabType.fourInchTab) {

            StringBuilder result = new StringBuilder()
                    .append("Status: ").append(smdtManager.smdtGetEthernetState() ? "connected" : "disconnected").append("\r\n")
                    .append(getString(R.string.IPaddress)).append(": ").append(smdtManager.smdtGetEthIPAddress()).append("\r\n")
                    .append(getString(R.string.MACaddress)).append(": ").append(smdtManager.smdtGetEthMacAddress()).append("\r\n");

            getPreferenceScreen().findPreference("ethernetInfo").setSummary(result.toString());
        } else {
            InetAddress inetAddress = getIpAddress();
            if (inetAddress != null) {
                String ipInfo = getString(R.string.IPaddress)
                        + ": " + inetAddress.getHostAddress()
                        + "\r\n"
                        + getString(R.string.MACaddress)
                        + ": " + getMacAddress() + "\r\n";

                getPreferenceScreen().findPreference("ethernetInfo").setSummary("Status: Connected\r\n" + ipInfo);
            } else {
                getPreferenceScreen().findPreference("ethernetInfo").setSummary("Status: Disconnected");
            }
        }
    }

    private void updateWiFiInfo() {
        try {
            // The Wi-Fi service is taken from the application context rather than the activity.
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            // A null SSID is treated as no connection, and the MAC address is still shown.
            if (wifiManager.getConnectionInfo().getSSID() == null) {
                getPreferenceScreen().findPreference("wifiinfo").setSummary(

                        getString(R.string.NoWiFiConnection)
                                + "\r\n"
                                + getString(R.string.MACaddress)
                                + ": " + wifiManager.getConnectionInfo().getMacAddress()
                );
            } else {
                // calculateSignalLevel with 101 levels maps the RSSI onto 0 to 100, shown as a
                // percentage. formatIpAddress turns each DHCP integer into dotted text.
                String wifiInfoString = getString(R.string.SSID)
                        + ": " + wifiManager.getConnectionInfo().getSSID()
                        + "\r\n"

                        + getString(R.string.SignalStrength)
                        + ": " + WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi(), 101) + "%"
                        + "\r\n"

                        + getString(R.string.IPaddress)
                        + ": " + Formatter.formatIpAddress(wifiManager.getDhcpInfo().ipAddress)
                        + "\r\n"

                        + getString(R.string.MACaddress)
                        + ": " + wifiManager.getConnectionInfo().getMacAddress()
                        + "\r\n"

                        + getString(R.string.SubnetMask)
                        + ": " + Formatter.formatIpAddress(wifiManager.getDhcpInfo().netmask)
                        + "\r\n"

                        + getString(R.string.Gateway)
                        + ": " + Formatter.formatIpAddress(wifiManager.getDhcpInfo().gateway)
                        + "\r\n"

                        + getString(R.string.DNSserver)
                        + ": " + Formatter.formatIpAddress(wifiManager.getDhcpInfo().dns1)
                        + "\r\n"

                        + getString(R.string.DHCPserver)
                        + ": " + Formatter.formatIpAddress(wifiManager.getDhcpInfo().serverAddress);

                getPreferenceScreen().findPreference("wifiinfo").setSummary(wifiInfoString);
            }
        } catch (RuntimeException e) {
            // Any runtime failure while reading Wi-Fi state, such as a missing service, replaces
            // the details with the no-info text.
            Log.e(TAG, e.getMessage(), e);

            getPreferenceScreen().findPreference("wifiinfo").setSummary(
                    getString(R.string.NoWiFiInfo)
            );
        }
    }

    public void onResume() {
        super.onResume();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Registering here and refreshing the details on every resume means that coming back from
        // a system settings screen shows current values.
        prefs.registerOnSharedPreferenceChangeListener(listener);
        if (isMellatixTablet()) {
            updateEthernetInfo();
        } else {
            updateWiFiInfo();
        }

    }

    public boolean isTimerEnabled() {
        // A missing key counts as enabled.
        return mPrefs.getBoolean("timelyreboot", true);
    }

    protected void onPause() {
        super.onPause();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Unregistered here so that preference changes made while paused do not reach the
        // listener.
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }

    private void ClearWebViewCache() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Only a flag is recorded under "clearcache"; nothing in this class clears a cache itself.
        editor.putBoolean("clearcache", true);
        editor.commit();
    }

    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        // The X key opens the main activity, and the event still passes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_X) {
            gotoMain();
        }
        return super.onKeyDown(keyCode, msg);
    }

    public void onBackPressed() {
        // There is no super call, so the default finish on back does not happen, and this screen
        // stays under the main activity.
        Intent intent = new Intent(this, ActivityMain.class);
        startActivity(intent);
    }

    //region exit this activity
    protected void gotoMain() {
        Intent intent = new Intent(this, ActivityMain.class);
        startActivity(intent);
    }
    //endregion

    private InetAddress getIpAddress() {
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface nif = en.nextElement();
                Enumeration<InetAddress> inet = nif.getInetAddresses();
                while (inet.hasMoreElements()) {
                    InetAddress ip = inet.nextElement();
                    // Returns the first non-loopback address with no colon, that is an IPv4 one,
                    // in interface order. It returns null when there is none or when enumeration
                    // fails.
                    if (!ip.isLoopbackAddress() && (ip.getHostAddress().indexOf(":") == -1)) {
                        return ip;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    private String getMacAddress() {
        String macAddress = null;
        try {
            // Looks up the interface that owns the address from getIpAddress. A null address, no
            // matching interface or no hardware address throws inside the try, and the method then
            // returns null.
            byte[] mac = NetworkInterface.getByInetAddress(getIpAddress()).getHardwareAddress();

            StringBuffer buf = new StringBuffer();
            for (int idx = 0; idx < mac.length; idx++) {
                if (idx != 0) {
                    buf.append('-');
                }

                // Each byte is masked to 0–255, written in hex and padded to two digits; the parts
                // are joined with dashes and upper-cased, so bytes 0x0a and 0xff give "0A-FF".
                String s = Integer.toHexString(mac[idx] & 0xFF);
                if (s.length() == 1) {
                    s = '0' + s;
                }

                buf.append(s);
            }

            macAddress = buf.toString().toUpperCase();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return macAddress;
    }

    public void checkIpReachable(final URI ip) {
        // The check runs off the UI thread behind a progress dialog that cannot be cancelled.
        new AsyncTask<Void, Void, Boolean>() {
            private ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                progressDialog = new ProgressDialog(ActivitySetupMenu.this);
                progressDialog.setMessage(getString(R.string.connecting_controller));
                progressDialog.setCancelable(false);
                progressDialog.show();
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean checkIp = false;
                try {
                    // Resolves the URI's host and waits up to 2000 ms for a reply. Any failure,
                    // including a name that does not resolve, reports the host as unreachable.
                    checkIp = InetAddress.getByName(ip.getHost()).isReachable(2000);

                } catch (Exception e) {
                    try {
                        e.printStackTrace();
                        checkIp = false;
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                return checkIp;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (!result) {
                    AlertDialog alertDialog = new AlertDialog.Builder(ActivitySetupMenu.this).create();
                    alertDialog.setMessage(getString(R.string.NoConnectionAlert));
                    alertDialog.setTitle(getString(R.string.ConnectionInfo));
                    alertDialog.setButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    alertDialog.show();
                } else {
                    Toast.makeText(ActivitySetupMenu.this, getString(R.string.connection_successful), Toast.LENGTH_SHORT).show();
                    PreferenceManager.getDefaultSharedPreferences(ActivitySetupMenu.this)
                            .edit()
                            .putString("ip", ip.getAuthority()).apply();

                }
            }
        }.execute();
    }

    public void resolveHostNameTask(final String ip) {
        // First step of the name lookup: a NetBIOS query through jcifs, followed by the canonical
        // host name of the address it returns.
        new AsyncTask<Void, Void, String>() {
            private ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                progressDialog = new ProgressDialog(ActivitySetupMenu.this);
                progressDialog.setMessage(getString(R.string.connecting_controller));
                progressDialog.setCancelable(false);
                progressDialog.show();
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(Void... params) {
                String ipDomain = null;
                try {
                    NbtAddress nbtAddress = NbtAddress.getByName(ip);
                    InetAddress inetAddress = nbtAddress.getInetAddress();
                    ipDomain = inetAddress.getCanonicalHostName();

                } catch (Exception e) {
                    e.printStackTrace();
                    // This sentinel text makes onPostExecute fall back to the LLMNR query with the
                    // same name.
                    ipDomain = "Damn it!! Unknown Host";
                }
                return ipDomain;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Any result containing "Unknown Host" triggers the fallback; any other result is
                // stored as the address.
                if (result.contains("Unknown Host")) {
                    resolveUsingLLMNR(ip);
                } else {
                    Toast.makeText(ActivitySetupMenu.this, getString(R.string.connection_successful), Toast.LENGTH_SHORT).show();
                    PreferenceManager.getDefaultSharedPreferences(ActivitySetupMenu.this).edit().putString("ip", result).apply();
                }

            }
        }.execute();
    }

    private void resolveUsingLLMNR(final String domain) {
        // Second step: a hand-built LLMNR query sent by UDP multicast. The address from its answer
        // is stored under "ip", and a failure shows the unknown-host dialog.
        new AsyncTask<Void, Void, String>() {
            private ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                progressDialog = new ProgressDialog(ActivitySetupMenu.this);
                progressDialog.setMessage(getString(R.string.connecting_controller));
                progressDialog.setCancelable(false);
                progressDialog.show();
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(Void... params) {
                String ipLLMNR = null;
                DatagramSocket datagramSocket = null;
                try {
                    // The multicast group for LLMNR, unless the system property llmnr.address names
                    // another; the query goes to it on port 5355.
                    InetAddress addr = InetAddress.getByName(System.getProperty("llmnr.address", "224.0.0.252"));

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);

                    dos.writeShort(0xc341); // write out a short 16 bit ID
                    // The rest of the header: flags set to zero, one question, and zero answer,
                    // authority and additional records.
                    dos.writeShort(0x0000);
                    dos.writeShort(1);
                    dos.writeShort(0x0000);
                    dos.writeShort(0x0000);
                    dos.writeShort(0x0000);

                    //Write Name parts
                    // Each dot-separated label is written with a one-byte length prefix. For
                    // example, "room1" becomes 5 followed by the five bytes.
                    String[] parts = domain.split("\\.");
                    System.out.println(domain + " has " + parts.length + " parts");
                    for (String part : parts) {
                        System.out.println("Writing: " + part);

                        byte[] bytes = part.getBytes("UTF-8");
                        dos.writeByte(bytes.length);
                        dos.write(bytes);
                    }
                    // A zero length ends the name. The type and class that follow are both 1,
                    // asking for an IPv4 address record in the Internet class.
                    dos.writeByte(0x0000);
                    dos.writeShort(0x0001);
                    dos.writeShort(0x0001);
                    byte[] data = baos.toByteArray();

                    System.out.println("Sending: " + data.length + " bytes");

                    for (int i = 0; i < data.length; i++) {
                        System.out.print("0x" + String.format("%x", data[i]) + " ");
                    }

                    // An unbound socket on a free local port sends the query, and the reply is
                    // awaited on that same socket.
                    datagramSocket = new DatagramSocket();
                    datagramSocket.send(new DatagramPacket(data, data.length, addr, 5355));

                    // Get a response
                    byte[] buf = new byte[1024];
                    DatagramPacket recv = new DatagramPacket(buf, buf.length);
                    // receive throws SocketTimeoutException after 5000 ms without an answer, and
                    // the catch below turns that into the unknown-host sentinel.
                    datagramSocket.setSoTimeout(5000);
                    datagramSocket.receive(recv);

                    System.out.println("\n\nReceived: " + recv.getLength() + " bytes");

                    for (int i = 0; i < recv.getLength(); i++) {
                        System.out.print(" 0x" + String.format("%x", buf[i]) + " ");
                    }
                    System.out.println("\n");


                    // the answer must name the host that was asked for
                    String hosted = new String(buf, 0, recv.getLength(), "UTF-8");
                    String hostFound = "";
                    if (hosted.contains(domain)) {

                        // the last four bytes of the answer hold the IPv4 address
                        for (int i = recv.getLength() - 4; i < recv.getLength(); i++) {


                            // Formatting a negative byte with %x gives its two hex digits, so
                            // parsing them back yields 0 to 255; for example, byte 0xC0 gives 192.
                            // The four numbers are joined with dots, with none after the last.
                            hostFound += Integer.parseInt(String.format("%x", buf[i]), 16);


                            if (i == recv.getLength() - 1) {

                            } else {
                                hostFound += ".";
                            }


                        }
                    } else {
                        throw new UnknownHostException(domain);
                    }

                    System.out.print(hostFound);

                    ipLLMNR = hostFound;

                } catch (Exception e) {
                    e.printStackTrace();
                    // Every failure, whether a timeout, a send error or a reply without the name,
                    // returns the same sentinel.
                    ipLLMNR = "Damn it!! Unknown Host";
                } finally {
                    // also when no answer came in time
                    if (datagramSocket != null) {
                        datagramSocket.close();
                    }
                }
                return ipLLMNR;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Here the sentinel ends the lookup with the unknown-host dialog; no further
                // fallback follows.
                if (result.contains("Unknown Host")) {

                    DialogUtils.showUnknownHostDialog(ActivitySetupMenu.this);
                } else {
                    Toast.makeText(ActivitySetupMenu.this, getString(R.string.connection_successful), Toast.LENGTH_SHORT).show();
                    PreferenceManager.getDefaultSharedPreferences(ActivitySetupMenu.this).edit().putString("ip", result).apply();
                }

            }
        }.execute();
    }

    @Override
    public void onPositiveButtonClicked() {
        // Dialog button callback from DialogButtonClickListener: opens the main activity and
        // closes this one.
        Intent intent = new Intent(this, ActivityMain.class);
        this.startActivity(intent);
        this.finish();
    }
}
