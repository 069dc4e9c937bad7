/*
 * Lets a user who is not logged in type a meeting id and join the meeting. The screen only sends
 * the request to AccessionService; the meeting state comes back as that service's broadcasts.
 */
package com.cysadex.meeting.frontend;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.cysadex.common.Constants;
import com.cysadex.common.Logger;
import com.cysadex.cp.centraloffice.R;
import com.cysadex.engine.AccessionService;

/**
 * Screen for joining a meeting without being logged in: the meeting id goes to AccessionService
 * as JOIN_EXISTING_MEETING.
 */
public class StandaloneMeetingActivity extends Activity
{
  private static final Logger sLog = new Logger(StandaloneMeetingActivity.class);

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.standalone_meeting);

    final EditText meetingId = (EditText) findViewById(R.id.standalone_meeting_id);
    findViewById(R.id.standalone_meeting_join).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Trimming means an id of only spaces counts as empty and triggers the error below.
        String id = meetingId.getText().toString().trim();
        if (id.isEmpty())
        {
          meetingId.setError(getString(R.string.standalone_meeting_id_needed));
          return;
        }
        sLog.user("Join meeting ", id);
        // The screen stays open after sending, so the user can try again with another id.
        startService(new Intent(StandaloneMeetingActivity.this, AccessionService.class)
                       .setAction(Constants.ACTION_JOIN_EXISTING_MEETING)
                       .putExtra(Constants.EXTRA_MEETING_ID, id));
      }
    });
  }
}
