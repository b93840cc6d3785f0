package com.dorvotix;

import android.app.Activity;

/**
 * Stand-in for the game's activity: the engine view that it hosts is not rebuilt. The download
 * notification opens it.
 */
public class AlbionActivity extends Activity {
}
