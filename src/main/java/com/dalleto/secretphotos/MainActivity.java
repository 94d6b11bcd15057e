/*
 * Shows the user's albums from PhotoDatabase as a list or a grid, and lets the user create, open,
 * rename and delete albums and import photos or videos. Camera captures and gallery picks go out
 * through startActivityForResult; onActivityResult turns the result into a list of Uris and runs
 * an ImportTask, whose EncryptionListener blocks the screen, shows progress and reports the
 * outcome. The storage paths and display options come from the "SecretPrefs" preferences and are
 * re-read on restart, and selectedAlbum carries the album chosen in the context menu into the
 * rename and delete dialogs. Each database access opens a PhotoDatabase, picking the database
 * through FakeDbPrefs.isFakeDbActive, and closes it again. A listener registered with
 * AppLockManager sends the user back to authentication when the lock timeout has run out while the
 * app was in the background.
 */
package com.dalleto.secretphotos;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dalleto.secretphotos.analytics.AnalyticsHelper;
import com.dalleto.secretphotos.storage.FakeDbPrefs;
import com.dalleto.secretphotos.storage.PhotoDatabase;
import com.dalleto.secretphotos.model.Album;
import com.dalleto.secretphotos.ui.AlbumGridAdapter;
import com.dalleto.secretphotos.ui.AlbumListAdapter;
import com.dalleto.secretphotos.ui.AlbumListItem;
import com.dalleto.secretphotos.ui.DialogMenuItem;
import com.dalleto.secretphotos.ui.MenuAdapter;
import com.dalleto.secretphotos.util.ActivityLock;
import com.dalleto.secretphotos.util.AppLockManager;
import com.dalleto.secretphotos.util.BitmapLoader;
import com.dalleto.secretphotos.util.DialogPresenter;
import com.dalleto.secretphotos.util.LockState;
import com.dalleto.secretphotos.util.prefs.ProPreferences;
import com.dalleto.secretphotos.util.update.EncryptionListener;
import com.dalleto.secretphotos.util.update.ImportTask;

import java.io.File;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

	/**
	 * Overlay shown while an import runs; onEncryptionStart shows it, and showEncryptionResult
	 * clears its message and hides it again.
	 */
	private ActivityLock activityLock;

	/**
	 * Album picked through the three-dots action of a row or cell. The context menu, rename dialog
	 * and delete dialog all read it; the delete dialog resets it to null when it is confirmed,
	 * cancelled or dismissed.
	 */
	private Album selectedAlbum;

	private FloatingActionButton addButton;
	private ListView albumListView;
	private GridView albumGridView;

	/**
	 * Backing list shared by both the list adapter and the grid adapter. loadAlbums clears and
	 * refills it, and click handlers index into it by adapter position.
	 */
	private ArrayList<AlbumListItem> albums = new ArrayList<AlbumListItem>();

	/**
	 * Root folder for encrypted media and the "tmp" folder beneath it. Both come from the
	 * "selectedFilePath" preference and are passed to child activities and to ImportTask.
	 */
	private String photosPath;
	private String tempPath;
	private Menu optionsMenu;

	/**
	 * Request codes that tell results apart in onActivityResult. Only the camera, image-pick and
	 * video-pick codes lead to any work there; results for the other codes pass through without
	 * effect.
	 */
	private int requestAlbum = 1;
	private int requestCamera = 2;
	private int requestPickImage = 3;
	private int requestSettings = 4;
	private int requestInfo = 5;
	private int requestPickVideo = 6;
	private int requestPolicy = 7;
	private int requestGetPro = 8;

	/**
	 * Holds the "file:" form of the path the camera was told to write to. It is set in takePhoto
	 * and read back in onActivityResult, because the camera result intent does not carry the
	 * output location.
	 */
	private String cameraUri = "";
	
	/**
	 * Display options loaded from preferences in onCreate and again in onRestart, so changes made
	 * in the settings screen apply when the user returns.
	 */
	private boolean useGridView = false;
	private boolean useAlbumThumbnails = true;
	private boolean removeOriginalFile = true;

	/**
	 * When true, the gallery entries use an ACTION_GET_CONTENT chooser instead of an ACTION_PICK
	 * on the MediaStore.
	 */
	private boolean useAlternativePicker = false;

	// 0: by date, 1: by name
	private int orderType = 0;

	/**
	 * Name of the SharedPreferences file used for every setting here; it is also passed to child
	 * activities as the PREFS_NAME extra.
	 */
	private String prefsName = "SecretPrefs";

	private AnalyticsHelper analytics;
	/**
	 * Kept in a field so that onDestroy can unregister the same instance from the AppLockManager
	 * singleton.
	 */
	private AppLockManager.LockListener lockListener = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		analytics = new AnalyticsHelper(this);

		// These keys and defaults are read again in onRestart; keep the two places in step when
		// adding an option.
		SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
		useGridView = prefs.getBoolean("usegridview", false);
		useAlbumThumbnails = prefs.getBoolean("usealbumthumbnails", true);
		removeOriginalFile = prefs.getBoolean("removeoriginalfile", true);
		useAlternativePicker = prefs.getBoolean("usealternativepicker", false);
		orderType = prefs.getInt("ordertype", 0);

		// Default storage is a "SecretPhotos" folder inside the first app-specific external files
		// directory. If that directory is unavailable, the default stays empty.
		String defaultPhotosPath = "";
		File[] files = ContextCompat.getExternalFilesDirs(this, null);
		if(files.length > 0){
			File firstFilesDir = files[0];
			if(firstFilesDir!=null) defaultPhotosPath = firstFilesDir.getAbsolutePath()+ File.separator + "SecretPhotos";
		}

		// A path saved in preferences overrides the default, and the temp folder is always "tmp"
		// beneath whichever root is used.
		photosPath = prefs.getString("selectedFilePath", defaultPhotosPath);
		tempPath = photosPath + File.separator + "tmp";

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		addButton = findViewById(R.id.fab);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showAddItemDialog();
			}
		});

		// Both folders are created before any album or import work runs, so that later writes into
		// them have a target.
		BitmapLoader b = new BitmapLoader();
		b.createFolder(photosPath);
		b.createFolder(tempPath);

		albumListView = findViewById(R.id.lstAlbums);
		albumGridView = findViewById(R.id.grdAlbums);

		// Albums are loaded before the visibility switch below, so whichever view is shown already
		// has its adapter.
		loadAlbums();

		activityLock = new ActivityLock(this);
		activityLock.hide();

		// Only one of the two album views is visible at a time; the same rule is applied again in
		// onRestart and when the toggle menu item is used.
		if(!useGridView){
			albumGridView.setVisibility(View.GONE);
			albumListView.setVisibility(View.VISIBLE);
		}else{
			albumGridView.setVisibility(View.VISIBLE);
			albumListView.setVisibility(View.GONE);
		}

		// The list and grid handlers do the same work apart from the analytics detail. A tap on
		// the three-dots action opens the context menu for that album; any other tap opens the
		// album.
		albumListView.setOnItemClickListener((new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> l, View v, int position, long id) {


				// The branch is chosen by the id of the view the adapter reports as clicked. Only
				// the action icon's id leads to the context menu.
				if (v.getId() == R.id.imgAlbumAction) {//is clicking the three dots
					selectedAlbum = new Album(albums.get(position).getId(), albums.get(position).getName());
					showAlbumContextMenu();

				} else {
					// The album screen receives the album id and name along with the storage paths
					// and the name of the preferences file, so it works on the same folders as
					// this screen.
					Intent intent = new Intent(MainActivity.this, SingleAlbumActivity.class);
					intent.putExtra("albumid", albums.get(position).getId());
					intent.putExtra("albumname", albums.get(position).getName());
					intent.putExtra("IMAGE_COMPLETE_PATH", photosPath);
					intent.putExtra("TEMP_COMPLETE_PATH", tempPath);
					intent.putExtra("IMAGE_DIRECTORY_TEMP", "tmp");
					intent.putExtra("PREFS_NAME", prefsName);
					startActivityForResult(intent, requestAlbum);

					analytics.logEventWithDetails("choosed_album", "from_list");
				}

			}
		}));

		// Mirror of the list handler for the grid view; keep the extras in step with the list
		// version and with the Open entry of the context menu.
		albumGridView.setOnItemClickListener((new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> l, View v, int position, long id) {

				if (v.getId() == R.id.imgAlbumAction) {//is clicking the three dots
					selectedAlbum = new Album(albums.get(position).getId(), albums.get(position).getName());
					showAlbumContextMenu();

				} else {
					Intent intent = new Intent(MainActivity.this, SingleAlbumActivity.class);
					intent.putExtra("albumid", albums.get(position).getId());
					intent.putExtra("albumname", albums.get(position).getName());
					intent.putExtra("IMAGE_COMPLETE_PATH", photosPath);
					intent.putExtra("TEMP_COMPLETE_PATH", tempPath);
					intent.putExtra("IMAGE_DIRECTORY_TEMP", "tmp");
					intent.putExtra("PREFS_NAME", prefsName);
					startActivityForResult(intent, requestAlbum);

					analytics.logEventWithDetails("choosed_album", "from_grid");
				}

			}
		}));

		FakeDbPrefs.isFirstTimeUsingFakeDb(this);
		FakeDbPrefs.isFakeDbActive(this);

		// The first-use alert appears only when the first-use flag is still set and the fake
		// database is active. The flag is cleared before the alert is shown, so it appears at most
		// once.
		if(FakeDbPrefs.isFirstTimeUsingFakeDb(this)==true){
			//it's the first time
			if(FakeDbPrefs.isFakeDbActive(this)==true){
				FakeDbPrefs.clearFirstTimeFlag(this);
				showFirstTimeFakeDbAlert();
			}
		}

		// Paired callbacks: going to the background records the time, and coming back checks
		// whether the lock timeout has passed since then.
		lockListener = new AppLockManager.LockListener() {
			@Override
			public void onBecameBackground() {
				LockState.recordAuthTime();
			}

			@Override
			public void onBecameForeground() {
				// The preferences are read at the moment the app returns to the foreground, so a
				// change to the timeout or fingerprint settings takes effect without a restart.
				SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
				boolean showLockConfirmation = prefs.getBoolean("uselocktimeout", true);
				boolean useFingerprint = prefs.getBoolean("usefingerprint", false);

				// With "uselocktimeout" off, returning to the foreground never forces a new login,
				// however long the app was away.
				if (showLockConfirmation && LockState.isExpired())
				{
					Intent intent;
					// From API 23 (M) the authentication screen that can use fingerprints is
					// opened, with command 3 when fingerprint use is enabled and 2 otherwise.
					// Older devices always get the screen without fingerprint support and command
					// 2.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						intent = new Intent(MainActivity.this, AuthenticationActivity.class);
						if(useFingerprint) {
							intent.putExtra("command", 3);
						}else{
							intent.putExtra("command", 2);
						}
					}else{
						intent = new Intent(MainActivity.this, AuthenticationNoFingerprintActivity.class);
						intent.putExtra("command", 2);
					}
					startActivity(intent);
					// This activity is finished after the authentication screen starts, so the
					// album list is not left behind it on the back stack.
					finish();
				}
			}
		};
		AppLockManager.getInstance().addListener(lockListener);
	}

	/**
	 * Final step of an import. The album list is reloaded so that photo counts and thumbnails are
	 * current, and the screen is unlocked. The flags are checked one by one, so a directory error
	 * together with a kept original shows two toasts. The success toast appears only when neither
	 * error flag is set.
	 */
	private void showEncryptionResult(boolean mediaFileIsVideo, boolean error, boolean directoryCreationError, boolean originalNoDeleted){
		loadAlbums();

		activityLock.setMessage("");
		activityLock.hide();
		// Undoes the FLAG_NOT_TOUCHABLE set in onEncryptionStart; without this step the screen
		// would stay unresponsive after the import.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		addButton.show();

		// Photos and videos use the same checks with different messages and analytics event names,
		// chosen by the flag the listener passes in.
		if(!mediaFileIsVideo){
			if (!error && !directoryCreationError) {
				Toast.makeText(MainActivity.this, getString(R.string.singlealbum_photo_succesfully_encrypted), Toast.LENGTH_SHORT).show();
				analytics.logEvent("photo_encryption_main_ok");
			}
			if (directoryCreationError) {
				Toast.makeText(MainActivity.this, getString(R.string.singlealbum_error_during_creation_directory_photo), Toast.LENGTH_SHORT).show();
				analytics.logEvent("photo_encryption_main_error_directory");
			}
			if (error) {
				Toast.makeText(MainActivity.this, getString(R.string.singlealbum_error_during_encryption_photo), Toast.LENGTH_SHORT).show();
				analytics.logEvent("photo_encryption_main_error");
			}
			if (originalNoDeleted) {
				Toast.makeText(MainActivity.this, getString(R.string.singlealbum_warning_original_media_not_deleted), Toast.LENGTH_SHORT).show();
				analytics.logEvent("photo_encryption_main_orig_not_deleted");
			}
		}else{
			if (!error && !directoryCreationError) {
				Toast.makeText(MainActivity.this, getString(R.string.singlealbum_video_succesfully_encrypted), Toast.LENGTH_SHORT).show();
				analytics.logEvent("video_encryption_main_ok");
			}
			if (directoryCreationError) {
				Toast.makeText(MainActivity.this, getString(R.string.singlealbum_error_during_creation_directory_video), Toast.LENGTH_SHORT).show();
				analytics.logEvent("video_encryption_main_error_directory");
			}
			if (error) {
				Toast.makeText(MainActivity.this, getString(R.string.singlealbum_error_during_encryption_video), Toast.LENGTH_SHORT).show();
				analytics.logEvent("video_encryption_main_error");
			}
			if (originalNoDeleted) {
				Toast.makeText(MainActivity.this, getString(R.string.singlealbum_warning_original_media_not_deleted), Toast.LENGTH_SHORT).show();
				analytics.logEvent("video_encryption_main_orig_not_deleted");
			}
		}
	}

	/**
	 * Forwards each progress message from the import to the overlay.
	 */
	private void updateProgress(String progressTxt){
		activityLock.setMessage(progressTxt);
	}

	/**
	 * Called when the import starts. Touches are blocked, the overlay appears and the add button
	 * is hidden, so that no second import or album action can begin until showEncryptionResult
	 * undoes all three.
	 */
	private void onEncryptionStart(){
		// block touches while the import is running
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		activityLock.show();
		addButton.hide();
	}

	/**
	 * Asks the user to confirm deletion of selectedAlbum, so it must be set before this is called;
	 * its name is appended to the question.
	 */
	private void showDeleteAlbumDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.customAlertDialog);
		builder.setTitle(getString(R.string.action_delete_album_alert_title));

		builder.setMessage(getString(R.string.action_delete_album_alert_message) + " "+ selectedAlbum.getAlbumName() +"?");

		builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				// The album is deleted by id in whichever database FakeDbPrefs marks as active,
				// then the list is rebuilt from the database.
				PhotoDatabase photoDatabase = new PhotoDatabase(MainActivity.this, FakeDbPrefs.isFakeDbActive(MainActivity.this));
				photoDatabase.open();
				photoDatabase.deleteAlbum(selectedAlbum.getAlbumId());
				photoDatabase.close();

				loadAlbums();

				// The selection is cleared on every exit path (confirm, the cancel button, or
				// dismissing the dialog), so later dialogs cannot act on a stale album.
				selectedAlbum = null;

				Toast.makeText(getApplicationContext(), getString(R.string.action_delete_album_alert_confirmation), Toast.LENGTH_LONG).show();
				analytics.logEvent("delete_album_ok");

			}
		});
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				// User cancelled the dialog
				selectedAlbum = null;
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				// User cancelled the dialog
				selectedAlbum = null;
			}
		});

		// The built dialog is handed to DialogPresenter rather than shown here; every dialog in
		// this class follows the same pattern.
		AlertDialog alertDialog = builder.create();
		DialogPresenter dialogPresenter = new DialogPresenter();
		dialogPresenter.applyDialogTheme(alertDialog, getApplicationContext(), false);
	}

	/**
	 * Starts the camera with an output file in the temp folder. If that folder cannot be created,
	 * nothing is launched and an error toast is shown instead.
	 */
	private void takePhoto(){
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		BitmapLoader bmp = new BitmapLoader();
		if(bmp.createFolder(tempPath)){
			// The file name is a timestamped path built from the photo prefix string, with a
			// ".lck" extension.
			File photo = new File(tempPath + File.separator + bmp.createTimestampedPath(getString(R.string.prefix_for_photos)) + ".lck");

			// Stored before the camera launches, because onActivityResult needs this path to find
			// the captured file.
			cameraUri = "file:" + photo.getAbsolutePath();

			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
					Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
							FileProvider.getUriForFile(MainActivity.this, getApplicationContext().getPackageName() + ".provider", photo)
							: Uri.fromFile(photo));

			startActivityForResult(cameraIntent, requestCamera);
		}else{
			Toast.makeText(getApplicationContext(),getString(R.string.unable_to_create_temp_directory), Toast.LENGTH_LONG).show();
			analytics.logEvent("take_photo_from_camera_error_directory");
		}
	}

	/**
	 * A name is accepted only if it is not blank after trimming and every character is an ASCII
	 * letter, a digit, a dot, a space, an underscore or a character in the range U+00C0 to U+00FF.
	 * For example, "Trip 2020" and "Café" pass, while "a/b", "" and "   " fail.
	 */
	boolean isValidAlbumName(String albumName){
		if(albumName.trim().length()>0){

			// String.matches tests the whole string, so one character outside the class rejects
			// the name.
			if(albumName.matches("[a-zA-Z\u00c0-\u00ff0-9. _]+")){
				return true;
			}else{
				return false;
			}

		}else{
			return false;
		}
	}

	/**
	 * Prompts for a new album name. It is trimmed, validated and inserted into the active
	 * database, and the list is reloaded only when the insert succeeds.
	 */
	public void showCreateAlbumDialog() {

		LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View promptsView = inflater.inflate(R.layout.alertdialog_askalbumname, null, false);

		final EditText txtInsertAlbumName = promptsView.findViewById(R.id.txtInsertAlbumName);

		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

		builder.setView(promptsView);
		builder.setTitle(getString(R.string.insert_album_title));

		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				// Leading and trailing spaces are removed before validation, so " Summer " is
				// stored as "Summer".
				String albumName = txtInsertAlbumName.getText().toString().trim();
				if (isValidAlbumName(albumName)) {
					PhotoDatabase photoDatabase = new PhotoDatabase(MainActivity.this, FakeDbPrefs.isFakeDbActive(MainActivity.this));
					photoDatabase.open();
					long albumId = photoDatabase.insertAlbum(new Album(albumName), true);
					photoDatabase.close();

					// A row id above zero counts as success; any other value returned by
					// insertAlbum is reported as an insert error.
					if(albumId>0){
						Toast.makeText(getApplicationContext(), getString(R.string.insert_album_confirmation), Toast.LENGTH_LONG).show();
						analytics.logEvent("create_album_ok");
						loadAlbums();
					} else{
						Toast.makeText(getApplicationContext(), getString(R.string.insert_album_error), Toast.LENGTH_LONG).show();
						analytics.logEvent("create_album_error");
					}


				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.insert_valid_album_name), Toast.LENGTH_LONG).show();
					analytics.logEvent("create_album_change_invalid_name");
				}
				// The dialog is closed whatever the outcome, so an invalid name means starting the
				// dialog over.
				dialog.cancel();

			}
		});
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
			}
		});

		AlertDialog alertDialog = builder.create();
		DialogPresenter dialogPresenter = new DialogPresenter();
		dialogPresenter.applyDialogTheme(alertDialog, getApplicationContext(), false);
	}

	/**
	 * Rebuilds the albums list from the active database in the current sort order, then gives
	 * fresh adapters to both the list and the grid. It runs after any change to albums, sort order
	 * or view mode.
	 */
	void loadAlbums(){

		PhotoDatabase photoDatabase = new PhotoDatabase(this, FakeDbPrefs.isFakeDbActive(this));
		photoDatabase.open();

		// The list is emptied before the query, so an empty result leaves both views empty rather
		// than showing old entries.
		albums.clear();

		Cursor albumCursor = photoDatabase.queryAlbums(orderType);
		if(albumCursor.moveToFirst()){

			do{
				long id = albumCursor.getLong(albumCursor.getColumnIndex("albumid"));
				String name = albumCursor.getString(albumCursor.getColumnIndex("albumname"));
				long nPhotos = albumCursor.getLong(albumCursor.getColumnIndex("nphotos"));
				// Subtitle text, for example "3 " followed by the localized photos label when the
				// album holds three photos.
				String nPhotosText = nPhotos + " " + getString(R.string.nofphotos);

				AlbumListItem newAlbum;
				// The action icon depends on the view mode, so loadAlbums must run after
				// useGridView changes for the icons to match.
				if(!useGridView) {
					newAlbum = new AlbumListItem(id, R.drawable.ic_folder_blue, name, nPhotosText, R.drawable.ic_list_operations_blue);
				}else {
					newAlbum = new AlbumListItem(id, R.drawable.ic_folder_blue, name, nPhotosText, R.drawable.ic_grid_operations_blue);
				}

				albums.add(newAlbum);
			}while(albumCursor.moveToNext());
		}

		albumCursor.close();
		photoDatabase.close();

		// The grid's column count comes from the screen width in dp divided by a target cell width
		// of 159 dp. For example, 1080 px at density 3.0 gives 360 dp, and 360 / 159 = 2 columns.
		DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
		int displayHeight = displayMetrics.heightPixels;
		int displayWidth = displayMetrics.widthPixels;

		int dpWidth = (int)(displayWidth / displayMetrics.density);

		int desiderataDimensionInDp = 159;
		int numColumns = dpWidth/desiderataDimensionInDp;
		albumGridView.setNumColumns(numColumns);

		// Both adapters share the same albums list, the photos root and the thumbnail setting.
		AlbumListAdapter adapter = new AlbumListAdapter(this, albums, photosPath, useAlbumThumbnails);
		albumListView.setAdapter(adapter);

		AlbumGridAdapter adapterGrid = new AlbumGridAdapter(this, albums, photosPath, useAlbumThumbnails);
		albumGridView.setAdapter(adapterGrid);
	}

	/**
	 * Only the camera, image-pick and video-pick results start an import. Each import gets a
	 * listener whose callbacks drive the overlay and finish in showEncryptionResult.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, android.content.Intent returnedIntent)
	{
		super.onActivityResult(requestCode, resultCode, returnedIntent);
		// A cancelled result starts no import; for the camera this means the file it was asked to
		// write is not imported.
		if (resultCode == RESULT_CANCELED)
			return;

		// Listener shared by the camera and image paths; it reports the result as a photo. The
		// video path builds its own listener.
		EncryptionListener encryptionListener = new EncryptionListener() {
			@Override
			public void onStart() {
				onEncryptionStart();
			}

			@Override
			public void onProgress(String message) {
				updateProgress(message);
			}

			@Override
			public void onFinished(boolean error, boolean directoryCreationError, boolean originalNoDeleted) {
				showEncryptionResult(false, error, directoryCreationError, originalNoDeleted);
			}
		};

		if (requestCode == requestCamera) {


			ArrayList<Uri> list = new ArrayList<Uri>();
			Uri selectedURI = Uri.parse(cameraUri);
			list.add(selectedURI);

			// The camera path passes 1 as the third argument where the pickers pass 2, and false
			// for the video flag.
			ImportTask importTask = new ImportTask(this, list, 1, photosPath, "tmp", prefsName, false, removeOriginalFile, 1L);
			importTask.setListener(encryptionListener);
			importTask.execute();
		} else if (requestCode == requestPickImage) {

			if(returnedIntent!=null) {

				ArrayList<Uri> list = new ArrayList<Uri>();

				// With several items selected, API 18+ pickers return them in ClipData; otherwise
				// the single item is read from getData.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && returnedIntent.getClipData() != null) {

					ClipData clipData = returnedIntent.getClipData();

					for (int i = 0; i < clipData.getItemCount(); i++) {
						ClipData.Item item = clipData.getItemAt(i);
						Uri selectedURI = item.getUri();
						list.add(selectedURI);
					}
				} else {
					Uri selectedURI = returnedIntent.getData();
					list.add(selectedURI);
				}

				// The import runs only when at least one Uri was collected.
				if (list.size() > 0) {
					ImportTask importTask = new ImportTask(this, list, 2, photosPath, "tmp", prefsName, false, removeOriginalFile, 1L);
					importTask.setListener(encryptionListener);
					importTask.execute();
				}

			}
		}else if (requestCode == requestPickVideo) {

			if(returnedIntent!=null) {
				ArrayList<Uri> list = new ArrayList<Uri>();

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && returnedIntent.getClipData() != null) {

					ClipData clipData = returnedIntent.getClipData();

					for (int i = 0; i < clipData.getItemCount(); i++) {
						ClipData.Item item = clipData.getItemAt(i);
						Uri selectedURI = item.getUri();
						list.add(selectedURI);
					}
				} else {
					Uri selectedURI = returnedIntent.getData();
					list.add(selectedURI);
				}

				if (list.size() > 0) {
					// Same callbacks as the shared listener, except that the result is reported as
					// a video, which chooses the video messages and event names.
					EncryptionListener videoEncryptionListener = new EncryptionListener() {
						@Override
						public void onStart() {
							onEncryptionStart();
						}

						@Override
						public void onProgress(String message) {
							updateProgress(message);
						}

						@Override
						public void onFinished(boolean error, boolean directoryCreationError, boolean originalNoDeleted) {
							showEncryptionResult(true, error, directoryCreationError, originalNoDeleted);
						}
					};

					// The same import call as for images, with the video flag set to true.
					ImportTask importTask = new ImportTask(this, list, 2, photosPath, "tmp", prefsName, true, removeOriginalFile, 1L);
					importTask.setListener(videoEncryptionListener);
					importTask.execute();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);

		// The "get PRO" menu item is hidden once PRO is enabled and shown otherwise.
		boolean isPro = new ProPreferences().isProEnabled(this);

		MenuItem miProVersion = menu.findItem(R.id.action_pro);
		if(isPro){
			miProVersion.setVisible(false);
		}else{
			miProVersion.setVisible(true);
		}

		return true;
	}

	/**
	 * The temp folder and its contents are deleted when the activity is destroyed. The lock
	 * listener is removed so that AppLockManager no longer calls back into a finished activity.
	 */
	@Override
	protected void onDestroy(){

		BitmapLoader b = new BitmapLoader();
		b.deleteFolder(tempPath);

		AppLockManager.getInstance().removeListener(lockListener);
		super.onDestroy();
	}

	/**
	 * Handles the toolbar actions. Every case returns true except changing the sort order, which
	 * breaks out to the final return false, and unknown ids.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		SharedPreferences prefs= this.getSharedPreferences(prefsName, MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		int id = item.getItemId();

		switch (id){

			case R.id.action_change_order:
				String orderText;

				// Flips between 0 (by date) and 1 (by name), saves the choice as "ordertype" so
				// onCreate restores it, and reloads the list in the new order.
				if(orderType==0){
					orderType = 1;
					orderText = getString(R.string.albums_ordered_by_name);
					analytics.logEventWithDetails("order_album", "by_name");
				}else{
					orderType = 0;
					orderText = getString(R.string.albums_ordered_by_default);
					analytics.logEventWithDetails("order_album", "by_date");
				}

				editor.putInt("ordertype", orderType);
				editor.apply();

				loadAlbums();

				Toast.makeText(getApplicationContext(), orderText, Toast.LENGTH_SHORT).show();

				break;
			// The info screen gets the same path and preferences extras as the album screen.
			case R.id.action_info:
				Intent intent_info = new Intent(this, InfoActivity.class);
				intent_info.putExtra("IMAGE_COMPLETE_PATH", photosPath);
				intent_info.putExtra("TEMP_COMPLETE_PATH", tempPath);
				intent_info.putExtra("PREFS_NAME", prefsName);
				startActivityForResult(intent_info, requestInfo);
				analytics.logEvent("menu_info");
				return true;

			// Logging out uses the same choice of authentication screen and command as the lock
			// timeout in onCreate, then finishes this activity.
			case R.id.action_logout:

				analytics.logEvent("menu_logout");

				boolean useFingerPrint = prefs.getBoolean("usefingerprint", false);

				Intent intent_logout;
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					intent_logout = new Intent(MainActivity.this, AuthenticationActivity.class);
					if(useFingerPrint) {
						intent_logout.putExtra("command", 3);
					}else{
						intent_logout.putExtra("command", 2);
					}
				}else{
					intent_logout = new Intent(MainActivity.this, AuthenticationNoFingerprintActivity.class);
					intent_logout.putExtra("command", 2);
				}

				startActivity(intent_logout);
				finish();

				return true;
			case R.id.action_privacy:
				Intent intent_policy = new Intent(this, PolicyActivity.class);
				startActivityForResult(intent_policy, requestPolicy);
				analytics.logEvent("menu_privacy");
				return true;
			// A user without PRO is sent to the purchase screen; a user who already has it only
			// gets an informational dialog.
			case R.id.action_pro:

				ProPreferences proPref = new ProPreferences();
				if (!proPref.isProEnabled(this)) {
					Intent intent_get_pro = new Intent(this, GetPROVersionActivity.class);
					startActivityForResult(intent_get_pro, requestGetPro);
				}else{
					//Alert
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setTitle(getString(R.string.pro_version_title));

					builder.setMessage(getString(R.string.pro_version_already_got));

					builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							//nothing
						}
					});

					AlertDialog alertDialog = builder.create();
					DialogPresenter dialogPresenter = new DialogPresenter();
					dialogPresenter.applyDialogTheme(alertDialog, getApplicationContext(), false);

				}

				analytics.logEvent("menu_pro");
				return true;
			// The settings screen also gets the root folder name and the temp folder name, besides
			// the full paths.
			case R.id.action_settings:
				Intent intent = new Intent(this, SettingsActivity.class);
				intent.putExtra("IMAGE_COMPLETE_PATH", photosPath);
				intent.putExtra("TEMP_COMPLETE_PATH", tempPath);
				intent.putExtra("IMAGE_DIRECTORY", "SecretPhotos");
				intent.putExtra("IMAGE_DIRECTORY_TEMP", "tmp");
				intent.putExtra("PREFS_NAME", prefsName);
				startActivityForResult(intent, requestSettings);
				analytics.logEvent("menu_settings");
				return true;
			// Builds a two-entry dialog; the positions 0 and 1 in the click handler follow the
			// order in which the entries are added here.
			case R.id.action_spread:

				ArrayList<DialogMenuItem> menuItemList = new ArrayList<DialogMenuItem>();

				menuItemList.clear();
				menuItemList.add(new DialogMenuItem(R.drawable.ic_share_white, getString(R.string.share_this_app)));
				menuItemList.add(new DialogMenuItem(R.drawable.ic_rate_this_app_white,getString(R.string.vote_do_you_like_app)));

				MenuAdapter adapter = new MenuAdapter(this, menuItemList);

				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.customAlertDialog);
				// A choice of -1 means no entry starts checked, and each tap dismisses the dialog
				// before it acts.
				builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						switch(which){
							case 0: //Share
							{
								Intent i = new Intent(android.content.Intent.ACTION_SEND);
								i.setType("text/plain");
								// The share text ends with the share link string followed by this
								// app's package name.
								i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								i.putExtra(android.content.Intent.EXTRA_SUBJECT,
										getString(R.string.share_subject) + " - " + getString(R.string.app_name));
								i.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.share_body )+ " " + getString(R.string.share_link) + getPackageName());
								startActivity(Intent.createChooser(i, getString(R.string.share)));
								analytics.logEvent("menu_share");
								break;
							}

							case 1: //Rate
							{
								AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
								builder.setTitle(getString(R.string.vote_app_title));

								builder.setMessage(getString(R.string.vote_app_message));

								builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										try {
											Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
											intent.setData(Uri.parse("market://details?id=" + getPackageName()));
											intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
											startActivity(intent);
										} catch (ActivityNotFoundException anfe) {
											Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
											intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
											intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
											startActivity(intent);
										}

									}
								});
								builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {

										//nothing
									}
								});

								AlertDialog alertDialog = builder.create();
								DialogPresenter dialogPresenter = new DialogPresenter();
								dialogPresenter.applyDialogTheme(alertDialog, getApplicationContext(), false);


								analytics.logEvent("menu_rate");
								break;
							}
						}

					}
				});
				AlertDialog alertDialog = builder.create();
				DialogPresenter dialogPresenter = new DialogPresenter();
				dialogPresenter.applyDialogTheme(alertDialog, getApplicationContext(), false);

				analytics.logEvent("menu_spread");
				return true;

			// Flips the view mode, swaps which view is visible, reloads so the row icons match the
			// mode, changes the menu icon and saves "usegridview" for the next launch.
			case R.id.action_toggle_list_grid:

				if(useGridView){
					useGridView = false;
					albumGridView.setVisibility(View.GONE);
					albumListView.setVisibility(View.VISIBLE);
					loadAlbums();
					item.setIcon(R.drawable.ic_gridlist_white);
					editor.putBoolean("usegridview",false);
					editor.apply();
					analytics.logEventWithDetails("use_grid_view", "false");
				}else{
					useGridView = true;
					albumGridView.setVisibility(View.VISIBLE);
					albumListView.setVisibility(View.GONE);
					loadAlbums();
					item.setIcon(R.drawable.ic_listview_white);
					editor.putBoolean("usegridview",true);
					editor.apply();
					analytics.logEventWithDetails("use_grid_view", "true");
				}

				return true;
		}


		return false;
	}

	/**
	 * Picks up a storage path changed in settings. A blank saved path is ignored, so photosPath
	 * keeps its old value, and the temp path is always derived again from the root.
	 */
	@Override
	protected void onPostResume(){
		super.onPostResume();

		SharedPreferences prefs = this.getSharedPreferences(prefsName, MODE_PRIVATE);
		String newPath = prefs.getString("selectedFilePath", photosPath);
		if(newPath.trim().length()>0){
			photosPath = newPath;
			tempPath = photosPath + File.separator + "tmp";
		}
	}


	/**
	 * Keeps a reference to the menu for onRestart and sets the toggle icon to match the current
	 * view mode.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		optionsMenu = menu;

		MenuItem miListView = menu.findItem(R.id.action_toggle_list_grid);

		if(!useGridView)
			miListView.setIcon(R.drawable.ic_gridlist_white);
		else
			miListView.setIcon(R.drawable.ic_listview_white);

		return true;
	}

	/**
	 * Re-reads the display options that other screens may have changed and applies them. This uses
	 * optionsMenu, so onPrepareOptionsMenu must have run before the activity restarts.
	 */
	@Override
	protected void onRestart(){
		super.onRestart();

		SharedPreferences prefs = this.getSharedPreferences(prefsName, MODE_PRIVATE);
		useGridView = prefs.getBoolean("usegridview", false);
		useAlbumThumbnails = prefs.getBoolean("usealbumthumbnails", true);
		useAlternativePicker = prefs.getBoolean("usealternativepicker", false);
		removeOriginalFile = prefs.getBoolean("removeoriginalfile", true);

		// Both branches reload the albums, because the icons and thumbnails depend on the options
		// just read.
		if(!useGridView){
			albumGridView.setVisibility(View.GONE);
			albumListView.setVisibility(View.VISIBLE);
			loadAlbums();
			optionsMenu.findItem(R.id.action_toggle_list_grid).setIcon(R.drawable.ic_gridlist_white);
		}else{
			albumGridView.setVisibility(View.VISIBLE);
			albumListView.setVisibility(View.GONE);
			loadAlbums();
			optionsMenu.findItem(R.id.action_toggle_list_grid).setIcon(R.drawable.ic_listview_white);
		}
	}

	/**
	 * The analytics session follows the activity's visible lifetime: it starts here and stops in
	 * onStop.
	 */
	@Override
	protected void onStart(){
		super.onStart();
		analytics.start(this);
	}

	@Override
	protected void onStop(){
		super.onStop();
		analytics.stop(this);
	}

	/**
	 * Like the create dialog, but the field is pre-filled with the selected album's name and the
	 * album is updated by its id. selectedAlbum must be set before this is called.
	 */
	public void showRenameAlbumDialog() {

		LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View promptsView = inflater.inflate(R.layout.alertdialog_askalbumname, null, false);

		final EditText txtInsertAlbumName = promptsView.findViewById(R.id.txtInsertAlbumName);
		txtInsertAlbumName.setText(selectedAlbum.getAlbumName());

		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

		builder.setView(promptsView);
		builder.setTitle(getString(R.string.action_rename_album_alert_title));

		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				String albumName = txtInsertAlbumName.getText().toString().trim();
				if (isValidAlbumName(albumName)) {
					PhotoDatabase photoDatabase = new PhotoDatabase(MainActivity.this, FakeDbPrefs.isFakeDbActive(MainActivity.this));
					photoDatabase.open();
					// A true result from updateAlbum counts as success and triggers a reload;
					// false shows the rename error.
					boolean updateQuery = photoDatabase.updateAlbum(new Album(selectedAlbum.getAlbumId(), albumName));
					photoDatabase.close();

					if(updateQuery){
						Toast.makeText(getApplicationContext(), getString(R.string.action_rename_album_alert_confirmation), Toast.LENGTH_LONG).show();
						analytics.logEvent("rename_album_ok");
						loadAlbums();
					} else{
						Toast.makeText(getApplicationContext(), getString(R.string.action_rename_album_alert_error), Toast.LENGTH_LONG).show();
						analytics.logEvent("rename_album_error");
					}


				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.insert_valid_album_name), Toast.LENGTH_LONG).show();
					analytics.logEvent("rename_album_change_invalid_name");
				}
				dialog.cancel();

			}
		});
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
			}
		});

		AlertDialog alertDialog = builder.create();
		DialogPresenter dialogPresenter = new DialogPresenter();
		dialogPresenter.applyDialogTheme(alertDialog, getApplicationContext(), false);
	}

	/**
	 * Menu for the add button. Positions 0 to 3 in the handler follow the order of the four
	 * entries added below: camera, gallery photo, gallery video and new album.
	 */
	void showAddItemDialog()
	{
		ArrayList<DialogMenuItem> menuItemList;

		menuItemList = new ArrayList<DialogMenuItem>();

		menuItemList.clear();
		menuItemList.add(new DialogMenuItem(R.drawable.ic_add_photo_from_camera_white, getString(R.string.additem_fromcamera)));
		menuItemList.add(new DialogMenuItem(R.drawable.ic_add_photo_from_gallery_white, getString(R.string.additem_fromgallery)));
		menuItemList.add(new DialogMenuItem(R.drawable.ic_add_video_from_gallery_white, getString(R.string.additem_videofromgallery)));
		menuItemList.add(new DialogMenuItem(R.drawable.ic_add_album_white, getString(R.string.additem_createanalbum)));

		MenuAdapter adapter = new MenuAdapter(this, menuItemList);

		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.customAlertDialog);
		builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				switch(which){
					case 0: //Take a photo
					{
						takePhoto();
						break;
					}

					case 1: //Choose a photo from Gallery
					{
						// The alternative-picker setting chooses between an ACTION_PICK on the
						// MediaStore and a GET_CONTENT chooser; both return through the same
						// request code.
						if(!useAlternativePicker) {
							pickImage();
						}else{
							chooseImage();
						}
						break;
					}

					case 2: //Choose a video from Gallery
					{
						if(!useAlternativePicker) {
							pickVideo();
						}else{
							chooseVideo();
						}
						break;
					}

					case 3: //Create an album
					{
						showCreateAlbumDialog();
						break;
					}
				}

			}
		});
		AlertDialog alertDialog = builder.create();
		DialogPresenter dialogPresenter = new DialogPresenter();
		dialogPresenter.applyDialogTheme(alertDialog, getApplicationContext(), true);

	}

	/**
	 * Context menu for selectedAlbum. Positions 0 to 2 follow the entries below: open, rename and
	 * delete.
	 */
	void showAlbumContextMenu()
	{
		ArrayList<DialogMenuItem> menuItemList;

		menuItemList = new ArrayList<DialogMenuItem>();

		menuItemList.clear();
		menuItemList.add(new DialogMenuItem(R.drawable.ic_openalbum_white, getString(R.string.action_open_album)));
		menuItemList.add(new DialogMenuItem(R.drawable.ic_rename_white, getString(R.string.action_rename_album)));
		menuItemList.add(new DialogMenuItem(R.drawable.ic_delete_white, getString(R.string.action_delete_album)));

		MenuAdapter adapter = new MenuAdapter(this, menuItemList);

		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.customAlertDialog);
		builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				// Open sends the same extras as a direct tap on the album in the list or grid.
				switch(which){
					case 0: //Open
					{

						Intent intent = new Intent(MainActivity.this, SingleAlbumActivity.class);
						intent.putExtra("albumid", selectedAlbum.getAlbumId());
						intent.putExtra("albumname", selectedAlbum.getAlbumName());
						intent.putExtra("IMAGE_COMPLETE_PATH", photosPath);
						intent.putExtra("TEMP_COMPLETE_PATH", tempPath);
						intent.putExtra("IMAGE_DIRECTORY_TEMP", "tmp");
						intent.putExtra("PREFS_NAME", prefsName);
						startActivityForResult(intent, requestAlbum);

						break;
					}

					case 1: //Rename
					{
						showRenameAlbumDialog();
						break;
					}

					case 2: //Delete
					{
						showDeleteAlbumDialog();
						break;
					}

				}

			}
		});
		AlertDialog alertDialog = builder.create();
		DialogPresenter dialogPresenter = new DialogPresenter();
		dialogPresenter.applyDialogTheme(alertDialog, getApplicationContext(), false);

		analytics.logEvent("show_contextual_menu_for_album");
	}

	/**
	 * Shows a one-time notice about the fake password; the caller has already cleared the
	 * first-use flag.
	 */
	void showFirstTimeFakeDbAlert(){

		//Alert
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setTitle(getString(R.string.settings_fakepassword_title));

		builder.setMessage(getString(R.string.settings_fakepassword_first_time));

		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				//nothing
			}
		});



		AlertDialog alertDialog = builder.create();
		DialogPresenter dialogPresenter = new DialogPresenter();
		dialogPresenter.applyDialogTheme(alertDialog, getApplicationContext(), false);

		analytics.logEvent("show_alert_first_time_fake_db");
	}

	/**
	 * Asks the MediaStore picker for images. On API 18+ several may be selected, and they come
	 * back as ClipData in onActivityResult.
	 */
	public void pickImage(){
		Intent pickPhoto = new Intent(Intent.ACTION_PICK);
		pickPhoto.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			pickPhoto.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

		startActivityForResult(pickPhoto, requestPickImage);
	}

	/**
	 * Alternative to pickImage: a GET_CONTENT chooser for images, using the same request code, so
	 * onActivityResult handles both the same way.
	 */
	public void chooseImage(){
		Intent getIntent;
		getIntent = new Intent(Intent.ACTION_GET_CONTENT);
		getIntent.setType("image/*");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			getIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

		Intent intentToShow = Intent.createChooser(getIntent, getString(R.string.additem_fromgallery));
		startActivityForResult(intentToShow, requestPickImage);
	}

	/**
	 * Video counterpart of pickImage; its results are imported with the video flag set.
	 */
	public void pickVideo(){
		Intent pickVideo = new Intent(Intent.ACTION_PICK);
		pickVideo.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			pickVideo.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

		startActivityForResult(pickVideo, requestPickVideo);
	}

	/**
	 * Video counterpart of chooseImage, using the video request code so that the result is handled
	 * as a video.
	 */
	public void chooseVideo(){
		Intent getIntent;
		getIntent = new Intent(Intent.ACTION_GET_CONTENT);
		getIntent.setType("video/*");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			getIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

		Intent intentToShow = Intent.createChooser(getIntent, getString(R.string.additem_videofromgallery));
		startActivityForResult(intentToShow, requestPickVideo);
	}
}
