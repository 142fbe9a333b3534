/*
 * Holds one result of an app scan: the ApplicationInfo, a size string that is already formatted,
 * and the app's cache folder. All three are set once in the constructor and are then read through
 * the getters.
 */
package unnamed;

import android.content.pm.ApplicationInfo;

import java.io.File;

/**
 * An installed app found by a scan: its info, its formatted size and its cache folder.
 */
public class AppInfoItem {
    private final ApplicationInfo applicationInfo;
    private final String size;
    private final File path;

    public AppInfoItem(ApplicationInfo applicationInfo, String size, File path) {
        this.applicationInfo = applicationInfo;
        this.size = size;
        this.path = path;
    }

    public ApplicationInfo getApplicationInfo() {
        return applicationInfo;
    }

    public File getPath() {
        return path;
    }
}
