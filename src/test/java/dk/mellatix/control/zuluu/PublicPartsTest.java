package dk.mellatix.control.zuluu;

import static dk.mellatix.control.zuluu.TestSupport.idle;
import static dk.mellatix.control.zuluu.TestSupport.prefs;
import static dk.mellatix.control.zuluu.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import de.mud.ssh.Cipher;

import dk.mellatix.control.zuluu.utils.dialogutils.DialogUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The public parts that the app does not call itself, each through its public calls. */
@RunWith(RobolectricTestRunner.class)
public class PublicPartsTest {
	/**
	 * Request path to response body for GET requests. It is a concurrent map because the server
	 * answers on its own thread while the test writes to it.
	 */
	private final Map<String, byte[]> pages = new ConcurrentHashMap<>();
	/**
	 * Each POST body in arrival order, as UTF-8 text. Copy-on-write lets the test and server
	 * threads both use it.
	 */
	private final List<String> posts = new CopyOnWriteArrayList<>();
	private HttpServer server;

	/** A web server on 127.0.0.1 that serves pages and keeps the bodies posted to it. */
	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port; a backlog of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// A POST always gets an empty 200 answer, and its body is recorded. A GET for a path
			// missing from pages gets a 404 with no body, since -1 as the length means none.
			byte[] body = exchange.getRequestMethod().equals("POST") ? new byte[0] : pages.get(exchange.getRequestURI().getPath());
			if (body != null && exchange.getRequestMethod().equals("POST")) {
				posts.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
			}
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private String host() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	private static String read(ParcelFileDescriptor file) throws Exception {
		// Closing the AutoCloseInputStream also closes the descriptor, so each read releases its
		// file handle.
		try (ParcelFileDescriptor.AutoCloseInputStream in = new ParcelFileDescriptor.AutoCloseInputStream(file)) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	@Test
	public void cipherNoneRoundTripsAndAnUnknownCipherIsNull() {
		// With a key set, NONE returns the bytes unchanged, including a value above 127. An
		// unsupported name gives null rather than an exception.
		Cipher none = Cipher.getInstance("NONE");
		none.setKey("ignored");
		byte[] data = { 1, 2, 3, (byte) 200 };
		assertArrayEquals(data, none.decrypt(none.encrypt(data)));
		assertNull(Cipher.getInstance("Blowfish"));
	}

	@Test
	public void cacheManagerLoadsEachUrlOfTheManifestIntoTheWebView() throws Exception {
		// Of this manifest only index.html and img/logo.png should load. The comment line, the
		// blank line, the NETWORK header and its entry are not fetched.
		pages.put("/cache.manifest", "CACHE MANIFEST\n# version 2\nindex.html\n\nimg/logo.png\nNETWORK:\nlive.json\n".getBytes());
		List<String> loaded = new CopyOnWriteArrayList<>();
		// Robolectric's WebView loads nothing: this one reports each load as finished
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Recording URLs instead of loading them, and always reporting 100 percent progress, makes
		// each load look finished at once.
		WebView webView = new WebView(activity) {
			@Override
			public void loadUrl(String url) {
				loaded.add(url);
			}

			@Override
			public int getProgress() {
				return 100;
			}
		};
		activity.setContentView(webView);
		CacheManagerThread cacheManager = new CacheManagerThread();
		cacheManager.setDaemon(true);
		cacheManager.setIpAddr(host());
		cacheManager.startBackgroundDownloads(webView);
		// The progress is 0 before start and must reach 1000 once every manifest entry is loaded;
		// the size check rules out a URL loaded twice.
		assertEquals(0, cacheManager.getProgress());
		cacheManager.start();
		try {
			assertTrue(waitFor(() -> cacheManager.getProgress() == 1000));
			assertEquals(Set.of("http://" + host() + "/index.html", "http://" + host() + "/img/logo.png"), Set.copyOf(loaded));
			assertEquals(2, loaded.size());
		} finally {
			cacheManager.interrupt();
		}
	}

	@Test
	public void cacheStorageRewritesAndKeepsPagesUntilCleared() throws Exception {
		prefs().edit().putString("ip", host()).commit();
		byte[] image = { (byte) 0x89, 'P', 'N', 'G', 0, 1, 2 };
		// The placeholder text in a page should come back replaced by the stored ip, here the
		// server's host and port.
		pages.put("/page.html", "<a href=\"http://<<<<Change this part to the Control systems IP Address>>>>/x\">".getBytes());
		pages.put("/intro.html", "<body background=\"img/bg.png\">Hello</body>".getBytes());
		pages.put("/img/bg.png", image);
		File dir = Files.createTempDirectory("cache").toFile();
		CacheStorage cache = new CacheStorage(dir.getPath(), RuntimeEnvironment.getApplication());

		assertEquals("<a href=\"http://" + host() + "/x\">", read(cache.queryCacheContent("/page.html")));
		// A body background should be fetched and inlined as a base64 data URI.
		assertEquals("<body background=\"data:image/png;base64," + Base64.getEncoder().encodeToString(image) + "\">Hello</body>",
				read(cache.queryCacheContent("/intro.html")));
		pages.clear();
		// With the server emptied the page still comes back, so it was kept on disk at first read.
		// A page never fetched raises FileNotFoundException.
		assertEquals("<a href=\"http://" + host() + "/x\">", read(cache.queryCacheContent("/page.html")));
		assertThrows(FileNotFoundException.class, () -> cache.queryCacheContent("/missing.html"));

		cache.clearCache();
		// clearCache removes every file in the directory, after which the page is no longer
		// available.
		assertEquals(0, dir.listFiles().length);
		assertThrows(FileNotFoundException.class, () -> cache.queryCacheContent("/page.html"));
	}

	@Test
	public void abortWhileALoadWaitsForTheScreenEndsWithThatLoad() throws Exception {
		pages.put("/cache.manifest", "CACHE MANIFEST\nindex.html\n".getBytes());
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		WebView webView = new WebView(activity) {
			@Override
			public int getProgress() {
				return 100;
			}
		};
		activity.setContentView(webView);
		// Running the main looper once clears what activity setup left queued, so the looper only
		// turns busy when the cache manager posts its load.
		idle(0);
		CacheManagerThread cacheManager = new CacheManagerThread();
		cacheManager.setDaemon(true);
		cacheManager.setIpAddr(host());
		cacheManager.startBackgroundDownloads(webView);
		cacheManager.start();
		try {
			// the load is posted to the screen, which has not run it yet
			for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
				Thread.sleep(20);
			}
			// The main looper is not run from here on, so the posted load never executes. After
			// waiting up to about ten seconds (500 × 20 ms) for that post,
			// abortBackgroundDownloads must still return within the three seconds allowed.
			Thread aborter = new Thread(cacheManager::abortBackgroundDownloads);
			aborter.setDaemon(true);
			aborter.start();
			aborter.join(3000);
			// A living aborter means the abort is stuck waiting on the load that never ran.
			assertFalse(aborter.isAlive());
		} finally {
			cacheManager.interrupt();
		}
	}

	@Test
	public void cacheStorageKeepsNoPageThatFailedHalfwayAndRewritesOnlyWhatWasRead() throws Exception {
		prefs().edit().putString("ip", host()).commit();
		CacheStorage cache = new CacheStorage(Files.createTempDirectory("cache").toFile().getPath(), RuntimeEnvironment.getApplication());

		// a background image that is not there
		pages.put("/intro.html", "<body background=\"img/none.png\">Hello</body>".getBytes());
		// A missing background image fails the whole page with FileNotFoundException instead of
		// caching it without the image.
		assertThrows(FileNotFoundException.class, () -> cache.queryCacheContent("/intro.html"));

		// a connection that breaks off after the first part of the page
		boolean[] breakOff = { true };
		server.createContext("/cut.html", exchange -> {
			// A length of 0 makes the server send the body in chunks. The exception after the
			// flushed first part leaves the response cut short.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("<p>first part</p>".getBytes());
			exchange.getResponseBody().flush();
			if (breakOff[0]) {
				throw new IOException("connection lost");
			}
			exchange.getResponseBody().write("<p>second part</p>".getBytes());
			exchange.close();
		});
		assertThrows(FileNotFoundException.class, () -> cache.queryCacheContent("/cut.html"));
		breakOff[0] = false;
		// Once the handler completes, the whole page arrives, so nothing from the failed attempt
		// was kept.
		assertEquals("<p>first part</p><p>second part</p>", read(cache.queryCacheContent("/cut.html")));

		// a page that arrives in pieces, a long one and then a short one
		String link = "<a href=\"http://<<<<Change this part to the Control systems IP Address>>>>/x\">" + "-".repeat(2000);
		server.createContext("/pieces.html", exchange -> {
			// Two writes 300 ms apart make the client receive the page in pieces. The length is
			// exact because the text is ASCII, one byte per character.
			exchange.sendResponseHeaders(200, link.length() + 3);
			for (String piece : new String[] { link, "end" }) {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
				exchange.getResponseBody().write(piece.getBytes());
				exchange.getResponseBody().flush();
			}
			exchange.close();
		});
		// The placeholder sits in the first, long piece and must be replaced there, while the
		// short piece is appended as it came.
		assertEquals(link.replace("<<<<Change this part to the Control systems IP Address>>>>", host()) + "end",
				read(cache.queryCacheContent("/pieces.html")));
	}

	@Test
	public void exceptionHandlerWritesAndPostsTheTraceThenHandsOn() throws Exception {
		// The JVM-wide default handler is swapped for one that records what it receives and is
		// restored in finally, so later tests keep theirs.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		List<Throwable> handedOn = new ArrayList<>();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
		try {
			File dir = Files.createTempDirectory("traces").toFile();
			CustomExceptionHandler handler = new CustomExceptionHandler(dir.getPath(), "http://" + host() + "/crash");
			RuntimeException crash = new RuntimeException("boom");
			handler.uncaughtException(Thread.currentThread(), crash);

			// The trace file's name, the form-encoded post and the exception passed to the default
			// handler are all checked, so writing, posting and handing on each happen once.
			String trace = new String(Files.readAllBytes(new File(dir, "NOW.stacktrace").toPath()), "UTF-8");
			assertTrue(trace.startsWith("java.lang.RuntimeException: boom"));
			assertEquals(1, posts.size());
			assertEquals("filename=NOW.stacktrace&stacktrace=" + trace, URLDecoder.decode(posts.get(0), "UTF-8"));
			assertEquals(List.of(crash), handedOn);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void brightnessLevelBouncesBetweenTheEnds() {
		List<Integer> levels = new ArrayList<>();
		for (int i = 0; i < 21; i++) {
			// BrightnessLevel is a singleton, so each call moves shared state. From its start it
			// climbs by 10 to 100, falls to 0, then climbs again.
			levels.add(BrightnessLevel.getInstance().getNextBrightness());
		}
		assertEquals(List.of(10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 90, 80, 70, 60, 50, 40, 30, 20, 10, 0, 10), levels);
	}

	@Test
	public void globalFormatsEpochMillisecondsOnTheTwentyFourHourClock() {
		TimeZone zone = TimeZone.getDefault();
		// The formatted time depends on the JVM-wide default zone, so UTC is set here and the old
		// zone is restored afterwards.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try {
			// Epoch milliseconds given as text come back as day-month-year with hours and minutes
			// on the 24-hour clock. Text that is not a number raises NumberFormatException.
			assertEquals("17-12-2026 13:05", Global.ConvertMilliSecondsToFormattedDate("1797512700000"));
			assertThrows(NumberFormatException.class, () -> Global.ConvertMilliSecondsToFormattedDate("today"));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void dialogsTellOfAnUnknownHostAndOfASuccessfulConnection() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DialogUtils.showUnknownHostDialog(activity);
		AlertDialog unknown = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.host_name_not_found), shadowOf(unknown).getMessage());
		assertEquals(activity.getString(R.string.ConnectionInfo), shadowOf(unknown).getTitle());
		// The unknown-host dialog cannot be dismissed with back or an outside touch.
		assertFalse(shadowOf(unknown).isCancelable());

		boolean[] clicked = { false };
		DialogUtils.connectionSuccessfullDialog(activity, () -> clicked[0] = true);
		AlertDialog success = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.connection_successful), shadowOf(success).getMessage());
		// The positive button runs the given callback and dismisses the dialog.
		success.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertTrue(clicked[0]);
		assertFalse(success.isShowing());

		// a later screen gets a dialog of its own, which tells its own listener
		boolean[] clickedLater = { false };
		Activity later = Robolectric.buildActivity(Activity.class).setup().get();
		// A second activity gets its own dialog, and its button reaches the listener passed with
		// it, not the first one.
		DialogUtils.connectionSuccessfullDialog(later, () -> clickedLater[0] = true);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertTrue(clickedLater[0]);
	}

	@Test
	public void loggerAppendsALineToMellatixTxt() throws Exception {
		new Logger().appendLog("Door", "opened");
		new Logger().appendLog("Door", "closed");
		// The file holds the two appended lines in call order, each written as tag::message
		// followed by the date and time.
		List<String> lines = Files.readAllLines(new File(Environment.getExternalStorageDirectory(), "Mellatix.txt").toPath());
		assertEquals(2, lines.size());
		assertTrue(lines.get(0).startsWith("Door::opened Date/Time:: "));
		assertTrue(lines.get(1).startsWith("Door::closed Date/Time:: "));
	}
}
