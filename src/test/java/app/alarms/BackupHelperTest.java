/*
 * Robolectric round-trip tests for BackupHelper, using backup.zip in the app cache directory as
 * the Uri. The first test exports one state, overwrites it, imports, and checks which values came
 * back. The second builds a zip by hand that holds only a dbversion entry. The return codes are
 * compared directly: 0 after a normal export or import, and 1 when the archive had nothing to
 * import.
 */
package app.alarms;

import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.data.Note;
import app.prefs.PrefUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BackupHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Uri backup = Uri.fromFile(new File(context.getCacheDir(), "backup.zip"));

    /**
     * The backup brings back the database and the settings, but the preserved keys (such as the
     * reminder switch, the time zone and the sound) keep the values of this device.
     */
    @Test
    public void exportThenImportRestoresDataAndKeepsPreservedKeys() {
        Calendar day = Calendar.getInstance();
        Note.setTaken(context, day, true);
        PrefUtil.putString(context, "pillType", "24 + 4");
        PrefUtil.putBoolean(context, "active", true);
        PrefUtil.putString(context, "lastTimezone", "Europe/Madrid");
        PrefUtil.putInt(context, "calCurrentMonth3", 4);
        // The export captures a taken note for today, pillType "24 + 4", active true, the Madrid
        // time zone and month 4.
        assertEquals(0, BackupHelper.exportBackup(context, backup));

        // Every value is changed, and notificationSound is set for the first time, so each
        // assertion below can tell an imported value from one kept on the device.
        Note.setTaken(context, day, false);
        PrefUtil.putString(context, "pillType", "21 + 7");
        PrefUtil.putBoolean(context, "active", false);
        PrefUtil.putString(context, "lastTimezone", "Asia/Tokyo");
        PrefUtil.putString(context, "notificationSound", "content://sound/7");
        PrefUtil.putInt(context, "calCurrentMonth3", 9);
        assertEquals(0, BackupHelper.importBackup(context, backup));

        // The taken note was cleared on the device and comes back true, so the database was
        // restored.
        assertTrue(Note.isEatenOn(context, day));
        assertEquals("24 + 4", PrefUtil.getString(context, "pillType", null));
        // active was true in the backup and false on the device; false is expected, so it is a
        // kept key.
        assertFalse(PrefUtil.getBoolean(context, "active", true));
        // The device's Tokyo zone is expected to win over the Madrid zone from the backup.
        assertEquals("Asia/Tokyo", PrefUtil.getString(context, "lastTimezone", null));
        // notificationSound did not exist at export time, and the device's value is expected to
        // survive the import.
        assertEquals("content://sound/7", PrefUtil.getString(context, "notificationSound", null));
        // calCurrentMonth3 is expected to keep the device's 9, not the exported 4.
        assertEquals(9, PrefUtil.getInt(context, "calCurrentMonth3"));
    }

    /**
     * An archive with only the version files has nothing to import and leaves everything as it is.
     */
    @Test
    public void importOfArchiveWithNeitherFileHasNothingToImport() throws Exception {
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(backup.getPath()));
        zip.putNextEntry(new ZipEntry("dbversion.txt"));
        // The archive holds only dbversion.txt containing the character '1', with no database
        // entry and no settings entry.
        zip.write('1');
        zip.close();
        // pillType is set just before the import, so the assertions below can show that the import
        // left it alone.
        PrefUtil.putString(context, "pillType", "24 + 4");

        assertEquals(1, BackupHelper.importBackup(context, backup));
        assertEquals("24 + 4", PrefUtil.getString(context, "pillType", null));
        // Note.load is expected to return null, so the import created no note for today.
        assertNull(Note.load(context, Calendar.getInstance(), false));
    }
}
