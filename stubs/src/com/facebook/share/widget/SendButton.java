// Stand-in for the Facebook Android SDK 4.x, written from its one caller, SmartSocialActivity.
// Facebook sign-in and sharing are not available here: a login ends in onError.
package com.facebook.share.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.share.model.ShareContent;

/**
 * A button that sends it in a private message. Sharing needs sign-in, which is not available here, so the button stays
 * disabled.
 */
public class SendButton extends Button {

    private ShareContent shareContent;

    public SendButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Send");
        // Always disabled, and the content is never sent; the SDK button sends it.
        setEnabled(false);
    }

    public void setShareContent(ShareContent shareContent) {
        this.shareContent = shareContent;
    }
}
