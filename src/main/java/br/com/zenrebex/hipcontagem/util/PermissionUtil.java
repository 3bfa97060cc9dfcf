/*
 * Checks each requested runtime permission and returns true when all of them are already granted.
 * Otherwise it asks the system for only the missing ones under requestCode and returns false. In
 * that case the caller must wait for the activity's permission-result callback before proceeding.
 */
package br.com.zenrebex.hipcontagem.util;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {
    public static boolean checkPermission(Activity activity, int requestCode, String... permissions) {
        final List<String> permissionsList = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(permission);
            }
        }
        // With no permissions passed, the list stays empty and the method returns true without
        // making a request.
        if (permissionsList.isEmpty()) {
            return true;
        } else {
            String[] newPermissions = new String[permissionsList.size()];
            permissionsList.toArray(newPermissions);
            ActivityCompat.requestPermissions(activity, newPermissions, requestCode);
            return false;
        }
    }
}
