/*
 * A dialog that fetches a server list on a background thread, shows it as a single-choice list,
 * and on confirm optionally clears the activity's WebView cache and passes the chosen host to the
 * listener. onDataReady fires only when both the loaded list and a listener are present, whichever
 * of the two arrives last.
 */
package com.zalriro.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import com.zalriro.utils.HttpUtils;
import com.zalriro.voyage.dev91.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 设置弹窗：选择服务器、清除缓存
 */
public class SettingDialog extends Dialog {

	private static final String SERVER_LIST_URL = "http://app.game-server.example/c/serverlist/";
	private Activity mActivity;
	private SettingListener listener;
	private ListView serverList;
	private CheckBox clearCache;
	/**
	 * Kept index-aligned with the adapter's names, so a checked position maps straight to its
	 * host.
	 */
	private List<String> hosts = new ArrayList<String>();
	/**
	 * Written only on the UI thread, once the list has been filled.
	 */
	private boolean dataReady = false;

	public interface SettingListener {
		/** 服务器列表已加载 */
		void onDataReady();

		/** 选择了服务器 */
		void onClick(String url);
	}

	public SettingDialog(Activity activity) {
		super(activity, R.style.collect_dialog);
		this.mActivity = activity;
		setContentView(R.layout.setting_dialog);
		serverList = (ListView) findViewById(R.id.server_list);
		clearCache = (CheckBox) findViewById(R.id.clear_cache);
		Button confirm = (Button) findViewById(R.id.confirm);
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (clearCache.isChecked()) {
					((WebView) mActivity.findViewById(R.id.webView)).clearCache(true);
				}
				// INVALID_POSITION when nothing is checked, for example if the list never loaded;
				// the dialog then just closes.
				int position = serverList.getCheckedItemPosition();
				if (position != ListView.INVALID_POSITION) {
					listener.onClick(hosts.get(position));
				}
				dismiss();
			}
		});
		// Loading starts as soon as the dialog is built, before any listener can be set.
		loadServerList();
	}

	public void setListener(SettingListener listener) {
		this.listener = listener;
		// Covers the case where the list loaded before the listener was set; each call after
		// loading fires onDataReady again.
		notifyDataReady();
	}

	/**
	 * 后台加载服务器列表，在UI线程填充
	 */
	private void loadServerList() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject json = new JSONObject(HttpUtils.doGet(SERVER_LIST_URL));
					// Any status other than 1 leaves the list empty and dataReady false.
					if (json.getInt("status") == 1) {
						JSONArray servers = json.getJSONArray("servers");
						final List<String> names = new ArrayList<String>();
						// Filled in step with names, so index i in both lists refers to the same
						// server.
						final List<String> hostList = new ArrayList<String>();
						for (int i = 0; i < servers.length(); i++) {
							JSONObject server = servers.getJSONObject(i);
							names.add(server.getString("name"));
							hostList.add(server.getString("host"));
						}
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The host list is swapped on the UI thread, so the confirm
								// handler always reads the list that the adapter shows.
								hosts = hostList;
								serverList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
								serverList.setAdapter(new ArrayAdapter<String>(mActivity,
										android.R.layout.simple_list_item_single_choice, names));
								if (names.size() > 0) {
									// The first server is preselected, so confirming without a
									// choice still picks index 0.
									serverList.setItemChecked(0, true);
								}
								dataReady = true;
								notifyDataReady();
							}
						});
					}
				} catch (Exception e) {
					// Network and JSON errors are only logged; the dialog stays empty and
					// onDataReady never fires.
					e.printStackTrace();
				}
			}
		}).start();
	}

	// 列表和监听都有了才通知
	private void notifyDataReady() {
		if (dataReady && listener != null) {
			listener.onDataReady();
		}
	}
}
