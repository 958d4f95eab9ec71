// Stand-in for the Grant permissions library (not served by any registry here): asks for the
// permissions not yet held and answers each waiting action once the results arrive.
package com.anthonycr.grant;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PermissionsManager {

    private static final int REQUEST_CODE = 0x3A53;
    private static PermissionsManager instance;

    private final Map<PermissionsResultAction, Set<String>> waiting = new LinkedHashMap<>();

    public static synchronized PermissionsManager getInstance() {
        if (instance == null) instance = new PermissionsManager();
        return instance;
    }

    public synchronized void requestPermissionsIfNecessaryForResult(Activity activity, String[] permissions, PermissionsResultAction action) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
        }
        if (missing.isEmpty()) {
            action.onGranted();
            return;
        }
        waiting.put(action, new HashSet<>(missing));
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
    }

    public synchronized void notifyPermissionsChange(String[] permissions, int[] results) {
        List<Runnable> answers = new ArrayList<>();
        Iterator<Map.Entry<PermissionsResultAction, Set<String>>> it = waiting.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<PermissionsResultAction, Set<String>> entry = it.next();
            PermissionsResultAction action = entry.getKey();
            String denied = null;
            for (int i = 0; i < permissions.length && i < results.length; i++) {
                if (!entry.getValue().contains(permissions[i])) continue;
                if (results[i] == PackageManager.PERMISSION_GRANTED) {
                    entry.getValue().remove(permissions[i]);
                } else if (denied == null) {
                    denied = permissions[i];
                }
            }
            if (denied != null) {
                String permission = denied;
                answers.add(() -> action.onDenied(permission));
                it.remove();
            } else if (entry.getValue().isEmpty()) {
                answers.add(action::onGranted);
                it.remove();
            }
        }
        // The answers run directly on the thread that called this method. Grant instead posts each
        // answer to a Handler, which by default is on the main looper.
        for (Runnable answer : answers) answer.run();
    }
}
