/*
 * Parses one hotspot action from its compact JSON object into a type, an optional link, share text
 * and, for page actions, a transition animation and direction. It then maps these to animation
 * resources for the outgoing and incoming screens. The constructor reads the short keys once and
 * the getters only return what it stored. getAnimationFrom and getAnimationTo derive resource IDs
 * from the stored animation type and direction.
 */
package com.garsatro.apdk.data;

import com.garsatro.apdk.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class ActionHandlerDataSource {

    private static final String TAG = ActionHandlerDataSource.class.getSimpleName();

    public static final int TYPE_PAGE = 1;
    public static final int TYPE_SOCIAL = 2;
    public static final int TYPE_URL = 3;

    public static final int ANIMATION_TYPE_NONE = 0;
    public static final int ANIMATION_TYPE_MOVE_IN = 1;
    public static final int ANIMATION_TYPE_REVEAL = 2;
    public static final int ANIMATION_TYPE_PUSH = 3;
    public static final int ANIMATION_TYPE_FLIP = 4;
    public static final int ANIMATION_TYPE_DISSOLVE = 5;

    public static final int ANIMATION_DIRECTION_DEFAULT = 0;
    public static final int ANIMATION_DIRECTION_LEFT = 1;
    public static final int ANIMATION_DIRECTION_RIGHT = 2;
    public static final int ANIMATION_DIRECTION_TOP = 3;
    public static final int ANIMATION_DIRECTION_BOTTOM = 4;

    private int mType;
    private String mLink;
    private String mBody;
    private String mSubject;
    private boolean mImageShare;
    private int mAnimationType;
    private int mAnimationDirection;

    /**
     * The object must have a string "t", and page actions must also have "a" and "d": Gson's get
     * returns null for a missing member, and getAsString would then throw.
     */
    public ActionHandlerDataSource(JsonElement _json) {
        JsonObject json = _json.getAsJsonObject();
        String hotspotTypeIdentifier;

        // An identifier that matches none of the checks below leaves the type at 0, which matches
        // no TYPE_ constant.
        mType = 0;

        hotspotTypeIdentifier = json.get("t").getAsString();
        if (hotspotTypeIdentifier.equals("p")) {
            mType = TYPE_PAGE;
        }
        if (hotspotTypeIdentifier.equals("s") || hotspotTypeIdentifier.equals("t") || hotspotTypeIdentifier.equals("f") || hotspotTypeIdentifier.equals("m") || hotspotTypeIdentifier.equals("e")) {
            mType = TYPE_SOCIAL;
            // A missing body or subject becomes an empty string; for non-social types both stay
            // null.
            mBody = json.has("b") ? json.get("b").getAsString() : "";
            mSubject = json.has("s") ? json.get("s").getAsString() : "";
            mImageShare = json.has("i") && json.get("i").getAsBoolean();
        }
        if (hotspotTypeIdentifier.equals("ui") || hotspotTypeIdentifier.equals("uo")) {
            mType = TYPE_URL;
        }

        // The link is read for any type when present, and is otherwise left null.
        if (json.has("l")) {
            mLink = json.get("l").getAsString();
        }

        // These defaults hold for every non-page type, since only page actions read the animation
        // keys.
        mAnimationType = ANIMATION_TYPE_NONE;
        mAnimationDirection = ANIMATION_DIRECTION_DEFAULT;

        if (mType == TYPE_PAGE) {
            hotspotTypeIdentifier = json.get("a").getAsString();
            // Only move-in is matched case-insensitively; the other letters must be lower case.
            if (hotspotTypeIdentifier.equalsIgnoreCase("m")) {
                mAnimationType = ANIMATION_TYPE_MOVE_IN;
            }
            if (hotspotTypeIdentifier.equals("r")) {
                mAnimationType = ANIMATION_TYPE_REVEAL;
            }
            if (hotspotTypeIdentifier.equals("p")) {
                mAnimationType = ANIMATION_TYPE_PUSH;
            }
            if (hotspotTypeIdentifier.equals("f")) {
                mAnimationType = ANIMATION_TYPE_FLIP;
            }
            if (hotspotTypeIdentifier.equals("d")) {
                mAnimationType = ANIMATION_TYPE_DISSOLVE;
            }

            hotspotTypeIdentifier = json.get("d").getAsString();
            // Left and right apply only to move-in, reveal and push (1 to 3); top and bottom also
            // apply to flip (4); dissolve and none keep the default direction. For example, a="f"
            // with d="l" gives FLIP with the DEFAULT direction.
            if ((mAnimationType >= ANIMATION_TYPE_MOVE_IN) && (mAnimationType <= ANIMATION_TYPE_PUSH)) {
                if (hotspotTypeIdentifier.equals("l")) {
                    mAnimationDirection = ANIMATION_DIRECTION_LEFT;
                }
                if (hotspotTypeIdentifier.equals("r")) {
                    mAnimationDirection = ANIMATION_DIRECTION_RIGHT;
                }
            }

            if ((mAnimationType >= ANIMATION_TYPE_MOVE_IN) && (mAnimationType <= ANIMATION_TYPE_FLIP)) {
                if (hotspotTypeIdentifier.equals("t")) {
                    mAnimationDirection = ANIMATION_DIRECTION_TOP;
                }
                if (hotspotTypeIdentifier.equals("b")) {
                    mAnimationDirection = ANIMATION_DIRECTION_BOTTOM;
                }
            }

        }

    }

    public int getType() {
        return mType;
    }

    public String getLink() {
        return mLink;
    }

    public int getAnimationType() {
        return mAnimationType;
    }

    public int getAnimationDirection() {
        return mAnimationDirection;
    }

    public String getBody() {
        return mBody;
    }

    public String getSubject() {
        return mSubject;
    }

    public boolean isImageShare() {
        return mImageShare;
    }

    /**
     * Outgoing animation: move-in fades the old screen out, and reveal and push slide it toward
     * the direction. Every other case, including a default direction, keeps the wait animation.
     * For example, push with LEFT gives slide_to_left.
     */
    public int getAnimationFrom() {
        int anim = R.anim.wait;
        if (mAnimationType == ANIMATION_TYPE_MOVE_IN) {
            anim = R.anim.fade_out;
        } else if (mAnimationType == ANIMATION_TYPE_REVEAL || mAnimationType == ANIMATION_TYPE_PUSH) {
            switch (mAnimationDirection) {
                case ANIMATION_DIRECTION_LEFT:
                    anim = R.anim.slide_to_left;
                    break;
                case ANIMATION_DIRECTION_RIGHT:
                    anim = R.anim.slide_to_right;
                    break;
                case ANIMATION_DIRECTION_TOP:
                    anim = R.anim.slide_to_top;
                    break;
                case ANIMATION_DIRECTION_BOTTOM:
                    anim = R.anim.slide_to_bottom;
                    break;
            }
        }
        return anim;
    }

    /**
     * Incoming animation: reveal and dissolve fade in, while move-in and push slide in from the
     * opposite side, so LEFT gives slide_from_right. Flip, none and a default direction give the
     * none animation.
     */
    public int getAnimationTo() {
        int anim = R.anim.none;
        if (mAnimationType == ANIMATION_TYPE_REVEAL || mAnimationType == ANIMATION_TYPE_DISSOLVE) {
            anim = R.anim.fade_in;
        } else if (mAnimationType == ANIMATION_TYPE_MOVE_IN || mAnimationType == ANIMATION_TYPE_PUSH) {
            switch (mAnimationDirection) {
                case ANIMATION_DIRECTION_LEFT:
                    anim = R.anim.slide_from_right;
                    break;
                case ANIMATION_DIRECTION_RIGHT:
                    anim = R.anim.slide_from_left;
                    break;
                case ANIMATION_DIRECTION_TOP:
                    anim = R.anim.slide_from_bottom;
                    break;
                case ANIMATION_DIRECTION_BOTTOM:
                    anim = R.anim.slide_from_top;
                    break;
            }
        }
        return anim;
    }

}
