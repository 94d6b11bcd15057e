/*
 * Lets the user browse directories and pick one, returning it to the caller. listDirectory lists
 * the subfolders of a path, adding a ".." entry unless the path is the filesystem root. On success
 * it makes that path both the current and the selected one. Tapping a folder lists it and tapping
 * "../" goes up. Confirm returns the selected path only if it is writable, and cancel returns an
 * empty path.
 */
package com.dalleto.secretphotos;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dalleto.secretphotos.analytics.AnalyticsHelper;
import com.dalleto.secretphotos.ui.FolderItem;
import com.dalleto.secretphotos.ui.FolderListAdapter;
import com.dalleto.secretphotos.util.DialogPresenter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SelectPathForSaveActivity extends AppCompatActivity {
    TextView pathLabel;
    ListView listView;
    Button confirmButton;
    Button cancelButton;
    /**
     * Backing list for the adapter; cleared and refilled on each successful listing.
     */
    ArrayList<FolderItem> items = new ArrayList<FolderItem>();
    FolderListAdapter adapter;

    String selectedName;

    /**
     * Directory currently shown, ending with a separator for every path passed in by this class;
     * null until the first successful listing.
     */
    String currentPath = null;
    /**
     * Path returned on confirm; every successful listing resets it to the current directory.
     */
    String selectedPath = null;

    private AnalyticsHelper watcher;

    /**
     * Returns false and leaves the current path and list untouched when listFiles gives null, that
     * is when the path is not a directory or cannot be read.
     */
    boolean listDirectory(String path) {
        boolean successful = true;

        ArrayList<String> directories = new ArrayList<String>();
        ArrayList<String> files = new ArrayList<String>();
        File f = new File(path);

        File[] paths = f.listFiles();

        if (paths != null) {
            this.currentPath = path;

            selectedPath = currentPath;

            // This path is set if this is not already root
            if (f.getParent() != null)
                directories.add("..");

            for (int i = 0; i < paths.length; i++) {
                if (paths[i].isDirectory()) {
                    directories.add(paths[i].getName());
                } else if (paths[i].isFile()) {
                    // files are not listed
                }
            }

            // The sort is case-insensitive and includes "..", so that entry comes first only when
            // no folder name sorts below a dot.
            Collections.sort(directories, new Comparator<String>() {
                @Override
                public int compare(String s, String s1) {
                    return s.compareToIgnoreCase(s1);
                }
            });

            Collections.sort(files, new Comparator<String>() {
                @Override
                public int compare(String s, String s1) {
                    return s.compareToIgnoreCase(s1);
                }
            });

            items.clear();

            for (int i = 0; i < directories.size(); i++)
                items.add(new FolderItem(R.drawable.ic_folder_white, directories.get(i) + File.separator));

            for (int i = 0; i < files.size(); i++)
                items.add(new FolderItem(R.drawable.ic_file_white, files.get(i) + File.separator));

            // A new adapter is built for every listing and set on the list view.
            adapter = new FolderListAdapter(this, items);
            adapter.notifyDataSetChanged();
            listView.setAdapter(adapter);
        } else
            successful = false;

        return successful;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_path_for_save);
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        watcher = new AnalyticsHelper(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        Intent intent = getIntent();
        String imageFileName = intent.getStringExtra("IMAGE_COMPLETE_PATH");
        String prefsName = intent.getStringExtra("PREFS_NAME");
        // Defaults to true, so callers that omit fromBackup get the backup prompt.
        boolean isForBackup = intent.getBooleanExtra("fromBackup", true);

        pathLabel = findViewById(R.id.lblCurrentPath);
        listView = findViewById(R.id.listOfDirectories);
        confirmButton = findViewById(R.id.cmdSetPathForFile);
        cancelButton = findViewById(R.id.cmdCancel);

        if (isForBackup)
            pathLabel.setText(getString(R.string.select_path_for_backup));
        else
            pathLabel.setText(getString(R.string.select_path_for_restore));

        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FolderItem item = (FolderItem) parent.getItemAtPosition(position);

                if (item != null) {
                    String name = item.getName();

                    if (name.endsWith(File.separator)) {
                        String path;

                        // Going up: for a current path /storage/emulated/0/DCIM/, getParent gives
                        // /storage/emulated/0 and a separator is added back; a parent that is the
                        // root is already "/" and is used as is, avoiding "//".
                        if (name.endsWith("../")) {
                            File f = new File(currentPath);
                            String parentPath = f.getParent();

                            if (parentPath.equals(File.separator))
                            {
                                path = parentPath;
                            }
                            else
                            {
                                path = parentPath + File.separator;
                            }
                        } else
                            path = currentPath + name;

                        // On failure the previous listing stays on screen.
                        if (!listDirectory(path))
                            Toast.makeText(getApplicationContext(), getString(R.string.path_unusable), Toast.LENGTH_SHORT).show();
                    } else {
                        selectedPath = currentPath + name;
                        selectedName = name;
                    }
                }
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Write access is checked on the selected path, which is the current directory
                // after any successful listing.
                File file = new File(selectedPath);

                if (file.canWrite()) {
                    Intent intent = new Intent();
                    intent.putExtra("selectedFilePath", selectedPath);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SelectPathForSaveActivity.this, R.style.customAlertDialog);

                    builder.setTitle(getString(R.string.select_path_error_title));
                    builder.setMessage(getString(R.string.select_path_error_message));

                    builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Do nothing
                        }
                    });

                    AlertDialog alert = builder.create();

                    DialogPresenter presenter = new DialogPresenter();
                    // The built dialog is handed to DialogPresenter rather than shown here.
                    presenter.applyDialogTheme(alert, getApplicationContext(), false);
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                Intent intent = new Intent();
                // Cancel still returns the selectedFilePath extra, set to an empty string.
                intent.putExtra("selectedFilePath", "");
                setResult(RESULT_CANCELED, intent);

                finish();
            }
        });

        // The external storage root is tried first, then the system root directory, and the toast
        // appears only when both cannot be listed.
        if (!listDirectory(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator)) {
            if (!listDirectory(Environment.getRootDirectory().getAbsolutePath() + File.separator)) {
                Toast.makeText(getApplicationContext(), getString(R.string.path_unusable), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        watcher.start(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        watcher.stop(this);
    }
}
