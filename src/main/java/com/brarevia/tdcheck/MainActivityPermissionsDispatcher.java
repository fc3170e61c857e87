/*
 * Runs MainActivity.prepareForScan only once fine location permission is held. It runs directly
 * when the permission is already granted; otherwise it runs after a request with code 0 returns
 * results that all pass verification. MainActivity forwards its permission results here, and other
 * request codes are ignored.
 */
package com.brarevia.tdcheck;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class MainActivityPermissionsDispatcher {
  private static final int REQUEST_PREPAREFORSCAN = 0;

  private static final String[] PERMISSION_PREPAREFORSCAN = new String[] {Manifest.permission.ACCESS_FINE_LOCATION};

  private MainActivityPermissionsDispatcher() {
  }

  static void prepareForScanWithPermissionCheck(MainActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_PREPAREFORSCAN)) {
      target.prepareForScan();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_PREPAREFORSCAN, REQUEST_PREPAREFORSCAN);
    }
  }

  static void onRequestPermissionsResult(MainActivity target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_PREPAREFORSCAN:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.prepareForScan();
      }
      break;
      default:
      break;
    }
  }
}
