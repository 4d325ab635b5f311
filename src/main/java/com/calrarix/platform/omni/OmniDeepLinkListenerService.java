package com.calrarix.platform.omni;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.sytenia.platform.launcher.NianticPlugin;
import com.unity3d.player.UnityPlayer;

/**
 * OmniDeepLinkListenerService - Passes deep links from Android to Unity. When a Deep Link is invoked, the deep link
 * details are stored locally. The details are subsequently retrieved when the application is in running state.
 */

public class OmniDeepLinkListenerService extends NianticPlugin {
    public static final String TAG = OmniDeepLinkListenerService.class.getSimpleName();
    public static final String DEEP_LINKING_LISTENER_METHOD_KEY = "OmniDeepLinkingListenerMethod";
    public static final String DEEP_LINKING_LISTENER_OBJECT_KEY = "OmniDeepLinkingListenerObject";
    public static final String DEEP_LINKING_LISTENER_CACHED_URL_KEY = "OmniDeepLinkingCachedUrl";
    public static final String DEEP_LINKING_SHARED_DATA_KEY = "OmniDeepLinkListenerServicePreferences";
    public static final String DEEP_LINKING_DATA_KEY = "dl";

    private String deepLinkingListenerObject;
    private String deepLinkingListenerMethod;
    private String cachedUrl;

    /**
     * configureDeepLinkingListener - Sets the GameObject/Method and Invokes the Unity Listener with any cached
     * DeepLink Value
     *
     * @param listenerObject Reflected GameObject to call UnitySendMessage
     * @param listenerMethod Reflected Method in GameObject to call UnitySendMessage
     */
    public void configureDeepLinkingListener(String listenerObject, String listenerMethod, Context context) {
        // The listener is kept both in memory and in preferences, so an instance whose fields are
        // unset can restore it in onNewIntent.
        this.deepLinkingListenerObject = listenerObject;
        this.deepLinkingListenerMethod = listenerMethod;
        SharedPreferences sharedPreferences =
            context.getSharedPreferences(DEEP_LINKING_SHARED_DATA_KEY, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(DEEP_LINKING_LISTENER_OBJECT_KEY, listenerObject);
        editor.putString(DEEP_LINKING_LISTENER_METHOD_KEY, listenerMethod);
        // Fire off any cached URLs.
        cachedUrl = sharedPreferences.getString(DEEP_LINKING_LISTENER_CACHED_URL_KEY, "");
        // The cached link is resent every time the listener is configured until deepLinkInvoked
        // clears it, so Unity should call that once it has handled the link.
        if (cachedUrl != null && !cachedUrl.isEmpty()) {
            UnityPlayer.UnitySendMessage(deepLinkingListenerObject, deepLinkingListenerMethod, cachedUrl);
        }
        editor.apply();
    }

    /**
     * deepLinkInvoked - Tells the Deep Linking Listener Services that a deep link has been invoked. This is to reset
     * the cached URL.
     */
    public void deepLinkInvoked(Context context) {
        SharedPreferences sharedPreferences =
            context.getSharedPreferences(DEEP_LINKING_SHARED_DATA_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // This writes an empty string rather than removing the key. configureDeepLinkingListener
        // treats empty the same as nothing cached.
        editor.putString(DEEP_LINKING_LISTENER_CACHED_URL_KEY, "");
        editor.apply();
    }

    /**
     * onCreate - Logs the bundle and the context.
     *
     * @param bundle Bundle of data from Activity
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (bundle != null) {
            Log.d(TAG, "Bundle:"+bundle);
        }

        if (context != null) {
            Log.d(TAG, "context:"+String.valueOf(context));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * onNewIntent - Data contained in the Intent is used to inform the Unity Listener about the new Deep Link.
     *
     * @param intent The new Intent
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Restore the listener from the preferences when it has not been configured in this instance.
        SharedPreferences sharedPreferences =
            context.getSharedPreferences(DEEP_LINKING_SHARED_DATA_KEY, Context.MODE_PRIVATE);
        // The listener is restored only when both fields are unset. Missing preferences give empty
        // strings, which onDeepLinking treats as no listener, so nothing is sent.
        if (deepLinkingListenerObject == null && deepLinkingListenerMethod == null) {
            deepLinkingListenerObject = sharedPreferences.getString(DEEP_LINKING_LISTENER_OBJECT_KEY, "");
            deepLinkingListenerMethod = sharedPreferences.getString(DEEP_LINKING_LISTENER_METHOD_KEY, "");
        }
        onDeepLinking(intent);
    }

    /**
     * onDeepLinking - Determines if the intent is either a deep link or notification deep link and extracts the content
     *                 from it. If the Deep Link, GameObject and Method are not empty, cache the deep link and fire off
     *                 UnitySendMessage with the deep link details.
     */
    private void onDeepLinking(Intent intent) {
        String url;
        // Handle an external app deep linking.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            url = intent.getDataString();
        } else {
            // Handle a notification deep linking.
            url = parseNotificationLinkInfo(intent);
        }

        SharedPreferences sharedPreferences =
                context.getSharedPreferences(DEEP_LINKING_SHARED_DATA_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // A link is cached only when it is also sent. It then stays cached across restarts until
        // deepLinkInvoked, and configuring the listener again resends it.
        if (url != null && !url.isEmpty()
            && !deepLinkingListenerObject.isEmpty()
            && !deepLinkingListenerMethod.isEmpty()) {
            editor.putString(DEEP_LINKING_LISTENER_CACHED_URL_KEY, url);
            UnityPlayer.UnitySendMessage(deepLinkingListenerObject, deepLinkingListenerMethod, url);
        }
        // This is applied even when nothing was put, which leaves the preferences unchanged.
        editor.apply();
    }

    /**
     * parseNotificationLinkInfo - Reads the notification deep link from the intent extras.
     * @param intent the intent to read
     * @return the deep link, or null when the intent has no extras
     */
    private String parseNotificationLinkInfo(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return null;
        } else {
            return bundle.getString(DEEP_LINKING_DATA_KEY);
        }
    }
}
