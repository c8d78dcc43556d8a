/*
 * Hands permission checks and requests to the host app, and signals when collection has finished.
 */
package com.talsaza.femas.deep.api;

import android.app.Activity;

/**
 * 由使用方接管看穿式采集的权限判断与申请
 */
public interface IFmDeepPermissionListener {
  boolean hasPermissions(Activity activity, String[] permissions);

  void requestPermissions(Activity activity, String[] permissions);

  void onCollectFinished();
}
