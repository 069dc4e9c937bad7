package com.cysadex.common;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberType;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.util.HashMap;

public class CommPortalPhoneNumberUtil
{
  private static final Logger sLog = new Logger(CommPortalPhoneNumberUtil.class);
  
  /**
   * Enumerates the formats of numbers in which we may want to store,parse or
   * display them
   */
  private enum NumberFormats
  {
    //General formatters for parsing, storing and editing numbers
    /**
     * Number as entered, as much as possible in E164 format
     */
    E164 {
      @Override
      protected String formatPhoneNumber(String phoneNumber,
                                         String regionCode,
                                         String fallbackNumber) {   
      String numberToParse = phoneNumber;

      // A 7 digit US number is prefixed with the area code taken from the
      // last 10 digits of the fallback number
      if ((phoneNumber.length() == 7) && 
          "US".equals(regionCode) && 
          (fallbackNumber != null) &&
          (fallbackNumber.length() >= 10))
      {
        // This takes the three digits before the last seven of the fallback number as the area
        // code. For fallback "+16505551234", the last ten digits are "6505551234", so "5551234"
        // becomes "6505551234". It applies only to input of exactly seven characters.
        numberToParse = fallbackNumber.substring(fallbackNumber.length() - 10, 
                                                 fallbackNumber.length() - 7) + phoneNumber;
      }
      //
      //  Do the general processing
      //
      if (numberToParse.length() > 7)
      {
        try
        {
          PhoneNumber number = sUtil.parse(numberToParse, regionCode);

          if (sUtil.isValidNumber(number))
          {
            phoneNumber = sUtil.format(number, PhoneNumberFormat.E164);
          }
          else
          {
            sLog.debug("Failed to convert invalid number ",
                    numberToParse,
                    " for region ",
                    regionCode,
                    " to E.164 format");
          }
        }
        catch (NumberParseException exc)
        {
          sLog.info("Unable to convert ", numberToParse);
        }       
      }    
      return phoneNumber;
    }
    },

    NATIONAL {
      @Override
      protected String formatPhoneNumber(String phoneNumber,
                                         String regionCode,
                                         String fallbackNumber) {
      String nationalNumber;
      try
      {
        PhoneNumber number = sUtil.parse(phoneNumber, regionCode);
        // This drops the country code and any national prefix. Unparseable input falls back to
        // plain digits.
        nationalNumber = sUtil.getNationalSignificantNumber(number);
      }
      catch (NumberParseException ex)
      {
        // Not a phone number - strip out any non-digits
        nationalNumber = formatDigitsOnly(phoneNumber);
        sLog.debug("Error parsing number, returning ", nationalNumber);
      }
      return nationalNumber;
    }
    },

    EDIT {
      @Override
      protected String formatPhoneNumber(String phoneNumber,
                                         String regionCode,
                                         String fallbackNumber) {
      String formattedNumber;

      try
      {
        PhoneNumber number = sUtil.parse(phoneNumber, regionCode);

        // Invalid numbers lose every non-digit, including a leading '+'.
        if (!sUtil.isValidNumber(number))
        {
          sLog.verbose("Using only digits for the invalid number ", phoneNumber);
          formattedNumber = formatDigitsOnly(phoneNumber);
        }
        else if (isInternationalNumber(number, regionCode))
        {
          formattedNumber = sUtil.format(number, PhoneNumberFormat.E164);
          sLog.verbose("International number ", 
                       phoneNumber,
                       " formatted as ",
                       formattedNumber,
                       " to edit or store");
        }
        else
        {
          formattedNumber = sUtil.format(number, PhoneNumberFormat.NATIONAL);
          // NATIONAL format can contain spaces, brackets and a national prefix. Normalising keeps
          // only the digits, including any national prefix digit.
          formattedNumber = PhoneNumberUtil.normalizeDigitsOnly(formattedNumber);
          sLog.verbose("National number ", 
                       phoneNumber,
                       " formatted as ",
                       formattedNumber,
                       " to edit or store");
        }
      }
      catch (NumberParseException ex)
      {
        // Not a phone number - strip out any non-digits
        formattedNumber = formatDigitsOnly(phoneNumber);
        sLog.debug("Error parsing number to edit or store - using ", formattedNumber);
      }
      return formattedNumber;
    }
    },

    // Special formatter for numbers to send to the CommPortal server.
    // - if it's a number we can parse correctly, then we format
    //   it as follows:
    //   - international numbers are sent in out-of-country-calling form,
    //     digits only
    //   - national numbers are sent in National form, digits only
    // - otherwise we send only the digits of the number
    COMMPORTAL_CONTACT {
      @Override
      protected String formatPhoneNumber(String phoneNumber,
                                         String regionCode,
                                         String fallbackNumber) {
      String formattedNumber;
      try
      {
        PhoneNumber number = sUtil.parse(phoneNumber, regionCode);
        // Get rid of extensions so that the EAS will be able to parse it.
        number.clearExtension();

        if (isInternationalNumber(number, regionCode))
        {
          // Out-of-country form adds the international dialling prefix of regionCode, which is
          // then reduced to digits. From region US, a +44 number is sent starting "01144".
          formattedNumber = sUtil.formatOutOfCountryCallingNumber(number, regionCode);
          formattedNumber = PhoneNumberUtil.normalizeDigitsOnly(formattedNumber);
          sLog.verbose("International number ", 
                       phoneNumber,
                       " formatted as ",
                       formattedNumber,
                       " to send to CommPortal server");
        }
        else
        {
          sLog.verbose("Format national number to be sent to CommPortal server");
                       
          // Format in NATIONAL form, digits only.
          formattedNumber = sUtil.format(number, PhoneNumberFormat.NATIONAL);
          formattedNumber = PhoneNumberUtil.normalizeDigitsOnly(formattedNumber);
          sLog.verbose("National number ", 
                       phoneNumber,
                       " formatted as ",
                       formattedNumber, " to send to CommPortal ");
        }
      }
      catch (NumberParseException ex)
      {
        // Remove any formatting to make sure SIP string won't be corrupted
        formattedNumber = formatDigitsOnly(phoneNumber);
        sLog.debug("Error parsing number to send to CommPortal - sending as ", formattedNumber);
      }
      return formattedNumber;
    }},

    // Formatter for display in phone interface
    // - if it's a number we can parse correctly, then we format
    //   it as follows:
    //   - international numbers are shown in out-of-country-calling form
    //   - national numbers are shown in National form
    // - otherwise we simply return the number as is
    //
    // Unless its a mexican number or of unknown type
    DISPLAY {
      @Override
      protected String formatPhoneNumber(String phoneNumber,
                                         String regionCode,
                                         String fallbackNumber) {
        String formattedNumber;
        try
        {
          PhoneNumber number = sUtil.parse(phoneNumber, regionCode);
          PhoneNumberType type = sUtil.getNumberType(number);

          // The international check runs first, so the Mexico and UNKNOWN-type exceptions apply
          // only to numbers in the EAS region.
          if (isInternationalNumber(number, regionCode))
          {
            formattedNumber = sUtil.formatOutOfCountryCallingNumber(number, regionCode);
            sLog.verbose("International number ", 
                        phoneNumber,
                        " formatted as ",
                        formattedNumber,
                        " to display");
          }
          // Dont display special formatting for mexican numbers
          else if ("MX".equals(regionCode))
          {
            sLog.verbose("National (or unknown) number for Mexico - return as is");
            return phoneNumber;
          }
          else if (type == PhoneNumberUtil.PhoneNumberType.UNKNOWN)
          {
            sLog.verbose("Unknown type - return as is");
            return phoneNumber;
          }
          else
          {
            formattedNumber = sUtil.format(number, PhoneNumberFormat.NATIONAL);
            sLog.verbose("National number ", 
                         phoneNumber, 
                         " formatted as ",
                         formattedNumber,
                         " to display");
          }
        }
        catch (NumberParseException ex)
        {
          // This is used to format numbers in the UI so we don't really care to a great extent
          // whether the number we are dealing with is valid or not - if the user has put it in, then
          // they should know what they are doing, so just don't strip anything out.
          formattedNumber = phoneNumber;

          sLog.debug("Error parsing number to display - using unformatted version: ",
                     formattedNumber);
        }
        return formattedNumber;
      }
    };
    // Common format phone number code
    protected abstract String formatPhoneNumber (
        String phoneNumber, String regionCode, String fallbackNumber);
    
    // phone number util used to format phone numbers in different ways.     
    private static final PhoneNumberUtil sUtil = PhoneNumberUtil.getInstance();
  }

  /**
   * The region of the current EAS
   */
  private String mEasRegion;
  /* 
   * Hashmap cache of numbers which are formatted for display possibly 
   * many times. 
   */
  private HashMap<String, String> mCacheDisplayNumbers = 
                                                   new HashMap<String, String>();
  
  /**
   * Characters which may replace the international prefix of a number.
   * Numbers beginning with one of these are not formatted by the
   * number formatters; only their digits are kept.
   */
  private final static String[] ADDITIONAL_PREFIXES = { "#", "*"};
 
  public CommPortalPhoneNumberUtil(String easRegion)
  {
    sLog.info("New CommPortalPhoneNumberUtil with region ", easRegion);
    
    mEasRegion = easRegion;
  }
  
  /**
   * Get the instance of commPortalPhoneNumberUtil using the preference store's region
   */
  private static CommPortalPhoneNumberUtil sInstance = null;
  /**
   * The instance is created lazily, once per process. Its region is read from preferences only at
   * creation, so later changes need refreshRegionCode.
   */
  public static synchronized CommPortalPhoneNumberUtil getInstance(Context context)
  {
    if (sInstance == null)
    {
      sInstance = new CommPortalPhoneNumberUtil(context);
    }
    
    return sInstance;
  }
  
  private CommPortalPhoneNumberUtil(Context context)
  {
    this(getRegionCode(context));
  }
  
  private static String getRegionCode(Context context)
  {
     return Constants.getString(context,
         "com.cysadex.cp.centraloffice.RegionCode",
         "US");
  }
  
  /**
   * Refreshes the stored region from the preference store, clearing
   * the display cache if it has changed.
   */
  public void refreshRegionCode(Context context)
  {
    String newRegion = getRegionCode(context);
    // Cached display strings depend on the region, so a region change must drop them before the
    // new region is used.
    if (!newRegion.equals(mEasRegion))
    {
      sLog.info("New region code: ", mEasRegion, "->", newRegion);
      // Under the lock that formatNumberToDisplay holds while it formats and caches, so no number
      // formatted for the old region enters the emptied cache.
      synchronized(mCacheDisplayNumbers)
      {
        mCacheDisplayNumbers.clear();
        mEasRegion = newRegion;
      }
    }
  }
  
  /**
   * Wrapper around formatPhoneNumberString which caches 
   * phone number strings to avoid repeated parsing
   */
  public String formatNumberToDisplay(String number)
  {
    sLog.verbose("formatNumberToDisplay");
      
    // The cache has no size limit. Each distinct number adds an entry until the region changes.
    synchronized (mCacheDisplayNumbers)
    {
      String formattedNumber = mCacheDisplayNumbers.get(number);
      if (formattedNumber == null)
      {
        formattedNumber = formatPhoneNumberString(number,
                                                  NumberFormats.DISPLAY);
        mCacheDisplayNumbers.put(number, formattedNumber);
      }
      return formattedNumber;
    }
  }
  
  public String formatNumberToEdit(String number)
  {
    sLog.verbose("formatNumberToEdit");

    return formatPhoneNumberString(number,
                                   NumberFormats.EDIT);
  }
  
  public String formatNumberToStore(String number)
  {
    sLog.verbose("formatNumberToStore");
    return formatPhoneNumberString(number,
                                   NumberFormats.E164);
  }

  public String formatNumberToSendToCommPortal(String number)
  {
    sLog.verbose("formatNumberToSendToCommPortal");
    return formatPhoneNumberString(number,
                                   NumberFormats.COMMPORTAL_CONTACT);
  }
  
  public String formatNumberAsE164(String number)
  {
    return formatNumberAsE164(number, null);
  }
  
  public String formatNumberAsE164(String number, String fallbackNumber)
  {
    sLog.verbose("formatNumberAsE164");
    return formatPhoneNumberString(number,
                                   NumberFormats.E164,
                                   fallbackNumber);
  }
  
  public String formatNumberAsNationalDigitsOnly(String number)
  {
    return formatPhoneNumberString(number,
                                   NumberFormats.NATIONAL);
  }
  

  /** 
   * Check if a phone number belongs to the EAS's default country code
   *
   * @param number A string containing the user's phone number
   * @return true if the number belongs to the EAS's default country code
   */
  public boolean isNumberInEasRegion(String number)
  {
    String localRegion = null;

    try
    {
      PhoneNumberUtil util = PhoneNumberUtil.getInstance();
      PhoneNumber parsedNumber = util.parse(number, mEasRegion);
      localRegion = util.getRegionCodeForCountryCode(parsedNumber.getCountryCode());
    }
    catch (NumberParseException e)
    {
      sLog.warn("Unable to parse number ", number, " for region ", mEasRegion);
    }

    // A parse failure leaves localRegion null, so the result is false. The main regions of the
    // country calling codes are compared, so a +1 number counts as in region "CA" as well as "US".
    return ((mEasRegion != null) && (mainRegion(mEasRegion).equals(localRegion)));
  }

  /**
   * Check if a phone number is an international phone number
   *
   * @param number The parsed phone number object
   * @param region The current phone number region 
   * @return true if the number is an international number 
   */
  private static boolean isInternationalNumber(PhoneNumber number, String region)
  {
    boolean isInternational = true;
    PhoneNumberUtil util = PhoneNumberUtil.getInstance();
    String callingRegion = util.getRegionCodeForCountryCode(number.getCountryCode());

    // With no region, every number is treated as international.
    if (region == null)
    {
      // If there is not region set, then the phone number is definitely international 
      sLog.error("No stored EAS region");
    }
    else
    {
      // Only the country calling code is compared, through the main region libphonenumber gives
      // that code, for the number and the region alike: a +1 number is national in region "CA" as
      // well as in "US".
      isInternational = (!callingRegion.equals(mainRegion(region)));
    }
    sLog.verbose("Phone number ",
                 number.toString(),
                 " is ",
                 (isInternational ? "" : "not "),
                 " international");

    return isInternational;
  }
  
  /**
   * The main region of the region's country calling code: "US" for "CA", "ZZ" for an unknown
   * region.
   */
  private static String mainRegion(String region)
  {
    PhoneNumberUtil util = PhoneNumberUtil.getInstance();
    return util.getRegionCodeForCountryCode(util.getCountryCodeForRegion(region));
  }

  /*
   * Internal method to process phone number strings
   */
  private String formatPhoneNumberString(String phoneNumber, final NumberFormats format)
  {
    return formatPhoneNumberString(phoneNumber, format, null);
  }

 /*
  * Internal method to process phone number strings
  */
  private String formatPhoneNumberString(String phoneNumber,
                                         final NumberFormats format,
                                         String fallbackNumber)
  {
    sLog.verbose("formatPhoneNumberString: ", phoneNumber, ", ", format);

    // Null or empty input is returned unchanged without calling the formatter.
    if (!TextUtils.isEmpty(phoneNumber))
    {
      // Numbers starting with "#" or "*" never go through libphonenumber. For example, "*67
      // 555-1234,99" has network portion "*675551234" and post-dial ",99". The result is
      // "*675551234,99".
      if (beginsWithAdditionalCharacters(phoneNumber))
      {
        String postDialString =
              PhoneNumberUtils.extractPostDialPortion(phoneNumber);
        String networkPortion =
              PhoneNumberUtils.extractNetworkPortion(phoneNumber);
        char firstCharacter = networkPortion.charAt(0);
        sLog.verbose("Number begins with ", firstCharacter);

        // Strip out all formatting after the first character, otherwise
        // the SIP URI may be corrupted and prevent the call or message
        // from being sent.
        phoneNumber = firstCharacter + formatDigitsOnly(networkPortion.substring(1));

        // Keep any post-dial portion of the number
        if (postDialString.length() != 0)
        {
          phoneNumber += postDialString;
        }
      }
      else
      {
        sLog.verbose("Number doesn't begin with an additional character");
        phoneNumber = format.formatPhoneNumber(phoneNumber, mEasRegion, fallbackNumber);
      }
    }
    return phoneNumber;
  }
  
  /*
   * Check if the phone number string begins with additional characters
   */
  private boolean beginsWithAdditionalCharacters(String phoneNumber)
  {
    boolean isAdditional = false;
    sLog.verbose("beginsWithAdditionalCharacters: ", phoneNumber);
    for (String prefix : ADDITIONAL_PREFIXES)
    {
      if (phoneNumber.startsWith(prefix))
      {
        sLog.verbose("Begins with ", prefix);
        isAdditional = true;
        break;
      }
    }

    return isAdditional;
  }
  
  /**
   * Returns a string containing only digits from the argument
   */
  public static String formatDigitsOnly(String original)
  {
    // The '+' is dropped too, so "+1 (650)" becomes "1650".
    return original.replaceAll("[^0-9]+", "");
  }

  /**
   * Returns the original string with all non-numeric characters apart from '+' removed
   */
  public static String formatDigitsAndPlusOnly(String original)
  {
    return original.replaceAll("[^0-9+]+", "");
  }
  
  /**
   * Useful to get a phone number-like string for searching a contact list.
   * If the phone number contains only digits and '+', '*', '#', ',', ';',
   * ' ', '(', ')' and '-' characters then we will return only the digits
   * 0-9 and '+' markers, which might be '' if there are no digits.
   * If the phone number contains other characters then we'll return '' as well.
   */
  public static String getNumberSearchString(String number)
  {
    // Only the listed characters are allowed. "+1 (650) 555-1234" gives "+16505551234". "*#" gives
    // "" because '*' and '#' are then dropped. Any letter makes the result "".
    if ((number.length() > 0) &&
        (number.replaceAll("[^0-9+*#,; ()-]+", "").length() == number.length()))
    {
      number = formatDigitsAndPlusOnly(number);
    }
    else
    {
      number = "";
    }
    return number;
  }
  
  /**
   * Some numbers will not be recognisable by the libphonenumber libraries
   * as valid. If this is the case we have another go to see if it is a valid
   * international number missing its leading '+', and if so reformat it
   * in E.164 form.
   */
  public String maybeFixBrokenInternationalisedNumber(String originator)
  {
    // The '+' retry is attempted only when the original is longer than seven characters and
    // invalid for the region. E.164 is returned only when the '+' version is valid; otherwise the
    // input comes back unchanged.
    if (originator.length() > 7)
    {
      PhoneNumberUtil util = PhoneNumberUtil.getInstance();
  
      try
      {
        PhoneNumber parsedOriginator = util.parse(originator, mEasRegion);
        if (!util.isValidNumber(parsedOriginator))
        {
          // Attempt to fix this number by adding a "+" at the front
          String plusOriginator = "+" + originator;
          PhoneNumber plusNumber = util.parse(plusOriginator, mEasRegion);
          if (util.isValidNumber(plusNumber))
          {
            sLog.debug("Fixed broken international number ",
                         originator,
                         " with ",
                       plusOriginator);
              originator = util.format(plusNumber, PhoneNumberFormat.E164);
          }
        }
      }
      catch (NumberParseException ex)
      {
        // This is used to convert numbers so we don't really care to a great extent whether
        // the number we are dealing with is valid or not
        sLog.warn("Unable to parse number ", originator, " for region ", mEasRegion);
      }
    }
    return originator;
  }

}
