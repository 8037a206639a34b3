package com.cyveren.pad;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.cyveren.pad.user.UserInfo;
import com.cyveren.pad.webapi.CyverenWebAPI;
import com.cyveren.social.RenrenHelper;
import com.cyveren.social.sinaweibo.WeiboHelper;

import java.io.UncheckedIOException;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.RecipeServer;

/**
 * Plays the host's part for the tests: brings up the stub recipe server on the port that the
 * manifest's HOST names and lets the main looper run until a background answer has arrived.
 */
public class StubServer {

	/**
	 * The server up, the permission and a network there, and the app configured as its start does.
	 */
	public static App start() throws Exception {
		App app = (App) RuntimeEnvironment.getApplication();
		try {
			// HOST has to name its port: getPort() gives -1 when it names none.
			RecipeServer.start(new URL(host()).getPort());
		} catch (UncheckedIOException e) {
			// already serving, started from another sandbox of this JVM
		}
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// Sets the type name as well as the type number, so getTypeName() on the active network
		// gives "WIFI".
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(cm).setActiveNetworkInfo(wifi);
		// Statics outlive a test within one sandbox; dropping the cached user keeps an earlier
		// test's sign-in from carrying over.
		UserInfo.instance = null;
		CyverenWebAPI.setConfig(app);
		WeiboHelper.setConfig(app);
		RenrenHelper.setConfig(app);
		return app;
	}

	/** The manifest's HOST: where the app sends its requests. */
	public static String host() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		return app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData
				.getString("HOST");
	}

	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		waitFor(done, true);
	}

	/** Waits for a background answer with the main looper left paused: what the answer posted stays unrun. */
	public static void waitUnrun(BooleanSupplier done) throws InterruptedException {
		waitFor(done, false);
	}

	/**
	 * Polls done every 10 ms for up to 10 s. With idle set, it runs the main looper's queued tasks
	 * between polls, so what a background answer posts takes effect, which done may depend on.
	 */
	private static void waitFor(BooleanSupplier done, boolean idle) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
			if (idle) {
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		// Checked once more after the loop, so an answer that lands during the last sleep still
		// counts.
		if (!done.getAsBoolean()) {
			throw new AssertionError("no answer in time");
		}
	}
}
