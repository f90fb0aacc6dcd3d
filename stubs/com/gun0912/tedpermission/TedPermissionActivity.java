// Small working replacement for TedPermission (see TedPermission): asks the platform for the missing
// permissions and hands the answer back.
package com.gun0912.tedpermission;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

public class TedPermissionActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityCompat.requestPermissions(this, TedPermission.pending.permissions, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        finish();
        TedPermission.pending.onResult(permissions, grantResults);
    }
}
