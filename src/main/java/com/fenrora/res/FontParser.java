/*
 * Handles the font element of a resource XML by scanning its attributes for path. parseElement
 * returns true for every element, so parsing never stops here.
 */
package com.fenrora.res;

import android.content.Context;

import org.xmlpull.v1.XmlPullParser;

/**
 * 字体配置解析
 */
public class FontParser extends ResXmlHandler
{

    public FontParser(Context context)
    {
        super(context);
    }

    @Override
    boolean parseElement(XmlPullParser parser, String elementName)
    {
        if ("font".equals(elementName))
        {
            for (int i = 0, j = parser.getAttributeCount(); i < j; ++i)
            {
                String name = parser.getAttributeName(i);
                if ("path".equals(name))
                {
                    parser.getAttributeValue(i);
                }
            }
        }
        return true;
    }

}
