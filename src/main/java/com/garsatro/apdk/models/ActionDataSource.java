/*
 * Parses gesture-triggered actions from compact JSON. In each object, "tr" holds a trigger code,
 * "w" an optional delay in seconds, and "h" the handler payload, which is passed to
 * ActionHandlerDataSource. parseActions turns an array of these into a map keyed by trigger. It
 * keeps only entries whose trigger code was recognised and whose handler was built. Because the
 * map is keyed by trigger, a later action with the same trigger replaces an earlier one.
 */
package com.garsatro.apdk.models;

import com.garsatro.apdk.data.ActionHandlerDataSource;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;

public class ActionDataSource {

  private ActionTrigger mTrigger = ActionTrigger.NONE;
  private long mWait;
  private ActionHandlerDataSource mHandler;

  private static final String TAG = ActionDataSource.class.getSimpleName();

  public ActionDataSource(JsonObject actionObject) {
    // Both "tr" and "h" are required; without them the trigger stays NONE and the handler stays
    // null, which parseActions drops.
    if(actionObject != null && actionObject.has("tr") && actionObject.has("h")){


      String trigger = actionObject.get("tr").getAsString();
      if (trigger.equals("st")) {
        mTrigger = ActionTrigger.SINGLE_TAP;
      } else if (trigger.equals("dt")) {
        mTrigger = ActionTrigger.DOUBLE_TAP;
      } else if (trigger.equals("lp")) {
        mTrigger = ActionTrigger.LONG_PRESS;
      } else if (trigger.equals("a")) {
        mTrigger = ActionTrigger.AUTO;
      } else if (trigger.equals("su")) {
        mTrigger = ActionTrigger.SWIPE_UP;
      } else if (trigger.equals("sd")) {
        mTrigger = ActionTrigger.SWIPE_DOWN;
      } else if (trigger.equals("pi")) {
        mTrigger = ActionTrigger.PINCH_IN;
      } else if (trigger.equals("po")) {
        mTrigger = ActionTrigger.PINCH_OUT;
      }

      if(actionObject.has("w")){
        // The cast truncates: w=1.5 gives 1500 ms and w=0.0004 gives 0. Without "w" the wait stays
        // 0.
        mWait = (long)(actionObject.get("w").getAsFloat() * 1000.0); // seconds to milliseconds
      }
      mHandler = new ActionHandlerDataSource(actionObject.get("h"));
    }

  }

  public static HashMap<ActionTrigger, ActionDataSource> parseActions(JsonArray actionsArray) {
    HashMap<ActionTrigger, ActionDataSource> actions = new HashMap<>();
    for (JsonElement actionElement : actionsArray) {
      // Gson throws IllegalStateException here if an array element is not a JSON object.
      JsonObject actionObject = actionElement.getAsJsonObject();
      ActionDataSource action = new ActionDataSource(actionObject);

      if (action.getTrigger() != ActionTrigger.NONE && action.getHandler() != null) {
        // A duplicate trigger overwrites the earlier entry.
        actions.put(action.getTrigger(), action);
      }
    }
    return actions;
  }

  public ActionTrigger getTrigger() {
    return mTrigger;
  }

  public long getWait() {
    return mWait;
  }

  public ActionHandlerDataSource getHandler() {
    return mHandler;
  }

  public enum ActionTrigger {
    NONE, SINGLE_TAP, DOUBLE_TAP, LONG_PRESS, AUTO, SWIPE_UP, SWIPE_DOWN, PINCH_IN, PINCH_OUT;
  }
}
