package com.dalvitix.dev21.urhoboaudiobible;

import android.os.AsyncTask;

/**
 * Common base of the track-info fetch tasks, so a screen keeps whichever one runs in one field
 * and can cancel it. A cancelled task never calls its listener.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
