package com.cysadex.common;

/**
 * Enumeration of the various CDAP URLs we retrieve
 */
public enum CDAPUrls
{
  /**
   * Each constant pairs the type name CDAP uses with the base of its preference key.
   * getPerLocaleSharedPreference appends "." and a locale suffix, so ACCESS reads
   * "com.cysadex.cp.centraloffice.AccessUrl.enUS", then "...AccessUrl.en", then
   * "...AccessUrl.default".
   */
  ACCESS                {
                          public String getCDAPUrlType() {return "access";}
                          public String getPreferencesBase() {return "com.cysadex.cp.centraloffice.AccessUrl";}
                        },
  /**
   * Changing a base string changes which stored preference is read. Values already stored under
   * the old key would no longer be found.
   */
  CREATE_ACCOUNT        {
                          public String getCDAPUrlType() {return "createAccount";}
                          public String getPreferencesBase() {return "com.cysadex.cp.centraloffice.CreateAccountUrl";}
                        },
  FORGOTTEN_DETAILS     {
                          public String getCDAPUrlType() {return "forgottenDetails";}
                          public String getPreferencesBase() {return "com.cysadex.cp.centraloffice.ForgottenDetailsUrl";}
                        },
  STATUS                {
                          public String getCDAPUrlType() {return "status";}
                          public String getPreferencesBase() {return "com.cysadex.cp.centraloffice.StatusUrl";}
                        },
  UPGRADE               {
                          public String getCDAPUrlType() {return "upgrade";}
                          public String getPreferencesBase() {return "com.cysadex.cp.centraloffice.UpgradeUrl";}
                        },
  PROVISIONING          {
                          public String getCDAPUrlType() {return "provisioning";}
                          public String getPreferencesBase() {return "com.cysadex.cp.centraloffice.ProvisioningUrl";}
                        };

  /**
   * CDAP uses a particular string to identify each type of URL it defines - for
   * example, "status" for the status URL. This method exists
   *  so that we can map between these names and the CDAPUrls enum.
   */
  public abstract String getCDAPUrlType();
  
  /**
   * This method will return the shared preferences base for this URL type 
   */
  public abstract String getPreferencesBase();
}
