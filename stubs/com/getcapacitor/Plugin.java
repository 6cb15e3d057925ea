// Stand-in for the Capacitor Android runtime.
package com.getcapacitor;

import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

public class Plugin {
  BridgeActivity bridge;
  PluginCall permissionCall;
  String permissionCallbackName;

  public Context getContext() {
    return bridge;
  }

  public void execute(Runnable work) {
    new Thread(work).start();
  }

  /**
   * Any ungranted permission gives DENIED here, where Capacitor can also give PROMPT or
   * PROMPT_WITH_RATIONALE.
   */
  public PermissionState getPermissionState(String alias) {
    for (String permission : permissionsFor(alias)) {
      if (getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
        return PermissionState.DENIED;
      }
    }
    return PermissionState.GRANTED;
  }

  public void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
    permissionCall = call;
    permissionCallbackName = callbackName;
    bridge.permissionRequester = this;
    bridge.requestPermissions(permissionsFor(alias), 1);
  }

  private String[] permissionsFor(String alias) {
    for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
      if (permission.alias().equals(alias)) {
        return permission.strings();
      }
    }
    throw new IllegalArgumentException("No permission alias " + alias);
  }
}
