/*
 * Holds one process-wide Toast that shows the close-listen message, so other code can show it,
 * check it and cancel it.
 */
package com.valsaro.metrorbt.ui.common;

import android.widget.Toast;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;

public class ToastMsgToCloseListen {
  private static ToastMsgToCloseListen gInstance;
  private Toast mToast;

  public static ToastMsgToCloseListen getInstance() {
    if (gInstance == null) {
      gInstance = new ToastMsgToCloseListen();
    }
    return gInstance;
  }

  private ToastMsgToCloseListen() {
  }

  public boolean isShown() {
    // This is true only once a toast has been made and its view is attached to a window.
    return mToast != null && mToast.getView() != null
        && mToast.getView().getWindowToken() != null;
  }

  public void show() {
    // Each call builds a new toast and drops the reference to the previous one, so dismiss cancels
    // only the latest.
    mToast = Toast.makeText(ListenApp.instance().context(), R.string.main_close_listen,
        Toast.LENGTH_LONG);
    mToast.show();
  }

  public void dismiss() {
    if (mToast != null) {
      mToast.cancel();
    }
  }
}
