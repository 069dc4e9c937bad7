/*
 * Checks how AlertInfoParser judges Alert-Info headers on a primary and a non-primary client. Each
 * parser is built for one client kind and fed a sequence of headers. The tests then read the
 * auto-answer and reject decisions from it.
 */
package com.cysadex.call;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlertInfoParserTest
{
  private final Context mContext = RuntimeEnvironment.getApplication();

  /**
   * Feeds every header, in order, to one parser, so any decision can depend on all the headers of
   * a call.
   */
  private AlertInfoParser parse(boolean primary, String... headers)
  {
    AlertInfoParser parser = new AlertInfoParser(mContext, primary);
    for (String header : headers)
    {
      parser.parse(header);
    }
    return parser;
  }

  @Test
  public void autoAnswerIsTakenOnThePrimaryClientAndRejectedOnAnother()
  {
    // The auto-answer request is only in the second header; the first names a ring pattern and
    // must not cancel it.
    AlertInfoParser primary = parse(true, "<http://127.0.0.1/bellcore-dr1>",
                                    "<http://127.0.0.1>;info=Alert-AutoAnswer;delay=0");
    assertTrue(primary.isAutoAnswer());
    assertFalse(primary.shouldRejectCall());

    // The same request on a non-primary client is expected to reject the call instead of answering
    // it.
    AlertInfoParser other = parse(false, "<urn:alert:service:auto-answer>");
    assertFalse(other.isAutoAnswer());
    assertTrue(other.shouldRejectCall());
  }

  @Test
  public void otherHeadersRingAsUsual()
  {
    for (boolean primary : new boolean[] {true, false})
    {
      // The null header checks that a missing value is passed through without changing either
      // decision.
      AlertInfoParser parser = parse(primary, "<http://127.0.0.1/bellcore-dr2>", null);
      assertFalse(parser.isAutoAnswer());
      assertFalse(parser.shouldRejectCall());
    }
  }
}
