/*
 * Works out where an HTTP redirect points when the Location header may carry non-ASCII text.
 * getLocationURI re-decodes the header bytes with the charset named in Content-Type and has
 * normalizeUri percent-escape each character that URI rejects. It then resolves a relative result
 * against the absolute URI of the current request. When circular redirects are disallowed, it
 * records each target in the context to catch loops. The resulting URI is also kept as a string
 * for getRedirectUrl, so that method reflects the most recent successful call.
 */
package com.fenrora.networks;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpHost;
import cz.msebera.android.httpclient.HttpRequest;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.ProtocolException;
import cz.msebera.android.httpclient.client.CircularRedirectException;
import cz.msebera.android.httpclient.client.utils.URIUtils;
import cz.msebera.android.httpclient.impl.client.DefaultRedirectHandler;
import cz.msebera.android.httpclient.impl.client.RedirectLocations;
import cz.msebera.android.httpclient.params.HttpParams;
import cz.msebera.android.httpclient.protocol.HttpContext;

import com.dravirio.log.AppLog;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

public class Utf8RedirectHandler extends DefaultRedirectHandler {
    final static String TAG="UTF8FixRedirectHandler";
	/**
	 * Context attribute under which visited redirect targets are kept, so every redirect handled
	 * with the same HttpContext shares one RedirectLocations set.
	 */
	private static final String REDIRECT_LOCATIONS_KEY =
        "http.protocol.redirect-locations"; //$NON-NLS-1$
	/**
	 * Null until getLocationURI returns a URI, then the string form of the latest one.
	 */
	private String lastRedirectUrl;
	/**
	 * Takes the text after the first "charset=" in Content-Type, cut at the next semicolon, so
	 * "text/html; charset=GBK; x=1" yields "GBK". With no header or no charset it falls back to
	 * "UTF-8".
	 */
	private String getCharset(HttpResponse response) {
		String ret = "UTF-8";
		Header h=response.getFirstHeader("Content-Type");
		if (h!=null) {
			String cs = h.getValue().trim();
			if(cs.indexOf("charset=")>=0) {
				int spos = cs.indexOf("charset=");
				String cset = cs.substring(spos+"charset=".length());
				int sepos = cset.indexOf(";");
				if (sepos>=0) {
					cset = cset.substring(0, sepos);
				}
				ret = cset;
			}
		}
		return ret;
	}
	String getRedirectUrl() {
		return lastRedirectUrl;
	}
	
	/**
	 * Parses repeatedly, each time replacing the one character at the reported error index with
	 * its URL-encoded UTF-8 form, until URI accepts the string, or returns null when no progress
	 * can be made. For example, "a b" becomes "a%20b", with the space written as %20.
	 */
	public URI normalizeUri(String location) throws UnsupportedEncodingException{
		AppLog.logWarn(TAG, "location url of src is "+location);
		URI retUri = null;
		while(retUri==null) {
			try {
				retUri = new URI(location);
			} catch (URISyntaxException e) {
				int errPos = e.getIndex();
				AppLog.logWarn(TAG, "index: " + errPos);
				// An index of -1 or one past the end gives no character to escape, so the loop
				// gives up instead of retrying the same string.
				if (errPos < 0 || errPos >= location.length()) {
					return null;
				}
				String theErr = String.valueOf(location.charAt(errPos));
				String escapeString = URLEncoder.encode(theErr, "utf-8").replace("+", "%20");
				// When encoding leaves the character unchanged, the next parse would fail at the
				// same index forever, so null is returned.
				if (escapeString.equals(theErr)) {
					return null;
				}
				location = location.substring(0, errPos)+escapeString + location.substring(errPos+1);
			}
		}
		AppLog.logWarn(TAG, "location url normalized is "+retUri.toString());
		return retUri;
	}
    /**
     * Throws ProtocolException when the Location header is missing, its charset is unsupported, it
     * cannot be turned into a URI, or a relative target is refused by the
     * http.protocol.reject-relative-redirect parameter.
     */
    @Override
    public URI getLocationURI( final HttpResponse response, final HttpContext context) throws ProtocolException {
        //get the location header to find out where to redirect to
        HttpParams params = null;
        URI uri = null;
        Header locationHeader = response.getFirstHeader("Location");
        if (locationHeader == null) {
            // got a redirect response, but no location header
            throw new ProtocolException(
                    "Received redirect response " + response.getStatusLine() //$NON-NLS-1$
                    + " but no location header"); //$NON-NLS-1$
        }
        String location = null;
        String charset = getCharset(response);
		try {
			// The header value holds one char per raw byte (ISO-8859-1), so getting those bytes
			// back and decoding them with the declared charset restores non-ASCII text. If the
			// charset is unsupported, a protocol error is thrown.
			byte[] iso88591_2bytes = locationHeader.getValue().getBytes("ISO-8859-1");
			location = new String(iso88591_2bytes, charset);
		} catch (UnsupportedEncodingException e) {
			throw new ProtocolException("Unsupported charset " + charset, e); //$NON-NLS-1$
		}
		// An encoding failure here is only printed; uri stays null and the check below turns it
		// into a ProtocolException.
		try {
			uri = normalizeUri(location);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
        if (uri == null) {
            throw new ProtocolException(
                    "Failed to create Location URI."); //$NON-NLS-1$
        }

        
        params = response.getParams();
        // A relative target is resolved against the request URI made absolute with the target
        // host, so a request for /a/b with Location c gives /a/c on that host.
        if (!uri.isAbsolute()) {
            if (params.isParameterTrue("http.protocol.reject-relative-redirect")) {
                throw new ProtocolException("Relative redirect location '"  //$NON-NLS-1$
                        + uri + "' not allowed"); //$NON-NLS-1$
            }
            // Adjust location URI
            HttpHost target = (HttpHost) context.getAttribute(
                    "http.target_host");
            // A missing target host is an IllegalStateException, not a ProtocolException, so code
            // that catches only protocol errors does not catch it.
            if (target == null) {
                throw new IllegalStateException(
                        "Target host not available in the HTTP context"); //$NON-NLS-1$
            }

            HttpRequest request = (HttpRequest) context.getAttribute(
                    "http.request");

            try {
                URI requestURI = new URI(request.getRequestLine().getUri());
                URI absoluteRequestURI = URIUtils.rewriteURI(requestURI, target, true);
                uri = URIUtils.resolve(absoluteRequestURI, uri);
            } catch (URISyntaxException ex) {
                throw new ProtocolException(ex.getMessage(), ex);
            }

        }

        
        // Loop detection runs only when the parameter is explicitly set to false.
        if (params.isParameterFalse("http.protocol.allow-circular-redirects")) {

            RedirectLocations redirectLocations = (RedirectLocations) context.getAttribute(
                    REDIRECT_LOCATIONS_KEY);
            if (redirectLocations == null) {
                redirectLocations = new RedirectLocations();
                context.setAttribute(REDIRECT_LOCATIONS_KEY, redirectLocations);
            }

            URI redirectURI;
            // The fragment is dropped by rewriting the URI through its own host, so targets that
            // differ only after # count as the same visit.
            if (uri.getFragment() != null) {
                try {
                    HttpHost target = new HttpHost(
                            uri.getHost(), uri.getPort(), uri.getScheme());
                    redirectURI = URIUtils.rewriteURI(uri, target, true);
                } catch (URISyntaxException ex) {
                    throw new ProtocolException(ex.getMessage(), ex);
                }
            } else {
                redirectURI = uri;
            }

            // A target already in the set throws; otherwise it is added, so it is the second visit
            // to any URI within one context that fails.
            if (redirectLocations.contains(redirectURI)) {
                throw new CircularRedirectException("Circular redirect to '" +  //$NON-NLS-1$
                        redirectURI + "'"); //$NON-NLS-1$
            } else {
                redirectLocations.add(redirectURI);
            }
        }
        
        // Stored only after every check passes, so a thrown exception leaves the previous value in
        // place.
        lastRedirectUrl = uri.toString();
        AppLog.logWarn(TAG, "redirect url is "+lastRedirectUrl);
        return uri;
    }
}
