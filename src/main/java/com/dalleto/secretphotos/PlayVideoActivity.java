/*
 * Decrypts one video into a temporary folder, plays it full screen and closes when playback ends,
 * with the same timeout re-lock as the other screens. onCreate reads the encrypted file, key, temp
 * folder, output name and preferences name from the intent, then decrypts with BitmapLoader. It
 * starts the VideoView only if decryption reports success and otherwise shows an error toast.
 * onDestroy deletes the temp folder and unregisters the lock listener, and analytics tracking runs
 * between onStart and onStop.
 */
package com.dalleto.secretphotos;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.dalleto.secretphotos.analytics.AnalyticsHelper;
import com.dalleto.secretphotos.util.AppLockManager;
import com.dalleto.secretphotos.util.BitmapLoader;
import com.dalleto.secretphotos.util.LockState;

import java.io.File;

public class PlayVideoActivity extends AppCompatActivity {
    private AnalyticsHelper watcher;

    private VideoView videoView;
    /**
     * Folder that receives the decrypted copy; created in onCreate and deleted in onDestroy.
     */
    private String tempPath;
    private String prefsName = "";
    private AppLockManager.LockListener lockListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_video);
        watcher = new AnalyticsHelper(this);

        //hide the status bar...
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // Before Jelly Bean the window fullscreen flag hides the status bar; later versions
            // use the decor view's system UI flag instead.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

        videoView = findViewById(R.id.videoView1);

        Intent intent = getIntent();
        String encryptedVideoFile = intent.getStringExtra("encFile");
        String encryptionKey = intent.getStringExtra("encriptionKey");
        tempPath = intent.getStringExtra("TEMP_COMPLETE_PATH");
        String video_name = intent.getStringExtra("encryptedName");
        prefsName = intent.getStringExtra("PREFS_NAME");

        // The folder must exist before decryption writes into it.
        new BitmapLoader().createFolder(tempPath);


        // For example a temp path "cache/t" and name "x.mp4" give "cache/t/x.mp4".
        String videoFile = tempPath + File.separator + video_name;

        // If decryptFile reports failure, uri stays null and the video is never played.
        boolean fileReady = new BitmapLoader().decryptFile(encryptedVideoFile, videoFile, encryptionKey);

        Uri uri = null;

        if (fileReady) {
            uri = Uri.parse(videoFile);
        }

        if (uri != null)
        {
            // The false argument turns off the fast-forward and rewind buttons.
            MediaController mediaController = new MediaController(this, false);
            mediaController.setAnchorView(videoView);
            videoView.setMediaController(mediaController);
            videoView.setVideoURI(uri);
            videoView.requestFocus();

            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    // Reaching the end closes the player, which leads to onDestroy and removal of
                    // the decrypted copy.
                    finish();
                }
            });

            videoView.start();
        }
        else
        {
            Toast toast = Toast.makeText(this, getString(R.string.error_unable_to_access_video), Toast.LENGTH_LONG);
            toast.show();
        }

        lockListener = new AppLockManager.LockListener() {
            @Override
            public void onBecameBackground() {
                LockState.recordAuthTime();
            }
            @Override
            public void onBecameForeground() {
                SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
                boolean useLockTimeout = prefs.getBoolean("uselocktimeout", true);
                boolean useFingerPrintAuth = prefs.getBoolean("usefingerprint", false);

                if (useLockTimeout && LockState.isExpired()) {
                    Intent intent;

                    // From Android M on, command is 3 when fingerprint use is enabled and 2
                    // otherwise; older versions always send 2 to the no-fingerprint screen.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        intent = new Intent(PlayVideoActivity.this, AuthenticationActivity.class);
                        if (useFingerPrintAuth) {
                            intent.putExtra("command", 3);
                        } else {
                            intent.putExtra("command", 2);
                        }
                    } else {
                        intent = new Intent(PlayVideoActivity.this, AuthenticationNoFingerprintActivity.class);
                        intent.putExtra("command", 2);
                    }
                    startActivity(intent);
                    // Finishing here also leads to onDestroy, so the decrypted copy is removed
                    // when the lock expires.
                    finish();
                }
            }
        };
        AppLockManager.getInstance().addListener(lockListener);
    }

    @Override
    protected void onDestroy() {
        BitmapLoader loader = new BitmapLoader();
        // Removes the temporary folder with the decrypted video; this runs on every destroy,
        // including after a failed decryption.
        loader.deleteFolder(tempPath);
        AppLockManager.getInstance().removeListener(lockListener);
        super.onDestroy();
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
