/*
 * The host's part of the example, what React Native does and the JVM can't run whole: a
 * BridgeReactContext for the app, the packages that the app's ReactNativeHost lists, each module
 * created by its JS name, calls with their arguments and Promise, and the device events that the
 * modules emit. It sits in React Native's package, as ReactNativeHost hands its packages and its
 * bundle file to React Native alone.
 */
package com.facebook.react;

import android.app.Application;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.pellavio.example.Answer;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;

public class ExampleHost extends BridgeReactContext {
  /** Each device event as "name value", in the order emitted. */
  public final List<String> events = Collections.synchronizedList(new ArrayList<>());
  public final List<ReactPackage> packages;
  private final Map<String, NativeModule> modules = new HashMap<>();

  public ExampleHost(Application app) {
    super(app);
    packages = ((ReactApplication) app).getReactNativeHost().getPackages();
  }

  /** The bundle that the app gives React Native at start (null: the one built in). */
  public static String bundleFile(Application app) {
    return ((ReactApplication) app).getReactNativeHost().getJSBundleFile();
  }

  /** The module for a JS name, created once by the package that lists the name. */
  public NativeModule module(String name) {
    if (!modules.containsKey(name)) {
      NativeModule found = null;
      for (ReactPackage p : packages) {
        if (p instanceof BaseReactPackage
            && ((BaseReactPackage) p).getReactModuleInfoProvider().getReactModuleInfos().containsKey(name)) {
          found = ((BaseReactPackage) p).getModule(name, this);
        }
      }
      modules.put(name, found);
    }
    return modules.get(name);
  }

  /** Calls module.method with args; returns the answer, or null for a method without a Promise. */
  public Answer call(String module, String method, JSONArray args) throws Exception {
    NativeModule m = module(module);
    if (m == null) throw new IllegalArgumentException("no module " + module);
    for (Method k : m.getClass().getMethods()) {
      Class<?>[] types = k.getParameterTypes();
      boolean promised = types.length > 0 && types[types.length - 1] == Promise.class;
      if (!k.getName().equals(method) || types.length - (promised ? 1 : 0) != args.length()) continue;
      Object[] values = new Object[types.length];
      for (int i = 0; i < args.length(); i++) {
        Class<?> t = types[i];
        values[i] = t == int.class ? args.getInt(i) : t == double.class ? args.getDouble(i)
            : t == boolean.class ? args.getBoolean(i) : args.isNull(i) ? null : args.getString(i);
      }
      Answer a = promised ? new Answer() : null;
      if (promised) values[types.length - 1] = a;
      k.invoke(m, values);
      return a;
    }
    throw new IllegalArgumentException("no method " + module + "." + method + " for " + args);
  }

  @Override
  public <T extends JavaScriptModule> T getJSModule(Class<T> js) {
    return js.cast(Proxy.newProxyInstance(js.getClassLoader(), new Class<?>[] {js}, (proxy, k, a) -> {
      if (k.getName().equals("emit")) {
        String e = a[0] + " " + Answer.json(a[1]);
        events.add(e);
        System.out.println("  event " + e);
      }
      return null;
    }));
  }
}
