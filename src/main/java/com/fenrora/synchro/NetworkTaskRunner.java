/*
 * Runs one HTTP request described by a NetworkTaskBean and writes the outcome back into that bean:
 * status, message, status code and, on success, headers, entity and content encoding. Each runTask
 * call shuts down the client from the previous call and builds a new one, so the runner holds at
 * most one client at a time. On a 200 response the entity is left unread in the bean, so the
 * caller has to consume it before the next runTask or shutdown closes its connection.
 */
package com.fenrora.synchro;

import android.app.Activity;

import com.fenrora.R;
import com.fenrora.networks.Utf8RedirectHandler;
import com.dravirio.log.AppLog;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.StatusLine;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.methods.HttpRequestBase;
import cz.msebera.android.httpclient.conn.ConnectTimeoutException;
import cz.msebera.android.httpclient.conn.params.ConnManagerParams;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;

public class NetworkTaskRunner {

    /**
     * Replaced on every runTask call and null until the first one.
     */
    private DefaultHttpClient httpClient;


	/**
	 * Does nothing before the first runTask; after that it closes every connection of the current
	 * client, including one still backing an unread task.entity.
	 */
	public void shutdown()
	{	
		if (httpClient != null)
		{
			httpClient.getConnectionManager().shutdown();
		}	
	}

    public void runTask(NetworkTaskBean task, Activity activity)
    {
        // Status and message are reset first, so a reused bean never carries the previous result
        // into this run.
        task.status = NetworkTaskBean.TaskStatus.START;
        task.message = "";
		BasicHttpParams httpParams = new BasicHttpParams();
        // Allows 20 s to connect and 40 s of socket inactivity while waiting for data.
        HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
        HttpConnectionParams.setSoTimeout(httpParams, 40000);

        ConnManagerParams.setMaxTotalConnections(httpParams, 100);

        // Closing the previous client here releases its connections before the new client replaces
        // the field.
        shutdown();
        httpClient = new DefaultHttpClient(httpParams);

		httpClient.setRedirectHandler(new Utf8RedirectHandler());
        // Turns off the 100-continue handshake, so a POST body is sent with the headers instead of
        // after a server reply.
        httpClient.getParams().setBooleanParameter("http.protocol.expect-continue", false);
        
        URI uri = task.buildUri(activity);

        // A null URI fails the task with the URL error message, and no request is sent.
        if (uri == null)
        {
            task.status = NetworkTaskBean.TaskStatus.FAILURE;
            task.message = activity.getString(R.string.synchro_url_error);
            return;
        }
        
        AppLog.logDebug("NetworkTask", "url: " + uri.toString());
        
		HttpRequestBase request = null;

		// Any non-null form list, even an empty one, makes the request a POST with a UTF-8
		// url-encoded body; otherwise the request is a GET.
		if (task.getFormParams() != null)
		{
			HttpPost postRequest = new HttpPost(uri);
			try {

				postRequest.setEntity(new UrlEncodedFormEntity(task.getFormParams(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			request = postRequest;
		}
		else 
		{
			request = new HttpGet(uri);
		}

        if (task.getRequestHeaders() != null)
        {
            for (BasicNameValuePair header: task.getRequestHeaders())
            {
				request.addHeader(header.getName(), header.getValue());
				request.addHeader("Connection", "close");
            }
        }
        
        try
		{
			HttpResponse httpResponse = httpClient.execute(request);

			StatusLine statusLine = httpResponse.getStatusLine();
			// A missing status line gives -1, which falls into the failure branch below.
			task.statusCode = (statusLine != null) ? statusLine.getStatusCode() : -1;
			
			AppLog.logDebug("sync sync ", "statusCode: " + task.statusCode);
			
			if (task.statusCode != HttpStatus.SC_OK)
			{
				task.status = NetworkTaskBean.TaskStatus.FAILURE;
				task.message = activity.getString(R.string.synchro_network_error);
				// A failed task hands the caller no entity, so the body is consumed here to
				// release the connection.
				EntityUtils.consume(httpResponse.getEntity());
			}
			else 
			{
				task.status = NetworkTaskBean.TaskStatus.SUCCESS;
				
				task.responseHeaders = httpResponse.getAllHeaders();
				// The entity is stored unread so the caller can stream it, and the connection
				// stays held until it is consumed.
				task.entity = httpResponse.getEntity();
				if (task.entity != null && task.entity.getContentEncoding() != null)
				{
					task.contentEncoding = task.entity.getContentEncoding().getValue();
				}
			}
		}
        catch (ClientProtocolException e)
		{
        	task.status = NetworkTaskBean.TaskStatus.FAILURE;
			// Aborting the request releases its connection; every failure branch does this.
			request.abort();
			task.message = e.getMessage();
			e.printStackTrace();
		}
        catch (ConnectTimeoutException  e)
		{
        	task.status = NetworkTaskBean.TaskStatus.FAILURE;
			task.message = activity.getString(R.string.network_timeout);
			request.abort();
			e.printStackTrace();
		}
        catch (IOException e)
		{
        	task.status = NetworkTaskBean.TaskStatus.FAILURE;
			request.abort();
			// For any other I/O failure the message is the exception's own text, which may be
			// null.
			task.message = e.getMessage();
			e.printStackTrace();
		}
    }
}
