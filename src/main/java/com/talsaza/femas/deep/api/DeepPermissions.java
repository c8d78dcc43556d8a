package com.talsaza.femas.deep.api;

/**
 * requestPermission does nothing and never calls the listener.
 */
public final class DeepPermissions {

  /**
   * 空实现
   *
   * @param listener 回调
   */
  public static void requestPermission(IFmDeepPermissionListener listener) {
  }

}
