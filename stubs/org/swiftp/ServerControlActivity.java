// Stand-in for the FTP-server app's control screen (not served): starts and stops an FTP server on the
// storage root, handing on to the served Apache FtpServer (anonymous login, writable).
package org.swiftp;

import android.app.Activity;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class ServerControlActivity extends Activity implements View.OnClickListener {

	protected MyLog log = new MyLog(getClass().getName());
	int port = 2121;
	FtpServer server;
	TextView statusText;
	Button toggle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(32, 32, 32, 32);
		statusText = new TextView(this);
		toggle = new Button(this);
		toggle.setOnClickListener(this);
		root.addView(statusText);
		root.addView(toggle);
		setContentView(root);
		setTitle("FTP");
		updateStatus();
	}

	@Override
	public void onClick(View v) {
		if (server == null) {
			startServer();
		} else {
			stopServer();
		}
		updateStatus();
	}

	void startServer() {
		try {
			FtpServerFactory factory = new FtpServerFactory();
			ListenerFactory listener = new ListenerFactory();
			listener.setPort(port);
			factory.addListener("default", listener.createListener());
			BaseUser user = new BaseUser();
			user.setName("anonymous");
			user.setHomeDirectory(Environment.getExternalStorageDirectory().getAbsolutePath());
			List<Authority> authorities = new ArrayList<Authority>();
			authorities.add(new WritePermission());
			user.setAuthorities(authorities);
			factory.getUserManager().save(user);
			server = factory.createServer();
			server.start();
		} catch (Exception e) {
			e.printStackTrace();
			server = null;
			statusText.setText("FTP服务启动失败: " + e.getMessage());
		}
	}

	void stopServer() {
		server.stop();
		server = null;
	}

	void updateStatus() {
		if (server != null) {
			int ip = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE))
					.getConnectionInfo().getIpAddress();
			statusText.setText("FTP服务已开启: ftp://" + (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "."
					+ ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF) + ":" + port + "/");
			toggle.setText("停止");
		} else {
			if (statusText.getText().length() == 0) {
				statusText.setText("FTP服务未开启");
			}
			toggle.setText("启动");
		}
	}

	@Override
	protected void onDestroy() {
		if (server != null) {
			stopServer();
		}
		super.onDestroy();
	}
}
