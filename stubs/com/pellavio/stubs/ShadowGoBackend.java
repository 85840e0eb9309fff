/*
 * Stand-in for the WireGuard tunnel device behind GoBackend (wg-go's native library and the
 * kernel's tunnel): it keeps the state set for each tunnel, with the Config it was brought up
 * with, and answers getState from them. Nothing is sent anywhere.
 */
package com.pellavio.stubs;

import android.content.Context;
import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoBackend.class)
public class ShadowGoBackend {
  private final Map<Tunnel, Tunnel.State> states = new HashMap<>();
  private final Map<Tunnel, Config> configs = new HashMap<>();

  @Implementation
  protected void __constructor__(Context context) {}

  @Implementation
  protected synchronized Tunnel.State getState(Tunnel tunnel) {
    Tunnel.State s = states.get(tunnel);
    return s == null ? Tunnel.State.DOWN : s;
  }

  @Implementation
  protected synchronized Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) {
    if (state == Tunnel.State.TOGGLE) {
      state = getState(tunnel) == Tunnel.State.UP ? Tunnel.State.DOWN : Tunnel.State.UP;
    }
    if (state == Tunnel.State.UP) configs.put(tunnel, config);
    else configs.remove(tunnel);
    states.put(tunnel, state);
    tunnel.onStateChange(state);
    return state;
  }

  /** The Configs that the tunnels that are up were given. */
  public synchronized List<Config> upConfigs() {
    return new ArrayList<>(configs.values());
  }
}
