/*
 * Exports and imports the app's database and default shared preferences as a zip archive at a
 * content Uri. Both directions stage files in a .backup folder under the external files directory
 * and wipe that folder before use, with FileUtil and ZipUtil doing the copying and zipping. Import
 * copies the database straight over the live file and rebuilds the preferences by parsing the
 * exported preferences XML, leaving keys that match ReminderPrefs.preservedKeys at their device
 * values. Results come back as integer codes rather than exceptions.
 */
package app.alarms;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import app.db.DatabaseHelper;
import app.prefs.PrefUtil;
import app.prefs.ReminderPrefs;
import app.util.AppUtil;
import app.util.FileUtil;
import app.util.ZipUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class BackupHelper {

    /**
     * Exporta los datos al Uri especificado
     * 
     * @param context
     * @param backupFileUri
     * @return 0 - En caso de exito
     * @return 2 - En caso de error grave
     */
	public static int exportBackup(Context context, Uri backupFileUri) {
		String basePath = context.getFilesDir().getAbsolutePath();    	
    	// The database and preferences folders sit beside the files directory, so they are reached
    	// through ../ from getFilesDir(); the preferences file is the default one named after the
    	// package.
    	File dbFile = new File(basePath, "../databases/" + DatabaseHelper.DATABASE_NAME);
    	File prefsFile = new File(basePath, "../shared_prefs/" + context.getPackageName() + "_preferences.xml");
    	File backupPath = new File(FileUtil.getExternalFilesDirectory(context), ".backup/");
    	// Removes anything left over from an earlier export or import before staging.
    	FileUtil.deleteRecursively(backupPath);
    	backupPath.mkdirs();
    	
    	try{
            File backupDbFile = new File(backupPath, "ladypillreminder.db");
            File backupPrefsFile = new File(backupPath, "ladypillreminder.xml");
            File backupDbVersionFile = new File(backupPath, "dbversion.txt");
            File backupAppVersionFile = new File(backupPath, "appversion.txt");
            FileOutputStream fout;

            ArrayList<File> filesToZip = new ArrayList<File>();

            // The database and the preferences are each zipped only if they exist, but the two
            // version files are written on every run that gets this far, so a finished archive
            // always holds at least those.
            if (dbFile.exists()) {
                FileUtil.copyFile(dbFile, backupDbFile);
                filesToZip.add(backupDbFile);
            }
            if (prefsFile.exists()) {
                FileUtil.copyFile(prefsFile, backupPrefsFile);
                filesToZip.add(backupPrefsFile);
            }

            fout= new FileOutputStream(backupDbVersionFile);
            try {
                // Version numbers are written as bare decimal text with no newline, for example
                // "5".
                fout.write(Integer.toString(DatabaseHelper.DATABASE_VERSION).getBytes());
            } finally {
                fout.close();
            }
            filesToZip.add(backupDbVersionFile);

            fout= new FileOutputStream(backupAppVersionFile);
            try {
                fout.write(Integer.toString(AppUtil.getVersionCode(context)).getBytes());
            } finally {
                fout.close();
            }
            filesToZip.add(backupAppVersionFile);

            // Any failure here or above is caught below and returns 2; the staged files then stay
            // until the next run wipes the folder.
            ZipUtil.zipToUri(context, backupFileUri, filesToZip);

            // Only the staged files are deleted; the empty .backup folder remains.
            for (File f : filesToZip) {
                f.delete();
            }
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    		return 2;
    	}

    	// Export never returns 1, so it reports 0 even when neither the database nor the
    	// preferences existed.
    	return 0;
	}
	
    /**
     * Importa los datos desde el Uri especificado
     * 
     * @param context
     * @param backupFileUri
     * @return 0 - En caso de exito
     * @return 1 - En caso de no haber datos a importar
     * @return 2 - En caso de error grave
     */
    public static int importBackup(Context context, Uri backupFileUri) {
    	File dbFolder = new File(context.getFilesDir().getAbsolutePath(), "../databases/");

    	File dbFile = new File(dbFolder, DatabaseHelper.DATABASE_NAME);
    	File backupPath = new File(FileUtil.getExternalFilesDirectory(context), ".backup/");
    	File backupDbFile = new File(backupPath, "ladypillreminder.db");
    	File backupPrefsFile = new File(backupPath, "ladypillreminder.xml");
		InputStream inStream = null;
    	// The staging folder is cleared before unzipping, so files from an earlier run cannot pass
    	// for archive contents.
    	FileUtil.deleteRecursively(backupPath);
    	backupPath.mkdirs();
    	
    	int res = 0;

    	try{
            ZipUtil.unzipFromUri(context, backupFileUri, backupPath);

            // An archive with neither ladypillreminder.db nor ladypillreminder.xml gives 1;
            // version files alone count as no data.
            if (backupDbFile.exists() || backupPrefsFile.exists()) {
                //Reemplazar base de datos
                if (backupDbFile.exists()) {
                    dbFolder.mkdirs();
                    // The live database is overwritten here, before the preferences are touched,
                    // so a later failure returns 2 with the new database already in place.
                    FileUtil.copyFile(backupDbFile, dbFile);
                }

                //Remove previous preferences
                if (backupPrefsFile.exists()) {
                    // Current preferences, but for the preserved keys, are removed before parsing.
                    // If parsing then fails, they stay removed and 2 is returned.
                    for (String pref : PrefUtil.getAll(context).keySet()) {
                        // String.matches needs the whole key to match, so with the patterns joined
                        // by | a key survives only if it fully matches one of the preserved
                        // patterns.
                        if (!pref.matches(android.text.TextUtils.join("|", ReminderPrefs.preservedKeys))) {
                            PrefUtil.remove(context, pref);
                        }
                    }

                    inStream = new FileInputStream(backupPrefsFile);
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    try {
                        // Reject DOCTYPE declarations where the parser supports it
                        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    } catch (ParserConfigurationException ignored) {
                    }
                    // Only the direct children of the root element are read, in the
                    // element-per-preference layout that shared preferences use.
                    Document doc = factory.newDocumentBuilder().parse(inStream);
                    Node child = doc.getDocumentElement().getFirstChild();

                    SharedPreferences.Editor prefsEditor = PrefUtil.getPrefs(context).edit();
                    while (child != null) {
                        if (child.getNodeType() == Node.ELEMENT_NODE) {
                            Element childElement = (Element) child;
                            String childElementName = childElement.getNodeName();
                            String keyName = childElement.getAttribute("name");

                            // Keys matching any of these patterns are not restored
                            boolean keep = true;
                            for (String pattern : ReminderPrefs.preservedKeys) {
                                // Preserved keys are skipped, so the values kept during the
                                // removal above are not overwritten by the backup.
                                if (keyName.matches(pattern)) {
                                    keep = false;
                                    break;
                                }
                            }

                            // Add preference
                            if (keep) {
                                // The element name selects the typed put: for example, <int
                                // name="k" value="3"/> becomes putInt("k", 3), while strings take
                                // the element's text. Other element names are ignored. A number
                                // that fails to parse throws, lands in the catch and leaves these
                                // edits uncommitted.
                                if (childElementName.equals("string")) {
                                    prefsEditor.putString(keyName, childElement.getTextContent());
                                } else if (childElementName.equals("boolean")) {
                                    prefsEditor.putBoolean(keyName, childElement.getAttribute("value").equals("true"));
                                } else if (childElementName.equals("int")) {
                                    prefsEditor.putInt(keyName, Integer.parseInt(childElement.getAttribute("value")));
                                } else if (childElementName.equals("long")) {
                                    prefsEditor.putLong(keyName, Long.parseLong(childElement.getAttribute("value")));
                                } else if (childElementName.equals("float")) {
                                    prefsEditor.putFloat(keyName, Float.parseFloat(childElement.getAttribute("value")));
                                }
                            }
                        }
                        child = child.getNextSibling();
                    }
                    // All typed values are stored together here, and only after that does
                    // upgradePreferences migrate them.
                    prefsEditor.commit();

                    // Migrate the imported preferences
                    ReminderPrefs.upgradePreferences(context);
                }
            }
            else {
                res = 1;
            }
    	}
    	catch (Exception e){
    		e.printStackTrace();
    		res = 2;
    	}
    	finally {
    		// The staging folder is deleted on every outcome, success included, so extracted files
    		// do not stay on external storage.
    		FileUtil.deleteRecursively(backupPath);

    		if (inStream != null) {
    			try {
    				inStream.close();
    			}
    			catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
    	}
    	
    	return res;
    }
    
}
