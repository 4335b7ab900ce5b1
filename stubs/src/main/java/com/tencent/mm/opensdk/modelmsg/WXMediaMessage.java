// Stand-in for the open SDK in com.tencent.mm.opensdk: not the real SDK; see README.md.
package com.tencent.mm.opensdk.modelmsg;

public class WXMediaMessage {
    private static final int MAX_THUMB_BYTES = 32768;

    public IMediaObject mediaObject;
    public String title;
    public String description;
    public byte[] thumbData;

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    public boolean checkArgs() {
        // Title and description lengths go unchecked here, unlike the real check.
        return mediaObject != null && mediaObject.checkArgs()
                && (thumbData == null || thumbData.length <= MAX_THUMB_BYTES);
    }

    public interface IMediaObject {
        boolean checkArgs();
    }
}
