/*
 * Ties IMNewActivity's toolbar field to the view with id im_new_message_toolbar, and clears it
 * again on unbind.
 */
package com.cysadex.im.frontend;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cysadex.cp.centraloffice.R;

public class IMNewActivity_ViewBinding implements Unbinder {
  private IMNewActivity target;

  @UiThread
  public IMNewActivity_ViewBinding(IMNewActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public IMNewActivity_ViewBinding(IMNewActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.im_new_message_toolbar, "field 'toolbar'", Toolbar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    IMNewActivity target = this.target;
    // A second unbind fails at once because target has already been set to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
  }
}
