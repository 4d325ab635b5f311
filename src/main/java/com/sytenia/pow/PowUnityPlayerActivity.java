package com.sytenia.pow;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.google.firebase.messaging.MessageForwardingService;
import com.sytenia.background.ClientKt;
import com.sytenia.platform.authgooglesignin.SignInManager;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import uk.lgl.MainActivity;

/**
 * Custom UnityPlayerActivity
 */
public class PowUnityPlayerActivity extends UnityPlayerActivity implements LifecycleOwner {

    private static final String TAG = "PowUnityPlayerActivity";
    private static final String ANDROID_PERMISSION_SERVICE_CALLBACK = "OnPermissionDialogResponse";
    private static final String ANDROID_PERMISSION_SERVICE_GAME_OBJECT = "AndroidPermissionService";

    private final Map<Integer, UnityCallbackInfo> activityCallbacks = new HashMap<>();

    private final LifecycleRegistry lifecycleRegistry;

    private static final String EXTRA_MESSAGE_ID_KEY_SERVER = "message_id";


    /**
     * Contains the callback information for the Unity activity
     */
    private final class UnityCallbackInfo {
        public String mGameObjectName;
        public String mMethodName;
    }

    /**
     * Default constructor
     */
    public PowUnityPlayerActivity() {
        super();
        lifecycleRegistry = new LifecycleRegistry(this);
        lifecycleRegistry.markState(Lifecycle.State.INITIALIZED);
    }

    /**
     * Handles a activity result and executes its callback
     *
     * @param requestCode The request code
     * @param resultCode  The result of the activity code
     * @param data        The result data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ClientKt.handleActivityResult(requestCode, data);

        UnityCallbackInfo callbackInfo = activityCallbacks.get(requestCode);
        if (callbackInfo != null) {
            UnityPlayer.UnitySendMessage(callbackInfo.mGameObjectName, callbackInfo.mMethodName,
                    String.valueOf(resultCode));
        }
        SignInManager.handleOnActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles permissions from Unity
     *
     * @param requestCode The request code
     * @param permissions The permissions that we requested
     * @param grantResults The granted results
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        ClientKt.handleActivityResult(requestCode, null);

        UnityPlayer.UnitySendMessage(ANDROID_PERMISSION_SERVICE_GAME_OBJECT,
                ANDROID_PERMISSION_SERVICE_CALLBACK, String.valueOf(requestCode));
    }

    @Override
    public void onResume() {
        super.onResume();
        ClientKt.initializeBackgroundService(this);
    }

    /**
     * Registers a callback for activity results result
     *
     * @param requestCode The activity code to listen to which activity result belongs to this
     *                    callback
     * @param unityCallbackGameObject The game object on which the callback should be called on
     * @param unityCallbackMethodName The name of the callback method
     */
    public void registerActivityCallback(int requestCode, String unityCallbackGameObject,
                                         String unityCallbackMethodName) {
        UnityCallbackInfo callbackInfo = new UnityCallbackInfo();
        callbackInfo.mGameObjectName = unityCallbackGameObject;
        callbackInfo.mMethodName = unityCallbackMethodName;
        activityCallbacks.put(requestCode, callbackInfo);
    }

    /**
     * Updates the android media library
     *
     * @param path The path of the file you want to make available in the android gallery
     */
    public void updateGallery(String path) {
        Uri fileUri = Uri.parse("file://" + path);
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri);
        sendBroadcast(scanFileIntent);
    }
    /**
     * Saves the image using MediaStore to the device gallery
     *
     * @param activity             The context used to access the content resolver
     * @param subFolder            The subfolder we want to store the images in
     * @param fileName             The file name of the image
     * @param imageData            The raw image data
     * @param gameObjectName       The game object to notify with the result
     * @param gameObjectMethodName The method to call with the result
     */
    public void saveImageWithMediaStore(
            final Context activity, final String subFolder,
            final String fileName, byte[] imageData,
            final String gameObjectName, final String gameObjectMethodName) {
        final String directory = Environment.DIRECTORY_PICTURES + File.separator + subFolder;
        final ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, directory);
        boolean success = true;
        Uri uri = null;
        OutputStream stream = null;
        ContentResolver resolver = activity.getContentResolver();
        try {
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("Failed to create new MediaStore record.");
            }
            stream = resolver.openOutputStream(uri);
            if (stream == null) {
                throw new IOException("Failed to get output stream.");
            }
            stream.write(imageData);
        } catch (IOException e) {
            if (uri != null) {
                resolver.delete(uri, null, null);
            }
            success = false;
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                success = false;
            }
            if (success) {
                UnityPlayer.UnitySendMessage(gameObjectName, gameObjectMethodName, subFolder + File.separator + fileName);
            } else {
                UnityPlayer.UnitySendMessage(gameObjectName, gameObjectMethodName, "error");
            }
        }
    }

    /**
     * Shares multiple image files on the device
     *
     * @param requestCode The request code of the intent
     * @param filePaths   The file paths to the images we want to share
     */
    public void shareImageFiles(int requestCode, String[] filePaths) {
        Context context = getApplicationContext();
        final String authority = context.getPackageName() + ".fileprovider";
        Intent intent = new Intent();
        if (filePaths.length == 1) {
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, authority, new File(filePaths[0])));
        } else {
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            ArrayList<Uri> urisArray = new ArrayList<Uri>();
            for (String path : filePaths) {
                urisArray.add(FileProvider.getUriForFile(context, authority, new File(path)));
            }
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, urisArray);
        }

        intent.setType("image/jpeg");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

        startActivityForResult(Intent.createChooser(intent, null), requestCode);
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    /**
     * Forward intents from push notifications to Firebase, so that they can be handled by MessageForwardingService
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Log.d("Pow", "OnNewIntent");
        super.onNewIntent(intent);
        Log.d("Pow", "OnNewIntent 1");

        Bundle extras = intent.getExtras();
        if (extras == null) {
            Log.d("Pow", "OnNewIntent ex null");
            // Bundle might not exist; nothing to forward.
            return;
        }
        String messageId = extras.getString("google.message_id");
        if (messageId == null) {
            messageId = extras.getString(EXTRA_MESSAGE_ID_KEY_SERVER);
        }
        if (messageId != null) {
            Intent messagingServiceIntent = new Intent(this, MessageForwardingService.class);
            messagingServiceIntent.setAction("com.google.android.c2dm.intent.RECEIVE");
            messagingServiceIntent.putExtras(intent);
            messagingServiceIntent.setData(intent.getData());
            startService(messagingServiceIntent);
        }
        setIntent(intent);
        Log.d("Pow", "OnNewIntent end");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Ensure there is at most 1 instance of UnityPlayer since this is a singleton
        if (mUnityPlayer != null) {
            mUnityPlayer.quit();
            mUnityPlayer = null;
        }
        super.onCreate(savedInstanceState);
        MainActivity.Start(this);
    }

}
