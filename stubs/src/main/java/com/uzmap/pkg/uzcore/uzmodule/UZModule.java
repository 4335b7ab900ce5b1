// Stand-in for the hybrid-app engine's module base class: not the real engine; see README.md.
package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.content.Intent;
import android.util.Xml;

import com.uzmap.pkg.uzcore.UZWebView;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class UZModule {
    private static final String FS_PREFIX = "fs://";

    private final UZWebView webView;

    public UZModule(UZWebView webView) {
        this.webView = webView;
    }

    public Activity activity() {
        return webView.getActivity();
    }

    /**
     * Reads config.xml from the app's assets:
     * {@code <widget><feature name="..."><param name="..." value="..."/></feature></widget>}.
     * Returns the param's value, or null when there is none.
     */
    public String getFeatureValue(String module, String name) {
        try (InputStream in = activity().getAssets().open("config.xml")) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            boolean inFeature = false;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if ("feature".equals(tag)) {
                        inFeature = module != null && module.equals(parser.getAttributeValue(null, "name"));
                    } else if (inFeature && "param".equals(tag)
                            && name != null && name.equals(parser.getAttributeValue(null, "name"))) {
                        return parser.getAttributeValue(null, "value");
                    }
                } else if (event == XmlPullParser.END_TAG && "feature".equals(parser.getName())) {
                    inFeature = false;
                }
                event = parser.next();
            }
            return null;
        } catch (IOException | XmlPullParserException e) {
            return null;
        }
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        webView.registerRequest(requestCode, this);
        activity().startActivityForResult(intent, requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** "fs://a/b.png" becomes a path under the app's files dir; other paths are returned unchanged. */
    public String makeRealPath(String path) {
        if (path != null && path.startsWith(FS_PREFIX)) {
            return new File(activity().getFilesDir(), path.substring(FS_PREFIX.length())).getAbsolutePath();
        }
        return path;
    }
}
