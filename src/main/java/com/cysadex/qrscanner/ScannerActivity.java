package com.cysadex.qrscanner;

import com.cysadex.login.frontend.StartLoginActivity;

/**
 * Pre-login screen that takes a scanned login link.
 */
public class ScannerActivity extends StartLoginActivity
{
  public ScannerActivity()
  {
    super(Type.QR_SCANNER);
  }
}
