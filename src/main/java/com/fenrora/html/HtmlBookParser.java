/*
 * Turns one HTML chapter of an EpubBook into a flat sequence of text and image layout nodes,
 * collected in a LayoutGroup. parse streams the markup with a tolerant pull parser and gathers
 * body text in textBuffer, while currentBlock holds the node that text will go into. Headings,
 * bold runs, images and paragraph boundaries call flushBlock, which cleans up the buffered text,
 * stores it in the current node and appends that node to contents. Heading sizes are recomputed
 * from the reading configuration on each parse call. Call parse before getContents. contents is
 * never reset, so a second parse on the same instance appends to the first.
 */
package com.fenrora.html;

import android.graphics.Color;

import com.fenrora.reader.bean.ReadConfigureBean;
import com.fenrora.reader.epub.EpubBook;
import com.fenrora.util.TolerantXmlParser;
import com.fenrora.util.UrlUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HtmlBookParser
{
    /**
     * These are only the values set at construction. parse overwrites all seven, scaling them by
     * cfg.fontSize / 16.
     */
    private int fontSizeH1 = (int) (24 * com.fenrora.res.CoverBuilder.density); // h1,h2,h3,h4,h5,h6,h7
    private int fontSizeH2 = (int) (22 * com.fenrora.res.CoverBuilder.density);
    private int fontSizeH3 = (int) (20 * com.fenrora.res.CoverBuilder.density);
    private int fontSizeH4 = (int) (18 * com.fenrora.res.CoverBuilder.density);
    private int fontSizeH5 = (int) (16 * com.fenrora.res.CoverBuilder.density);
    private int fontSizeH6 = (int) (14 * com.fenrora.res.CoverBuilder.density);
    private int fontSizeH7 = (int) (12 * com.fenrora.res.CoverBuilder.density);
    
    
    private int maxChars = 100;
    private String baseUrl = ""; // 基础路径
    /**
     * Null means no block is open. Text that arrives then stays in textBuffer with no owner until
     * a later tag wraps it in a new TextNode.
     */
    public LayoutNode currentBlock = null; // 当前DOM块
    private LayoutGroup contents = new LayoutGroup(); // 排版单元根节点
    
    private int defaultTextColor = Color.BLACK;
    private int defaultFontSize = 24;
    private EpubBook source;
    /**
     * Holds text that has not yet been given to a node. It is cleared only when flushBlock stores
     * it into a TextNode.
     */
    private StringBuffer textBuffer = new StringBuffer();
    
    /**
     * 构造HTML文本解析器
     */
    public HtmlBookParser(EpubBook source)
    {
        this.source = source;
    }
    
    /**
     * Returns null when the tag has no src, which leaves currentBlock null after an img tag.
     * Relative paths are resolved against the href passed to parse.
     */
    private ImageNode createImage(String path)
    {
        if (path == null) return null;
        path = resolveUrl(this.baseUrl, path);
        ImageNode img = new ImageNode();
        img.setSource(source, path);
        return img;
    }
    
    private String resolveUrl(String baseUrl, String url)
    {
        return UrlUtils.resolveUrl(baseUrl, url);
    }
    
    private String getAttribute(XmlPullParser parser, String name)
    {
        // Looks the attribute up with an empty namespace, which suits plain HTML attributes.
        return parser.getAttributeValue("", name);
    }
    
    /**
     * 去掉文本中的制表符、回车符； 并使有效文本以两个换行结尾
     */
    private StringBuffer normalizePlainText(StringBuffer text)
    {
        // Used for text nodes that are not at the default size, such as headings. Non-empty text
        // is made to end in exactly one blank line: "abc" and "abc\n" both become "abc\n\n". Empty
        // text stays empty.
        char[] chars = text.toString().toCharArray();
        text.delete(0, text.length());
        for (int i = 0; i < chars.length; i++)
        {
            switch (chars[i])
            {
                case '\t':
                case '\r':
                    break;
                default:
                    text.append(chars[i]);
            }
        }
        if (text.length() > 0 && !text.toString().endsWith("\n\n"))
        {
            if (!text.toString().endsWith("\n")) text.append("\n\n");
            else text.append("\n");
        }
        return text;
    }
    
    /**
     * 将缓存的文本写入当前块, 并把当前块加入排版单元
     */
    private void flushBlock(int spacing)
    {
        // Does nothing when no block is open. A TextNode with an empty buffer is dropped and never
        // added. Whether text gets paragraph indents depends only on whether the node's size
        // equals TextNode.DEFAULT_TEXT_SIZE.
        if (currentBlock == null) return;
        if (currentBlock instanceof TextNode)
        {
            if (textBuffer.length() <= 0) { return; }
            if (((TextNode)currentBlock).getTextSize() == TextNode.DEFAULT_TEXT_SIZE)
            {
                textBuffer = indentParagraphs(textBuffer);
            }
            else
            {
                textBuffer = normalizePlainText(textBuffer);
            }
            ((TextNode)currentBlock).setText(textBuffer.toString());
            textBuffer.delete(0, textBuffer.length());
        }
        // A spacing of -1 leaves the node's spacing as it is; every call in this class passes 0.
        if (spacing != -1)
        {
            currentBlock.spacing = (byte) spacing;
        }
        // Flushing does not clear currentBlock. Each caller either replaces it or sets it to null,
        // otherwise the next flush would add the same node a second time.
        this.contents.addChild(currentBlock);
    }
    
    /**
     * 去掉制表符、回车符及段首空白, 并在每段开头加两个全角空格缩进
     */
    private StringBuffer indentParagraphs(StringBuffer text)
    {
        char[] chars = text.toString().toCharArray();
        text.delete(0, text.length());
        boolean blockStart = true;
        for (int i = 0; i < chars.length; i++)
        {
            switch (chars[i])
            {
                case '\t':
                case '\r':
                    break;
                case ' ':
                    if (!blockStart) text.append(chars[i]);
                    break;
                case '　':
                    if (!blockStart) text.append(chars[i]);
                    break;
                case '\n':
                    text.append(chars[i]);
                    blockStart = true;
                    break;
				default:
					if (blockStart)
					{
					    text.append("　　");
					}
					text.append(chars[i]);
					blockStart = false;
					break;
            }
        }
        return text;
    }
    
    /**
     * Also returns true for an empty string. Whitespace-only text between tags is therefore
     * discarded instead of creating empty indented lines.
     */
    private boolean isBlank(String src)
    {
        char[] sh = src.toCharArray();
        for (int i = 0; i < sh.length; i++)
        {
            switch (sh[i])
            {
            case '　':
            case ' ':
            case '\t':
            case '\r':
            case '\n':
                break;
            default:
                return false;
            }
        }
        return true;
    }
    
    /**
     * 获取得到的页面布局数据
     */
    public LayoutGroup getContents()
    {
        return this.contents;
    }
    
    /**
     * 解析Html文本
     * @param href 基础路径
     * @param charset 字符编码, 为空时使用UTF-8
     * @param is Html输入流
     * @param cfg 阅读配置
     */
    public void parse(String href, String charset, InputStream is, ReadConfigureBean cfg)
    throws IOException, XmlPullParserException
    {
        // For example, with cfg.fontSize 18 and density 2, H1 = 18*24*2/16 = 54, and H5 matches
        // body text at 36.
        fontSizeH1 = (int) (cfg.fontSize * 24 * com.fenrora.res.CoverBuilder.density / 16);
        fontSizeH2 = (int) (cfg.fontSize * 22 * com.fenrora.res.CoverBuilder.density / 16);
        fontSizeH3 = (int) (cfg.fontSize * 20 * com.fenrora.res.CoverBuilder.density / 16);
        fontSizeH4 = (int) (cfg.fontSize * 18 * com.fenrora.res.CoverBuilder.density / 16);
        fontSizeH5 = (int) (cfg.fontSize * 16 * com.fenrora.res.CoverBuilder.density / 16);
        fontSizeH6 = (int) (cfg.fontSize * 14 * com.fenrora.res.CoverBuilder.density / 16);
        fontSizeH7 = (int) (cfg.fontSize * 12 * com.fenrora.res.CoverBuilder.density / 16);
        
        // Body text size works out to cfg.fontSize times density; body blocks created below use
        // it.
        int drawFontSize = (int) (cfg.fontSize * 16 * com.fenrora.res.CoverBuilder.density / 16);
        int drawTextColor = cfg.currentTheme.textColor;
        // A null charset falls back to UTF-8, and a null href to an empty base path for resolving
        // images.
        charset = charset == null ? "UTF-8" : charset;
        this.baseUrl = href == null ? "" : href;
        
        XmlPullParser parser = new TolerantXmlParser();
        
        parser.setInput(new BufferedReader(new InputStreamReader(is, charset), 8192));
        int eventType = parser.getEventType();
        // Only TEXT and END_TAG events are gated on being inside body. Start tags are handled
        // wherever they appear.
        boolean isBody = false;
        while (eventType != XmlPullParser.END_DOCUMENT)
        {
            switch (eventType)
            {
            case XmlPullParser.START_DOCUMENT:
                break;
            case XmlPullParser.START_TAG:
                // Lowercasing makes every tag comparison below case-insensitive.
                String el = parser.getName().toLowerCase();
                // Pending text with no block gets a body block before a bold run or a heading
                // opens, so the flush there emits it instead of merging it into the new block.
                if (el.matches("b|h[1-7]") && currentBlock == null && textBuffer.length() > 0)
                {
                    currentBlock = new TextNode();
                    ((TextNode) currentBlock).setTextSize(drawFontSize);
                    ((TextNode) currentBlock).setTextColor(drawTextColor);
                }
                if ("body".equals(el))
                {
                    isBody = true;
                }
                else if ("a".equals(el))
                {
                    // 链接标签不做处理
                }
                else if ("b".equals(el))
                { // 字体加粗
                    flushBlock(0);
                    currentBlock = new TextNode(true);
                    ((TextNode) currentBlock).setTextSize(drawFontSize);
                    ((TextNode) currentBlock).setTextColor(drawTextColor);
                }
                else if ("br".equals(el))
                { // 换行标签
                    // A br inside text adds a line break, and after an image it closes the image
                    // block. With no block but pending text it adds a break to that text. With no
                    // block and nothing pending it is ignored.
                    if (currentBlock instanceof TextNode) textBuffer.append("\n");
                    else if (currentBlock instanceof ImageNode)
                    {
                        flushBlock(0);
                        currentBlock = null;
                    } else if(currentBlock == null && textBuffer.length()>0){
                    	textBuffer.append("\n");
                    }
                }
                else if ("h1".equals(el))
                {
                    flushBlock(0);
                    // Heading nodes take their size from the constructor, so their size differs
                    // from the default and flushBlock gives them plain normalization rather than
                    // indents.
                    currentBlock = new TextNode(fontSizeH1);
                    ((TextNode) currentBlock).setTextColor(drawTextColor);
                }
                else if ("h2".equals(el))
                {
                    flushBlock(0);
                    currentBlock = new TextNode(fontSizeH2);
                    ((TextNode) currentBlock).setTextColor(drawTextColor);
                }
                else if ("h3".equals(el))
                {
                    flushBlock(0);
                    currentBlock = new TextNode(fontSizeH3);
                    ((TextNode) currentBlock).setTextColor(drawTextColor);
                }
                else if ("h4".equals(el))
                {
                    flushBlock(0);
                    currentBlock = new TextNode(fontSizeH4);
                    ((TextNode) currentBlock).setTextColor(drawTextColor);
                }
                else if ("h5".equals(el))
                {
                    flushBlock(0);
                    currentBlock = new TextNode(fontSizeH5);
                    ((TextNode) currentBlock).setTextColor(drawTextColor);
                }
                else if ("h6".equals(el))
                {
                    flushBlock(0);
                    currentBlock = new TextNode(fontSizeH6);
                    ((TextNode) currentBlock).setTextColor(drawTextColor);
                }
                else if ("h7".equals(el))
                {
                    flushBlock(0);
                    currentBlock = new TextNode(fontSizeH7);
                    ((TextNode) currentBlock).setTextColor(drawTextColor);
                }
                else if ("img".equals(el))
                {
                	// Orphan text is wrapped in a body block first, so the flush below emits it
                	// ahead of the image instead of losing its place.
                	if(currentBlock == null && textBuffer.length()>0){
                		currentBlock = new TextNode();
                		((TextNode) currentBlock)
                				.setTextSize(drawFontSize);
                		((TextNode) currentBlock).setTextColor(drawTextColor);
                	}
                    flushBlock(0);
                    ImageNode img = createImage(getAttribute(parser, "src"));
                    // May be null when src is missing, in which case no block is open after this
                    // tag.
                    currentBlock = img;
                }
                else if ("p".equals(el))
                {
                    // With no open block a body TextNode is opened, and any orphan text is
                    // separated from the new paragraph by a blank line and an indent. Inside an
                    // open TextNode only the separator is appended. After an image the image is
                    // flushed, but no text block is opened, so the paragraph's text waits in the
                    // buffer until a later tag wraps it.
                    if (currentBlock == null)
                    {
                        currentBlock = new TextNode();
                        ((TextNode) currentBlock).setTextSize(drawFontSize);
                        ((TextNode) currentBlock).setTextColor(drawTextColor);
                        if (textBuffer.length() > 0) textBuffer.append("\n\n　　");
                    }
                    else if (currentBlock instanceof TextNode)
                    {
                        textBuffer.append("\n\n　　");
                    } else if (currentBlock instanceof ImageNode) {
                    	flushBlock(0);
                        currentBlock = null;
					}
                }
                break;
            case XmlPullParser.TEXT:
            {
                // Text before body, such as the head's title, or after the closing body tag is
                // ignored.
                if (!isBody) break;
                String s = parser.getText();
                if (!isBlank(s))
                {
                    textBuffer.append(s);
                }
                break;
            }
            case XmlPullParser.END_TAG:
                if (!isBody) break;
                el = parser.getName().toLowerCase();
                if ("body".equals(el))
                {
                    // Orphan text is only wrapped here; it is emitted by the final flushBlock
                    // after the loop.
                    if (textBuffer.length() > 0 && currentBlock == null)
                    {
                        currentBlock = new TextNode();
                        ((TextNode) currentBlock).setTextSize(drawFontSize);
                        ((TextNode) currentBlock).setTextColor(drawTextColor);
                    }
                    isBody = false;
                }
                else if ("a".equals(el))
                {
                    // 链接标签不做处理
                }
                else if ("h1".equals(el) || "h2".equals(el) || "h3".equals(el) || "h4".equals(el)
                    || "p".equals(el))
                {
                    // Only h1 to h4 and p add a trailing newline before flushing; h5 to h7 and b
                    // flush the text as it stands.
                    if (textBuffer.length() > 0) textBuffer.append("\n");
                    flushBlock(0);
                    currentBlock = null;
                }
                else if ("b".equals(el))
                {
                    // 字体加粗标签
                    flushBlock(0);
                    currentBlock = null;
                }
                else if ("h5".equals(el) || "h6".equals(el) || "h7".equals(el))
                {
                    flushBlock(0);
                    currentBlock = null;
                }
                else if ("img".equals(el))
                {
                    // 图片标签
                    flushBlock(0);
                    currentBlock = null;
                }
                break;
            case XmlPullParser.END_DOCUMENT:
                break;
            case XmlPullParser.CDSECT:
            case XmlPullParser.COMMENT:
            case XmlPullParser.DOCDECL:
            case XmlPullParser.ENTITY_REF:
            case XmlPullParser.IGNORABLE_WHITESPACE:
            case XmlPullParser.PROCESSING_INSTRUCTION:
            default:
            	break;
            }
            eventType = parser.next();
        } // end of while
        // Emits whatever block is still open at the end of the document, such as text wrapped at
        // the closing body tag or an element that was never closed.
        flushBlock(0);
    }
    
    @Override
    public String toString()
    {
        // Delegates entirely to the layout group, so the output reflects every node added so far.
        return this.contents.toString();
    }
}
