/*
 * Asks for the phone-state, external-storage-write and audio-recording permissions at launch. When
 * PermissionHelper.requestPermissions returns true, onCreate moves straight on. Otherwise the
 * answer arrives in onRequestPermissionsResult, which opens one manual-permission dialog per
 * denied permission and continues once the first dialog is dismissed. openNextScreen chooses the
 * next activity from two preference flags, and this activity finishes right after starting it.
 */
package de.talrovik.android.inviu.routes.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.util.PermissionHelper;

/**
 * Checks the required android permissions, then opens the EULA, the privacy
 * policy or the main activity.
 */
public class SplashScreenActivity extends Activity {
    private static final int MY_PERMISSIONS_CODE = 99;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a false result nothing more happens here, and the activity stays open for
        // onRequestPermissionsResult.
        if (PermissionHelper.requestPermissions(this, MY_PERMISSIONS_CODE,
                new String[]{"android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.RECORD_AUDIO"})) {
            openNextScreen();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Denied permissions only show a dialog; the app still goes on to the next screen, once
        // the first dialog (the one beneath the others) is closed.
        Dialog dialog = null;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                Dialog shown = PermissionHelper.showManualPermissionDialog(this, permissions[i]);
                if (dialog == null) dialog = shown;
            }
        }
        
        // With no denials, including an empty grantResults array, the app moves on at once.
        if (dialog == null) {
            openNextScreen();
            finish();
        } else {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface closed) {
                    openNextScreen();
                    finish();
                }
            });
        }
    }

    private void openNextScreen() {
        // Both flags default to true, so a first launch shows the EULA. Main is started only when
        // both flags are false, which makes the last branch equal to a plain else.
        if (AppMain.preferences.getBoolean("showEULA", true)) {
            startActivity(new Intent(this, EULAActivity.class));
        } else if (AppMain.preferences.getBoolean("showPrivacyPolicy", true)) {
            startActivity(new Intent(this, PrivacyPolicyActivity.class));
        } else if (!AppMain.preferences.getBoolean("showEULA", true) &&
                !AppMain.preferences.getBoolean("showPrivacyPolicy", true)) {
            startActivity(new Intent(this, Main.class));
        }
    }
}
