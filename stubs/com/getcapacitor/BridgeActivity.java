// Stand-in for the Capacitor Android runtime.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BridgeActivity extends Activity {
  private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
  private final Map<String, Plugin> plugins = new HashMap<>();
  Plugin permissionRequester;

  public void registerPlugin(Class<? extends Plugin> pluginClass) {
    pluginClasses.add(pluginClass);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    try {
      for (Class<? extends Plugin> pluginClass : pluginClasses) {
        Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
        plugin.bridge = this;
        plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
      }
    } catch (ReflectiveOperationException exception) {
      throw new IllegalStateException(exception);
    }
  }

  /** The web layer's way in: calls a @PluginMethod by plugin and method name. */
  public void callPluginMethod(String pluginName, String methodName, PluginCall call)
      throws ReflectiveOperationException {
    Plugin plugin = plugins.get(pluginName);
    Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
    if (!method.isAnnotationPresent(PluginMethod.class)) {
      throw new NoSuchMethodException("No @PluginMethod " + methodName);
    }
    method.invoke(plugin, call);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // This stub ignores requestCode and grantResults and always resumes the plugin that asked
    // last; that plugin's callback learns the answer only from the permission state, as Capacitor
    // callbacks do through getPermissionState.
    Plugin plugin = permissionRequester;
    try {
      // Resumes the call in the plugin's @PermissionCallback method of the name it gave.
      Method callback =
        plugin.getClass().getDeclaredMethod(plugin.permissionCallbackName, PluginCall.class);
      callback.setAccessible(true);
      callback.invoke(plugin, plugin.permissionCall);
    } catch (ReflectiveOperationException exception) {
      throw new IllegalStateException(exception);
    }
  }
}
