// Stand-in for the open SDK in com.tencent.mm.opensdk: not the real SDK; see README.md.
package com.tencent.mm.opensdk.modelmsg;

import java.io.File;

public class WXImageObject implements WXMediaMessage.IMediaObject {
    public String imagePath;

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    @Override
    public boolean checkArgs() {
        // There is no file-size limit here, unlike the real check.
        return imagePath != null && new File(imagePath).isFile();
    }
}
