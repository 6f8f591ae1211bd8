package dk.mellatix.control.zuluu;

import static dk.mellatix.control.zuluu.TestSupport.idle;
import static dk.mellatix.control.zuluu.TestSupport.mainController;
import static dk.mellatix.control.zuluu.TestSupport.mellatix;
import static dk.mellatix.control.zuluu.TestSupport.prefs;
import static dk.mellatix.control.zuluu.TestSupport.startMain;
import static dk.mellatix.control.zuluu.TestSupport.waitFor;
import static dk.mellatix.control.zuluu.TestSupport.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVibrator;

/** What the page asks of the app through its bridge objects, and page load errors and alerts. */
@RunWith(RobolectricTestRunner.class)
public class PageBridgeTest {
	private static final String PAGE = "http://127.0.0.1/load.html?id=1";

	private static ActivityMain start() throws Exception {
		prefs().edit().putString("ip", "127.0.0.1").commit();
		return startMain("robolectric");
	}

	@Test
	public void savedPinIsHandedToThePageWhenItHasLoadedAndGetSettingOpensTheSettings() throws Exception {
		ActivityMain activity = start();
		WebView webView = webView(activity);
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// With no pincode saved, a finished load of the app's own page evaluates no script.
		client.onPageFinished(webView, PAGE);
		assertNull(shadowOf(webView).getLastEvaluatedJavascript());

		ActivityMain.ApprimoJs apprimo = (ActivityMain.ApprimoJs) shadowOf(webView).getJavascriptInterface("apprimo");
		apprimo.savePincode("12'34");
		assertEquals("12'34", prefs().getString("pincode", null));
		// A saved pin is offered only when the finished page is the app's own; a load finishing at
		// another URL evaluates nothing.
		client.onPageFinished(webView, "http://other.example/login.html");
		assertNull(shadowOf(webView).getLastEvaluatedJavascript());
		client.onPageFinished(webView, PAGE);
		assertEquals("typeof authenticate === 'function';", shadowOf(webView).getLastEvaluatedJavascript());
		// The page's check answers true, so the pin is passed to authenticate with its quote
		// escaped: 12'34 becomes '12\'34'.
		shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
		assertEquals("authenticate('12\\'34');", shadowOf(webView).getLastEvaluatedJavascript());

		apprimo.getSetting();
		assertEquals(ActivitySetupMenu.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void connectionErrorsReloadThePageAndOtherErrorsDoNot() throws Exception {
		prefs().edit().putString("ip", "127.0.0.1").commit();
		ActivityController<ActivityMain> controller = mainController("robolectric");
		ActivityMain activity = controller.get();
		WebView webView = webView(activity);
		WebViewClient client = shadowOf(webView).getWebViewClient();
		for (int error : new int[] { WebViewClient.ERROR_CONNECT, WebViewClient.ERROR_HOST_LOOKUP, WebViewClient.ERROR_TIMEOUT }) {
			// Loading about:blank first makes a reload of PAGE show up as a change of the last
			// loaded URL.
			webView.loadUrl("about:blank");
			client.onReceivedError(webView, error, "failed", PAGE);
			assertTrue(waitFor(() -> PAGE.equals(shadowOf(webView).getLastLoadedUrl())));
		}

		webView.loadUrl("about:blank");
		client.onReceivedError(webView, WebViewClient.ERROR_FILE_NOT_FOUND, "missing", PAGE);
		// 2.5 seconds of real time, followed by a run of what the main looper has due, give any
		// delayed reload its chance to appear; the URL must still be about:blank.
		Thread.sleep(2500);
		idle(0);
		assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());

		// a closed screen retries nothing
		controller.pause().stop().destroy();
		// After destroy, even a connection error is not retried.
		client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "failed", PAGE);
		Thread.sleep(2500);
		idle(0);
		assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void pageAlertIsANativeDialogWhoseOkConfirmsIt() throws Exception {
		ActivityMain activity = start();
		boolean[] confirmed = { false };
		JsResult result = new JsResult(r -> confirmed[0] = r.getResult());
		// Returning true tells the WebView that the app shows the alert itself.
		assertTrue(shadowOf(webView(activity)).getWebChromeClient().onJsAlert(webView(activity), PAGE, "Door open", result));

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Door open", shadowOf(dialog).getMessage());
		assertEquals(activity.getString(R.string.app_title), shadowOf(dialog).getTitle());
		// OK confirms the JsResult, which reports true to the receiver given to it.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertTrue(confirmed[0]);
	}

	@Test
	public void screenSizeVibrationCacheAndAppCheck() throws Exception {
		ActivityMain activity = start();
		WebView webView = webView(activity);
		ActivityMain.InnerJS js = mellatix(activity);
		// Robolectric's WebView keeps a zero frame in layout: it gets the frame a layout would give it
		webView.setLeft(0);
		webView.setRight(320);
		webView.setTop(0);
		webView.setBottom(470);
		// The size is reported as width;height taken from the view's frame, here 320 and 470.
		assertEquals("320;470", js.GetScreenSize());
		assertEquals(320, js.GetScreenWidth());
		assertEquals(470, js.GetScreenHeight());

		ShadowVibrator vibrator = shadowOf((Vibrator) activity.getSystemService(Vibrator.class));
		// KeyPress vibrates for the duration in its second argument, here 40 ms.
		js.KeyPress(13, 40);
		assertEquals(40, vibrator.getMilliseconds());
		js.VibrateStart();
		// The pattern waits 50 ms and then vibrates 50 ms. It repeats from index 0, so it keeps
		// going until VibrateStop cancels it.
		assertArrayEquals(new long[] { 50, 50 }, vibrator.getPattern());
		assertEquals(0, vibrator.getRepeat());
		js.VibrateStop();
		assertTrue(vibrator.isCancelled());

		js.ClearCache();
		// ClearCache empties the WebView cache including its disk files.
		assertTrue(shadowOf(webView).didClearCacheIncludeDiskFiles());
		assertTrue(js.RunningInMellatixApp());
	}
}
