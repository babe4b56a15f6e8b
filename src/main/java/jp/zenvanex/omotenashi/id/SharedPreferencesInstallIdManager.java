/*
 * Keeps an install ID and a status flag in the app's own SharedPreferences file, named after the
 * package, using separate keys for debuggable builds so debug and release values stay apart. read
 * takes the ID from a static in-memory cache or local preferences; when none is stored, it scans
 * installed apps signed with the same key and adopts the first non-empty ID found in their
 * preferences, saving it locally. write and delete clear the cache so the next read reloads from
 * storage.
 */
package jp.zenvanex.omotenashi.id;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import java.util.Iterator;
import java.util.List;

import jp.zenvanex.omotenashi.conf.ConfigManager;
import jp.zenvanex.omotenashi.util.OmoteLog;

public class SharedPreferencesInstallIdManager implements InstallIdManger {
    protected Context context;

    /**
     * Shared by all instances in the process; null means not yet loaded or cleared by write or
     * delete.
     */
    protected static String _cachedId = null;

    public SharedPreferencesInstallIdManager(Context context) {
        this.context = context;
    }

    private String getStatusFlagKey() {
        return ConfigManager.getDefaultConfig(this.context).isDebugMode() ?
                "OMOTENASHI_STATUS_FLG_DEV" :
                "OMOTENASHI_STATUS_FLG";
    }

    @SuppressLint("NewApi")
    public void delete() {
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
        // Stores an empty string rather than removing the key; readLocal treats "" as no ID, so
        // the next read searches other apps.
        editor.putString(getInstallIdKey(), "");
        editor.commit();
        _cachedId = null;
    }

    protected String getInstallIdKey() {
        return ConfigManager.getDefaultConfig(this.context).isDebugMode() ? "OMOTENASHI_INSTALL_ID_DEV" : "OMOTENASHI_INSTALL_ID";
    }

    @SuppressLint("NewApi")
    @Override
    public boolean getStatus() {
        String s = context.getPackageName();
        SharedPreferences pref = context.getSharedPreferences(s, Context.MODE_PRIVATE);
        // Stays false until writeStatus has stored true under the key for the current mode.
        return pref.getBoolean(getStatusFlagKey(),false);
    }

    @Override
    public String read() {
        String value = readLocal();

        // Only when nothing is stored locally does the search of other installed apps begin.
        if (value == null || value.equals("")) {
            PackageManager pm = context.getPackageManager();
            // get a list of installed apps.
            List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

            Iterator<ApplicationInfo> i = packages.iterator();
            while (i.hasNext()) {
                ApplicationInfo packageInfo = i.next();

                // Only an app signed with this app's key is trusted with the install ID.
                if (pm.checkSignatures(context.getPackageName(), packageInfo.packageName) != PackageManager.SIGNATURE_MATCH) {
                    continue;
                }

                try {
                    // Opens the other package's context so its preferences file, named after that
                    // package as here, can be read.
                    Context otherContext = context.createPackageContext(packageInfo.packageName, Context.CONTEXT_IGNORE_SECURITY);
                    SharedPreferences p = otherContext.getSharedPreferences(packageInfo.packageName, Context.MODE_PRIVATE);
                    String installId = p.getString(this.getInstallIdKey(), "");

                    if (!installId.equals("")) {
                        // write clears the cache, so the cache is set right after it to spare
                        // later reads a trip to storage.
                        this.write(installId);
                        _cachedId = installId;
                        return installId;
                    }
                } catch (NameNotFoundException e) {
                    OmoteLog.e("SharedPref", e.getLocalizedMessage());
                }
            }
        } else {
            return value;
        }

        // Reached when neither local storage nor any same-signature app holds an ID.
        return null;
    }

    protected String readLocal() {
        String value = null;
        // A cache hit returns without touching storage.
        if (_cachedId != null) {
            return _cachedId;
        }

        SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        value = pref.getString(getInstallIdKey(), "");
        if (!value.equals("")) {
            _cachedId = value;
            return value;
        }

        return null;
    }

    @SuppressLint({"NewApi", "CommitPrefEdits"})
    @Override
    public void write(String string) {
        // Clears rather than sets the cache, so the next readLocal rereads the committed value.
        _cachedId = null;
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putString(getInstallIdKey(), string);
        editor.commit();
    }

    @SuppressLint("NewApi")
    @Override
    public void writeStatus() {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putBoolean(getStatusFlagKey(), true);
        editor.commit();
    }

}
