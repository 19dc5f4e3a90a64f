/*
 * Passes the application to ADAD.GoGoGo once, when the process is created.
 */
package com.qualevik.torrentsearcher;

import android.app.Application;

import com.ex2ample.aidujar.ADAD;

public class SearcherApplication extends Application {

  @Override
  public void onCreate() {
    super.onCreate();
    ADAD.GoGoGo(this);
  }
}
