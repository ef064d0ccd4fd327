/*
 * Handles one XML element kind for the resource parser: for an element named "baclground" it walks
 * its attributes and parses the color value, and on any failure restores the defaults and reports
 * failure.
 */
package com.fenrora.res;

import android.content.Context;
import android.graphics.Color;

import org.xmlpull.v1.XmlPullParser;

public class BackgroundXmlHandler extends ResXmlHandler {
    public BackgroundXmlHandler(Context context) {
        super(context);
    }

    @Override
    boolean parseElement(XmlPullParser xml, String name) {
        if ("baclground".equals(name)) {
            try {
                int colorAttribute = 1;
                for (int i = 0; i < xml.getAttributeCount(); i++) {
                    String key = xml.getAttributeName(i);
                    String value = xml.getAttributeValue(i);
                    if ("color".equals(key)) {
                        new ResourceDrawable(Color.parseColor(value));
                        colorAttribute = 0;
                    } else if ("src".equals(key)) {
                    } else {
                        if ("tiled".equals(key)) {
                            Boolean tiled = Boolean.valueOf(value);
                        } else if ("text_color".equals(key)) {
                        }
                    }
                }
            } catch (Exception e) {
                // A bad value such as "#12G" makes Color.parseColor throw
                // IllegalArgumentException, which lands here and resets everything to ResManager
                // defaults.
                ResManager.resetDefaults(this.context);
                return false;
            }
        }
        return true;
    }
}
