/*
 * Applies literal text replacements read from the asset conf/replace.xml. On first use, replaceAll
 * loads the rules through loadReplaceConfig. That method parses the from, to and id attributes of
 * every replace element into an ordered list and an id-keyed map, and publishes both only after
 * the whole file has parsed. Rules run in file order, each on the output of the one before.
 */
package com.tormedex.util;

import android.content.Context;

import com.tormedex.bean.AppSkinBean;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ReplaceConfig
{
    static HashMap replaceMap = null;

    static List replaceList = null;

    public static AppSkinBean skinBean = new AppSkinBean();

    /**
     * 对输入文本文本进行关键字替换.
     */
    public static String replaceAll(Context ctx, String input)
    {
        // If loading fails, replaceList stays null, so each later call tries the asset again and
        // returns the input unchanged until a load succeeds.
        if (replaceList == null)
        {
            loadReplaceConfig(ctx);
        }

        if (replaceList != null)
        {
            Iterator it = replaceList.iterator();
            while (it.hasNext())
            {
                // Rules chain: with "a" to "b" followed by "b" to "c", the input "a" becomes "c".
                ReplaceEntry entry = (ReplaceEntry) it.next();
                try
                {
                    // Pattern.quote makes from literal, and Matcher.quoteReplacement makes to
                    // literal. A rule that throws is skipped. A null input throws for
                    // every rule and comes back as null.
                    input = input.replaceAll(Pattern.quote(entry.from), Matcher.quoteReplacement(entry.to));
                }
                catch (Exception e)
                {
                }
            }
        }

        return input;
    }

    private static String getAttr(NamedNodeMap node, String name)
    {
        Node nd = node.getNamedItem(name);

        // A missing attribute reads as the empty string, never null.
        return nd == null ? "" : nd.getNodeValue();
    }

    private static Element parseDocument(InputStream is) throws IOException,
            ParserConfigurationException, SAXException
    {
        try
        {
            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = db.parse(is);

            return doc.getDocumentElement();
        }
        finally
        {
            // The stream is closed even when parsing fails.
            is.close();
        }
    }

    public synchronized static void loadReplaceConfig(Context ctx)
    {
        try
        {
            HashMap map = new HashMap();
            List list = new ArrayList();
            Element element = parseDocument(ctx.getAssets().open("conf/replace.xml"));
            NodeList nodeList = element.getElementsByTagName("replace");
            for (int i = 0; i < nodeList.getLength(); i++)
            {
                Node subNode = nodeList.item(i);
                NamedNodeMap node = subNode.getAttributes();
                ReplaceEntry entry = new ReplaceEntry();

                entry.from = getAttr(node, "from");
                entry.to = getAttr(node, "to");

                // With duplicate ids, the map keeps only the last entry while the list keeps all
                // of them.
                map.put(getAttr(node, "id"), entry);
                list.add(entry);
            }

            // Assigned only after the loop, so a parse failure leaves any rules loaded earlier in
            // place.
            replaceMap = map;
            replaceList = list;
        }
        catch (IOException e)
        {
            LogUtil.printStackTrace(e);
        }
        catch (Exception e)
        {
            LogUtil.printStackTrace(e);
        }
    }
}
