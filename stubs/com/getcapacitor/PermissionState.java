// Stand-in for the Capacitor Android runtime.
package com.getcapacitor;

public enum PermissionState {
  GRANTED,
  DENIED
}
