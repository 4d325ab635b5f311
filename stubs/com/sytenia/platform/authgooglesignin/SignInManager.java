/*
 * A plain stand-in for the game's Google sign-in module, which is not rebuilt here. It logs each
 * activity result it is handed and keeps it in handledResults.
 */
package com.sytenia.platform.authgooglesignin;

import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SignInManager {
    private static final String TAG = "SignInManager";

    /** One activity result handed to the module. */
    public static final class Result {
        public final int requestCode;
        public final int resultCode;
        public final Intent data;

        Result(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }
    }

    public static final List<Result> handledResults = Collections.synchronizedList(new ArrayList<>());

    public static void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "handleOnActivityResult " + requestCode + " " + resultCode);
        handledResults.add(new Result(requestCode, resultCode, data));
    }
}
