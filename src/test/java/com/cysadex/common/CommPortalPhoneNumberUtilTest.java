/*
 * Exercises CommPortalPhoneNumberUtil built for region "US" in each of its output forms: display,
 * edit, store, CommPortal, national digits only, and the region check. Further tests cover star
 * and hash prefixes, completing a seven-digit number from a fallback, and what each form returns
 * for input it cannot parse.
 */
package com.cysadex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommPortalPhoneNumberUtilTest
{
  private static final String US_NATIONAL = "(201) 555-0123";
  private static final String UK = "+44 121 234 5678";

  /**
   * The region "US" drives every expected value: national numbers are shown with parentheses, and
   * international ones are dialled with 011.
   */
  private final CommPortalPhoneNumberUtil mUtil = new CommPortalPhoneNumberUtil("US");

  @Test
  public void nationalNumbersUseNationalFormsAndInternationalOnesTheDiallingPrefix()
  {
    assertEquals("(201) 555-0123", mUtil.formatNumberToDisplay("2015550123"));
    // A foreign number is displayed as the US international prefix 011, then country code 44, then
    // the national groups.
    assertEquals("011 44 121 234 5678", mUtil.formatNumberToDisplay(UK));

    assertEquals("2015550123", mUtil.formatNumberToEdit(US_NATIONAL));
    assertEquals("+441212345678", mUtil.formatNumberToEdit(UK));

    assertEquals("+12015550123", mUtil.formatNumberToStore(US_NATIONAL));
    assertEquals("+441212345678", mUtil.formatNumberToStore(UK));

    // The CommPortal form is ten national digits for US numbers and 011 + 44 + 1212345678 for the
    // UK one, with no separators.
    assertEquals("2015550123", mUtil.formatNumberToSendToCommPortal("+1 201 555 0123"));
    assertEquals("011441212345678", mUtil.formatNumberToSendToCommPortal(UK));

    assertEquals("1212345678", mUtil.formatNumberAsNationalDigitsOnly(UK));
    assertTrue(mUtil.isNumberInEasRegion(US_NATIONAL));
    assertFalse(mUtil.isNumberInEasRegion(UK));
  }

  @Test
  public void starAndHashPrefixesKeepDigitsAndPostDial()
  {
    // The star code stays in front, the number keeps only its digits, and the post-dial ",99" is
    // carried through.
    assertEquals("*672015550123,99", mUtil.formatNumberToStore("*67 (201) 555-0123,99"));
    assertEquals("#312015550123", mUtil.formatNumberToDisplay("#31#201-555-0123"));
  }

  @Test
  public void sevenDigitUsNumberTakesItsAreaCodeFromTheFallback()
  {
    // "5550123" has no area code, so the fallback "+12019998888" supplies 201, giving +1 201 555
    // 0123. Without a fallback, the input comes back unchanged.
    assertEquals("+12015550123", mUtil.formatNumberAsE164("5550123", "+12019998888"));
    assertEquals("5550123", mUtil.formatNumberAsE164("5550123"));
  }

  @Test
  public void invalidInputFallsBackPerForm()
  {
    // For invalid input, store and edit return the bare digits, display returns the input as
    // given, and the CommPortal form returns an empty string.
    assertEquals("12345678", mUtil.formatNumberToStore("12345678"));
    assertEquals("12345678", mUtil.formatNumberToEdit("1234-5678"));
    assertEquals("not a number", mUtil.formatNumberToDisplay("not a number"));
    assertEquals("", mUtil.formatNumberToSendToCommPortal("not a number"));
    assertEquals("", mUtil.formatNumberToStore(""));
    // Twelve digits that start with the UK code 44 are given a leading plus.
    assertEquals("+441212345678", mUtil.maybeFixBrokenInternationalisedNumber("441212345678"));
    // The search string keeps the plus and the digits. Input containing letters gives an empty
    // string.
    assertEquals("+16505551234", CommPortalPhoneNumberUtil.getNumberSearchString("+1 (650) 555-1234"));
    assertEquals("", CommPortalPhoneNumberUtil.getNumberSearchString("555 CALL"));
  }
}
