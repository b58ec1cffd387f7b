/*
 * Holds a scene's name, record path, title and id, and converts them to and from a JSON object.
 * Both directions use the same four keys, so toJson output can be passed back to fromJson.
 */
package com.lanrenor.media;

import org.json.JSONObject;

public class SceneInfo {

    public String sceneName = "";
    public String sceneRecordPath = "";
    public String sceneTitle = "";
    
    public int sceneId;

    public String toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("sceneName", sceneName);
            object.put("sceneRecordPath", sceneRecordPath);
            object.put("sceneTitle", sceneTitle);
            object.put("sceneId", sceneId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    public void fromJson(String json) {
      try {
        JSONObject object = new JSONObject(json);
        // A missing key or a wrong type throws inside the try. Fields read before it keep their
        // new values, later ones keep their old values, and invalid JSON changes nothing.
        sceneName=object.getString("sceneName");
        sceneRecordPath=object.getString("sceneRecordPath");
        sceneTitle=object.getString("sceneTitle");
        sceneId=object.getInt("sceneId");
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
}
