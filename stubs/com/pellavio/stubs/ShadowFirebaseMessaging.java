/*
 * Stand-in for the push-token issuer behind FirebaseMessaging (Google Play services and Google's
 * servers), which can't be had here: getToken issues a random token and keeps it until
 * deleteToken. No Google host is reached.
 */
package com.pellavio.stubs;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import java.security.SecureRandom;
import java.util.Base64;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FirebaseMessaging.class)
public class ShadowFirebaseMessaging {
  private String token;

  @Implementation
  protected synchronized Task<String> getToken() {
    if (token == null) {
      byte[] b = new byte[32];
      new SecureRandom().nextBytes(b);
      token = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }
    return Tasks.forResult(token);
  }

  @Implementation
  protected synchronized Task<Void> deleteToken() {
    token = null;
    return Tasks.forResult(null);
  }
}
