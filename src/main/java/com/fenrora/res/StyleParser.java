/*
 * Parses cover config XML elements into CoverBuilder state. Each style element becomes a
 * CoverStyle added to a list, and a real_cover element sets CoverBuilder's realCoverPath and
 * paddings directly. After every element that parses without error, the whole list so far goes to
 * CoverBuilder.setStyles, which replaces the styles and clears the caches. A style with a
 * malformed attribute is dropped, and parseElement returns false.
 */
package com.fenrora.res;

import android.content.Context;
import android.graphics.Color;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

/**
 * 样式解析
 */
public class StyleParser extends ResXmlHandler
{
    /**
     * Grows across elements handled by this instance. The order of style elements sets the index
     * that createCover picks by hash.
     */
    ArrayList<CoverStyle> styles = new ArrayList<CoverStyle>();

    public StyleParser(Context context)
    {
        super(context);
    }

    /**
     * Turns "40%" into 40. A value without a trailing percent sign gives 0, so "40" yields 0.
     * Non-digits before the sign throw NumberFormatException, which parseStyle catches.
     */
    private static int parsePercent(String value)
    {
        if (value.endsWith("%"))
        {
            return Integer.parseInt(value.replace("%", ""));
        }
        return 0;
    }

    /**
     * Attributes are matched by exact name and unknown ones are ignored. The first failing
     * conversion, such as a bad integer or color, ends the loop and returns false, so the caller
     * discards the whole style.
     */
    private static boolean parseStyle(XmlPullParser parser, CoverStyle style)
    {
        try
        {
            int count = parser.getAttributeCount();
            for (int i = 0; i < count; ++i)
            {
                String name = parser.getAttributeName(i);
                String value = parser.getAttributeValue(i);
                if ("id".equals(name))
                {
                    style.id = Integer.parseInt(value);
                } else if ("aligment_author".equals(name))
                {
                    style.alignmentAuthor = value;
                } else if ("alignment_name".equals(name))
                {
                    style.alignmentName = value;
                } else if ("color_author".equals(name))
                {
                    // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
                    // IllegalArgumentException otherwise.
                    style.colorAuthor = Color.parseColor(value);
                } else if ("color_name".equals(name))
                {
                    style.colorName = Color.parseColor(value);
                } else if ("font_author_size".equals(name))
                {
                    style.fontAuthorSize = parsePercent(value);
                } else if ("font_name_size".equals(name))
                {
                    style.fontNameSize = parsePercent(value);
                } else if ("max_columns".equals(name))
                {
                    style.maxColumns = Integer.parseInt(value);
                } else if ("max_rows".equals(name))
                {
                    style.maxRows = Integer.parseInt(value);
                } else if ("orientation".equals(name))
                {
                    style.orientation = value;
                } else if ("padding_bottom".equals(name))
                {
                    style.paddingBottom = parsePercent(value);
                } else if ("padding_left".equals(name))
                {
                    style.paddingLeft = parsePercent(value);
                } else if ("padding_right".equals(name))
                {
                    style.paddingRight = parsePercent(value);
                } else if ("padding_top".equals(name))
                {
                    style.paddingTop = parsePercent(value);
                } else if ("shadow_angle_author".equals(name))
                {
                    style.shadowAngleAuthor = Integer.parseInt(value);
                } else if ("shadow_angle_name".equals(name))
                {
                    style.shadowAngleName = Integer.parseInt(value);
                } else if ("shadow_color_author".equals(name))
                {
                    style.shadowColorAuthor = Color.parseColor(value);
                } else if ("shadow_color_name".equals(name))
                {
                    style.shadowColorName = Color.parseColor(value);
                } else if ("shadow_width_author".equals(name))
                {
                    style.shadowWidthAuthor = parsePercent(value);
                } else if ("shadow_width_name".equals(name))
                {
                    style.shadowWidthName = parsePercent(value);
                } else if ("src".equals(name))
                {
                    // The background entry name, relative to CoverBuilder's coverDir, that
                    // loadCoverFile reads.
                    style.src = value;
                }
            }
            return true;
        } catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
    }

    @Override
    boolean parseElement(XmlPullParser parser, String elementName)
    {
        // done starts true, so any element other than a failed style, including unrelated ones,
        // also pushes the styles.
        boolean done = true;
        if ("style".equals(elementName))
        {
            CoverStyle style = new CoverStyle();
            if (parseStyle(parser, style))
            {
                this.styles.add(style);
            } else
            {
                done = false;
            }
        } else if ("real_cover".equals(elementName))
        {
            // Paddings here are plain pixel integers, not percentages. A bad value stops reading
            // the remaining attributes, but those already set stay and done remains true.
            try
            {
                for (int i = 0, j = parser.getAttributeCount(); i < j; ++i)
                {
                    String name = parser.getAttributeName(i);
                    String value = parser.getAttributeValue(i);
                    if ("src".equals(name))
                    {
                        // Setting the frame path does not by itself enable real covers; that still
                        // goes through init or setUseRealCover.
                        CoverBuilder.realCoverPath = value;
                    } else if ("padding_left".equals(name))
                    {
                        CoverBuilder.paddingLeft = Integer.parseInt(value);
                    } else if ("padding_top".equals(name))
                    {
                        CoverBuilder.paddingTop = Integer.parseInt(value);
                    } else if ("padding_right".equals(name))
                    {
                        CoverBuilder.paddingRight = Integer.parseInt(value);
                    } else if ("padding_bottom".equals(name))
                    {
                        CoverBuilder.paddingBottom = Integer.parseInt(value);
                    }
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        if (done)
        {
            // setStyles copies this list into CoverBuilder's own and clears both caches on every
            // call.
            CoverBuilder.setStyles(this.styles);
        }
        return done;
    }
}
