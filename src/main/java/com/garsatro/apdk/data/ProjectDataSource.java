/*
 * Holds the identity of one project (account, project id, released flag) and the Context used to
 * size its display for the current device. The project metadata fields are final, and the
 * constructor fixes them to null or false, so their getters return those values. Device type is
 * derived from the Context on first use and cached. getWidth and getHeight pick pixel sizes from
 * dimension resources by device type and orientation, while getScale measures the visible window
 * of the Activity.
 */
package com.garsatro.apdk.data;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Handler;

import com.garsatro.apdk.R;
import com.garsatro.apdk.models.DeviceType;
import com.garsatro.apdk.models.ProjectPage;
import com.garsatro.apdk.models.ProjectSection;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ProjectDataSource {
  private static final String     TAG        = ProjectDataSource.class.getSimpleName();
  public static final int         DID_UPDATE = 1;

  /* State */
  private final boolean           isLoaded;
  private final String            snapshotId;

  private final String            name;
  private final String            description;
  private final Date              lastModified;
  private final String            launchPageId;
  private final String            orientation;
  private final ArrayList<String> trackingIds;
  private final ArrayList<ProjectSection> sections;
  private final HashMap<String, ProjectPage> pagesById;
  private final boolean           available;

  boolean                         isReleased = false;

  /* Linkage */
  Context                         context    = null;
  private String                  accountId  = null;
  private String                  id=null;


  /* Calculated */
  private String                  deviceType = null;
  private Handler                 handler    = null;

  public ProjectDataSource(Context _context, String _accountId, String _projectId,boolean released) {
    isLoaded = false;
    snapshotId = null;
    name = null;
    description = null;
    lastModified = null;
    launchPageId = null;
    orientation = null;
    trackingIds = null;
    sections = null;
    pagesById = null;
    available = false;
    context = _context;
    accountId = _accountId;
    id = _projectId;
    isReleased    = released;
  }

  public boolean isLoaded() {
    return isLoaded;
  }

  public boolean isReleased() {
    return isReleased;
  }

  public String getId() {
    return id;
  }

  public String getAccountId() {
    return accountId;
  }

  public String getSnapshotId() {
    return snapshotId;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public Date getLastModified() {
    return lastModified;
  }

  public String getLaunchPageId() {
    return launchPageId;
  }

  public String getOrientation() {
    return orientation;
  }

  public ProjectPage getPageById(String id) {
    // Returns null both when no page map exists and when the id is absent from it.
    return pagesById == null ? null : pagesById.get(id);
  }

  public ArrayList<ProjectSection> getSections() {
    return sections;
  }

  public ArrayList<String> getTrackingIds() {
    return trackingIds;
  }

  public void setHandler(Handler _handler) {
    handler = _handler;
  }

  public void setContext(Context _context) {
    context = _context;
  }

  public void loadProjectData() {
  }

  public boolean getAvailable() {
    return available;
  }

  public String getDeviceType() {
    // Computed at most once while the cached value stays non-null, and a later setContext does not
    // trigger a recomputation.
    if(deviceType == null) {
      calculateDeviceType();
    }
    return deviceType;
  }

  public void calculateDeviceType() {
    // Replaces any cached value, so call it after changing the Context if the device type should
    // follow the new one.
    DeviceType dt = new DeviceType(context);
    deviceType = dt.getDeviceType();
  }

  /**
   * Requires the Context to be an Activity, since it casts it to read the visible frame of the
   * content view. It passes the cached deviceType field directly, so the value is null here unless
   * getDeviceType, getWidth, getHeight or calculateDeviceType ran first.
   */
  public float getScale(boolean withSafeZone) {
    Rect bounds = new Rect();
    ((Activity) context).findViewById(android.R.id.content)
            .getWindowVisibleDisplayFrame(bounds);

    // Rect.width() is right minus left, so adding left yields the right edge, and likewise
    // winHeight is the bottom edge. For a frame with top 63 and height 1857, winHeight is 1920, so
    // any area above the frame is counted.
    int winWidth = bounds.width() + bounds.left;
    int winHeight = bounds.height() + bounds.top;
    return DeviceType.getScale(context, deviceType, winWidth, winHeight, withSafeZone);
  }
  public int getWidth() {
    int width = 0;
    if(deviceType == null) {
      calculateDeviceType();
    }
    Resources res = context.getResources();
    // In portrait the width comes from the *_height dimensions, so those dimensions describe the
    // landscape frame and are swapped here. A device type other than ap1, ap2 or at leaves the
    // width at 0.
    if(res.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
      if(deviceType.equals("ap1")) {
        width = res.getDimensionPixelOffset(R.dimen.ap1_height);
      } else if(deviceType.equals("ap2")) {
        width = res.getDimensionPixelOffset(R.dimen.ap2_height);
      } else if(deviceType.equals("at")) {
        width = res.getDimensionPixelOffset(R.dimen.at_height);
      }
    } else {
      if(deviceType.equals("ap1")) {
        width = res.getDimensionPixelOffset(R.dimen.ap1_width);
      } else if(deviceType.equals("ap2")) {
        width = res.getDimensionPixelOffset(R.dimen.ap2_width);
      } else if(deviceType.equals("at")) {
        width = res.getDimensionPixelOffset(R.dimen.at_width);
      }
    }
    return width;
  }
  public int getHeight() {
    int height = 0;
    if(deviceType == null) {
      calculateDeviceType();
    }
    Resources res = context.getResources();
    // Mirrors getWidth: landscape reads the *_height dimensions and portrait reads *_width, with 0
    // for an unmatched device type.
    if(res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      if(deviceType.equals("ap1")) {
        height = res.getDimensionPixelOffset(R.dimen.ap1_height);
      } else if(deviceType.equals("ap2")) {
        height = res.getDimensionPixelOffset(R.dimen.ap2_height);
      } else if(deviceType.equals("at")) {
        height = res.getDimensionPixelOffset(R.dimen.at_height);
      }
    } else {
      if(deviceType.equals("ap1")) {
        height = res.getDimensionPixelOffset(R.dimen.ap1_width);
      } else if(deviceType.equals("ap2")) {
        height = res.getDimensionPixelOffset(R.dimen.ap2_width);
      } else if(deviceType.equals("at")) {
        height = res.getDimensionPixelOffset(R.dimen.at_width);
      }
    }
    return height;
  }

  @Override
  public String toString() {
    return name;
  }
}
