package unnamed;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * Facts about the device: processor cores, total memory and where the app may store files.
 */
public class DeviceInfo {

    public static int getCpuCoreCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * Total RAM in MB, read from /proc/meminfo ("MemTotal: 3921568 kB" gives 3829); 0 when it
     * cannot be read.
     */
    public static int getTotalRamMb() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("MemTotal:")) {
                    String kb = line.substring("MemTotal:".length()).replace("kB", "").trim();
                    return (int) (Long.parseLong(kb) / 1024);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * A file of the given name in the app's folder on external storage (the SD card); null when
     * there is no such folder.
     */
    public static String getStoragePath(Context context, String name) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null || !dir.isDirectory()) {
            return null;
        }
        return new File(dir, name).getAbsolutePath();
    }
}
