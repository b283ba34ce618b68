package com.talnetix.example;

import android.app.Activity;
import android.os.Bundle;

import com.cyvalio.emailplugin.EmailPlugin;
import com.talnetix.cardeditorplugin.CardEditorPlugin;
import com.talreria.apps.elmocalls.billingclientplugin.BillingClientPlugin;

/**
 * Stands in for the game's main activity: it hands itself to each plug-in and forwards
 * permission results to CardEditorPlugin, as the game's engine does.
 */
public class GameActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EmailPlugin.mainActivity = this;
        CardEditorPlugin.mainActivity = this;
        BillingClientPlugin.mainActivity = this;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        CardEditorPlugin.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
