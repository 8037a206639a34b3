/*
 * Shows a tab screen listing magazine issues in pages of 20, appended to eMagazineBeans, which
 * backs the adapter. The first page is requested while the view is built; later pages are
 * requested from the scroll listener's request(). startPositon is read when a request starts and
 * advanced only when its reply arrives, so two requests in flight would ask for the same offset.
 */
package com.cyveren.pad;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.common.Common;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Tools;
import com.cyveren.lib.view.ImageViewHolder;
import com.cyveren.pad.bean.EMagazineBeanList;
import com.cyveren.pad.widget.AutoLoadListScrollListener;
import com.cyveren.pad.widget.TitleBar;
import com.cyveren.webapi.bean.Bean;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class MagazineActivity extends BaseTabActivity {

	private View root;

	private ListView listView;

	private BaseAdapter baseAdapter;

	private final int pageSize = 20;

	private int startPositon = 0;

	private ArrayList<EMagazineBeanList.EMagazineBean> eMagazineBeans = new ArrayList<EMagazineBeanList.EMagazineBean>();

	private AutoLoadListScrollListener scrollListener;

	@Override
	protected View getMainScreenContentView() {
		root = View.inflate(context, R.layout.a_magazine, null);
		initUI();
		// Must follow initUI, because requestMagazines uses scrollListener.
		requestMagazines();
		return root;
	}

	private void initUI() {
		baseAdapter = new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder = null;
				// A recycled row reuses the holder stored in its tag. A new row builds one and
				// stores it there.
				if (convertView != null) {
					holder = (ViewHolder) convertView.getTag();
				} else {
					holder = new ViewHolder();
					convertView = View.inflate(context, R.layout.v_magazine_item, null);
					holder.magazineImage = (ImageView) convertView.findViewById(R.id.magazine_list_image);
					holder.magazineName = (TextView) convertView.findViewById(R.id.magazine_list_name);
					holder.magazineDate = (TextView) convertView.findViewById(R.id.magazine_list_date);
					holder.magazineContent = (TextView) convertView.findViewById(R.id.magazine_list_content);
					holder.imageholder = new ImageViewHolder(holder.magazineImage, R.drawable.image_default_color);
					convertView.setTag(holder);
				}
				EMagazineBeanList.EMagazineBean eMagazine = eMagazineBeans.get(position);
				if (!Tools.isEmptyString(eMagazine.thumb)) {
					holder.imageholder.request(context, eMagazine.thumb, true);
				} else {
					// Without a thumbnail the default image is set directly, so a recycled row
					// does not keep the previous item's picture.
					holder.magazineImage.setImageResource(R.drawable.image_default_color);
				}
				String date = "";
				try {

					SimpleDateFormat sdfDB = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
					Date publishTime = sdfDB.parse(eMagazine.publish_time);
					// getYear counts from 1900 and getMonth from 0, hence the +1900 and +1. If
					// parsing fails the date stays an empty string.
					date = publishTime.getYear() + 1900 + "年" + (publishTime.getMonth() + 1) + "月"
							+ publishTime.getDate() + "日";
				} catch (ParseException e) {
					e.printStackTrace();
				}
				holder.magazineName.setText(eMagazine.title);
				holder.magazineDate.setText(date);
				holder.magazineContent.setText(eMagazine.excerpt);
				return convertView;
			}

			@Override
			public long getItemId(int position) {
				// getItem and getItemId are placeholders. The click handler reads eMagazineBeans
				// by position instead.
				return 0;
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public int getCount() {
				return eMagazineBeans == null ? 0 : eMagazineBeans.size();
			}
		};
		listView = (ListView) root.findViewById(R.id.magazine_listView);
		listView.setAdapter(baseAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				Intent intent = new Intent(context, MagazineDetailActivity.class);
				intent.putExtra("magazine_id", eMagazineBeans.get(pos).id);
				intent.putExtra("magazine_title", eMagazineBeans.get(pos).title);
				startActivity(intent);
			}
		});
		scrollListener = new AutoLoadListScrollListener() {
			@Override
			public void request() {
				Common.showToast(context, "加载下一页", Toast.LENGTH_SHORT);
				requestMagazines();
			}
		};
		listView.setOnScrollListener(scrollListener);
	}

	private void requestMagazines() {
		Common.showProgress(activity, false);
		// Cleared before every request; setFlag(true) is called only when a full page arrives.
		scrollListener.setFlag(false);
		Protocol magazineProtocol = WebAPI.getMagazinesList(context, startPositon, pageSize);
		magazineProtocol.startTrans(new Protocol.OnJsonProtocolResult(EMagazineBeanList.class) {

			@Override
			public void onResult(final Bean _bean) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						EMagazineBeanList bean = (EMagazineBeanList) _bean;
						// For example, if the first request (start 0) returns 20 items, the flag
						// is set and the start becomes 20. If the next returns 7, the flag stays
						// cleared, "no more" is shown and the start becomes 40. A short first page
						// shows no such toast.
						eMagazineBeans.addAll(bean.beans);
						if (eMagazineBeans.isEmpty()) {
							Common.showToast(context, "没有数据", Toast.LENGTH_SHORT);
						} else if (bean.beans.size() == pageSize) {
							scrollListener.setFlag(true);
						} else if (startPositon != 0) {
							Common.showToast(context, "没有更多数据了", Toast.LENGTH_SHORT);
						}
						startPositon = startPositon + pageSize;
						baseAdapter.notifyDataSetChanged();
						Common.dismissProgress();
					}
				});
			}

			@Override
			public void onException(Exception e) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// A failed request leaves startPositon and the flag unchanged.
						if (eMagazineBeans.isEmpty()) {
							Common.showToast(context, "没有数据", Toast.LENGTH_SHORT);
						} else {
							Common.showToast(context, "没有更多数据了", Toast.LENGTH_SHORT);
						}
						Common.dismissProgress();

					}
				});
			}
		});
	}

	@Override
	protected void addTitleBarRightView(TitleBar titleBar) {
		titleBar.addRightView(createSearchButton(activity));
	}

	@Override
	protected String getViewTitle() {
		return "E刊";
	}

	class ViewHolder {
		private ImageView magazineImage;
		private TextView magazineName;
		private TextView magazineDate;
		private TextView magazineContent;
		private ImageViewHolder imageholder;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The list is cleared after the superclass has torn down.
		this.eMagazineBeans.clear();
	}
}
