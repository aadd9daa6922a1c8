package com.misaria.naghamat;

import android.content.Context;
import android.content.Intent;

public class ShareActionProvider extends
    com.actionbarsherlock.widget.ShareActionProvider {

  public ShareActionProvider(Context context) {
    super(context);
  }

  void a(String shareHistoryFileName) {
    setShareHistoryFileName(shareHistoryFileName);
  }

  void a(Intent shareIntent) {
    setShareIntent(shareIntent);
  }
}
