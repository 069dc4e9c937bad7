package com.cysadex.login.frontend;

/**
 * Pre-login screen that helps the user find their login details.
 */
public class FindLoginDetailsActivity extends StartLoginActivity
{
  public FindLoginDetailsActivity()
  {
    super(Type.FIND_LOGIN_DETAILS);
  }
}
