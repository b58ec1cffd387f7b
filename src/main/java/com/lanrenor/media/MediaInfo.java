/*
 * Holds one media item's fields and serializes them to a JSON string, passing that string to
 * LogUtils.logWarn before returning it.
 */
package com.lanrenor.media;

import com.lanrenor.audio.LogUtils;

import org.json.JSONObject;

// {"id":"1","name":"xx相声","path":"/sss/xxx.wav","size":1024,"desc":"this is test"}

public class MediaInfo {
  private static final String TAG = "MediaInfoData";


  public String id="";
  public String name = "";
  public String path = "";
  public long size = 0;
  public long duration=0;
  public long reserved=0;

  public String desc = "";

  public String toJson() {
    JSONObject object = new JSONObject();
    try {
      object.put("id", id);
      object.put("name", name);
      object.put("path", path);
      object.put("size", size);
      // Duration is written under the key "during", and reserved is not written at all, so readers
      // must use these keys.
      object.put("during", duration);
      object.put("desc", desc);
    } catch (Exception e) {
      e.printStackTrace();
    }
    String s = object.toString();
    LogUtils.logWarn(TAG, "marshall->" + s);
    return s;
  }
}
