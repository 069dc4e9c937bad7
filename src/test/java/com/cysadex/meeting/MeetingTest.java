package com.cysadex.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.cysadex.EngineTestSupport;
import com.cysadex.common.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MeetingTest
{
  private EngineTestSupport mEngine;

  @Before
  public void setUp() throws Exception
  {
    mEngine = EngineTestSupport.start();
    mEngine.signIn(EngineTestSupport.ALICE, EngineTestSupport.ALICE_PASSWORD);
    mEngine.startService();
    mEngine.send(new Intent("com.cysadex.cp.centraloffice.call.action.LOGGED_IN"));
    mEngine.idle();
  }

  @After
  public void tearDown()
  {
    mEngine.stop();
  }

  // Makes a call through AccessionService; returns CallManager's refusal reason, if any.
  private String call() throws Exception
  {
    final List<String> reasons = new ArrayList<String>();
    mEngine.send(new Intent(Constants.ACTION_CALL)
        .putExtra(Intent.EXTRA_PHONE_NUMBER, "5550101")
        .putExtra(Constants.EXTRA_RESULT_RECEIVER, new ResultReceiver(null)
        {
          @Override
          protected void onReceiveResult(int resultCode, Bundle resultData)
          {
            reasons.add(resultData == null ? null : resultData.getString("reason"));
          }
        }));
    mEngine.idle();
    return reasons.toString();
  }

  @Test
  public void meetingLinkJoinsMeetingThatCallManagerSeesUntilItEnds() throws Exception
  {
    Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://meet.example/j/123456789"));
    Activity splash = Robolectric.buildActivity(Activity.class, link).create().get();
    assertTrue(AccessionMeetingUtils.hasValidMeetingIdFromIntent(link, splash));
    AccessionMeetingUtils.handleMeetingUrl(splash, link, AccessionMeetingSdk.getInstance(), true,
                                           1, null, true);
    Intent join = shadowOf(splash).getNextStartedService();
    while (join.getAction() == null || !join.getAction().startsWith(Constants.MEETING_AUTHORITY))
    {
      join = shadowOf(splash).getNextStartedService();
    }
    assertEquals(Constants.ACTION_JOIN_EXISTING_MEETING, join.getAction());
    mEngine.send(join);
    mEngine.idle();

    assertTrue(AccessionMeetingSdk.getInstance().isCurrentMeeting());
    assertEquals("[Active meeting]", call());

    mEngine.send(new Intent(Constants.ACTION_END_CURRENT_METTING));
    mEngine.idle();
    assertTrue(!AccessionMeetingSdk.getInstance().isCurrentMeeting());
    assertTrue(!call().contains("Active meeting"));
  }
}
