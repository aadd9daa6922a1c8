/*
 * Builds a bare AlertDialog for the context, with no title, message or buttons.
 */
package com.misaria.naghamat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

final class DialogFactory {

  static Dialog create(Context context) {
    return new AlertDialog.Builder(context).create();
  }
}
