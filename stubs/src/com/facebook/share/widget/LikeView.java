// Stand-in for the Facebook Android SDK 4.x, written from its one caller, SmartSocialActivity.
// Facebook sign-in and sharing are not available here: a login ends in onError.
package com.facebook.share.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A Like button for a Facebook object such as a page. Liking needs sign-in, which is not
 * available here, so the button stays disabled.
 */
public class LikeView extends Button {

    public enum Style {
        STANDARD, BUTTON
    }

    public enum ObjectType {
        UNKNOWN, PAGE
    }

    private Style likeViewStyle = Style.STANDARD;
    private String objectId;
    private ObjectType objectType = ObjectType.UNKNOWN;

    public LikeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Like");
        // Disabled, with the style and object never used; the SDK's view likes the set object.
        setEnabled(false);
    }

    public void setLikeViewStyle(Style likeViewStyle) {
        this.likeViewStyle = likeViewStyle;
    }

    public void setObjectIdAndType(String objectId, ObjectType objectType) {
        this.objectId = objectId;
        this.objectType = objectType;
    }
}
