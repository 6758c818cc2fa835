/*
 * Runs an action once a runtime permission is granted and defers it otherwise. runIfAllowed stores
 * a deferred action in an ordered map and requests the permission, using the entry's position as
 * request code. The activity must pass the permission result to onResult, which runs or drops the
 * stored action. When a rationale is advised, a dialog configured by setupRequestPermissionDialog
 * offers the app settings screen. Test mode swaps the system prompt for an Allow/Deny dialog that
 * calls onResult directly.
 */
package com.alvotro.torba.helper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class PermUtil {
    /**
     * When true, permission checks are forced to denied and the test dialog asks instead.
     */
    private boolean testMode = false;
    /**
     * Pending actions keyed by permission name; insertion order gives the request codes, so the
     * first pending permission gets 0 and the second 1. Putting an existing key replaces its
     * action but keeps its position.
     */
    private LinkedHashMap<String, Runnable> deffered = new LinkedHashMap<>();
    private String dialogTitle = null;
    private String dialogButtonText = "";
    private Map<String, String> permNames;

    public void onResult(Activity act, int resCode, String permTypes[], int[] grantResults) {
        if (act == null || permTypes.length == 0) {
            return;
        }

        // Only the first requested permission and the first grant result are examined.
        String permName = permTypes[0];

        // Results whose code differs from the permission's current position are ignored, and that
        // includes permissions no longer pending, which give -1. Example: with CAMERA then
        // RECORD_AUDIO pending, a RECORD_AUDIO result must carry code 1.
        if (resCode != findIndexOfKey(permName)) {
            return;
        }

        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Runnable runnable = deffered.get(permName);

            if (runnable != null) {
                runnable.run();
                deffered.remove(permName);
            }
        } else {
            // A denial drops the pending action; the settings dialog appears only if the system
            // still advises a rationale.
            deffered.remove(permName);
            if (ActivityCompat.shouldShowRequestPermissionRationale(act, permName)) {
                showPermissionDialog(act, permName);
            }
        }
    }

    private void showPermissionDialog(Context ctx, String permName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(getHumanDescription(permName));
        builder.setTitle(dialogTitle);
        builder.setCancelable(true);
        builder.setPositiveButton(dialogButtonText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                startInstalledAppDetailsActivity(ctx);
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private String getHumanDescription(String permName) {
        if (this.permNames == null || !this.permNames.containsKey(permName)) {
            return permName;
        }

        return this.permNames.get(permName);
    }

    private static void startInstalledAppDetailsActivity(final Context context) {
        if (context == null) {
            return;
        }

        final Intent intent = new Intent();

        // Opens this app's system details page in a new task, kept out of history and recents.
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        context.startActivity(intent);
    }

    private static PermUtil instance;

    /**
     * Created on first call, so all callers share one deferred map and one set of dialog settings.
     */
    public static PermUtil getInstance() {
        if (instance == null) {
            instance = new PermUtil();
        }

        return instance;
    }

    public void setupRequestPermissionDialog(String dialogTitle, String dialogButtonText, Map<String, String> permNames) {
        this.dialogTitle = dialogTitle;
        this.dialogButtonText = dialogButtonText;
        this.permNames = permNames;
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    public void runIfAllowed(Activity act, String permName, Runnable runnable) {
        int permCheck = PackageManager.PERMISSION_GRANTED;

        if (testMode) {
            permCheck = PackageManager.PERMISSION_DENIED;
        } else {
            permCheck = ContextCompat.checkSelfPermission(act, permName);
        }

        // From Android 10 on, WRITE_EXTERNAL_STORAGE counts as granted whatever the check or test
        // mode says, so the action runs at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && permName.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permCheck = PackageManager.PERMISSION_GRANTED;
        }

        if (permCheck != PackageManager.PERMISSION_GRANTED) {
            // Stored before the code is computed, so findIndexOfKey finds the key and returns its
            // position.
            deffered.put(permName, runnable);

            int resultCode = findIndexOfKey(permName);
            if (testMode) {
                requestPermissionsTest(act, new String[]{permName}, resultCode);
            } else {
                // With a rationale advised, only the settings dialog is shown and no system
                // request is made; the action stays pending.
                if (ActivityCompat.shouldShowRequestPermissionRationale(act, permName)) {
                    showPermissionDialog(act, permName);
                } else {
                    ActivityCompat.requestPermissions(act, new String[]{permName}, resultCode);
                }
            }

            return;
        }

        runnable.run();
    }

    private int findIndexOfKey(String key) {
        int index = -1;

        Set<String> keySet = deffered.keySet();
        Object[] keyArray = keySet.toArray(new String[0]);

        for (int i = 0; i < deffered.size(); i++) {
            if (keyArray[i].equals(key)) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Simulates the system prompt: each button calls onResult with the same code and one matching
     * grant result.
     */
    private void requestPermissionsTest(final Activity act, final String permTypes[], final int resCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setMessage(getHumanDescription(permTypes[0]));
        builder.setTitle("[TEST] Request permission");
        builder.setCancelable(true);
        builder.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                onResult(act, resCode, permTypes, new int[]{PackageManager.PERMISSION_GRANTED});
            }
        });

        builder.setNegativeButton("Deny", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                onResult(act, resCode, permTypes, new int[]{PackageManager.PERMISSION_DENIED});
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }
}
