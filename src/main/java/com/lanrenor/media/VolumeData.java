/*
 * Holds volume samples for a source path and serializes them, with the cut-mode flag and total
 * time, to JSON. Lists of 100 or more samples are first thinned to between 50 and 99 entries.
 */
package com.lanrenor.media;

import com.lanrenor.audio.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class VolumeData {
  private static final String TAG = "VolumeData";

  public boolean isCutMode;
  public String srcPath;
  public int totalTime = 0;
  public List<Integer> volumes = new ArrayList<Integer>();

  // Keeps every n-th sample when there are at least 100 samples
  void downsample() {
    // times is the stride: 250 samples give 5 and keep indices 0, 5, ..., 245, which is 50
    // samples. Below 100 samples, times is under 2 and nothing changes.
    int times = volumes.size() / 50;
    if (times >= 2) {
      List<Integer> near = new ArrayList<>();
      for (int i = 0; i < volumes.size(); i++) {
        if (i % times != 0) {
          continue;
        }

        near.add(volumes.get(i));
      }

      volumes = near;
    }
  }

  public String toJson() {
    // The field itself is replaced with the thinned list, so the object keeps the shorter list
    // after serializing.
    downsample();

    JSONObject object = new JSONObject();
    try {
      object.put("srcPath", srcPath);
      object.put("isCutMode", isCutMode);
      object.put("totalTime", totalTime);
      // Samples are written under the keys "0" to length-1 rather than as a JSON array, and length
      // gives their count.
      object.put("length", volumes.size());
      for (int i = 0; i < volumes.size(); i++) {
        object.put("" + i, volumes.get(i));
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    String s = object.toString();
    LogUtils.logWarn(TAG, "marshall->" + s);
    return s;
  }
}
