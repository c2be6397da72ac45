/*
 * Robolectric tests for the start screen, the log file written at launch, clearing the logs and
 * exporting them. Each test uses the activity's backup directory under the files directory, where
 * the launch has already written one log file.
 */
package at.prilara.biometrics;

import static at.prilara.biometrics.TestApp.click;
import static at.prilara.biometrics.TestApp.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.Spinner;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start, clearing the logs and exporting them. */
@RunWith(RobolectricTestRunner.class)
public class LogsTest {

    private final MainActivity activity = TestApp.launch();
    /**
     * Log files and the attestation PEM share this directory.
     */
    private final File backup = new File(activity.getFilesDir(), "backup");

    @Test
    public void startShowsVersionOffersTimeoutsAndWritesLogOrShowsWhyNot() throws Exception {
        // The launcher intent of the package must resolve to MainActivity.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("at.prilara.biometrics");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("This is at.prilara.biometrics, version 3.2.4\n", status(activity));
        Spinner timeout = activity.findViewById(R.id.spAuthTimeout);
        // The timeout spinner offers exactly -1, 0 and 5, in that order.
        assertEquals(3, timeout.getCount());
        assertEquals(-1, timeout.getItemAtPosition(0));
        assertEquals(0, timeout.getItemAtPosition(1));
        assertEquals(5, timeout.getItemAtPosition(2));
        // After launch there is exactly one log, named log- plus digits plus .txt, holding the
        // version line.
        File[] logs = backup.listFiles();
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().matches("log-\\d+\\.txt"));
        assertTrue(new String(Files.readAllBytes(logs[0].toPath()))
                .contains("This is at.prilara.biometrics, version 3.2.4"));

        // The log file is replaced by a directory of the same name, so the next write to it fails
        // and the status reports "Error on log file".
        assertTrue(logs[0].delete() && logs[0].mkdir());
        click(activity, R.id.btKeyInfo);
        assertTrue(status(activity).contains("Error on log file: "));
    }

    @Test
    public void clearLogsDeletesLogFilesAndKeepsAttestation() throws Exception {
        // Clearing must delete log files but leave other files, such as attestation.pem, in place.
        File older = new File(backup, "log-1.txt");
        File pem = new File(backup, "attestation.pem");
        assertTrue(older.createNewFile());
        assertTrue(pem.createNewFile());
        click(activity, R.id.btClearLogs);
        assertFalse(older.exists());
        assertTrue(pem.exists());
        assertEquals("Log files cleared\n", status(activity));
    }

    @Test
    public void exportLogsSharesEveryLogFileThroughTheFileProvider() throws Exception {
        // An older log next to the launch log gives the two URIs counted below.
        Files.write(new File(backup, "log-1.txt").toPath(), "older".getBytes(StandardCharsets.UTF_8));
        click(activity, R.id.btExportLogs);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Export log files", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        StringBuilder shared = new StringBuilder();
        for (Uri uri : uris) {
            assertEquals("content", uri.getScheme());
            assertEquals("at.prilara.biometrics.fileprovider", uri.getAuthority());
            // Reading through the content resolver proves that the FileProvider serves both files.
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                shared.append(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        assertTrue(shared.toString().contains("older"));
        assertTrue(shared.toString().contains("This is at.prilara.biometrics, version 3.2.4"));
    }
}
