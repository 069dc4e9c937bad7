package com.cysadex.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IMProviderTest
{
  @Test
  public void chatItemsOfAConversationAreSummarisedWithTheirUnreadCount()
  {
    Robolectric.setupContentProvider(IMProvider.class, "com.cysadex.cp.centraloffice.im");
    ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    ContentValues conversation = new ContentValues();
    conversation.put("conversation_id", "bob@localhost");
    resolver.insert(IMProvider.CONVERSATIONS_CONTENT_URI, conversation);
    for (String text : new String[] { "one", "two" })
    {
      ContentValues message = new ContentValues();
      message.put("conversation_id", "bob@localhost");
      message.put("text", text);
      resolver.insert(IMProvider.MESSAGES_CONTENT_URI, message);
    }

    Cursor items = resolver.query(IMUtils.getChatUriForConversation("bob@localhost"),
                                  new String[] { "_id" }, "deleted=0", null, null);
    assertEquals(2, items.getCount());
    Cursor summary = resolver.query(IMProvider.CONVERSATIONS_CONTENT_URI,
                                    new String[] { "text", "count" }, null, null, null);
    assertTrue(summary.moveToFirst());
    assertEquals("two", summary.getString(0));
    assertEquals(2, summary.getInt(1));
  }
}
