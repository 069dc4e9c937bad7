package com.cysadex.qrscanner;

import android.content.Intent;
import android.os.Bundle;

import com.cysadex.common.Logger;
import com.cysadex.login.frontend.StartLoginActivity;

/**
 * Pre-login screen that takes a scanned login link. There is no camera here: the scanned link is
 * this activity's intent data, and it is handed back to the screen that started the scan.
 */
public class ScannerActivity extends StartLoginActivity
{
  private static final Logger sLog = new Logger(ScannerActivity.class);

  public ScannerActivity()
  {
    super(Type.QR_SCANNER);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    if (getIntent().getData() != null)
    {
      sLog.info("Scanned a login link");
      setResult(RESULT_OK, new Intent().setData(getIntent().getData()));
    }
    finish();
  }
}
