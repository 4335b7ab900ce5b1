// Stand-in for the open SDK in com.tencent.mm.opensdk: not the real SDK; see README.md.
package com.tencent.mm.opensdk.modelmsg;

import android.text.TextUtils;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;

    public WXWebpageObject(String webpageUrl) {
        this.webpageUrl = webpageUrl;
    }

    @Override
    public boolean checkArgs() {
        // There is no length cap here, unlike the real check.
        return !TextUtils.isEmpty(webpageUrl);
    }
}
