/*
 * Static helpers that take URL strings apart and resolve relative URLs against a base, using plain
 * string searches. getHostAndPort, getHost, getUrlPath and getParentDirectory each cut one piece
 * out of a string, and parsePort reads the number after the first colon. resolveUrl combines them.
 * For http, https, jar, rms and file bases it rebuilds the scheme, host, a port other than 80, and
 * the directory; for any other base it joins the base's parent directory with the URL. In both
 * cases it walks leading "../" segments upward one directory at a time. No method keeps state.
 */
package com.fenrora.util;

public class UrlUtils {
	/**
	 * Each entry is lowercase and includes its leading dot.
	 */
	public final static String[] FILE_EXTENSIONS = {".3gp", ".aac", ".amr",
    ".app", ".asf", ".avi", ".bmp", ".cab", ".doc", ".exe", ".fm", ".hme",
    ".imy", ".jad", ".jar", ".mid", ".midi", ".mmf", ".m3u", ".m4a", ".mbk",
    ".mfm", ".mov", ".mp3", ".mp4", ".mpn", ".mpga", ".mpega", ".mpg", ".mpkg",
    ".mtf", ".nth", ".ogg", ".pmd", ".pdf", ".ppt", ".pps", ".qt", ".rar",
    ".ra", ".ram", ".rm", ".rmf", ".rmvb", ".rtt", ".sdt", ".sis", ".sisx",
    ".svg", ".svgz", ".swf", ".thm", ".tsk", ".txt", ".umd", ".wav", ".wbmp",
    ".wm", ".wma", ".wmv", ".wmx", ".wvx", ".zip", ".qmv", ".vgp"};
	
	/**
	 * Parses everything after the first ':' as the port; for example, "host:8080" gives 8080,
	 * while "host" or null keeps defaultPort. Text that is not a whole number prints a stack trace
	 * and also keeps defaultPort.
	 */
	public static int parsePort(String url, int defaultPort) {
        int port = defaultPort;
        if ((url != null) && (url.indexOf(':') >= 0)) {
            try {
                port = Integer.parseInt(url.substring(url.indexOf(':') + 1));
            } catch (Exception e) {
				e.printStackTrace();
            }
        }
        return port;
    }
	
	public static String getHostAndPort(String url) {
        if (url == null) {
            return null;
        }
        if (url.indexOf("://") >= 0) {
            if (url.length() <= url.indexOf("://")+"://".length()) {
                return null;
            }
            url = url.substring(url.indexOf("://")+"://".length());
        }
        if (url.indexOf('/') > 0) {
            url = url.substring(0, url.indexOf('/'));
        } else if (url.indexOf('?') > 0) {
            url = url.substring(0, url.indexOf('?'));
        }
        return url;
    }
	
	/**
	 * Drops any query from the first '?', then returns s up to and including its last separator;
	 * for example, "/a/b/c.txt?x" gives "/a/b/". s is returned unchanged when it has no separator
	 * or ends with one, and a separator other than '/' or '\' gives null.
	 */
	public static String getParentDirectory(String s, char sep) {
		if (s == null || (sep != '/' && sep != '\\')) {
			return null;
		}
		int index = s.indexOf('?');
		if (index >= 0) {
			s = s.substring(0, index);
		}
		index = s.lastIndexOf('?');
		if (index < 0) {
			index = s.lastIndexOf(sep);
		} else {
			index = s.lastIndexOf(sep, index);
		}
		if (index < 0 || (index == s.length()-1)) {
			return s;
		}
		return s.substring(0, index + 1);
	}
	
	/**
     * Resolve the string url to be absolute. Try to "understand" the url like a
     * normal browser would do by not checking if the url points to a known file
     * type.
     * 
     * @param base
     *            Absolute path resolved until now
     * @param url
     *            url to be resolved. Don't have to start with '/' and may
     *            contain '../' etc.
     * @return resolved url.
     */
    public static String resolveUrl(String base, String url) {
        if(url == null || url.length() == 0) {
            return base;
        }
        if(base == null) {
            return url;
        }
        int doubleSlash = url.indexOf("://");
        if(doubleSlash > 0) {
        	boolean absoluteUrl = true;
            int slash = url.indexOf('/');
            absoluteUrl = (slash < doubleSlash) ? false : absoluteUrl;
            int dot = url.indexOf('.');
            absoluteUrl = (dot > 0) && (dot < doubleSlash) ? false : absoluteUrl;
            int question = url.indexOf('?');
            absoluteUrl = (question > 0 ) && (question < doubleSlash) ? false : absoluteUrl;
            if(absoluteUrl) {
                return url;
            }
        }
        if(url.indexOf("./") == 0) {
            url = url.substring(2);
        }
        // Takes base up to and including "://"; Math.min keeps short bases in range. A base
        // without "://" yields at most its first two characters, which match none of the known
        // prefixes.
        String urlPrefix = base.substring(0, Math.min(base.indexOf("://")+"://".length(), base.length()));
		if (urlPrefix.equals("http://") || urlPrefix.equals("https://") || 
				urlPrefix.equals("jar://") || urlPrefix.equals("rms://") ||
				urlPrefix.equals("file://")) {
			if (url.indexOf(urlPrefix) == 0) {
				// The url is absolute, so no resolving needed
				return url;
			}
			StringBuffer buf = new StringBuffer(urlPrefix);
			int port = parsePort(getHostAndPort(base), 80);
			if (url.indexOf('/') == 0) {
				// Absolutely url, based on host
				buf.append(getHost(base));
				if (port != 80) {
					buf.append(':').append(port);
				}
				buf.append(url);
			} else {
				// Relative url, just add url to base url entered
				buf.append(getHost(base));
				if (port != 80) {
					buf.append(':').append(port);
				}
				String dir = getUrlDirectory(base);
				while (url.indexOf("../") == 0) {
					if (dir != null && !dir.equals("/")) {
						int sec = dir.lastIndexOf('/');
						if (sec < 0) {
							dir = "/";
						} else {
							sec = dir.lastIndexOf('/', sec - 1);
							if (sec >= 0) {
								dir = dir.substring(0, sec + 1);
							} else {
								dir = "/";
							}
						}
					}
					if (url.length() > 3) {
						url = url.substring(3);
					} else {
						url = "";
					}
				}
				buf.append(dir);
				if(url.length() > 0 && url.charAt(0) == '?') {
                    // A query-only url gets TextUtils2.getLastSegment(base, '/') inserted before
                    // it.
                    buf.append(TextUtils2.getLastSegment(base, '/'));
                }
				buf.append(url);
			}
			url = buf.toString();
		} else {
			// Other bases, such as plain paths, use the same "../" walk from getParentDirectory;
			// for example, "/x/y/z.txt" with "../w.txt" gives "/x/w.txt".
			String dir = getParentDirectory(base, '/');
			while (url.indexOf("../") == 0) {
				if (dir != null && !dir.equals("/")) {
					int sec = dir.lastIndexOf('/');
					if (sec < 0) {
						dir = "/";
					} else {
						sec = dir.lastIndexOf('/', sec - 1);
						if (sec >= 0) {
							dir = dir.substring(0, sec + 1);
						} else {
							dir = "/";
						}
					}
				}
				if (url.length() > 3) {
					url = url.substring(3);
				} else {
					url = "";
				}
			}
			url = dir + url;
		}
		return url;
    }
    
    /**
     * Get host name from a url. Handle both protocol url and short url(not
     * include protocol information).
     * 
     * @param url
     *            the url
     * @return host
     */
    public static String getHost(String url) {
        if (url == null) {
            return null;
        }
        if (url.indexOf("://") >= 0) {
            if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")) {
                return "";
            }
            if (url.length() <= url.indexOf("://") + "://".length()) {
                return null;
            }
            url = url.substring(url.indexOf("://") + "://".length());
        }
        if (url.indexOf('/') > 0) {
            url = url.substring(0, url.indexOf('/'));
        }
        if (url.indexOf('?') > 0) {
            url = url.substring(0, url.indexOf('?'));
        }
        if (url.indexOf(':') > 0) {
            url = url.substring(0, url.indexOf(':'));
        }
        if (url.indexOf('#') > 0) {
            url = url.substring(0, url.indexOf('#'));
        }
        return url;
    }
    
    
    /**
     * Given a path and a relative path, resolve the absolute path.
     * 
     * @param path
     *            Absolute path resolved until now, with trailing separator but
     *            without protocol info.
     * @return resolved url.
     */
    public static final String resolveRelativePath(String path, String url) {
        // A null url returns path, and "/" is returned unchanged. Otherwise, leading "../"
        // segments climb path before the two are joined; for example, "/a/b/" with "../../c" gives
        // "/c".
        if (url == null) {
            url = path;
        } else if (!"/".equals(url)) {
            while (url.indexOf("../") == 0) {
                if (path != null && !path.equals("/")) {
                    int sec = path.lastIndexOf('/');
                    if (sec < 0) {
                        path = "/";
                    } else {
                        sec = path.lastIndexOf('/', sec - 1);
                        if (sec >= 0) {
                            path = path.substring(0, sec + 1);
                        } else {
                            path = "/";
                        }
                    }
                }
                if (url.length() > 3) {
                    url = url.substring(3);
                } else {
                    url = "";
                }
            }
            url = path + url;
        }
        return url;
    }
    
    /**
     * Get the path and query section of the url
     * 
     * @param url
     *            the url
     * @return path
     */
    public static String getUrlPath(String url) {
        if (url != null) {
            if (url.indexOf("://") >= 0) {
                if (url.length() <= url.indexOf("://") + "://".length()) {
                    return null;
                }
                url = url.substring(url.indexOf("://") + "://".length());
            }
            int start = url.indexOf('/');
            if (start == -1) {
                return "/";
            } else if ((url.length() - 1) == start) {
                return "/";
            }
            return url.substring(start);
        }
        return null;
    }
    
    /**
     * Parse the directory part of the url path (without protocol info).
     * 
     * @param url
     *            the url
     * @return directory
     */
    public static String getUrlDirectory(String url) {
        String path = getUrlPath(url);
        if (path == null) {
            return null;
        }
        return getParentDirectory(path, '/');
    }
    
    
}
