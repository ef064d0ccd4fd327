package com.fenrora.reader;

import com.fenrora.core.util.AppPaths;
import com.fenrora.util.FileUtils;
import com.dravirio.log.AppLog;

import java.io.File;
import java.io.IOException;

import org.amse.ys.zip.LocalFileHeader;
import org.amse.ys.zip.ZipFile;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for EPUB content pages: records the first image source and extracts referenced images.
 */
public class EpubContentHandler extends DefaultHandler {
	private static final String TAG="EPUBCONTENTHANDLE";
	private static final String[] BLOCK_TAGS={"p","h1","h2","h3","h4","h5","h6","h7","td","tr","table"};
	private boolean capturing=false;
	private String imageSource = null;
	private ZipFile zipFile = null;
	private boolean stopped=false;
	private int imageCount=0;
	private String basePath = "";
	/**
	 * basePath becomes the OPF directory with its trailing slash, so "OEBPS/content.opf" gives
	 * "OEBPS/". A path with no slash, or a null path whose exception is swallowed, leaves it
	 * empty.
	 */
	public EpubContentHandler(ZipFile zf, String opfPath) {
		
		zipFile = zf;
		try {
			int btPos = opfPath.lastIndexOf("/");
			if (btPos>-1) {
				String innerBasePath = opfPath.substring(0,btPos+1);
				basePath = innerBasePath;
			}
		} catch (Exception e) {
			
		}
	}
	/**
     * 将资源文件从压缩包中提取出来，并在tempdir下建立所需的目录。
     * @param src 资源路径
     */
    private void extractEntry(String src){
        if (src==null || zipFile==null) {
        	return;
        }
        AppLog.logWarn(TAG, src);
        if (!src.toLowerCase().startsWith("http://")) {
            // Only a relative src with a folder part gets its directory created first. A leading
            // slash skips this step, but the entry is still looked up under basePath.
            if (!src.startsWith("/")){
			    int bt = src.lastIndexOf("/");
			    if(bt>0){
					String folder = src.substring(0,bt+1);
					if (!isInsideTempDir(basePath+folder)) {
						return;
					}
					File folderFile = new File(AppPaths.TEMP_DIR+basePath+folder);
					if(folderFile!=null && !folderFile.exists()) {
						if(!folderFile.mkdirs()) {
							return;
						}
					}
			    }
            }
            //提取当前获得的文件。
            String fn = basePath+src;
            // A src starting with .. is resolved against basePath instead of being appended to it.
            if (src.startsWith("..")) {
         	   fn = FileUtils.resolveRelativePath(basePath, src);
            }
            if (fn==null || !isInsideTempDir(fn)) {
            	return;
            }
            LocalFileHeader lh = zipFile.getEntry(fn);
            if(lh!=null && isInsideTempDir(lh.FileName)) {
			   FileUtils.extractEntry(zipFile, lh);
		    }
        }
    }	
	/**
	 * Compares canonical paths, so a relative path that climbs out through .. returns false. The
	 * separator is added to the prefix so that a sibling directory whose name merely starts the
	 * same way does not pass. Any IOException counts as outside.
	 */
	private static boolean isInsideTempDir(String relative) {
		try {
			String base = new File(AppPaths.TEMP_DIR).getCanonicalPath();
			String target = new File(AppPaths.TEMP_DIR+relative).getCanonicalPath();
			return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base+File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	private boolean isBlockTag(String s) {
		boolean ret = false;
		for(int i=0;i<BLOCK_TAGS.length;i++){
			if(BLOCK_TAGS[i].equals(s)) {
				ret = true;
				break;
			}
		}
		return ret;
	}
	public void setImageSource(String imageSource) {
		this.imageSource = imageSource;
	}
	public void setCapturing(boolean capturing) {
		this.capturing = capturing;
	}
	
	public boolean isCapturing() {
		return capturing;
	}
	
	public String getImageSource() {
		return imageSource;
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) {
		
}
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if ("img".equals(localName)) {
			// The first img sets imageSource even if a block tag has already set stopped; stopped
			// is read only for block tags.
			if(++imageCount==1) {
				imageSource = attributes.getValue("src");
				capturing = true;
			} else {
				capturing = false;
				stopped = true;
			}
			try {
			   // Every img is extracted, including those after capturing ended; failures are only
			   // printed.
			   extractEntry(attributes.getValue("src"));//提取资源。
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			//如果是分块标签，认为已经进入正文
			if (!stopped && isBlockTag(localName)) {
				capturing = false;
				stopped = true;
			}
		}
	}
}
