/*
 * Builds the list of book sources for a store adapter from XML. loadSource parses a cached copy
 * under PathHolder.SYS and falls back to the bundled asset store.xml when the cache is missing,
 * unparsable or declares a ver above 2. It then starts a CacheLoader whose result overwrites the
 * cache file for a later run, and hands the parsed sources to the adapter. The SAX callbacks fill
 * mSources, and the version read from the source element decides which attribute becomes each
 * item's params.
 */
package com.fenrora.core;

import android.app.Activity;
import android.text.TextUtils;

import com.fenrora.ads.CacheLoader;
import com.fenrora.api.core.AbsBaseAdapter;
import com.fenrora.core.util.PathHolder;
import com.fenrora.library.BookSource;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class BookSourecLoader extends DefaultHandler {
	private static final String URL = "http://0.0.0.0";
	private static final int FEQ = 24 * 30;
	private final ArrayList<BookSource> mSources = new ArrayList<BookSource>();
	
	/**
	 * Starts at 1 and is set only by a source element; it is not reset between calls, so a later
	 * parse keeps the previous value until it meets a source element.
	 */
	int ver = 1;

	void loadSource(final Activity context, final AbsBaseAdapter<BookSource> storeAdapter) {
		try {
			// Cleared so a repeated call does not append to earlier results.
			mSources.clear();
			// 读取本地缓存
			try {
				FileInputStream fileIn = new FileInputStream(PathHolder.SYS + "2_24_" + "store.xml");
				byte[] buffer = new byte[fileIn.available()];
				fileIn.read(buffer);
				fileIn.close();
				ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
				SAXParserFactory factory = SAXParserFactory.newInstance();
				SAXParser parser = factory.newSAXParser();
				parser.parse(bis, this);
				bis.close();
				// A version above 2 is thrown into the catch below so the bundled asset is parsed
				// instead.
				if (ver > 2) {
					throw new Exception();
				}
			} catch (Exception e) {
				// Drops any items parsed from the cache before it failed, so only the asset's
				// items remain.
				mSources.clear();
				InputStream fileIn = context.getAssets().open("store.xml");
				byte[] buffer = new byte[fileIn.available()];
				fileIn.read(buffer);
				fileIn.close();
				ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
				SAXParserFactory factory = SAXParserFactory.newInstance();
				SAXParser parser = factory.newSAXParser();
				parser.parse(bis, this);
				bis.close();
			}
			// 非阻塞方式读取在线数据，本次会有可能读取不成功
			CacheLoader loader = new CacheLoader(context, URL, FEQ, new CacheLoader.Listener() {

				@Override
				public void complete(int id, Object ret) {
					if (ret == null || !(ret instanceof byte[])) {
						return;
					}
					try {
						FileOutputStream fos = new FileOutputStream(PathHolder.SYS + "2_24_"
								+ "store.xml");
						fos.write((byte[]) ret);
						fos.close();
					} catch (Exception e) {
					}
				}

				@Override
				public void onError(int id, String msg) {
				}
			});
			loader.load();
			// store更新操作
			storeAdapter.addHolders(mSources, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 不解析外部实体
	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		// Every external entity resolves to empty input, so nothing outside the document is read.
		return new InputSource(new StringReader(""));
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		if ("item".equalsIgnoreCase(localName)) {
			BookSource src = new BookSource();
			src.setName(attributes.getValue("name"));
			src.setDescribe(attributes.getValue("describe"));
			src.setUrl(attributes.getValue("url"));
			// A source element must come before the items for its version to apply; with any ver
			// other than 1 or 2, params is left unset.
			if (ver == 1) {
				src.setParams(attributes.getValue("useragent"));
			} else if (ver == 2) {
				src.setParams(attributes.getValue("params"));
			}

			src.setType(attributes.getValue("type"));
			src.setIcon(attributes.getValue("icon"));
			String id = attributes.getValue("id");
			if (!TextUtils.isEmpty(id)) {
				// A non-numeric id throws NumberFormatException out of parse; during the cache
				// parse that means falling back to the asset.
				src.setId(Integer.parseInt(id));
			}
			mSources.add(src);
		} else if ("source".equalsIgnoreCase(localName)) {
			String v = attributes.getValue("ver");
			// A source element without ver gives parseInt a null and throws.
			ver = Integer.parseInt(v);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if ("item".equalsIgnoreCase(localName)) {
		}
	}

}
