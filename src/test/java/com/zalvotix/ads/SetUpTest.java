/*
 * Checks SDK startup and logging. It covers what initialize reads and creates, how it fails
 * without a context or a permission, that use before initialize throws, which levels AdLog lets
 * through, and how long text is split. Logging tests set AdLog's static switches directly and read
 * them back through Robolectric's ShadowLog.
 */
package com.zalvotix.ads;

import static com.zalvotix.ads.SdkTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SetUpTest {

	@Test
	public void initializeReadsSettingsMakesFoldersAndFindsTheDeviceId() throws Exception {
		initSdk();
		AdManager manager = AdManager.getInstance();
		assertTrue(manager.isInitialized());
		// The app id and the WARNING level come from the settings initialize reads, not from the
		// test.
		assertEquals("example-app-42", manager.getAppId());
		assertEquals(LogLevel.WARNING, manager.getLogLevel());
		assertTrue(manager.isLogEnabled());
		assertEquals("15", AdManager.getVersion());
		assertTrue(manager.getCacheDir().isDirectory());
		assertTrue(manager.getFilesDir().isDirectory());

		// AsyncTasks run one after another, so this one ends after the device id lookup.
		final boolean[] done = { false };
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				return null;
			}

			protected void onPostExecute(Void result) {
				done[0] = true;
			}
		}.execute();
		waitUntil(() -> done[0]);
		File installation = new File(manager.getFilesDir(), "INSTALLATION");
		String id = new String(Files.readAllBytes(installation.toPath()));
		// The installation file holds 40 lowercase hex characters, and UDID.bestId returns that
		// same value.
		assertTrue(id, id.matches("[0-9a-f]{40}"));
		assertEquals(id, UDID.bestId());

		manager.setLogLevel(LogLevel.ERROR);
		assertEquals(LogLevel.ERROR, manager.getLogLevel());
		assertThrows(RuntimeException.class, () -> manager.setLogLevel(null));
		// A second initialize on a manager that is already set up throws with "already
		// initialized" in its message.
		RuntimeException again = assertThrows(RuntimeException.class, () -> manager.initialize(RuntimeEnvironment.getApplication()));
		assertTrue(again.getMessage().contains("already initialized"));
	}

	@Test
	public void initializeFailsWithoutContextOrPermissionAndUseBeforeItFails() throws Exception {
		resetSdk();
		AdManager manager = AdManager.getInstance();
		// Without initialize, both getters and setters throw IllegalStateException.
		assertThrows(IllegalStateException.class, () -> manager.getAppId());
		assertThrows(IllegalStateException.class, () -> manager.setLogLevel(LogLevel.DEBUG));
		assertThrows(RuntimeException.class, () -> manager.initialize(null));
		assertFalse(manager.isInitialized());

		Application app = RuntimeEnvironment.getApplication();
		// Only INTERNET is granted, so initialize throws with the missing ACCESS_NETWORK_STATE
		// permission named in its message, and the manager stays uninitialized.
		shadowOf(app).grantPermissions("android.permission.INTERNET");
		SecurityException missing = assertThrows(SecurityException.class, () -> manager.initialize(app));
		assertTrue(missing.getMessage().contains("android.permission.ACCESS_NETWORK_STATE"));
		assertFalse(manager.isInitialized());
	}

	private static List<String> logged(Runnable logging) {
		// Clears earlier log output so only the runnable's lines are gathered, each as its numeric
		// Log priority, a space, and the message, filtered to the SDK's tag.
		ShadowLog.clear();
		logging.run();
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("zalvoTixSDK-15")) {
			messages.add(item.type + " " + item.msg);
		}
		return messages;
	}

	@Test
	public void logPassesTheSetLevelAndAboveAndNothingWhenDisabled() throws Exception {
		resetSdk();
		AdLog.LOG_LEVEL = LogLevel.INFO;
		// At INFO, debug is dropped while info, warn and error pass; at VERBOSE everything passes;
		// with ENABLED false nothing is logged, even at VERBOSE.
		assertEquals(List.of(Log.INFO + " i", Log.WARN + " w", Log.ERROR + " e"), logged(() -> {
			AdLog.d("d");
			AdLog.i("i");
			AdLog.w("w");
			AdLog.e("e");
		}));
		AdLog.LOG_LEVEL = LogLevel.VERBOSE;
		assertEquals(List.of(Log.VERBOSE + " v", Log.INFO + " i"), logged(() -> {
			AdLog.v("v");
			AdLog.i("i");
		}));
		AdLog.ENABLED = false;
		assertEquals(List.of(), logged(() -> {
			AdLog.v("v");
			AdLog.d("d");
		}));
	}

	@Test
	public void longTextIsLoggedInThousandCharacterParts() throws Exception {
		resetSdk();
		AdLog.LOG_LEVEL = LogLevel.VERBOSE;
		// 2500 characters are logged as parts of 1000, 1000 and 500, between two "========="
		// lines, all at VERBOSE priority.
		String text = "a".repeat(1000) + "b".repeat(1000) + "c".repeat(500);
		List<String> parts = logged(() -> AdLog.logLongText(text));
		String line = Log.VERBOSE + " =========";
		assertEquals(List.of(line, Log.VERBOSE + " " + "a".repeat(1000), Log.VERBOSE + " " + "b".repeat(1000),
				Log.VERBOSE + " " + "c".repeat(500), line), parts);
		AdLog.LOG_LEVEL = LogLevel.DEBUG;
		// At DEBUG level nothing is logged, so long text is written only at VERBOSE.
		assertEquals(List.of(), logged(() -> AdLog.logLongText(text)));
	}
}
