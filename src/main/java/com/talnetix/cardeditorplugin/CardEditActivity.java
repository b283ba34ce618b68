package com.talnetix.cardeditorplugin;

import android.app.Activity;

/**
 * The card editor screen that CardEditorPlugin.showCardEditor opens.
 */
public class CardEditActivity extends Activity {
}
