/*
 * Callback for a request: a result bundle on success, or an error code with its exception.
 */
package unnamed;

import android.os.Bundle;

public interface ResultCallback {
  void onSuccess(Bundle result);

  void onError(int errorCode, Exception detail);
}
