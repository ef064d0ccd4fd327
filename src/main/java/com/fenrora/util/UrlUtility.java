/*
 * Resolves link strings against a base URL or path, and pulls parts out of URL strings: the
 * scheme, the host with or without its port, the port number, the path with its query, and the
 * directory path. geturl is the main entry point. It decides whether a link is already absolute;
 * if not, it rebuilds the link from the base's scheme, host name, any port other than 80 and
 * directory, using getHost, getHostName, getHostPort, getQueryPath and getPath to take the base
 * apart. geturl and buildUrl share the same "../" climbing: each leading "../" cuts one directory
 * from the path and three characters from the link. Every method is static, and no state is kept
 * between calls.
 */
package com.fenrora.util;

/**
 * 提供Url连接的处理方法
 */
public class UrlUtility {

	/**
	 * 相应的扩展名.
	 */
	public static final String EXTENSIONS[] = { ".3gp", ".aac", ".amr",
			".app", ".asf", ".avi", ".bmp", ".cab", ".doc", ".exe", ".fm",
			".hme", ".imy", ".jad", ".jar", ".mid", ".midi", ".mmf", ".m3u",
			".m4a", ".mbk", ".mfm", ".mov", ".mp3", ".mp4", ".mpn", ".mpga",
			".mpega", ".mpg", ".mpkg", ".mtf", ".nth", ".ogg", ".pmd", ".pdf",
			".ppt", ".pps", ".qt", ".rar", ".ra", ".ram", ".rm", ".rmf",
			".rmvb", ".rtt", ".sdt", ".sis", ".sisx", ".svg", ".svgz", ".swf",
			".thm", ".tsk", ".txt", ".umd", ".wav", ".wbmp", ".wm", ".wma",
			".wmv", ".wmx", ".wvx", ".zip",".qmv",".vgp" };

	/**
	 * 获得正确的URL.
	 */
	public static String geturl(String baseurl, String url) {
		// An empty or null link returns the base unchanged, and a null base takes the link as it
		// is.
		if (null == url || url.length() == 0)
			return baseurl;

		if (null == baseurl) {
			baseurl = url;
		} else {
			int schema = -1;
			schema = url.indexOf("://");
			if (schema > 0) {
				boolean abosolute = true;
				if (url.indexOf('/') < schema)
					abosolute = false;
				if (url.indexOf('.') > 0 && url.indexOf('.') < schema)
					abosolute = false;
				if (url.indexOf('?') > 0 && url.indexOf('?') < schema)
					abosolute = false;
				if (abosolute) {
					baseurl = url;
					return baseurl;
				}
			}

			if (url.indexOf("./") == 0)
				url = url.substring(2);
			// sch includes "://". If baseurl has no "://", indexOf gives -1 and sch is at most its
			// first two characters, which match no listed scheme, so the plain-path branch below runs.
			String sch = baseurl.substring(0, Math.min(
					baseurl.indexOf("://") + "://".length(), baseurl.length()));
			if (sch.equals("http://") || sch.equals("https://")
					|| sch.equals("jar://") || sch.equals("rms://")
					|| sch.equals("file://")) {
				// A link that already begins with the base's scheme is kept as it is.
				if (url.indexOf(sch) != 0) {
					StringBuffer buf = new StringBuffer(sch);
					String tmpHost = getHost(baseurl);
					int port = getHostPort(tmpHost, 80);
					// A link starting with '/' is rooted at the host, so the base's path is
					// ignored.
					if (url.indexOf('/') == 0) {
						buf.append(getHostName(baseurl));
						if (port != 80)
							buf.append(':').append(port);
						buf.append(url);
					} else {
						// url不含有完整的路径
						buf.append(getHostName(baseurl));
						if (port != 80)
							buf.append(':').append(port);

						String queryPath = getQueryPath(baseurl);
						while (url.indexOf("../") == 0) {
							if (null != queryPath
									&& !queryPath.equals("/")) {
								// n1 is the trailing '/' and n is the one before it. Everything
								// after n is dropped, and a path with no earlier '/' falls back to
								// "/".
								int n1 = queryPath.lastIndexOf('/');
								if (n1 < 0) {
									queryPath = "/";
								} else {
									int n = queryPath.lastIndexOf('/',
											n1 - 1);
									if (n >= 0)
										queryPath = queryPath.substring(0,
												n + 1);
									else
										queryPath = "/";
								}
							}

							// Once the path reaches "/", further "../" prefixes are still
							// consumed, so climbing never goes above the root.
							if (url.length() > "../".length())
								url = url.substring("../".length());
							else
								url = "";
						}
						buf.append(queryPath);
						// A link that is only a query, such as "?p=2", is placed after the name
						// that StringUtil.getName takes from the base, not directly after the
						// directory.
						if (url.length() > 0 && url.charAt(0) == '?') {
							String fileName = StringUtil.getName(baseurl,
									'/');
							buf.append(fileName);
						}
						buf.append(url);
					}

					url = buf.toString();
				}
				baseurl = url;
			} else {
				// A base with no listed scheme is treated as a plain path: its directory, climbed
				// once per "../", is joined with the link.
				String path = getPath(baseurl, '/');
				while (url.indexOf("../") == 0) {
					if (null != path && !path.equals("/")) {
						int n1 = path.lastIndexOf('/');
						if (n1 < 0) {
							path = "/";
						} else {
							int n = path.lastIndexOf('/', n1 - 1);
							if (n >= 0)
								path = path.substring(0, n + 1);
							else
								path = "/";
						}
					}

					if (url.length() > "../".length())
						url = url.substring("../".length());
					else
						url = "";
				}

				baseurl = path + url;
			}
		}
		return baseurl;
	}

	/**
	 * Applies geturl's "../" climbing to a directory path that should end in '/', so "/a/b/" with
	 * "../c" gives "/a/c". A null link returns the path, and "/" is returned as it is.
	 */
	public static final String buildUrl(String path, String url) {
		if (null == url) {
			url = path;
		} else if ("/".equals(url)) {
			url = url;
		} else {
			while (url.indexOf("../") == 0) {
				if (null != path && !path.equals("/")) {
					int n1 = path.lastIndexOf('/');
					if (n1 < 0) {
						path = "/";
					} else {
						int n = path.lastIndexOf('/', n1 - 1);
						if (n >= 0)
							path = path.substring(0, n + 1);
						else
							path = "/";
					}
				}

				if (url.length() > "../".length())
					url = url.substring("../".length());
				else
					url = "";
			}
			url = path + url;
		}
		return url;
	}

	/**
	 * Cuts any query at the first '?', then keeps the text up to and including the last separator,
	 * so "/a/b.jsp?x=1" gives "/a/". With no separator, or with one only at the end, the
	 * query-free text is returned whole. A separator other than '/' or '\' gives null.
	 */
	public static String getPath(String uri, char seperator) {
		String path = null;
		if (null == uri
				|| !(seperator == '/' || seperator == '\\')) {
			path = null;
		} else {
			int index = uri.indexOf('?');
			if(index>=0){
				uri = uri.substring(0,index);
			}
			
			int i = -1;
			if ((i = uri.lastIndexOf('?')) < 0) {
				i = uri.lastIndexOf(seperator);
			} else {
				i = uri.lastIndexOf(seperator, i);
			}

			if (i >= 0 && i != (uri.length() - 1)) {
				path = uri.substring(0, i + 1);
			} else {
				path = uri;
			}
		}

		return path;
	}


	/**
	 * 返回带端口的主机信息.
	 */
	public static String getHost(String url) {
		if (null == url)
			url = null;
		else {
			int n = url.indexOf("://");
			if (n >= 0) {
				if (url.length() > n + "://".length())
					url = url.substring(n + "://".length());
				else
					return null;
			}
			n = url.indexOf('/');
			if (n > 0)
				url = url.substring(0, n);
			else {
				n = url.indexOf('?');
				if (n > 0)
					url = url.substring(0, n);
			}
		}

		return url;
	}

	/**
	 * 不含端口的主机信息.
	 */
	public static String getHostName(String uri) {
		String hostName = null;
		if (null != uri) {
			int n = uri.indexOf("://");
			if (n >= 0) {
				// Only an http or https scheme (any case) gives a host name. Every other scheme
				// gives "".
				if (!uri.toLowerCase().startsWith("http://")
						&& !uri.toLowerCase().startsWith("https://"))
					return "";

				if (uri.length() > n + "://".length())
					uri = uri.substring(n + "://".length());
				else
					return hostName;
			}
			// After the scheme is gone, the path, query, port and fragment are cut off in turn,
			// each only when its mark comes after the first character. "h.com:81/x?y" gives
			// "h.com".
			hostName = uri;
			n = hostName.indexOf('/');
			if (n > 0)
				hostName = hostName.substring(0, n);

			n = hostName.indexOf('?');
			if (n > 0)
				hostName = hostName.substring(0, n);

			n = hostName.indexOf(':');
			if (n > 0)
				hostName = hostName.substring(0, n);

			n = hostName.indexOf('#');
			if (n > 0)
				hostName = hostName.substring(0, n);
		}

		return hostName;
	}

	/**
	 * 获取主机的端口.
	 */
	public static int getHostPort(String hostAndPort, int defport) {
		int port = defport;
		if (null != hostAndPort) {
			// Parses everything after the first ':' as the port, so "h.com:81" gives 81. Text that
			// is not a number is logged, and defport is kept.
			int n = hostAndPort.indexOf(':');
			if (n >= 0) {
				try {
					port = Integer.parseInt(hostAndPort.substring(n + 1));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		return port;
	}

	/**
	 * 返回带路径的URI.
	 */
	public static String getQueryWithPath(String uri) {
		String pathWithQuery = null;

		if (null != uri) {
			int n = uri.indexOf("://");
			if (n >= 0) {
				if (uri.length() > n + "://".length())
					uri = uri.substring(n + "://".length());
				else
					return pathWithQuery;
			}
			n = uri.indexOf('/');
			if (n == -1) {
				pathWithQuery = "/";
			} else if ((uri.length() - 1) == n) {
				pathWithQuery = "/";
			} else
				pathWithQuery = uri.substring(n);

		}

		return pathWithQuery;
	}

	public static String getQueryPath(String uri) {
		String pathWithQuery = getQueryWithPath(uri);
		if (null == pathWithQuery) {
			return null;
		}

		return getPath(pathWithQuery, '/');
	}

}
