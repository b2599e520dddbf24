package com.dravabex.rayvannymusic;

import android.os.AsyncTask;

/**
 * Common base of the track info tasks (stream status and tag readers), so the activities can hold
 * and cancel any of them through one field.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
