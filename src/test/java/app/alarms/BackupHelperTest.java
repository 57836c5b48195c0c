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
        PrefUtil.putString2(context, "pillType", "24 + 4");
        PrefUtil.putBoolean2(context, "active", true);
        PrefUtil.putString2(context, "lastTimezone", "Europe/Madrid");
        PrefUtil.putInt2(context, "calCurrentMonth3", 4);
        assertEquals(0, BackupHelper.exportBackup(context, backup));

        Note.setTaken(context, day, false);
        PrefUtil.putString2(context, "pillType", "21 + 7");
        PrefUtil.putBoolean2(context, "active", false);
        PrefUtil.putString2(context, "lastTimezone", "Asia/Tokyo");
        PrefUtil.putString2(context, "notificationSound", "content://sound/7");
        PrefUtil.putInt2(context, "calCurrentMonth3", 9);
        assertEquals(0, BackupHelper.importBackup(context, backup));

        assertTrue(Note.isEatenOn(context, day));
        assertEquals("24 + 4", PrefUtil.getString2(context, "pillType", null));
        assertFalse(PrefUtil.getBoolean2(context, "active", true));
        assertEquals("Asia/Tokyo", PrefUtil.getString2(context, "lastTimezone", null));
        assertEquals("content://sound/7", PrefUtil.getString2(context, "notificationSound", null));
        assertEquals(9, PrefUtil.getInt2(context, "calCurrentMonth3"));
    }

    /**
     * An archive with only the version files has nothing to import and leaves everything as it is.
     */
    @Test
    public void importOfArchiveWithNeitherFileHasNothingToImport() throws Exception {
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(backup.getPath()));
        zip.putNextEntry(new ZipEntry("dbversion.txt"));
        zip.write('1');
        zip.close();
        PrefUtil.putString2(context, "pillType", "24 + 4");

        assertEquals(1, BackupHelper.importBackup(context, backup));
        assertEquals("24 + 4", PrefUtil.getString2(context, "pillType", null));
        assertNull(Note.load(context, Calendar.getInstance(), false));
    }
}
