package com.tortevik.reader.booklib;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;

import booksite.BookSite;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.rules.TemporaryFolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * What the tests need of the host: waiting for download threads while the main looper runs, the
 * stand-in site serving a copy of its data that a test may change, and managed dialogs that are created before onPrepareDialog and prepared on every show, as Android
 * does and Robolectric's ShadowActivity does not.
 */
public final class HostSupport {
	/** Runs the main looper until condition holds; fails after 20 seconds. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Copies the stand-in site's data into a new folder of folder. */
	public static Path copySiteData(TemporaryFolder folder) throws IOException {
		Path from = Paths.get("stubs/booksite/data");
		Path data = folder.newFolder("booksite").toPath();
		try (Stream<Path> files = Files.walk(from)) {
			for (Path f : (Iterable<Path>) files::iterator)
				Files.copy(f, data.resolve(from.relativize(f).toString()), StandardCopyOption.REPLACE_EXISTING);
		}
		return data;
	}

	/** Starts the stand-in site serving data. */
	public static BookSite startSite(Path data) throws IOException {
		System.setProperty("booksite.data", data.toString());
		try {
			return BookSite.start(BookSite.PORT);
		} finally {
			System.clearProperty("booksite.data");
		}
	}

	/** Managed dialogs as Android shows them: created once, prepared before every show. */
	@Implements(Activity.class)
	public static class CreatingDialogsShadowActivity extends ShadowActivity {
		@Implementation
		@Override
		protected boolean showDialog(int id, Bundle args) {
			Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(this, "dialogForId");
			Activity activity = ReflectionHelpers.getField(this, "realActivity");
			if (!dialogs.containsKey(id)) {
				Dialog dialog = ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onCreateDialog",
						ClassParameter.from(int.class, id));
				if (dialog == null)
					return false;
				dialog.create();
				dialogs.put(id, dialog);
			}
			ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onPrepareDialog",
					ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialogs.get(id)));
			dialogs.get(id).show();
			return true;
		}
	}
}
