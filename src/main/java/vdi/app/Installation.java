package vdi.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * This installation of the app: an id made once and kept in the app's files, and the version code
 * that the bundled database was last installed for.
 */
public class Installation {
    public static final String TAG = Installation.class.getSimpleName();

    private static final String INSTALLATION = "INSTALLATION";
    private static final String VERSION_CODE = "VERSION_CODE";

    public enum InstallationType {
        NEW,
        UPGRADE,
        CURRENT
    }

    private Context context;

    public Installation(Context context) {
        this.context = context;
    }

    /**
     * The installation id, written as a random UUID on the first call and read back on every later
     * one.
     */
    public static synchronized String id(Context context) {
        File installation = new File(context.getFilesDir(), INSTALLATION);
        try {
            if (!installation.exists()) {
                writeFile(installation, UUID.randomUUID().toString());
            }
            return readFile(installation);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * NEW when no version code was ever written, UPGRADE when the written one differs from the
     * package's, CURRENT otherwise.
     */
    public InstallationType getInstalledType() {
        File versionFile = new File(context.getFilesDir(), VERSION_CODE);
        if (!versionFile.exists()) {
            return InstallationType.NEW;
        }
        try {
            int installedCode = Integer.parseInt(readFile(versionFile).trim());
            return installedCode == getPackageInfo().versionCode ? InstallationType.CURRENT : InstallationType.UPGRADE;
        } catch (IOException | NumberFormatException e) {
            return InstallationType.UPGRADE;
        }
    }

    public void writeThisVersionCode() {
        try {
            writeFile(new File(context.getFilesDir(), VERSION_CODE), Integer.toString(getPackageInfo().versionCode));
        } catch (IOException e) {
            VDILog.e(TAG, e.getMessage());
        }
    }

    public String getVersionName() {
        return getPackageInfo().versionName;
    }

    private PackageInfo getPackageInfo() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private static String readFile(File file) throws IOException {
        RandomAccessFile f = new RandomAccessFile(file, "r");
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

    private static void writeFile(File file, String text) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes());
        out.close();
    }
}
