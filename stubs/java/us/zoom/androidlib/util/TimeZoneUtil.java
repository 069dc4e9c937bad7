// Stand-in for us.zoom.androidlib.util.TimeZoneUtil from the Zoom video-meeting SDK, which no
// package registry serves. Only getZones, as TimeZoneDialogFragment uses it, computed from
// java.util.TimeZone.
package us.zoom.androidlib.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * Time zone listing.
 */
public class TimeZoneUtil
{
  /**
   * @return one map per time zone known to java.util.TimeZone, in the order of
   *         TimeZone.getAvailableIDs(), with key "id" = the zone id.
   */
  public static List<HashMap<String, Object>> getZones(Context context)
  {
    String[] ids = TimeZone.getAvailableIDs();
    List<HashMap<String, Object>> zones = new ArrayList<HashMap<String, Object>>(ids.length);
    for (String id : ids)
    {
      HashMap<String, Object> zone = new HashMap<String, Object>();
      zone.put("id", id);
      zones.add(zone);
    }
    return zones;
  }
}
