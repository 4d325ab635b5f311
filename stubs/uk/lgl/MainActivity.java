/*
 * A plain stand-in for the uk.lgl menu that the game activity starts, which is not available here.
 * Start logs the start and keeps the context it was started from in startedFrom.
 */
package uk.lgl;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MainActivity {
    public static final List<Context> startedFrom = Collections.synchronizedList(new ArrayList<>());

    public static void Start(Context context) {
        Log.i("uk.lgl", "Start from " + context);
        startedFrom.add(context);
    }
}
