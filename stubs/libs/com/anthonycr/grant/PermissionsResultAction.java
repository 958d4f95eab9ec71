// Stand-in for the Grant permissions library (not served by any registry here): the answer to a
// permission request.
package com.anthonycr.grant;

public abstract class PermissionsResultAction {
    public abstract void onGranted();

    public abstract void onDenied(String permission);
}
