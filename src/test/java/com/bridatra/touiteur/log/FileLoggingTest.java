package com.bridatra.touiteur.log;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.belletec.logutils.FLog;
import com.belletec.logutils.FLogLevel;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileLoggingTest {

	@After
	public void detach() {
		FLog.setFileLogger(null);
	}

	@Test
	public void logsAtTheLevelGoToThePlumeFileWhichRotates() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		RotatingLog log = new RotatingLog(context);
		log.setLogLevel(FLogLevel.I);
		log.setMaxFileSize(300L);
		FLog.setFileLogger(log);

		FLog.d("Plume", "below the level");
		FLog.i("Plume", "kept in the file");
		File file = new File(context.getFilesDir(), "Plume.log");
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		assertTrue(text.contains("I/Plume: kept in the file"));
		assertFalse(text.contains("below the level"));

		for (int i = 0; i < 20; i++)
			FLog.w("Plume", "line " + i);
		assertTrue(new File(context.getFilesDir(), "Plume.log.1").exists());
		// After rotation the live file stays near the limit; the 100 bytes of slack allow for the
		// last line written past 300.
		assertTrue(file.length() <= 300L + 100L);
	}
}
