/*
 * A preference dialog for browsing the file system and choosing a new base folder for received
 * media. Two fields carry the state: currentDir is the committed folder and dir is the folder
 * being browsed. Both start at the stored base media storage, and dir moves with every
 * reloadDirectoryList call made from the click listener. When the dialog closes with a positive
 * result on a different path, EyeFiStorage sets up the new base and a warning dialog asks for
 * confirmation. On OK, a background task cleans the new folder's icache and then moveCompleted
 * saves dir and commits it to currentDir. A negative close, a failed setup or a cancel on the
 * warning resets both fields to the stored base.
 */
package fi.bralanor.android.components;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import fi.bralanor.android.R;
import fi.bralanor.android.domain.EyeFiStorage;
import fi.bralanor.android.utils.EyeFiAndroidUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class FileSystemChooserPreference extends DialogPreference {
  public static final String TAG = "FileSystemChooserPreference";

  protected File currentDir;
  /**
   * Reassigned on every navigation, so when the dialog closes it holds the last folder the user
   * listed.
   */
  protected File dir;

  /**
   * These flags are read by fileFilter only when a folder is listed, so changing them affects the
   * next reload.
   */
  protected boolean   showDirectories = true;
  protected boolean   showFiles = false;
  protected boolean   showHidden = false;

  protected Context   context;
  protected String    dirPretty;
  protected ListView  listView;
  protected TextView  navBarText;
  protected String    defaultValue;
  protected String    startingDirectoryPath;
  protected FileListAdapter fileListAdapter;

  /**
   * The adapter's items field refers to this same list object, so loadNewList's clear and add
   * change both what the ListView shows and what getPrettyName searches.
   */
  protected ArrayList<FileItem> fileList = new ArrayList<FileItem>();

  CenteredProgressDialog progressDialog = null;

  public FileSystemChooserPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    initialize();
  }

  public FileSystemChooserPreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.context = context;
    initialize();
  }

  /**
   * Both constructors call this, and subclasses may override it to set their own fields before
   * calling super.
   */
  protected void initialize() {
    EyeFiStorage efs = new EyeFiStorage(context);
    // Both fields start as the same File object, so the identity test in onDialogClosed matches if
    // the user never navigates.
    currentDir = dir = new File(efs.getBaseMediaStorage());
    dirPretty = beautifyName(dir, false);
    String msg = "Starting with dir=" + dir.getAbsolutePath();

    setPersistent(true);
    setDialogLayoutResource(R.layout.list_of_items);
  }

  public void showDirectories(boolean show) {
    showDirectories = show;
  }

  public void showFiles(boolean show) {
    showFiles = show;
  }

  public void startingDirectory(String directory) {
    startingDirectoryPath = directory;
  }

  public void showHidden(boolean show) {
    showHidden = show;
  }

  /**
   * Finds the display label by a linear scan of the current listing. A name that is not listed is
   * logged and returned unchanged.
   */
  protected String getPrettyName(String dunno) {
    for (FileItem item : fileList) {
      if (item.name.equals(dunno)) {
        Log.i(TAG, "Found '" + dunno + "' => " + item.prettyName);
        return item.prettyName;
      }
    }

    Log.i(TAG, "pretty name not available");
    return dunno;
  }

  @Override
  protected void onBindDialogView(View view) {
    super.onBindDialogView(view);

    navBarText = (TextView) view.findViewById(R.id.nav_bar_summary);
    listView = (ListView) view.findViewById(R.id.itemListView);

    // set Directory path label
    navBarText.setText(context.getString(R.string.currentDir) + " " + dirPretty);
    navBarText.setVisibility(View.VISIBLE);

    // listing of files
    fileListAdapter = new FileListAdapter(context, R.layout.basic_list_item, fileList);
    reloadDirectoryList(dir.getAbsolutePath(), null);    
    listView.setAdapter(fileListAdapter);
    listView.setOnItemClickListener(itemClickListener);
  }

  /**
   * Only params[1] is read, which is the icache path under the newly chosen folder that
   * moveFromOriginal passes as its second argument.
   */
  private final class CleanDirectoryTask extends AsyncTask<Object, Integer, Boolean> {
    private CleanDirectoryTask() {
    }

    protected final Boolean doInBackground(Object[] params) {
      String targetDir = (String)params[1];
      String msg = "cleaning " + targetDir;
      EyeFiAndroidUtils.cleanDirectory(targetDir, new String[] { ".nomedia" });
      // The result is true whenever cleanDirectory returns normally, so moveCompleted then saves
      // the new folder.
      return true;
    }

    /**
     * Runs on the UI thread. Errors from dismissing the progress dialog are swallowed so that
     * moveCompleted still runs.
     */
    protected final void onPostExecute(Boolean success) {
      if (progressDialog != null) {
        try {
          progressDialog.dismiss();
        } catch (Throwable t) {
        }
        progressDialog = null;
      }

      moveCompleted(success.booleanValue());
    }
  }

  /**
   * On success it saves dir as the receive folder and makes it the committed currentDir. On
   * failure both fields are left as they were.
   */
  protected void moveCompleted(boolean success) {
    String result = (success) ? "successful" : "failed";
    String msg = "move " + result;

    if (success) {
      // Write the new directory to the prefs
      EyeFiStorage efs = new EyeFiStorage(context);
      efs.changeMediaReceiveFolder(dir.getAbsolutePath());
      currentDir = dir;
    }
  }

  /**
   * Builds the icache paths under both folders. For example, "/storage/sdcard0" and
   * "/storage/extSdCard" give "/storage/sdcard0/Eye-Fi/.icache/" and
   * "/storage/extSdCard/Eye-Fi/.icache/". Equal paths report failure without starting the task.
   */
  protected void moveFromOriginal() {
    CleanDirectoryTask cdt = new CleanDirectoryTask();
    String curDir = currentDir.getAbsolutePath() + "/Eye-Fi/.icache/";
    String dirDir = dir.getAbsolutePath() + "/Eye-Fi/.icache/";

    if (curDir.equals(dirDir)) {
      moveCompleted(false);
    }
    else {
      String msg = "Moving from " + curDir + " to " + dirDir;
      progressDialog = CenteredProgressDialog.show(context, null, null, true, false);
      cdt.execute(curDir, dirDir);
    }
  }

  @Override
  protected void onDialogClosed(boolean positiveResult) {
    super.onDialogClosed(positiveResult);
    if (positiveResult) {
      EyeFiStorage efs = new EyeFiStorage(context);
      String msg = "onDialogClosed new rx media location=" + dir.getAbsolutePath();
      // Path comparison catches distinct File objects for the same folder. In that case nothing
      // changes and the selection is kept.
      if (currentDir == dir || currentDir.getAbsolutePath().equals(dir.getAbsolutePath())) {
        return;
      }

      // On success, the return leaves dir pending until the user answers the warning dialog.
      if (efs.setupNewBaseDirectory(currentDir, dir)) {
        showWarning();
        return;
      }
      else {
        Toast.makeText(context, context.getString(R.string.writePermission), Toast.LENGTH_LONG).show();
      }
    }
    // Reached after a negative close or a failed setup. It drops the browsed selection so the next
    // opening starts at the stored base.
    EyeFiStorage efs = new EyeFiStorage(context);
    currentDir = dir = new File(efs.getBaseMediaStorage());

  }

  @Override
  public void setDefaultValue(Object defaultValue) {
    super.setDefaultValue(defaultValue);
    if (defaultValue instanceof String) {
      this.defaultValue = (String) defaultValue;
    }
  }

  /**
   * Appends one path segment, so "/storage" plus "DCIM" gives "/storage/DCIM". A path shorter than
   * two characters ("/" or empty) is treated as the top, and the listing then gets no ".." entry.
   */
  protected void reloadDirectoryList(String currentDirStr, String newDirStr) {
    File[] fileArr;

    if (newDirStr != null) {
      currentDirStr = currentDirStr + "/" + newDirStr;
    }
    File newDir = new File(currentDirStr);

    navBarText.setText(currentDirStr + "/");
    boolean isTopOfTree = currentDirStr.length() < 2;

    // dir must be updated before loadNewList, which derives dirPretty from it.
    dir = newDir;
    String msg = "reload dir: " + currentDirStr;
    fileArr = newDir.listFiles(fileFilter);

    // listFiles returns null for an unreadable path or one that is not a directory. The listing
    // then falls back to a single root entry instead of staying empty.
    if (fileArr == null) {
      fileArr = new File[] { new File("/") };
    }

    fileListAdapter.loadNewList(fileArr, isTopOfTree);

    // Update list view
    fileListAdapter.notifyDataSetChanged();
  }

  /**
   * On OK the move starts; on Cancel both fields are reset to the stored base, discarding the
   * choice.
   */
  protected void showWarning() {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setMessage(context.getString(R.string.directoryChangeWarning));

    builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
      public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
        moveFromOriginal();
      }
    });

    builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
      public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
        EyeFiStorage efs = new EyeFiStorage(context);
        currentDir = dir = new File(efs.getBaseMediaStorage());
      }
    });

    builder.show();
  }

  /**
   * Rejects dot-prefixed or hidden entries unless showHidden is set, and rejects the entry whose
   * path equals currentDir. While browsing "/storage" with "/storage/sdcard0" committed, that
   * child is left out.
   */
  FilenameFilter fileFilter = new FilenameFilter() {
    public boolean accept(File file, String name) {
      boolean result = false;
      File entry = new File(file, name);

      if (!showHidden && ((name.startsWith(".") || entry.isHidden()))) {
        return (result);
      }

      String filteredPath = file.getAbsolutePath() + "/" + name;
      if (filteredPath.equals(currentDir.getAbsolutePath())) {
      } else {
        if (showDirectories && entry.isDirectory()) {
          result = true;
        } else if (showFiles && entry.isFile()) {
          result = true;
        } else if (entry.getName().equals("..")) {
          result = true;
        }
      }

      return (result);
    }
  };


  /**
   * Rebuilds the shared list in place; an optional ".." entry comes first, followed by one
   * FileItem for each accepted file.
   */
  protected class FileListAdapter extends ArrayAdapter<FileItem> {
    ArrayList<FileItem> items;
    private Context adapterContext;

    public void loadNewList(File[] fileArr, boolean isTopOfTree) {
      items.clear();
      dirPretty = beautifyName(dir, false);

      if (!isTopOfTree) {
        items.add(new FileItem("..", "UP"));
      }

      for (File file : fileArr) {
        FileItem fi = new FileItem();
        // The name is what the click handler passes to reloadDirectoryList, and prettyName is only
        // the label that is shown.
        fi.name = getRootName(file);
        fi.prettyName = beautifyName(file, true);
        items.add(fi);
      }
    }

    public FileListAdapter(Context context, int textViewResourceId, ArrayList<FileItem> items) {
      super(context, textViewResourceId, items);
      this.items = items;
      adapterContext = context;
    }

    /**
     * Reuses convertView when one is given. The view is tagged with its FileItem because the click
     * listener reads the item from the tag, not from the position.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
      View v = convertView;
      if (v == null) {
        LayoutInflater vi = (LayoutInflater) adapterContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        v = vi.inflate(R.layout.basic_list_item, null);
      }

      FileItem item = items.get(position);
      String prettyName = item.prettyName;
      if (prettyName != null) {
        TextView tv = (TextView) v.findViewById(R.id.item_name);
        tv.setText(prettyName);

        v.setTag(item);
      }

      return v;
    }
  };

  /**
   * These hooks return null here, meaning no match; the mount chooser overrides them with real
   * path checks.
   */
  protected String matchInternal(String s) {
    return null;
  }

  protected String matchExternal(String s) {
    return null;
  }

  /**
   * Returns only the last segment, because reloadDirectoryList appends it to the current path.
   */
  protected String getRootName(File file) {
    return file.getName();
  }

  protected String beautifyName(File file, boolean addMount) {
    return file.getName();
  }

  public class FileItem {
    public String name;
    public String prettyName;

    public FileItem() {

    }

    /**
     * Both fields get itemName, so this entry shows ".." as its label.
     */
    public FileItem(String itemName, String type) {
      name = itemName;
      prettyName = itemName;
    }
  };

  private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
    // A view without a FileItem tag is logged and ignored.
    public void onItemClick(AdapterView<?> adapterView, View view, int itemPos, long id) {
      FileItem item = (FileItem) view.getTag();
      String selectedDir = null;

      if (item == null) {
        Log.e(TAG, "Error getting file on click");
        return;
      }

      if (item.name.equals("..")) {
        String currentDirStr = dir.getAbsolutePath();
        if (currentDirStr.length() < 2) {
          return;
        }

        // For "/storage/DCIM" the last slash is at index 8, which gives "/storage". For "/storage"
        // it is at index 0, which gives an empty string, so no reload happens.
        int lastSlash = currentDirStr.lastIndexOf("/");
        selectedDir = currentDirStr.substring(0, lastSlash);

        if (selectedDir.length() > 0) {
          reloadDirectoryList(selectedDir, null);
        }
      }
      else {
        selectedDir = item.name;
        reloadDirectoryList(dir.getAbsolutePath(), selectedDir);
        // Replaces the raw path that reloadDirectoryList just set with a label using dirPretty,
        // which loadNewList recomputed for the new folder.
        navBarText.setText(context.getString(R.string.selectedDir) + " " + dirPretty);
      }
    }
  };

};
