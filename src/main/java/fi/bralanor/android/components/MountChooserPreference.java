/*
 * A preference that reuses the file chooser dialog to list storage mount points instead of folder
 * contents. reloadDirectoryList is overridden to call getMountPoints, which reads the mounts of
 * four filesystem types and drops system-style paths as well as the mount currently selected.
 * Items are keyed by absolute path, so a click passes a full path that becomes dir directly.
 * beautifyName turns known internal and external paths into labels, numbering external drives
 * through a counter that is reset on every reload.
 */
package fi.bralanor.android.components;

import android.content.Context;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;

import fi.bralanor.android.EyeFiAndroid;
import fi.bralanor.android.R;
import fi.bralanor.android.utils.MountPoints;

import java.io.File;

public class MountChooserPreference extends FileSystemChooserPreference {
  public static final String TAG = "MountChooserPreference";

  /**
   * Set by initialize and not read by the code in this class.
   */
  private String[] ignoredDirNames;
  protected Context   context;
  /**
   * Counter inserted into external-storage labels. It starts at 1 on each reload and rises after
   * each external mount that is labelled in the listing.
   */
  protected int externalFlashDrives;

  public MountChooserPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
  }

  public MountChooserPreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.context = context;
  }

  /**
   * The counter is set before super.initialize because the superclass calls beautifyName, and
   * matchExternal formats the counter into its label.
   */
  protected void initialize() {
    externalFlashDrives = 1;
    super.initialize();
    ignoredDirNames = new String[] { "asec", "system" };
  }

  /**
   * Absolute paths let the parent's click listener hand a complete mount path to
   * reloadDirectoryList.
   */
  protected String getRootName(File file) {
    return file.getAbsolutePath();
  }

  protected String matchExternal(String path) {
    String result = null;

    if (path.equals("/storage/extSdCard") ||
        path.equals("/storage/external1")) {
      String defName = EyeFiAndroid.mContext.getString(R.string.externalStorage);
      // defName is treated as a format string, so the second external drive in a listing is
      // formatted with 2.
      result = String.format(defName, externalFlashDrives);
    }

    return result;
  }

  protected String matchInternal(String path) {
    String result = null;

    if (path.equals("/storage/sdcard0") ||
        path.equals("/storage/emulated/0")) {
      String defName = EyeFiAndroid.mContext.getString(R.string.internalStorage);
      result = defName;
    }

    return result;
  }

  /**
   * With advance true (list entries), each external match bumps the counter after formatting. With
   * false (the dirPretty label), the counter stays unchanged. Paths that match neither rule fall
   * back to the raw absolute path.
   */
  protected String beautifyName(File file, boolean advance) {
    String retName = null;

    String absName = file.getAbsolutePath();
    retName = matchExternal(absName);
    if (retName != null) {
      if (advance) {
        externalFlashDrives++;
      }
    } else {
      retName = matchInternal(absName);
      if (retName == null) {
        retName = file.getAbsolutePath();
      }
    }

    return retName;
  }

  /**
   * Returns mounts in the order vfat, fuse, exfat, sdcardfs. A mount is dropped if its path
   * contains any filtered substring or equals currentDir; with no mounts at all it returns an
   * empty array.
   */
  public final static File[] getMountPoints(String currentDir) {
    // Mounts whose path contains any of these are skipped
    String [] filteredDirs = new String[] {
        "asec",
        "system",
        "Android/obb",
        "legacy",
        "mnt/shell",
    };

    String extStorage = Environment.getExternalStorageDirectory().getPath();
    MountPoints mp = new MountPoints();
    String[] vfatMounts = mp.getMountPoints("vfat");
    String[] fuseMounts = mp.getMountPoints("fuse");
    String[] exfatMounts = mp.getMountPoints("exfat");
    String[] sdcardfsMounts = mp.getMountPoints("sdcardfs");
    File[] fileList;
    String[] combinedFilteredList;

    if ((vfatMounts.length == 0) && (fuseMounts.length == 0) && (exfatMounts.length == 0) && sdcardfsMounts.length == 0) {
      // Nothing to process, return an empty file array
      fileList = new File[0];
    } else {
      // Concatenates the four arrays into one, using j as the shared write index.
      String[] combinedList = new String[vfatMounts.length + fuseMounts.length + exfatMounts.length + sdcardfsMounts.length];
      Log.i(TAG, "vfat mounts=" + vfatMounts.length + ", fuse mounts=" + fuseMounts.length + ", exfat mounts=" + exfatMounts.length + ", sdcard mounts=" + sdcardfsMounts.length);
      int j = 0;

      for (int i = 0; i < vfatMounts.length; i++) {
        combinedList[j++] = vfatMounts[i];
      }

      for (int i = 0; i < fuseMounts.length; i++) {
        combinedList[j++] = fuseMounts[i];
      }

      for (int i = 0; i < exfatMounts.length; i++) {
        combinedList[j++] = exfatMounts[i];
      }

      for (int i = 0; i < sdcardfsMounts.length; i++) {
        combinedList[j++] = sdcardfsMounts[i];
      }

      combinedFilteredList = new String[combinedList.length + 1];
      String msg = "currentDir='" + currentDir + "', extStorage='" + extStorage;
      Log.i(TAG, msg);

      // Set when a mount equals currentDir and cleared in the skip branch, so it affects only that
      // one entry.
      boolean skipTopDir = false;
      // add remaining non-ignored mounts to combinedFilteredList
      int k = 0;
      for (int i = 0; i < combinedList.length; i++) {
        int filters = 0;
        for (filters = 0; filters < filteredDirs.length; filters++) {
          // Substring match, so "/mnt/asec/app" and "/storage/emulated/legacy" are both dropped.
          if (combinedList[i].indexOf(filteredDirs[filters]) != -1) {
            Log.i(TAG, "filtering '" + combinedList[i] + "'");
            break;
          }

          if (currentDir != null && combinedList[i].equals(currentDir)) {
            skipTopDir = true;
            break;
          }          
        }

        // If the string was found, then 'filters' will be less
        // than filteredDirs.length
        if ((filters >= filteredDirs.length) && !skipTopDir) {
          combinedFilteredList[k++] = combinedList[i];
        } else {
          skipTopDir = false;
        }
      }

      // k counts the kept mounts, so the returned array has no empty slots.
      fileList = new File[k];

      for (int i = 0; i < k; i++) {
        Log.i(TAG, "Mount: '" + combinedFilteredList[i] + "'");
        fileList[i] = new File(combinedFilteredList[i]);
      }
    }

    return fileList;
  }

  // Special for Mounts that aren't Directory based
  protected void reloadDirectoryList(String currentDirStr, String newDirStr) {
    // Resetting the counter makes the first external mount in every listing get number 1.
    externalFlashDrives = 1;
    // newDirStr is already an absolute mount path from getRootName, so it replaces the current
    // path instead of being appended to it.
    File newDir = (newDirStr == null) ? new File(currentDirStr) :
                     new File(newDirStr);

    File[] fileArr = getMountPoints(newDir.getAbsolutePath());

    String msg = "reload dir '" + currentDirStr + "'";
    dir = newDir;
    // Mounts form a flat list, so the ".." entry is never added.
    boolean isTopOfTree = true;
    fileListAdapter.loadNewList(fileArr, isTopOfTree);

    // Update list view
    fileListAdapter.notifyDataSetChanged();
  }
}
