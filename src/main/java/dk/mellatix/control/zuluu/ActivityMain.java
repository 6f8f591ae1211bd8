/*
 * Runs a full-screen control panel: a WebView loads a control page from the host stored under the
 * "ip" preference, and the activity manages screen power and brightness around it. Touch, keys and
 * proximity readings call performActivity, which restarts the idle timer and restores brightness.
 * When the timer fires, blankRunnable dims the screen step by step through DimmerRunnable and then
 * switches the backlight off with sleepDevice. Ambient light comes either from a serial sensor
 * board, read on a background thread and handed to mHandler, or from the built-in light sensor on
 * four-inch tablets; it selects a brightness band that hysteresisRunnable applies once the band
 * has held for five seconds. The page reaches Java through two bridge objects: InnerJS, which
 * covers telnet sessions, WebSocket, vibration and brightness fades, and ApprimoJs, which opens
 * settings and saves the PIN. onResume opens the sensor source and loads the page, and onPause and
 * onDestroy release both.
 */
package dk.mellatix.control.zuluu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.smdt.SmdtManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.serialport.ProximityApplication;
import android.serialport.SerialPort;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.mud.telnet.TelnetWrapper;
import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;
import de.tavendo.autobahn.WebSocketHandler;

import dk.mellatix.control.zuluu.interfaces.ActivityMainView;
import dk.mellatix.control.zuluu.presenters.ActivityMainPresenter;
import dk.mellatix.control.zuluu.utils.DeviceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Touches on rlTouchController arrive through onTouch, and the presenter gets its Context back
 * through getContext.
 */
public class ActivityMain extends Activity implements View.OnTouchListener, ActivityMainView {
	private static final String TAG = ActivityMain.class.getSimpleName();
	/**
	 * SEC and MIN are in milliseconds and multiply the second and minute values read from
	 * preferences, e.g. a blank timeout of 10 gives 10 * 60000 = 600000 ms.
	 */
	public static final int SEC = 1000;
	public static final int MIN = 1000 * 60;
	/**
	 * How long a new lux band must stay unchanged before hysteresisRunnable applies it; each
	 * change of band restarts this wait.
	 */
	public static final int HYSTERESIS_DELAY = 5000;
	private static final boolean debugMode = false;

	RelativeLayout rlTouchController;
	LinearLayout llDebugOverlay;
	TextView tvLuxOverlay;
	TextView tvProximityOverlay;
	TextView tvBrightnessOverlay;
	TextView tvAppStateOverlay;
	TextView tvActivityOverlay;
	private TextView tvUpTimeMillisOverlay;
	TextView tvMemUsedOverlay;
	TextView tvLastSerialPortTime;
	WebView webview;
	Calendar date;
	ProgressBar progressbar;
	DimmerRunnable dimmerRunnable;
	DimmerType dimmerType;
	Handler dimmerHandler;
	Handler blankHandler;
	Handler activityHandler;
	Handler hysteresisHandler;
	ImageView iconBattery;
	ImageView iconWifi;
	AppState appState;
	BrightnessLevel brightnessLevel;
	Context mContext;
	int mProximitySensitivity;
	boolean mEnableProximity;
	int currentDimmingDuration;
	protected ProximityApplication mApplication;
	private Thread uartThread;
	Thread serialPortThread;
	Thread luxThread;
	Thread brightnessThread;
	Handler mHandlerUpTime;
	Handler mHandlerOpeningPort;
	private Boolean isDeviceAwake;
	protected SerialPort mSerialPort;
	private Handler mHandlerMemory;
	private LuxBrightnessRange luxBrightnessRange;
	private Vibrator myVib;
	/**
	 * Holds the data bytes of the serial frame being assembled; the parser resets before index 4,
	 * so only indexes 0 to 2 are ever filled.
	 */
	private int[] buff = new int[10];
	/**
	 * Keeps the serial reader loop running; destroyProximity clears it and startProximity sets it
	 * again before a new reader starts.
	 */
	private boolean threadFlag = true;
	private WebSocketConnection mConnection;
	private InputStream mInputStream;
	private OutputStream mOutputStream = null;
	private SharedPreferences mPrefs;
	private boolean isLuxContinuous = true;
	private boolean isFrequentBrightness = true;
	private int lastBrightness;
	private Logger logger;
	boolean isOpen = true;
	boolean isSerialPortOpen = true;
	private SensorManager sensorManager;
	private Sensor proximitySensor;
	private Sensor lightSensor;
	/**
	 * Lowest window brightness in the 0 to 1 range used by setBrightness; onStart recomputes it
	 * from the preference in thousandths, so the default 5 gives 0.005.
	 */
	float minBrightness = 0.005f;
	long dimmingTimeStart = 0L;
	long lastActivity = 0L;
	Timer timerProgress = null;
	Object timerDimmerLock = new Object();
	private SmdtManager smdtManager;
	private ActivityMainPresenter presenter;
	private int totalDimInDuration;

	/**
	 * Each preference reader returns its default when the key has never been stored.
	 */
	private boolean isAutomaticBrightness() {
		return mPrefs.getBoolean("automaticbrightness", false);
	}

	private boolean isSensorEnable() {
		return mPrefs.getBoolean("sensors", true);
	}

	private boolean isContinuousLuxEnable() {
		return mPrefs.getBoolean("lux", true);
	}

	private boolean isFrequentBrightness() {
		return mPrefs.getBoolean("frequentbrightness", true);
	}

	private boolean isSerialPanicModeOn() {
		return mPrefs.getBoolean("serialport", true);
	}

	/**
	 * Maps a lux reading to a band, e.g. 150 gives 40, 500 gives 60 and 20000 gives 80; 39000 and
	 * above, and also any negative value, fall through to the last branch and give 100.
	 */
	private LuxBrightnessRange luxBrightnessRange(int val) {
		if (0 <= val && val < 200)
			return LuxBrightnessRange.BRIGHTNESS_40;
		else if (200 <= val && val < 1000)
			return LuxBrightnessRange.BRIGHTNESS_60;
		else if (1000 <= val && val < 39000) {
			return LuxBrightnessRange.BRIGHTNESS_80;
		} else if (39001 <= val && val < 65535) {
			return LuxBrightnessRange.BRIGHTNESS_100;
		} else
			return LuxBrightnessRange.BRIGHTNESS_100;
	}

	/**
	 * Turns a band into a 0 to 255 system brightness, e.g. 60 percent gives (int)(60 * 255 / 100)
	 * = 153.
	 */
	private int luxBrightnessRangeToBrightness(LuxBrightnessRange luxRange) {
		switch (luxRange) {
		case BRIGHTNESS_40:
			return percentToBrightness(40);
		case BRIGHTNESS_60:
			return percentToBrightness(60);
		case BRIGHTNESS_80:
			return percentToBrightness(80);
		case BRIGHTNESS_100:
			return percentToBrightness(100);
		default:
			return percentToBrightness(100);
		}
	}

	/**
	 * The manual brightness preference is a percent string, so the default "80" becomes 204; a
	 * non-numeric value makes parseInt throw.
	 */
	private int getSettingBrightness() {
		return percentToBrightness(Integer.parseInt(mPrefs.getString("brightness", "80")));
	}

	/**
	 * The same percent conversion, so the default "5" gives 12; DimmerRunnable uses this as the
	 * floor it stops dimming at.
	 */
	private int getMinimumBrightness() {
		return percentToBrightness(Integer.parseInt(mPrefs.getString("minscreenbrightness", "5")));
	}

	/**
	 * Writes the system brightness on 0 to 255 and shows it in the overlay as a percent, e.g. 204
	 * is shown as 80; on other models nothing changes.
	 */
	private void adjustTeoBrightness(int brightness) {
		if (isMellatixTablet()) {
			Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
			overlayBrightness(brightnessToPercentage(brightness));
		}
	}

	/**
	 * Reads the current system brightness so onDestroy can put it back; if the setting is missing
	 * the result is 100.
	 */
	private int getLastBrightness() {
		try {
			return Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		return 100;
	}

	private void report(String str) {
		try {
			Toast.makeText(this, str, Toast.LENGTH_SHORT);
		} catch (Exception ex) {
			Log.d(TAG, ex.getMessage());
		}
	}

	private boolean adjustBrightnessByProximity() {
		return true;
	}

	/**
	 * Sets window brightness from a raw lux value through resolveBrightnessLevel; the proximity
	 * check here always passes.
	 */
	private void adjustBrightness(int lux_value) {
		if (adjustBrightnessByProximity()) {
			setBrightness(resolveBrightnessLevel(lux_value));
		}
	}

	/**
	 * The delay is in seconds. Removing any pending open first means repeated calls leave a single
	 * open scheduled, e.g. onResume asks for 3 seconds and a read failure asks for 30.
	 */
	private void startProximityWithDelay(int delay) {
		mHandlerOpeningPort.removeCallbacks(portOpeningRunnable);
		mHandlerOpeningPort.postDelayed(portOpeningRunnable, delay * SEC);
	}

	/**
	 * Four-inch tablets use the built-in sensors, so the serial port is opened only on the other
	 * tablet types.
	 */
	Runnable portOpeningRunnable = new Runnable() {
		@Override
		public void run() {
			if (isMellatixTablet() && DeviceUtils.detectTabletType(ActivityMain.this) != ProximityApplication.TabType.fourInchTab) {
				startProximity();
			}
		}
	};

	/**
	 * If getSerialPort throws, a new attempt is scheduled for 30 seconds later; on success the
	 * flag is set again and a reader thread is started on the port's input stream.
	 */
	private void startProximity() {
		mApplication = (ProximityApplication) getApplication();
		try {
			mSerialPort = mApplication.getSerialPort();
			overlayLastSerialPortTime(presenter.getUpTimes());
		} catch (Exception e) {
			e.printStackTrace();
			// The port did not open: try again later, as after a read error
			startProximityWithDelay(30);
			return;
		}
		threadFlag = true;
		uart_rx_thread();
	}

	private void reset() {
		try {
			mOutputStream.write(cmd_run_arduino);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cancels a pending port open, closes the stream and the port, and clears threadFlag so the
	 * reader loop exits after its current read; four-inch tablets have no serial port, so for them
	 * nothing happens.
	 */
	public void destroyProximity() {
		logger.appendLog(TAG + "-->destroyProximity", "destroyProximity");
		if (DeviceUtils.detectTabletType(this) != ProximityApplication.TabType.fourInchTab) {
			mHandlerOpeningPort.removeCallbacks(portOpeningRunnable);
			if (mInputStream != null) {
				try {
					mInputStream.close();
					mApplication.closeSerialPort();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			threadFlag = false;
		}
	}

	/**
	 * Models whose name contains "0002" get a proximity sensitivity default of 28 instead of 15 or
	 * 7.
	 */
	private boolean isWhiteTablet() {
		return android.os.Build.MODEL.contains("0002");
	}

	/**
	 * A case-insensitive search of the model name for either marker; a null model gives false.
	 */
	private boolean isMellatixTablet() {
		String modelNo = android.os.Build.MODEL;
		Log.e("ModelNo", modelNo);
		if (modelNo != null) {
			if (modelNo.toLowerCase().indexOf("mellatix") > -1) {
				return true;
			}
			if (modelNo.toLowerCase().indexOf("sibo") > -1) {
				return true;
			}
		}
		return false;
	}

	private boolean isSiboTablet() {
		String modelNo = android.os.Build.MODEL;
		if (modelNo != null) {
			if (modelNo.toLowerCase().indexOf("sibo") > -1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Asks the vendor manager to hide the status bar, and does nothing when the manager could not
	 * be created.
	 */
	private void adjustBars() {
		if (smdtManager != null) {
			smdtManager.smdtSetStatusBar(this.getApplicationContext(), false);
		}
	}

	/**
	 * The overlay is hidden unless the debugoverlay preference is set (see onResume); tapping the
	 * lux line opens the setup menu.
	 */
	private void initOverlay() {
		llDebugOverlay = (LinearLayout) findViewById(R.id.llDebugOverlay);
		tvLuxOverlay = (TextView) findViewById(R.id.tvLuxOverlay);
		tvProximityOverlay = (TextView) findViewById(R.id.tvProximityOverlay);
		tvBrightnessOverlay = (TextView) findViewById(R.id.tvBrightnessOverlay);
		tvAppStateOverlay = (TextView) findViewById(R.id.tvAppStateOverlay);
		tvActivityOverlay = (TextView) findViewById(R.id.tvActivityOverlay);
		tvUpTimeMillisOverlay = (TextView) findViewById(R.id.tvUpTimeMillis);
		tvMemUsedOverlay = (TextView) findViewById(R.id.tvMemUsed);
		tvLastSerialPortTime = (TextView) findViewById(R.id.tvSerialReconnection);
		tvLuxOverlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				launchSetupMenu();
			}
		});
	}

	/**
	 * Builds the screen according to the device type. Tablets with no host configured get an intro
	 * layout and return early, tablets with a host get the sibo_main layout, and other devices get
	 * the plain layout with wifi and battery icons. The WebView is configured only on the last two
	 * paths.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		if (DeviceUtils.detectTabletType(this) == ProximityApplication.TabType.fourInchTab) {
			if (Build.VERSION.SDK_INT >= 19) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			}
		}

		presenter = new ActivityMainPresenter(this);
		// mPrefs has to be assigned before setDefaultProximity, which reads from it.
		mPrefs = PreferenceManager.getDefaultSharedPreferences(ActivityMain.this);

		setDefaultProximity();

		smdtManager = SmdtManager.create(this);

		logger = new Logger();
		mContext = ActivityMain.this;
		mHandlerUpTime = new Handler();
		mHandlerMemory = new Handler();
		mHandlerOpeningPort = new Handler();
		// Starts the once-a-second uptime refresh; onDestroy removes it.
		updateUptimes();
		brightnessLevel = BrightnessLevel.getInstance();
		// Four-inch tablets read proximity and light through SensorManager, and onResume registers
		// the listeners; the other tablet types go through SerialPort watchdog setup instead.
		if (isMellatixTablet()) {
			if (DeviceUtils.detectTabletType(this) == ProximityApplication.TabType.fourInchTab) {
				sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
				lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
				proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
			} else {

				SerialPort.findWatchDogTimer();

				SerialPort.writeToFile("5", mContext);
				SerialPort.writeWatchdogd();
				SerialPort.readFromFile(mContext);
			}
		}
		// Retry page load if it fails
		retryPageLoad();

		setAppState(AppState.AWAKE);
		luxBrightnessRange = LuxBrightnessRange.BRIGHTNESS_80;
		// register handler and runnables
		dimmerHandler = new Handler();
		dimmerRunnable = new DimmerRunnable();
		blankHandler = new Handler();
		activityHandler = new Handler();
		hysteresisHandler = new Handler();
		lastBrightness = getLastBrightness();
		if (isMellatixTablet()) {
			String ip = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("ip", "0.0.0.0");
			if ("0.0.0.0".equals(ip)) {
				teoBrightness();
				setContentView(R.layout.sibo_intro);
				rlTouchController = (RelativeLayout) findViewById(R.id.rlTouchController);
				rlTouchController.setOnTouchListener(ActivityMain.this);
				initOverlay();
				updateUsedMemory();
				ImageView imageView = (ImageView) findViewById(R.id.ImageViewIntro);
				if (DeviceUtils.detectTabletType(this) == ProximityApplication.TabType.tenInchTab) {
					Log.e(TAG, "10 Inch tablet");
					imageView.setImageResource(R.drawable.sibo_intro_10_inch_panel);
				} else if (DeviceUtils.detectTabletType(this) == ProximityApplication.TabType.sevenInchTab) {
					Log.e(TAG, "7 Inch tablet");
					imageView.setImageResource(R.drawable.intro_7_inch_panel);
				} else if (DeviceUtils.detectTabletType(this) == ProximityApplication.TabType.fourInchTab) {
					imageView.setImageResource(R.drawable.intro_4_inch_panel);
				}
				// One exact build string hides the bars through a 5-second countdown; every other
				// build sends the HideStatus broadcast at once.
				if (DeviceUtils.detectTabletType(ActivityMain.this) == ProximityApplication.TabType.fourInchTab) {
					String buildNo = Build.VERSION.INCREMENTAL;
					if (buildNo.equalsIgnoreCase("eng.glorystar1.20180822.175951")) {
						hideBarsWithDelay(5000);
					} else {
						sendBroadcast(new Intent("com.glorystartech.HideStatus"));
					}
				}
				// Returning here leaves webview null, which is why onStart and onResume check it
				// before doing any page work.
				return;
			}
			setContentView(R.layout.sibo_main);
            initOverlay();
			updateUsedMemory();
			rlTouchController = (RelativeLayout) findViewById(R.id.rlTouchController);
			rlTouchController.setOnTouchListener(ActivityMain.this);
			// With false, defaults from the XML are written only for keys that have never been
			// set, so user choices survive.
			PreferenceManager.setDefaultValues(this, R.xml.sibo_preferences, false);
			smdtManager = SmdtManager.create(this);
			adjustBars();
			if (DeviceUtils.detectTabletType(ActivityMain.this) == ProximityApplication.TabType.fourInchTab) {
				String buildNo = Build.VERSION.INCREMENTAL;
				if (buildNo.equalsIgnoreCase("eng.glorystar1.20180822.175951")) {
					hideBarsWithDelay(5000);
				} else {
					sendBroadcast(new Intent("com.glorystartech.HideStatus"));
				}
			}
		} else {
			setContentView(R.layout.main);
			initOverlay();
			rlTouchController = (RelativeLayout) findViewById(R.id.rlTouchController);
			rlTouchController.setOnTouchListener(ActivityMain.this);
			PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
			iconWifi = (ImageView) findViewById(R.id.ImageViewMainWifi);
			iconBattery = (ImageView) findViewById(R.id.ImageViewMainBattery);
			teoBrightness();
		}
		webview = (WebView) findViewById(R.id.WebViewBrowser);
		progressbar = (ProgressBar) findViewById(R.id.ProgressBarMain);
		// The bar runs from 0 to 1000; loadHtml hides it before loading.
		progressbar.setMax(1000);
		progressbar.setIndeterminate(false);
		// Init vibrator
		myVib = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		// Default Settings
		webview.getSettings().setAllowFileAccess(false);
		webview.getSettings().setBuiltInZoomControls(true);
		if (DeviceUtils.detectTabletType(this) == ProximityApplication.TabType.fourInchTab) {
			webview.getSettings().setSupportZoom(false);
		}
		webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webview.getSettings().setJavaScriptEnabled(true);

		// Keep screen active
		webview.setKeepScreenOn(true);

		webview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		// Handle popup dialogs
		webview.setWebChromeClient(new WebChromeClient() {
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				new AlertDialog.Builder(ActivityMain.this).setTitle(getString(R.string.app_title)).setMessage(message)
						.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								result.confirm();
							}
						}).setCancelable(false).create().show();
				return true;
			}
		});

		webview.getSettings().setDomStorageEnabled(true);
		webview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webview.getSettings().setAllowFileAccess(true);

		// The page sees these objects as window.Mellatix and window.apprimo, and every
		// @JavascriptInterface method on them can be called from it.
		final InnerJS innerJS = new InnerJS();
		final ApprimoJs apprimoJs = new ApprimoJs();

		// Register InnerJS internal JavaScript Methods
		webview.addJavascriptInterface(innerJS, "Mellatix");
		webview.addJavascriptInterface(apprimoJs, "apprimo");

		webview.setWebViewClient(new WebViewClient() {
			// Opens every link inside this WebView, so navigation never leaves the app.
			@Override
			public boolean shouldOverrideUrlLoading(WebView viewCore, String url) {
				viewCore.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				Log.e("webview", "Url is: " + url);

				final String pinCode = mPrefs.getString("pincode", "");
				// The PIN goes only to the controller's own pages, not to a site that a link leads to
				Uri controller = Uri.parse(showURL);
				String origin = controller.getScheme() + "://" + controller.getEncodedAuthority() + "/";
				if (pinCode.isEmpty() || !url.regionMatches(true, 0, origin, 0, origin.length())) {
					return;
				}

				// From KitKat on, the page is first asked whether authenticate exists, and it is
				// called only when the answer is "true".
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					webview.evaluateJavascript("typeof authenticate === 'function';", new ValueCallback<String>() {
						@Override
						public void onReceiveValue(String value) {
							if (value.equals("true")) {
								String javaScript = "authenticate('" + escapeJs(pinCode) + "');";
								webview.evaluateJavascript(javaScript, null);
							}
						}
					});
				} else {
					// Older versions run the call as a javascript: URL, which is percent-decoded
					// first, so a % in the PIN is encoded as %25 to arrive unchanged.
					String javaScript = "if (typeof authenticate === 'function') { authenticate('" + escapeJs(pinCode).replace("%", "%25") + "'); }";
					webview.loadUrl("javascript:" + javaScript);
				}
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				if (handler != null) {
					// Cancels a load that meets a certificate error rather than going on with it.
					handler.cancel();
				} else {
					super.onReceivedSslError(view, null, error);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Log.e("PageError", "description");
				Log.e("PageError", "failingUrl" + errorCode);
				// Connect, host lookup and timeout errors set the flag that retryPageLoad polls;
				// other errors go to the default handling.
				switch (errorCode) {
				case ERROR_CONNECT:
				case WebViewClient.ERROR_HOST_LOOKUP:
				case WebViewClient.ERROR_TIMEOUT:
					pageLoadFailed = true;
					break;
				default:
					super.onReceivedError(view, errorCode, description, failingUrl);
					break;
				}
			}
		});
	}

	/**
	 * Written by the WebView callback and read and cleared by the timer thread.
	 */
	private Boolean pageLoadFailed = false;
	private Timer retryTimer = new Timer();

	/**
	 * Checks every 2000 ms, starting at once. A failure is reloaded on the UI thread, because
	 * WebView calls must run there, and the flag is cleared first so each failure causes one
	 * reload.
	 */
	private void retryPageLoad() {
		retryTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				if (pageLoadFailed) {
					Log.d(TAG, "run: Page reloading");
					pageLoadFailed = false;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							loadHtml();
						}
					});

				}
			}
		}, 0, 2000);
	}

	/**
	 * Marks the device as a ten-inch tablet when its smaller side is over 720 dp, e.g. 1280x800
	 * pixels at density 1.0 gives 800 dp, or when the model name matches exactly.
	 */
	private void setPort() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float actuallyWidth = metrics.widthPixels;
		float actuallyHeight = metrics.heightPixels;
		float density = metrics.density;
		float dpWidth = actuallyWidth / density;
		float dpHeight = actuallyHeight / density;
		float smallestWidth = Math.min(dpWidth, dpHeight);
		if (smallestWidth > 720 || Build.MODEL.equalsIgnoreCase("313-0003-MELLATIX")) {
			// this is a 10" tablet
			ProximityApplication.tabType = ProximityApplication.TabType.tenInchTab;
		}
	}

	/**
	 * Refreshes the memory overlay and posts itself again one second later, so the loop runs until
	 * onDestroy clears mHandlerMemory.
	 */
	private void updateUsedMemory() {
		overlayMemory(presenter.getAvailMemUsed());
		mHandlerMemory.postDelayed(new Runnable() {
			@Override
			public void run() {
				updateUsedMemory();
			}
		}, SEC);
	}

	private void updateUptimes() {
		overlayUpTime(presenter.getUpTimes());
		mHandlerUpTime.postDelayed(new Runnable() {
			@Override
			public void run() {
				updateUptimes();
			}
		}, SEC);
	}

	/**
	 * Applies the tablet preference defaults and hides the status bar on tablets other than the
	 * four-inch one; other devices are left unchanged.
	 */
	private void teoBrightness() {
		if (isMellatixTablet()) {
			if (DeviceUtils.detectTabletType(this) != ProximityApplication.TabType.fourInchTab) {
				PreferenceManager.setDefaultValues(this, R.xml.sibo_preferences, false);
				smdtManager = SmdtManager.create(this);
				adjustBars();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_PREFERENCES_ID, 0, getString(R.string.Settings)).setIcon(android.R.drawable.ic_menu_preferences);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_PREFERENCES_ID:
			launchSetupMenu();
			return true;
		}
		return false;
	}

	/**
	 * The same receiver handles connectivity, wifi state, supplicant and signal strength changes,
	 * so the icon follows any of them; onPause unregisters it.
	 */
	private void registerWifiReceiver() {
		final IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
		registerReceiver(networkReceiver, filter);
	}

	/**
	 * Broadcasts can arrive off the UI thread, so the icon update is moved onto it.
	 */
	private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {
			runOnUiThread(new Runnable() {
				public void run() {
					int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
					final int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);

					ImageView iconBattery = (ImageView) findViewById(R.id.ImageViewMainBattery);

					// Picks the icon by level band and charging state, e.g. level 45 while
					// charging falls in the under-50 band and shows bat030c.
					if (level < 10) {
						if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
							iconBattery.setImageResource(R.drawable.bat000c);
						} else {
							iconBattery.setImageResource(R.drawable.bat000);
						}
					} else if (level < 20) {
						if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
							iconBattery.setImageResource(R.drawable.bat010c);
						} else {
							iconBattery.setImageResource(R.drawable.bat010);
						}
					} else if (level < 30) {
						if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
							iconBattery.setImageResource(R.drawable.bat020c);
						} else {
							iconBattery.setImageResource(R.drawable.bat020);
						}
					} else if (level < 50) {
						if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
							iconBattery.setImageResource(R.drawable.bat030c);
						} else {
							iconBattery.setImageResource(R.drawable.bat030);
						}
					} else if (level < 75) {
						if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
							iconBattery.setImageResource(R.drawable.bat050c);
						} else {
							iconBattery.setImageResource(R.drawable.bat050);
						}
					} else if (level < 90) {
						if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
							iconBattery.setImageResource(R.drawable.bat075c);
						} else {
							iconBattery.setImageResource(R.drawable.bat075);
						}
					} else {
						if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
							iconBattery.setImageResource(R.drawable.bat100c);
						} else {
							iconBattery.setImageResource(R.drawable.bat100);
						}
					}
				}
			});
		}
	};

	/**
	 * Returns at once on layouts that have no wifi icon.
	 */
	private BroadcastReceiver networkReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, Intent intent) {
			runOnUiThread(new Runnable() {
				public void run() {
					if (iconWifi == null)
						return;

					ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					NetworkInfo mEthernet = connManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);

					WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
					if (wifiManager.isWifiEnabled() == false) {
						iconWifi.setImageResource(R.drawable.wifiairplain);
					} else {
						// A null SSID shows the no-connection icon; otherwise the RSSI decides the
						// bars.
						if (wifiManager.getConnectionInfo().getSSID() == null) {
							iconWifi.setImageResource(R.drawable.wifinoconnection);
						} else {
							// With 5 levels calculateSignalLevel returns 0 to 4, and each level
							// has its own icon case.
							wifiStrength = WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi(), 5);
							switch (wifiStrength) {
							case 0:
								iconWifi.setImageResource(R.drawable.wifi0);
								break;
							case 1:
								iconWifi.setImageResource(R.drawable.wifi1);
								break;
							case 2:
								iconWifi.setImageResource(R.drawable.wifi2);
								break;
							case 3:
								iconWifi.setImageResource(R.drawable.wifi3);
								break;
							case 4:
								iconWifi.setImageResource(R.drawable.wifi4);
								break;
							}
						}

					}
				}
			});
		}
	};

	boolean initiatedPageLoad = false;
	Timer timerStartPageLoad = null;

	/**
	 * Returns defValue when the text is not a base-10 integer, e.g. ("abc", 5) gives 5 and ("12",
	 * 5) gives 12.
	 */
	private int tryParseInt(String strValue, int defValue) {
		int iRet = defValue;
		try {
			iRet = Integer.parseInt(strValue, 10);
		} catch (NumberFormatException nfe) {
			// ignore
		}
		return iRet;
	}

	// Wifi signal level
	int wifiStrength = 0;

	/**
	 * Runs before onResume each time the activity becomes visible; it re-reads orientation and
	 * minimum brightness so changes made in settings take effect.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (webview == null)
			return;

		String urls = "";
		// Devices not covered by isMellatixTablet show a waiting page until loadHtml replaces it.
		if (!isMellatixTablet()) {
			urls = getString(R.string.WaitForWiFi);
			String wait = "<html><body style=\"background-color: #ffffff\"><br />" + "<center style=\"font-size: 20pt\">" + urls
					+ "<br />www.mellatix.dk</center></body></html>";
			webview.loadDataWithBaseURL(null, wait, "text/html", "utf-8", "about:blank");

		}

		// Disable keyguard
		KeyguardManager keyguardManager = ((KeyguardManager) getSystemService(Activity.KEYGUARD_SERVICE));
		KeyguardManager.KeyguardLock keyguardlock = keyguardManager.newKeyguardLock("MellatixRemote");
		keyguardlock.disableKeyguard();

		// Choose orientation
		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(ActivityMain.this);
		// With the lock set, "land" forces landscape and any other value portrait; without it the
		// sensor decides.
		if (myPrefs.getBoolean("orientationlock", false)) {
			String orientationChoice = myPrefs.getString("orientationchoice", "land");
			if (orientationChoice.equals("land")) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}

		// Minimum window brightness
		int minScreenBrightness = tryParseInt(myPrefs.getString("minscreenbrightness", "5"), 5);
		if (minScreenBrightness > 1000)
			minScreenBrightness = 1000;
		if (minScreenBrightness < 0)
			minScreenBrightness = 0;
		minBrightness = minScreenBrightness / 1000.0f;
	}

	/**
	 * Falls back to the text "Mellatix Control System" when no host is stored, and that text is
	 * passed on as the URI.
	 */
	private void startWebSocketConnection() {
		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(ActivityMain.this);
		String ip = myPrefs.getString("ip", "Mellatix Control System");
		startWebSocketConnection(ip);
	}

	// Escapes a value for use inside a single-quoted JavaScript string
	private static String escapeJs(String value) {
		if (value == null) {
			return "null";
		}
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}

	/**
	 * Keeps one connection object; while it is connected a second call returns without doing
	 * anything.
	 */
	private void startWebSocketConnection(final String wsuri) {
		if (mConnection == null) {
			mConnection = new WebSocketConnection();
		} else if (mConnection.isConnected()) {
			return;
		}

		Log.d(TAG, "IP: " + wsuri);

		try {

			// Each socket event is passed to a page function (WebSocketOnOpen, WebSocketOnMessage,
			// WebSocketOnClose), with text escaped so it stays inside the quoted argument.
			mConnection.connect(wsuri, new WebSocketHandler() {

				@Override
				public void onOpen() {
					Log.d(TAG, "Status: Connected to " + wsuri);
					webview.loadUrl("javascript:WebSocketOnOpen()");
				}

				@Override
				public void onTextMessage(String payload) {
					Log.d(TAG, "Got echo: " + payload);
					webview.loadUrl("javascript:WebSocketOnMessage('" + escapeJs(payload) + "')");
				}

				@Override
				public void onClose(int code, String reason) {
					Log.d(TAG, "Connection lost: " + reason);
					webview.loadUrl("javascript:WebSocketOnClose('" + code + "', '" + escapeJs(reason) + "')");
				}
			});
		} catch (WebSocketException e) {

			Log.d(TAG, e.toString());
		}
	}

	/**
	 * Dispatches an X key press, which dispatchKeyEvent treats as a request to open settings.
	 */
	private void fakeKeyDown() {
		KeyEvent kd = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_X);
		dispatchKeyEvent(kd);
	}

	/**
	 * On four-inch tablets this hides the bars, registers the built-in sensors and applies the
	 * rotation preference; other types schedule the serial port open 3 seconds later. After that
	 * it reloads proximity settings, wakes the screen, registers the icon receivers and loads the
	 * page.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (DeviceUtils.detectTabletType(this) == ProximityApplication.TabType.fourInchTab) {
			// The first launch in this process waits 5 seconds before hiding the bars, and that
			// countdown also loads the page; later resumes hide the bars at once.
			if (isLaunchedFirstTime) {
				hideBarsWithDelay(5000);
			} else {
				sendBroadcast(new Intent("com.glorystartech.HideStatus"));
			}

			if (sensorManager != null) {
				sensorManager.registerListener(proximityEventListener, proximitySensor, SensorManager.SENSOR_DELAY_FASTEST);
				sensorManager.registerListener(lightEventListener, lightSensor, SensorManager.SENSOR_DELAY_FASTEST);
			}
			// Rotation 0 gives landscape, 90 portrait and 270 reverse portrait; 180 leaves the
			// orientation unchanged. A non-numeric value makes parseInt throw.
			int rotation = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("orientation", "90"));
			switch (rotation) {
			case 0:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			case 90:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case 180:
				break;
			case 270:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				break;
			}
			// Marking the device awake here matters because awakeDevice reads this flag and it is
			// null until first set.
			setDeviceAwake(true);
		} else {
			startProximityWithDelay(3);
		}

		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		mEnableProximity = myPrefs.getBoolean("proximity", true);
		// The white-tablet default is 28 and the others 15, but setDefaultProximity has usually
		// stored a value already.
		mProximitySensitivity = Integer.parseInt(myPrefs.getString("proximitySensitivity", isWhiteTablet() ? "28" : "15"));

		boolean debugOverlay = myPrefs.getBoolean("debugoverlay", false);
		llDebugOverlay.setVisibility(debugOverlay ? View.VISIBLE : View.GONE);

		if (smdtManager != null)
			smdtManager.smdtSetStatusBar(this.getApplicationContext(), false);
		// Starts the idle timer and turns the backlight on, so each resume begins in the awake
		// state.
		performActivity();
		awakeDevice();
		if (webview == null)
			return;

		// Battery observer
		if (iconBattery != null) {
			registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			if (myPrefs.getBoolean("battery-icon", true)) {
				iconBattery.setVisibility(View.VISIBLE);
			} else {
				iconBattery.setVisibility(View.INVISIBLE);
			}
		}

		// Wifi observer
		if (iconWifi != null) {
			registerWifiReceiver();
			if (myPrefs.getBoolean("wifi-icon", true)) {
				iconWifi.setVisibility(View.VISIBLE);
			} else {
				iconWifi.setVisibility(View.INVISIBLE);
			}
		}

		// On a four-inch first launch the page is loaded by the bar-hiding countdown instead, so
		// it is not loaded twice.
		if (DeviceUtils.detectTabletType(this) != ProximityApplication.TabType.fourInchTab) {
			loadHtml();
		} else {
			if (!isLaunchedFirstTime) {
				loadHtml();
			}
		}
		// Lets blankRunnable and hysteresisRunnable act only while the activity is in the
		// foreground; onPause clears it.
		resumeState = true;
	}

	private boolean resumeState = true;

	private void loadHtml() {
		try {
			SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(ActivityMain.this);
			String ip = myPrefs.getString("ip", "Mellatix Control System");
			if (ip != null && !ip.isEmpty()) {
				ip = ip.replaceAll("[\r\n ]", ""); // Trim for bad characters
			}

			showURL = "http://" + ip + "/load.html?id=" + getUrlId();

			// Check cache
			if (myPrefs.getBoolean("clearcache", false)) {
				SharedPreferences.Editor editor = myPrefs.edit();
				editor.putBoolean("clearcache", false);
				editor.commit();
				webview.clearCache(false);
			}

			// The cache, disk files included, is cleared before every load, whatever the flag
			// says.
			webview.clearCache(true);

			progressbar.setVisibility(ProgressBar.GONE);

			webview.loadUrl(showURL);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Static, so the value survives the activity being recreated in the same process; the
	 * bar-hiding countdown sets it to false.
	 */
	private static Boolean isLaunchedFirstTime = true;

	/**
	 * The ticks do nothing; when the countdown ends it hides the bars and loads the page.
	 */
	private void hideBarsWithDelay(int millis) {
		new CountDownTimer(millis, SEC) {
			@Override
			public void onTick(long millisUntilFinished) {

			}

			public void onFinish() {
				isLaunchedFirstTime = false;
				sendBroadcast(new Intent("com.glorystartech.HideStatus"));
				loadHtml();
			}
		}.start();

	}

	public static void setAutoOrientationEnabled(Context context, boolean enabled) {
		Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, enabled ? 1 : 0);
	}

	/**
	 * "-8700" is only a sentinel for a key that was never stored. In that case the default becomes
	 * 28 on white tablets, otherwise 7 on four-inch tablets and 15 on the others.
	 */
	public void setDefaultProximity() {
		if (mPrefs.getString("proximitySensitivity", "-8700").equals("-8700")) {
			SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = myPrefs.edit();
			if (DeviceUtils.detectTabletType(this) == ProximityApplication.TabType.fourInchTab) {
				editor.putString("proximitySensitivity", isWhiteTablet() ? "28" : "7");
			} else {
				editor.putString("proximitySensitivity", isWhiteTablet() ? "28" : "15");
			}
			editor.commit();
		}

	}

	/**
	 * Closes the serial port and unregisters the receivers that onResume registered; the icon null
	 * checks match those in onResume, so each receiver is unregistered only after it was
	 * registered.
	 */
	@Override
	public void onPause() {
		if (isMellatixTablet()) {
			destroyProximity();
		}
		if (iconBattery != null) {
			unregisterReceiver(batteryReceiver);
		}
		if (iconWifi != null) {
			unregisterReceiver(networkReceiver);
		}
		resumeState = false;
		super.onPause();
	}

	/**
	 * Stops the serial reader and the sensors, cancels every pending dimmer, blank, activity and
	 * hysteresis callback along with the timers and refresh loops, and restores the system
	 * brightness read in onCreate.
	 */
	@Override
	public void onDestroy() {
		if (isMellatixTablet()) {
			destroyProximity();
			if (sensorManager != null) {
				sensorManager.unregisterListener(proximityEventListener);
				sensorManager.unregisterListener(lightEventListener);
			}
			if (DeviceUtils.detectTabletType(this) == ProximityApplication.TabType.fourInchTab) {
				// Four-inch tablets turn system auto-rotation back on when the activity is
				// destroyed.
				setAutoOrientationEnabled(this, true);
			}
		}
		removeDim();
		activityHandler.removeCallbacks(activityRunnable);
		hysteresisHandler.removeCallbacks(hysteresisRunnable);
		retryTimer.cancel();
		mHandlerUpTime.removeCallbacksAndMessages(null);
		mHandlerMemory.removeCallbacksAndMessages(null);
		adjustTeoBrightness(lastBrightness);
		super.onDestroy();
	}

	/**
	 * Cancels both the pending blank and the next dimming step, so no fade continues after this
	 * call.
	 */
	public void removeDim() {
		blankHandler.removeCallbacks(blankRunnable);
		dimmerHandler.removeCallbacks(dimmerRunnable);
	}

	/**
	 * Shows a closing message, opens the locked or the open setup screen depending on
	 * settingsprotected, and finishes this activity, so onPause and onDestroy run and release the
	 * port and timers.
	 */
	void launchSetupMenu() {
		String wait = "<html><body style=\"background-color: #000000\"><br/>" + "<center style=\"font-size: 20pt;color: #FFFFFF\">"
				+ getString(R.string.ClosingConnection) + "<br /></center></body></html>";
		if (webview != null) {
			webview.loadDataWithBaseURL(null, wait, "text/html", "utf-8", "about:blank");
		}

		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		if (myPrefs.getBoolean("settingsprotected", false)) {
			Intent i = new Intent(this, ActivitySetupMenuLock.class);
			startActivity(i);
		} else {
			Intent i = new Intent(this, ActivitySetupMenu.class);
			startActivity(i);
		}
		finish();
	}

	/**
	 * X and F1 both serve as the settings key.
	 */
	private boolean isGotoSettingsKey(KeyEvent event) {
		int keycode = event.getKeyCode();
		return keycode == KeyEvent.KEYCODE_X || keycode == KeyEvent.KEYCODE_F1;
	}

	private void handleKeyUp(KeyEvent event) {
		int keycode = event.getKeyCode();
		if (keycode == KeyEvent.KEYCODE_VOLUME_UP || keycode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			launchSetupMenu();
		}
	}

	/**
	 * Menu keys are swallowed. A settings key pressed down wakes the screen and opens settings,
	 * and its release is swallowed. Volume keys open settings on release. All other keys take the
	 * normal path.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		Log.d(TAG, "Dispatching key event");
		Log.e("KeyCode", event.getKeyCode() + "");
		if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
			return false;
		} else {

			switch (event.getAction()) {
			case KeyEvent.ACTION_DOWN:
				if (isGotoSettingsKey(event)) {
					performActivity();
					awakeDevice();
					launchSetupMenu();
					return false;
				}
				break;
			case KeyEvent.ACTION_UP:
				if (isGotoSettingsKey(event)) {
					return false;
				}
				handleKeyUp(event);
				break;
			}
			return super.dispatchKeyEvent(event);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Clamps the value to 1, takes the square root, e.g. 0.25 gives 0.5, raises it to
	 * minBrightness if it is lower, and sets it as the window brightness with the screen kept on.
	 */
	public void setBrightness(double brightness) {
		if (brightness > 1) {
			brightness = 1;
		}
		float rawColorValue;
		try {
			rawColorValue = (float) Math.sqrt(brightness);
			if (brightness == 1) {
				rawColorValue = 1;
			} else if (brightness == 0) {
				rawColorValue = 0;
			} else {
				Math.round(255.0 * rawColorValue);
			}
			try {
				float colorValue = rawColorValue;

				// Set minimum brightness
				if (rawColorValue < minBrightness) {
					colorValue = minBrightness;
				}

				// Set brightness
				WindowManager.LayoutParams params = getWindow().getAttributes();
				params.screenBrightness = colorValue;
				getWindow().setAttributes(params);

				// Update whether we should stay awake
				params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
				getWindow().setAttributes(params);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Compares the new accelerometer reading with the stored one; the pickup preference can turn
	 * the check off.
	 */
	public void onSensorChanged(SensorEvent event) {


		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (!myPrefs.getBoolean("activateonpickup", true))
			return;

		synchronized (this) {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

				// Euclidean distance between the readings; movement means distance * 10 >
				// pickupsensitivity, so with the default 10 a change of (0.6, 0.8, 0) gives
				// exactly 10 and does not count.
				double differencesSum = Math.sqrt(sqr(oldAcVals[0] - event.values[0]) + sqr(oldAcVals[1] - event.values[1])
						+ sqr(oldAcVals[2] - event.values[2]));

				int minimumImpulseToDetect = tryParseInt(myPrefs.getString("pickupsensitivity", "10"), 10);
				boolean movement = differencesSum * 10 > minimumImpulseToDetect;

				// Move the start point once a movement is detected
				if (movement) {
					oldAcVals[0] = event.values[0];
					oldAcVals[1] = event.values[1];
					oldAcVals[2] = event.values[2];
				}
			}
		}
	}

	/**
	 * Four bands of 16000 lux each, e.g. 20000 gives 0.5 and 50000 gives 1.0.
	 */
	private double resolveBrightnessLevel(int valueOfLuxLevel) {
		if (valueOfLuxLevel < 16000) {
			return 0.2;
		} else if (valueOfLuxLevel < 32000) {
			return 0.5;
		} else if (valueOfLuxLevel < 48000) {
			return 0.75;
		} else {
			return 1.0;
		}
	}

	private float sqr(float value) {
		return value * value;
	}

	/**
	 * Built-in proximity listener for four-inch tablets; it wakes the screen only from BLANK, so
	 * readings while awake change nothing but the overlay.
	 */
	SensorEventListener proximityEventListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			int currentValue = Math.round(event.values[0]);
			overlayProximity(currentValue);
			if (mEnableProximity) {
				// This sensor's scale is compared against nine times the stored sensitivity, e.g.
				// 7 gives a threshold of 63.
				int newSensitivity = mProximitySensitivity * 9;
				if (currentValue >= newSensitivity) {
					Log.e(TAG, currentValue + ":" + newSensitivity);
					if (appState == AppState.BLANK) {
						Log.e(TAG, "Proximity brightness");
						performActivity();
						logger.appendLog(TAG + "-->Proximity", currentValue + ":" + "mProximitySensitivity " + mProximitySensitivity);
						awakeDevice();
					}
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}
	};

	/**
	 * The built-in light sensor feeds the same band logic as the serial frames in mHandler.
	 */
	SensorEventListener lightEventListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			Log.e("onLightSensorChanged", "lightEventListener" + event.values[0]);
			LuxBrightnessRange newLuxBrightnessRange = luxBrightnessRange(Math.round(event.values[0]));
			overlayLux(Math.round(event.values[0]));
			// A band change restarts the 5-second wait, so a reading that flickers between bands
			// is applied only once it stays put.
			if (luxBrightnessRange != newLuxBrightnessRange) {
				luxBrightnessRange = newLuxBrightnessRange;
				hysteresisHandler.removeCallbacks(hysteresisRunnable);
				hysteresisHandler.postDelayed(hysteresisRunnable, HYSTERESIS_DELAY);
			}

		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}
	};

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * The last accelerometer reading accepted as the reference, in x, y, z order.
	 */
	float[] oldAcVals = new float[]{0, 0, 0};

	/**
	 * Reads the serial port one byte at a time on its own thread. 0xec restarts a frame, other
	 * bytes are stored in order, and 0xfb after exactly three data bytes sends the frame to
	 * mHandler.
	 */
	private void uart_rx_thread() {
		mInputStream = mSerialPort.getInputStream();
		uartThread = new Thread(new Runnable() {
			@Override
			public void run() {
				{
					int i = 0;
					while (threadFlag) {
						if (mInputStream != null) {
							try {
								int a = mInputStream.read();
								System.out.println(i + " : ---> data = " + a);
								// 0xec is checked first, so it is never stored as data.
								if (a == 0xec) {
									i = 0;
								} else if (a != 0xfb) {
									buff[i] = a;
									i++;
								} else if (i == 3) {
									// the frame goes with its message, so the next frame cannot overwrite it
									mHandler.obtainMessage(1, buff.clone()).sendToTarget();
									i = 0;
								}
								// A fourth data byte puts i at 4, and the frame is dropped.
								if (i > 3) {
									System.out.println("----> received format error");
									i = 0;
								}
							} catch (IOException e) {
								// A read error asks the UI thread to close the port and retry in
								// 30 seconds; the loop goes on until that clears threadFlag.
								mHandler.sendEmptyMessage(0);
								System.out.println("----> IOException");
								e.printStackTrace();
							}
						}
					}
				}
			}
		});

		uartThread.start();
	}

	/**
	 * Runs on the main thread. Message 0 is a serial read error and message 1 carries a parsed
	 * frame.
	 */
	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, "Message: " + msg.arg1 + " - " + msg.what);
			switch (msg.what) {
			case 0:
				destroyProximity();
				startProximityWithDelay(30);
				Log.e(TAG, "RX failed");
				break;
			case 1:
				int lux_value;
				int prox_value;
				int[] frame = (int[]) msg.obj;
				// Lux is big-endian across the first two bytes, e.g. 0x01 and 0x2c give 256 + 44 =
				// 300, which falls in band 60.
				lux_value = (frame[0] << 8 | (frame[1]));
				prox_value = frame[2];
				Log.e("sensor", lux_value + "  lux  |  " + prox_value + " ps");
				Log.e("automatic bright", isAutomaticBrightness() + ":::" + luxBrightnessRange.name());
				LuxBrightnessRange newLuxBrightnessRange = luxBrightnessRange(lux_value);

				ActivityMain.this.overlayLux(lux_value);
				if (luxBrightnessRange != newLuxBrightnessRange) {
					luxBrightnessRange = newLuxBrightnessRange;
					hysteresisHandler.removeCallbacks(hysteresisRunnable);
					hysteresisHandler.postDelayed(hysteresisRunnable, HYSTERESIS_DELAY);
				}
				int proximityValue = frame[2];
				overlayProximity(proximityValue);
				// The serial proximity byte is compared directly with the stored sensitivity, with
				// no factor of nine, and it wakes the screen only from BLANK.
				if (mEnableProximity && proximityValue >= mProximitySensitivity) {
					Log.e(TAG, proximityValue + ":" + mProximitySensitivity);
					if (appState == AppState.BLANK) {
						Log.e(TAG, "Proximity brightness");
						performActivity();
						logger.appendLog(TAG + "-->Proximity", proximityValue + ":" + "mProximitySensitivity " + mProximitySensitivity);
						awakeDevice();
					}
				}

				break;
			}
		}
	};

	/**
	 * Fires after the idle timeout; it switches to BLANK and fades out over dimmingduration
	 * seconds, ending in sleepDevice.
	 */
	Runnable blankRunnable = new Runnable() {
		@Override
		public void run() {
			Log.e("blankRunnable", "on run is called");
			// Skipped while paused or when blanking is turned off; the next activity sets a new
			// timer.
			if (resumeState && isBlankEnable()) {
				setAppState(AppState.BLANK);
				int dimmerTime = getDimmerTime();
				graduallyAdjustBrightness(dimmerTime, DimmerType.DECREMENTAL);
			}

		}
	};
	/**
	 * Brightness change per one-second step, computed by graduallyAdjustBrightness and set back to
	 * 0 whenever the state becomes AWAKE.
	 */
	int dimPerIteration = 0;

	private boolean isBlankEnable() {
		return mPrefs.getBoolean("blankenable", true);
	}

	/**
	 * Four-inch tablets turn the backlight off through a root shell write and record the device as
	 * asleep; the others call the vendor manager only when the LCD light is not already off. It
	 * returns true only when a change was made.
	 */
	private boolean sleepDevice() {
		if (DeviceUtils.detectTabletType(this) == ProximityApplication.TabType.fourInchTab) {
			try {
				Rootcommands.runRootCommand("echo 1 > /sys/class/backlight/rk28_bl/bl_power");
				setDeviceAwake(false);
				return true;
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		} else {
			if (smdtManager != null && smdtManager.smdtGetLcdLightStatus() != 0) {
				smdtManager.smdtSetLcdBackLight(0);
				return true;
			}
		}
		return false;
	}

	/**
	 * The reverse of sleepDevice. It returns true only when the backlight was actually switched
	 * on, and onTouch relies on that.
	 */
	private boolean awakeDevice() {
		if (DeviceUtils.detectTabletType(this) == ProximityApplication.TabType.fourInchTab) {
			try {
				if (!getDeviceAwake()) {
					Boolean isAwake = Rootcommands.runRootCommand("echo 0 > /sys/class/backlight/rk28_bl/bl_power");
					setDeviceAwake(true);
					return isAwake;
				}
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		} else {
			if (smdtManager != null && smdtManager.smdtGetLcdLightStatus() != 1) {
				smdtManager.smdtSetLcdBackLight(1);
				return true;
			}
		}
		return false;
	}

	/**
	 * Sets up a fade that DimmerRunnable runs one step per second; a fade-out starts at seconds
	 * steps and a fade-in at 1.
	 */
	private void graduallyAdjustBrightness(int seconds, DimmerType dimmerType) {
		Log.e("grllyAdjustBrightnes", "graduallyAdjustBrightness brightness");
		int desiredBrightness = getAdjustedBrightness();
		setDimmerType(dimmerType);
		// A fade-in counts up from its first step, a fade-out down from its last
		currentDimmingDuration = dimmerType == DimmerType.INCREMENTAL ? 1 : seconds;
		totalDimInDuration = seconds;
		// Worked example: target 204 (80 percent), minimum 12, 60 seconds gives (204 - 12) / 60 =
		// 3.2, cut to 3 per step.
		dimPerIteration = (int) (((desiredBrightness - getMinimumBrightness()) / (float) seconds));
		Log.e("dimPerIteration", dimPerIteration + "");
		dimmerHandler.removeCallbacks(dimmerRunnable);
		// Any fade already running is cancelled first, so only one chain of steps is posted.
		dimmerHandler.postDelayed(dimmerRunnable, SEC);
	}

	/**
	 * In seconds; a non-numeric value makes parseInt throw.
	 */
	private int getDimmerTime() {
		String dimmingTime = mPrefs.getString("dimmingduration", "60");
		return Integer.parseInt(dimmingTime);
	}

	/**
	 * A touch down on the overlay counts as activity; it is consumed only when it woke the
	 * backlight, so a tap on a dark screen wakes it without reaching the page.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (v.getId() == R.id.rlTouchController) {
				performActivity();
				if (awakeDevice()) {
					return true;
				}

			}
		}
		return false;
	}

	/**
	 * The shared wake path: restarts the idle timer, stops a fade-out, applies the target
	 * brightness, sets AWAKE and flashes the activity overlay.
	 */
	public void performActivity() {
		setBlankRunner();
		checkAndRemoveDimmer();
		adjustTeoBrightness(getAdjustedBrightness());
		setAppState(AppState.AWAKE);
		overlayActivity();
	}

	/**
	 * Automatic mode uses the current lux band and manual mode the brightness preference.
	 */
	private int getAdjustedBrightness() {
		int adjustedBrightness;
		if (isAutomaticBrightness()) {
			adjustedBrightness = luxBrightnessRangeToBrightness(luxBrightnessRange);
		} else {
			adjustedBrightness = getSettingBrightness();
		}
		return adjustedBrightness;
	}

	/**
	 * Only a fade running in BLANK is cancelled, so a fade-in started by Awake keeps going.
	 */
	private void checkAndRemoveDimmer() {
		if (appState == AppState.BLANK) {
			dimmerHandler.removeCallbacks(dimmerRunnable);
		}
	}

	/**
	 * The previous timer is removed first, so each activity moves the deadline instead of adding
	 * another one.
	 */
	private void setBlankRunner() {
		Log.e("setBlankRunner", "is called");
		blankHandler.removeCallbacks(blankRunnable);
		// Minutes times MIN, e.g. the default "10" gives 600000 ms.
		int waitDuration = MIN * Integer.parseInt(mPrefs.getString("blanktimeout", "10"));
		blankHandler.postDelayed(blankRunnable, waitDuration);
	}

	@Override
	public Context getContext() {
		return ActivityMain.this;
	}

	public void setDimmerType(DimmerType dimmerType) {
		this.dimmerType = dimmerType;
	}

	private void setAppState(AppState appState) {
		Log.e("setAppState", appState.name());
		this.appState = appState;
		switch (appState) {
		case AWAKE:
			// Awake and Blank both call this before graduallyAdjustBrightness, which then sets the
			// step size again.
			dimPerIteration = 0;
			break;
			case BLANK:
		}
		overlayAppState(appState);
	}

	private static final int cmd_run_arduino = 0XBF;

	/**
	 * Each run computes currentDimmingDuration * dimPerIteration as the brightness. A fade-out
	 * counts down and stops, sleeping the device at the floor, once the value is no longer above
	 * the minimum brightness. A fade-in counts up until it passes totalDimInDuration, or until the
	 * value goes above the target, in which case the target is applied instead.
	 */
	public class DimmerRunnable implements Runnable {
		@Override
		public void run() {
			/*
			 * Dimmer Runnable helps to calculate the time intervals for
			 * activating dimming
			 */

			int brightness = currentDimmingDuration * dimPerIteration;
			int  minBright= getMinimumBrightness();
			Log.e("C bright",""+brightness);
			// Fade-out trace with step 3 from 60: 180, 177 and so on down to 15; the next value,
			// 12, is not above the floor of 12, so the device sleeps and the brightness is set to
			// 12.
			if (dimmerType == DimmerType.DECREMENTAL) {
				currentDimmingDuration--;
				if (brightness >= 0 && brightness >  minBright) {
					adjustTeoBrightness(brightness);
					if (currentDimmingDuration > 0) {
						dimmerHandler.postDelayed(this, SEC);
					} else {
						currentDimmingDuration = 0;
						sleepDevice();
					}
				} else {
					currentDimmingDuration = 0;
					sleepDevice();
					adjustTeoBrightness(minBright);
				}
			} else {
				// Fade-in trace with step 3: 3, 6, 9 and so on, one step per second, for
				// totalDimInDuration steps.
				currentDimmingDuration++;
				if (brightness <=getAdjustedBrightness()) {
					adjustTeoBrightness(brightness);
					if (currentDimmingDuration <= totalDimInDuration) {
						dimmerHandler.postDelayed(this, SEC);
					} else {
						currentDimmingDuration = 0;
					}
				} else {
					adjustTeoBrightness(getAdjustedBrightness());
				}
			}
		}
	}

	public enum AppState {
		BLANK, AWAKE
	}

	public enum DimmerType {
		INCREMENTAL, DECREMENTAL
	}

	public enum LuxBrightnessRange {
		BRIGHTNESS_40, BRIGHTNESS_60, BRIGHTNESS_80, BRIGHTNESS_100
	}

	/**
	 * Three seconds after the last activity, overlayActivity's delayed post puts the placeholder
	 * text back.
	 */
	Runnable activityRunnable = new Runnable() {
		@Override
		public void run() {
			tvActivityOverlay.setText("Activity: .....");
		}
	};

	public void overlayLux(int lux) {
		if (tvLuxOverlay != null)
			tvLuxOverlay.setText("Lux: " + lux);
	}

	public void overlayUpTime(String upTime) {
		if (tvUpTimeMillisOverlay != null)
			tvUpTimeMillisOverlay.setText("Device Uptime: " + (upTime));
	}

	public void overlayProximity(int proximity) {
		if (tvProximityOverlay != null)
			tvProximityOverlay.setText("Proximity: " + proximity);
	}

	public void overlayBrightness(int brightness) {
		if (tvBrightnessOverlay != null)
			tvBrightnessOverlay.setText("Brightness: " + brightness);
	}

	public void overlayMemory(double mem) {
		if (tvMemUsedOverlay != null)
			tvMemUsedOverlay.setText("Memory Used by System: " + mem + " MB / " + presenter.getTotalMemUsed() + " MB");
	}

	public void overlayLastSerialPortTime(String time) {
		if (tvLastSerialPortTime != null)
			tvLastSerialPortTime.setText("Last Serial Port Reconnect time: " + time + " Reconnect Count: " + ProximityApplication.counter);
	}

	public void overlayAppState(AppState appState) {
		if (tvAppStateOverlay != null)
			tvAppStateOverlay.setText("AppState: " + appState.name());
	}

	/**
	 * Restarts the 3-second reset, so repeated activity keeps showing "Detected".
	 */
	public void overlayActivity() {
		tvActivityOverlay.setText("Activity: Detected");
		activityHandler.removeCallbacks(activityRunnable);
		activityHandler.postDelayed(activityRunnable, 3000);
	}

	private String getUrlId() {
		return PreferenceManager.getDefaultSharedPreferences(this).getString("url_id", "1");
	}

	public Boolean getDeviceAwake() {
		return isDeviceAwake;
	}

	public void setDeviceAwake(Boolean isDeviceAwake) {
		this.isDeviceAwake = isDeviceAwake;
	}

	/**
	 * Integer percent of a 0 to 255 value, e.g. 153 gives 60; percentToBrightness below does the
	 * reverse with truncation, e.g. 5 percent gives 12.
	 */
	private int brightnessToPercentage(int brightness) {
		return (int) (brightness * 100 / 255.0f);
	}

	private int percentToBrightness(int percent) {
		return (int) (percent * 255.0f / 100.0f);
	}

	Runnable backLightRunnable = new Runnable() {
		@Override
		public void run() {
			tvActivityOverlay.setText("Activity: .....");
		}
	};

	/**
	 * Applies the settled lux band only when awake, in automatic mode and in the foreground;
	 * otherwise the band waits in luxBrightnessRange until the next wake reads it.
	 */
	Runnable hysteresisRunnable = new Runnable() {
		@Override
		public void run() {
			boolean automatic = isAutomaticBrightness();
			if (appState == AppState.AWAKE && automatic && resumeState) {
				int brightness = luxBrightnessRangeToBrightness(luxBrightnessRange);
				logger.appendLog(TAG + "-->Lux", brightness + ":luxBrightnessRange " + String.valueOf(luxBrightnessRange));
				adjustTeoBrightness(brightness);
			}
		}
	};

	final int MENU_SETUP = 100;
	final int MENU_BACK = 101;
	final int MENU_PREFERENCES_ID = 102;
	final String html5cachedir = "/data/data/dk.mellatix.control.zuluu/cache";

	String showURL = "";
	boolean isNetworkStarted = false;

	/**
	 * Takes messages from a telnet read timer and sorts them by arg1. 1 hides the soft keyboard
	 * and 2 passes the text in obj to the page's DataReceived function as written, without quotes.
	 */
	private final Handler webHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, "Message: " + msg.arg1 + " - " + msg.what);

			try {
				switch (msg.arg1) {
				case 1: // Hide keypad
					if (webview != null) {
						Log.d("JML", "HIDE KEYBOARD");
						((Activity) webview.getContext()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					}
					return;
				case 2: // Read response
					String response = (String) msg.obj;
					if (webview != null)
						webview.loadUrl("javascript:DataReceived(" + response + ")");
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("JML", "Exception: " + e.getLocalizedMessage());
			}
		}
	};

	/**
	 * Page-facing calls under the name apprimo.
	 */
	public class ApprimoJs {
		@JavascriptInterface
		public void getSetting() {
			SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(ActivityMain.this);
			Intent i;
			if (myPrefs.getBoolean("settingsprotected", false)) {
				i = new Intent(ActivityMain.this, ActivitySetupMenuLock.class);
				startActivity(i);
			} else {
				i = new Intent(ActivityMain.this, ActivitySetupMenu.class);
				startActivity(i);
			}
			finish();

		}

		@JavascriptInterface
		public void savePincode(String pinCode) {
			SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(ActivityMain.this);
			myPrefs.edit().putString("pincode", pinCode).commit();

		}
	}

	/**
	 * Page-facing calls under the name Mellatix. Screen fades, vibration, cache, WebSocket and a
	 * set of telnet sessions keyed by host and port. The telnet methods return plain status
	 * strings such as "OK", "Not connected" and "Not supported", and "telnet" is the only type
	 * they accept.
	 */
	public class InnerJS {
		/**
		 * Device description parsed by SetDedicatedDeviceXML, where Connect looks up login names
		 * and passwords.
		 */
		private Document xmlDoc = null;
		byte[] buffer = new byte[256];
		/**
		 * Open telnet sessions, created on the first Connect; Connect turns down a host and port
		 * that is already open, so at most one entry matches each pair.
		 */
		List<TelnetWrapper> telnetConnections = null;

		@JavascriptInterface
		public boolean Blank(int dimmingDuration) {
			logger.appendLog(TAG + "-->Blank", "Blank");
			setAppState(AppState.BLANK);
			graduallyAdjustBrightness(dimmingDuration, DimmerType.DECREMENTAL);
			return true;
		}

		@JavascriptInterface
		public boolean Awake(int dimmingDuration) {
			logger.appendLog(TAG + "-->Awake", "Awake");
			setAppState(AppState.AWAKE);
			awakeDevice();
			graduallyAdjustBrightness(dimmingDuration, DimmerType.INCREMENTAL);
			return true;
		}

		@JavascriptInterface
		public String GetScreenSize() {
			int orientation = getResources().getConfiguration().orientation;
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				return webview.getWidth() + ";" + webview.getHeight();
			} else {
				return webview.getWidth() + ";" + webview.getHeight();
			}
		}

		@JavascriptInterface
		public int GetScreenHeight() {
			return webview.getHeight();
		}

		@JavascriptInterface
		public int GetScreenWidth() {
			return webview.getWidth();
		}

		@JavascriptInterface
		public void SetInputFocused(Boolean inputFocused) {
		}

		@JavascriptInterface
		public void InvalidateWebView() {
			try {
				webview.postInvalidateDelayed(220);
			} catch (Exception e) {

			}
		}

		@JavascriptInterface
		public void Log(String msg) {
			android.util.Log.d("JavaScript", msg);
		}

		@JavascriptInterface
		public void KeyPress(int keyCode, int length) {
			try {
				if (length > 0) {
					myVib.vibrate(length);
				}
			} catch (Exception ex) {
			}
		}

		@JavascriptInterface
		public void VibrateStart() {
			try {
				long[] mLong = { 50, 50 };
				myVib.vibrate(mLong, 0);
			} catch (Exception ex) {
			}
		}

		@JavascriptInterface
		public void VibrateStop() {
			try {
				myVib.cancel();
			} catch (Exception ex) {
			}
		}

		@JavascriptInterface
		public void ClearCache() {
			try {
				webview.clearCache(false);
				webview.clearCache(true);
			} catch (Exception ex) {
			}
		}

		@JavascriptInterface
		public boolean RunningInMellatixApp() {
			return true;
		}

		@JavascriptInterface
		public void WebSocketConnect(String ip) {
			android.util.Log.d(TAG, "StartWS");
			startWebSocketConnection(ip);
		}

		@JavascriptInterface
		public void WebSocketDisconnect() {
			android.util.Log.d(TAG, "DisconnectWS");
			if (mConnection != null && mConnection.isConnected()) {
				mConnection.disconnect();
			}
		}

		@JavascriptInterface
		public void WebSocketSend(String data) {
			android.util.Log.d(TAG, "SendWS: " + data);
			if (mConnection != null) {
				mConnection.sendTextMessage(data);
			}
		}

		private static final String TELNET_TYPE = "telnet";

		@JavascriptInterface
		public void SetDedicatedDeviceXML(String dedicatedDeviceXML) {
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				try {
					// Turns off external entities where the parser supports the features; if it
					// does not, parsing goes ahead with its defaults.
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (ParserConfigurationException e) {
					// Not every parser supports these features
				}
				xmlDoc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(dedicatedDeviceXML)));
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (FactoryConfigurationError e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		@JavascriptInterface
		public boolean IsConnected(String type, String ipAddress, int port) {
			if (type == "" || type == null) {
				return false;
			}
			if (ipAddress == "" || ipAddress == null) {
				return false;
			}
			if (port <= 0) {
				return false;
			}
			if (type.equalsIgnoreCase(TELNET_TYPE)) {
				if (telnetConnections == null) {
					return false;
				}
				for (TelnetWrapper t : telnetConnections) {
					if (t.getHost().contentEquals(ipAddress) && t.getPort() == port) {
						return true;
					}
				}

			} else {
				return false;
			}
			return false;
		}

		@JavascriptInterface
		public String Connect(String type, String ipAddress, int port, String expectedEndPromptOnSuccess, String expectedEndPromptOnFailure) {
			return this.Connect(type, ipAddress, port, "login:", "Password:", expectedEndPromptOnSuccess, expectedEndPromptOnFailure);
		}

		@JavascriptInterface
		public String Connect(String type, String ipAddress, int port, String loginEndPrompt, String passwordEndPrompt, String expectedEndPromptOnSuccess, String expectedEndPromptOnFailure) {

			if (type == "" || type == null) {
				return "Empty connection type";
			}
			if (ipAddress == "" || ipAddress == null) {
				return "Illegal parameter: IP address";
			}
			if (port <= 0) {
				return "Illegal parameter: port number. Must be 1 or higher.";
			}
			if (loginEndPrompt == "" || loginEndPrompt == null) {
				return "Illegal parameter: login prompt string.";
			}
			if (expectedEndPromptOnSuccess == "" || expectedEndPromptOnSuccess == null) {
				return "Illegal parameter: success end prompt string.";
			}
			if (expectedEndPromptOnFailure == "" || expectedEndPromptOnFailure == null) {
				return "Illegal parameter: bad login end prompt string.";
			}

			TelnetWrapper telnetConnection = null;
			try {
				if (type.equalsIgnoreCase(TELNET_TYPE)) {

					if (telnetConnections == null) {
						telnetConnections = new ArrayList<TelnetWrapper>();
					}
					for (TelnetWrapper t : telnetConnections) {
						if (t.getHost().contentEquals(ipAddress) && t.getPort() == port) {
							return "Already connected";
						}
					}

					telnetConnection = new TelnetWrapper();
					telnetConnection.SetPauseTimer(true);
					telnetConnection.connect(ipAddress, port);
					// The lookup result gives the user name at index 0 and the password at index
					// 1.
					String[] data = MellatixAndroidTools.getUsernameAndPassword(ipAddress, port, xmlDoc);
					String user_name = data[0];
					String user_password = data[1];

					// With an empty password only the user name is sent, and the password prompt
					// is not set.
					if (user_password.contentEquals("")) {
						telnetConnection.setLoginPrompt(loginEndPrompt);
						telnetConnection.login(user_name);
					} else {
						telnetConnection.setLoginPrompt(loginEndPrompt);
						telnetConnection.setPasswordPrompt(passwordEndPrompt);
						telnetConnection.login(user_name, user_password);
					}
					telnetConnection.SetIncomingCall(false);
					telnetConnection.SetOutgoingCall(false);
					telnetConnection.SetCallInProgress(false);
					telnetConnection.SetCallNumber("Unknown");

					// Both expected prompts are passed together, joined by "|", and the reply is
					// then checked for the failure prompt.
					String res = telnetConnection.waitfor(expectedEndPromptOnSuccess + "|" + expectedEndPromptOnFailure);
					if (res.contains(expectedEndPromptOnFailure)) { // not
																	// connected
						telnetConnection.disconnect();
						return "Not connected: Wrong username or password.";
					}
					// Only a successful login is added to the list, so a failed one can be tried
					// again with the same host and port.
					telnetConnections.add(telnetConnection);
					telnetConnection.SetPauseTimer(true);
					// From here on incoming data reaches the page as webHandler messages with arg1
					// 2.
					telnetConnection.StartReadEventTimer(webview, webHandler);
					return "Connected";

				}// end if

				else {
					return "Not supported";
				}
			} // end try
			catch (IOException ex) {
				ex.printStackTrace();
				// a login that failed leaves no open socket behind
				if (telnetConnection != null) {
					try {
						telnetConnection.disconnect();
					} catch (IOException ioException) {
						ioException.printStackTrace();
					}
				}
				return "Not connected: " + ex.getLocalizedMessage();
			}
		}// end Connect.

		@JavascriptInterface
		public String Close(String type, String ipAddress, int port, String quitCommandString) {
			if (type == "" || type == null) {
				return "Empty connection type";
			}
			if (ipAddress == "" || ipAddress == null) {
				return "Empty IP address";
			}
			if (port <= 0) {
				return "Illegal port number. Must be 1 or higher.";
			}
			if (type.equalsIgnoreCase(TELNET_TYPE)) {

				if (telnetConnections == null) {
					return "Not connected";
				}
				boolean cls = false;
				TelnetWrapper tw = null;
				for (TelnetWrapper t : telnetConnections) {
					if (t.getHost().contentEquals(ipAddress) && t.getPort() == port) {
						cls = true;
						tw = t;

						try {
							t.StopReadEventTimer();
							if (quitCommandString != null && quitCommandString != "") {
								// The prompt is cleared first so that send returns without waiting
								// for a reply after the quit command.
								t.setPrompt(null);
								t.send(quitCommandString);
							}
						} catch (IOException ioException) {
							ioException.printStackTrace();
						}

						try {
							t.disconnect();
						} catch (IOException ioException) {
							ioException.printStackTrace();
						}
					}
				}
				if (cls) {
					if (tw != null) {
						telnetConnections.remove(tw);
					}
					return "Disconnected";
				} else {
					return "Not connected";
				}
			} // end if
			else {
				return "Not supported";
			}
		}

		@JavascriptInterface
		public String SetPrompt(String type, String ipAddress, int port, String prompt) {
			if (type == "" || type == null)
				return "Empty connection type";
			if (ipAddress == "" || ipAddress == null)
				return "Empty IP address";
			if (port <= 0)
				return "Illegal port number. Must be 1 or higher.";
			if (type.equalsIgnoreCase(TELNET_TYPE)) {
				if (telnetConnections == null) {
					return "Not connected";
				}
				for (TelnetWrapper t : telnetConnections) {
					if (t.getHost().contentEquals(ipAddress) && t.getPort() == port) {
						t.setPrompt(prompt);
						return "OK";
					}
				}
			} // end if-telnet
			else {
				return "Not supported";
			}
			return "Not connected";
		}

		@JavascriptInterface
		public String Send(String type, String ipAddress, int port, String command) {
			if (type == "" || type == null)
				return "Empty connection type";
			if (ipAddress == "" || ipAddress == null)
				return "Empty IP address";
			if (port <= 0)
				return "Illegal port number. Must be 1 or higher.";
			if (command == "" || command == null)
				return "Empty command";
			android.util.Log.d("TelnetSend", "Command: " + command);
			if (type.equalsIgnoreCase(TELNET_TYPE)) {
				if (telnetConnections == null) {
					return "Not connected";
				}
				for (TelnetWrapper t : telnetConnections) {
					if (t.getHost().contentEquals(ipAddress) && t.getPort() == port) {
						String readResponseUntil = t.getPrompt();
						if (readResponseUntil == null || readResponseUntil.isEmpty())
							return "Prompt not set. Please use overloaded method or call TelnetSetPrompt method prior to this method.";
						return Send(type, ipAddress, port, command, readResponseUntil);
					}
				}
				return "Not connected";
			} // end if-telnet
			else
				return "Not supported";
		}

		@JavascriptInterface
		public String Send(String type, String ipAddress, int port, String command, String readResponseUntil) {
			if (type == "" || type == null)
				return "Empty connection type";
			if (ipAddress == "" || ipAddress == null)
				return "Empty IP address";
			if (port <= 0)
				return "Illegal port number. Must be 1 or higher.";
			if (command == "" || command == null)
				return "Empty command";
			if ("".equals(readResponseUntil))
				return "Empty readResponseUntil";

			try {
				if (type.equalsIgnoreCase(TELNET_TYPE)) {
					if (telnetConnections == null) {
						return "Not connected";
					}
					for (TelnetWrapper t : telnetConnections) {
						if (t.getHost().contentEquals(ipAddress) && t.getPort() == port) {

							// The read timer is paused during the exchange and released
							// afterwards, so the reply comes back here instead of going to the
							// page.
							t.SetPauseTimer(true);

							// The prompt set here stays on the session, so later four-argument
							// Send calls use it too.
							t.setPrompt(readResponseUntil);
							String retVal = t.send(command);
							if (retVal == null) {
								retVal = "null";
							}
							t.SetPauseTimer(false);
							return retVal;
						}
					}

				} // end if-telnet
				else {
					return "Not supported";
				}
				return "Not connected";
			} // end try
			catch (java.io.IOException ex) {
				ex.printStackTrace();
				return "Send error: \r\n" + ex.getLocalizedMessage();
			}
		}// end Send func

		@JavascriptInterface
		public String ClearInputBuffer(String type, String ipAddress, int port) {
			if (type == "" || type == null)
				return "Empty connection type";
			if (ipAddress == "" || ipAddress == null)
				return "Empty IP address";
			if (port <= 0)
				return "Illegal port number. Must be 1 or higher.";
			if (type.equalsIgnoreCase(TELNET_TYPE)) {
				if (telnetConnections == null) {
					return "Not connected";
				}
				for (TelnetWrapper t : telnetConnections) {
					if (t.getHost().contentEquals(ipAddress) && t.getPort() == port) {
						t.ClearInputBuffer();
						return "OK";
					}
				}
				return "Not connected";
			} // end if-telnet
			else {
				return "Not supported";
			}
		}

		@JavascriptInterface
		public String SetPauseEventTimer(String type, String ipAddress, int port, boolean paused) {
			if (type == "" || type == null)
				return "Empty connection type";
			if (ipAddress == "" || ipAddress == null)
				return "Empty IP address";
			if (port <= 0)
				return "Illegal port number. Must be 1 or higher.";
			if (type.equalsIgnoreCase(TELNET_TYPE)) {
				if (telnetConnections == null) {
					return "Not connected";
				}
				for (TelnetWrapper t : telnetConnections) {
					if (t.getHost().contentEquals(ipAddress) && t.getPort() == port) {

						t.SetPauseTimer(paused);
						return "OK";
					}
				}
				return "Not connected";
			}// end if-telnet
			else {
				return "Not supported";
			}
		}

		@JavascriptInterface
		public String SetCallInProgress(String type, String ipAddress, int port, boolean val) {
			if (type == "" || type == null)
				return "Empty connection type";
			if (ipAddress == "" || ipAddress == null)
				return "Empty IP address";
			if (port <= 0)
				return "Illegal port number. Must be 1 or higher.";
			if (type.equalsIgnoreCase(TELNET_TYPE)) {
				if (telnetConnections == null) {
					return "Not connected";
				}
				for (TelnetWrapper t : telnetConnections) {
					if (t.getHost().contentEquals(ipAddress) && t.getPort() == port) {

						t.SetCallInProgress(val);
						return "OK";
					}
				}
				return "Not connected";
			}// end if-telnet
			else {
				return "Not supported";
			}
		}

		@JavascriptInterface
		public String SetIncomingCall(String type, String ipAddress, int port, boolean val) {
			if (type == "" || type == null)
				return "Empty connection type";
			if (ipAddress == "" || ipAddress == null)
				return "Empty IP address";
			if (port <= 0)
				return "Illegal port number. Must be 1 or higher.";
			if (type.equalsIgnoreCase(TELNET_TYPE)) {
				if (telnetConnections == null) {
					return "Not connected";
				}
				for (TelnetWrapper t : telnetConnections) {
					if (t.getHost().contentEquals(ipAddress) && t.getPort() == port) {

						t.SetIncomingCall(val);
						return "OK";
					}
				}
				return "Not connected";
			}// end if-telnet
			else {
				return "Not supported";
			}
		}

		@JavascriptInterface
		public String SetOutgoingCall(String type, String ipAddress, int port, boolean val) {
			if (type == null || "".equals(type))
				return "Empty connection type";
			if (ipAddress == null || "".equals(ipAddress))
				return "Empty IP address";
			if (port <= 0)
				return "Illegal port number. Must be 1 or higher.";
			if (type.equalsIgnoreCase(TELNET_TYPE)) {
				if (telnetConnections == null) {
					return "Not connected";
				}
				for (TelnetWrapper t : telnetConnections) {
					if (t.getHost().contentEquals(ipAddress) && t.getPort() == port) {

						t.SetOutgoingCall(val);
						return "OK";
					}
				}
				return "Not connected";
			}// end if-telnet
			else {
				return "Not supported";
			}
		}

		@JavascriptInterface
		public String SetCallNumber(String type, String ipAddress, int port, String callNumber) {
			if (type == "" || type == null)
				return "Empty connection type";
			if (ipAddress == "" || ipAddress == null)
				return "Empty IP address";
			if (port <= 0)
				return "Illegal port number. Must be 1 or higher.";
			if (type.equalsIgnoreCase(TELNET_TYPE)) {
				if (telnetConnections == null) {
					return "Not connected";
				}
				for (TelnetWrapper t : telnetConnections) {
					if (t.getHost().contentEquals(ipAddress) && t.getPort() == port) {

						t.SetCallNumber(callNumber);
						return "OK";
					}
				}
				return "Not connected";
			}// end if-telnet
			else {
				return "Not supported";
			}
		}

		@JavascriptInterface
		public String SetPhonebook(String type, String ipAddress, int port, String phonebook) {
			if (type == "" || type == null)
				return "Empty connection type";
			if (ipAddress == "" || ipAddress == null)
				return "Empty IP address";
			if (port <= 0)
				return "Illegal port number. Must be 1 or higher.";
			if (type.equalsIgnoreCase(TELNET_TYPE)) {
				if (telnetConnections == null) {
					return "Not connected";
				}
				for (TelnetWrapper t : telnetConnections) {
					if (t.getHost().contentEquals(ipAddress) && t.getPort() == port) {

						t.SetPhonebook(phonebook);
						return "OK";
					}
				}
				return "Not connected";
			}// end if-telnet
			else {
				return "Not supported";
			}
		}

		@JavascriptInterface
		public String setCallLog(String type, String ipAddress, int port, String callLog) {
			if (type == null || type.isEmpty()) {
				return "Empty connection type";
			}
			if (ipAddress == null || ipAddress.isEmpty()) {
				return "Empty IP address";
			}
			if (port <= 0) {
				return "Illegal port number. Must be 1 or higher.";
			}
			if (type.equalsIgnoreCase(TELNET_TYPE)) {
				if (telnetConnections == null) {
					return "Not connected";
				}
				for (TelnetWrapper t : telnetConnections) {
					if (t.getHost().contentEquals(ipAddress) && t.getPort() == port) {

						t.SetCallLog(callLog);
						return "OK";
					}
				}
				return "Not connected";
			}// end if-telnet
			else {
				return "Not supported";
			}
		}

		@JavascriptInterface
		public boolean GetCallInProgress(String type, String ipAddress, int port) {
			if (type == "" || type == null)
				return false;
			if (ipAddress == "" || ipAddress == null)
				return false;
			if (port <= 0)
				return false;
			if (type.equalsIgnoreCase(TELNET_TYPE)) {
				if (telnetConnections == null) {
					return false;
				}
				for (TelnetWrapper t : telnetConnections) {
					if (t.getHost().contentEquals(ipAddress) && t.getPort() == port) {
						return t.GetCallInProgress();
					}
				}

			} else {
				return false;
			}
			return false;

		}// end func

		@JavascriptInterface
		public boolean GetIncomingCall(String type, String ipAddress, int port) {
			if (type == "" || type == null)
				return false;
			if (ipAddress == "" || ipAddress == null)
				return false;
			if (port <= 0)
				return false;
			if (type.equalsIgnoreCase(TELNET_TYPE)) {
				if (telnetConnections == null) {
					return false;
				}
				for (TelnetWrapper t : telnetConnections) {
					if (t.getHost().contentEquals(ipAddress) && t.getPort() == port) {
						return t.GetIncomingCall();
					}
				}
			} else {
				return false;
			}
			return false;

		}// end func

		@JavascriptInterface
		public boolean GetOutgoingCall(String type, String ipAddress, int port) {
			if (type == "" || type == null)
				return false;
			if (ipAddress == "" || ipAddress == null)
				return false;
			if (port <= 0)
				return false;
			if (type.equalsIgnoreCase(TELNET_TYPE)) {
				if (telnetConnections == null) {
					return false;
				}
				for (TelnetWrapper t : telnetConnections) {
					if (t.getHost().contentEquals(ipAddress) && t.getPort() == port) {
						return t.GetOutgoingCall();
					}
				}
			} else {
				return false;
			}
			return false;

		}// end func

		@JavascriptInterface
		public String GetCallNumber(String type, String ipAddress, int port) {
			if (type == "" || type == null)
				return "Empty connection type";
			if (ipAddress == "" || ipAddress == null)
				return "Empty IP address";
			if (port <= 0)
				return "Illegal port number. Must be 1 or higher.";
			if (type.equalsIgnoreCase(TELNET_TYPE)) {
				if (telnetConnections == null) {
					return "Not connected";
				}
				for (TelnetWrapper t : telnetConnections) {
					if (t.getHost().contentEquals(ipAddress) && t.getPort() == port) {
						return t.GetCallNumber();
					}
				}
				return "Not connected";
			} else {
				return "Not supported";
			}
		}// end func

		@JavascriptInterface
		public String GetPhonebook(String type, String ipAddress, int port) {
			if (type == "" || type == null)
				return "Empty connection type";
			if (ipAddress == "" || ipAddress == null)
				return "Empty IP address";
			if (port <= 0)
				return "Illegal port number. Must be 1 or higher.";
			if (type.equalsIgnoreCase(TELNET_TYPE)) {
				if (telnetConnections == null) {
					return "Not connected";
				}
				for (TelnetWrapper t : telnetConnections) {
					if (t.getHost().contentEquals(ipAddress) && t.getPort() == port) {
						return t.GetPhonebook();
					}
				}
				return "Not connected";
			} else {
				return "Not supported";
			}
		}// end func

		@JavascriptInterface
		public String GetCallLog(String type, String ipAddress, int port) {
			if (type == "" || type == null)
				return "Empty connection type";
			if (ipAddress == "" || ipAddress == null)
				return "Empty IP address";
			if (port <= 0)
				return "Illegal port number. Must be 1 or higher.";
			if (type.equalsIgnoreCase(TELNET_TYPE)) {
				if (telnetConnections == null) {
					return "Not connected";
				}
				for (TelnetWrapper t : telnetConnections) {
					if (t.getHost().contentEquals(ipAddress) && t.getPort() == port) {
						return t.GetCallLog();
					}
				}
				return "Not connected";
			} else {
				return "Not supported";
			}
		}// end func

	}// end innerjs class

}
