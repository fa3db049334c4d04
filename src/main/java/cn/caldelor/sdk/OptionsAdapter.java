/*
 * Shows a list of account names and turns taps on a row's text or its delete image into Handler
 * messages that carry the row position. The adapter never changes the list, so a removal only
 * shows once the list is changed elsewhere and notifyDataSetChanged is called.
 */
package cn.caldelor.sdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 已保存账号的下拉列表：点击账号发送消息1（selIndex），点击x发送消息2（delIndex）
 */
public class OptionsAdapter extends BaseAdapter {

	private Context context;
	private Handler handler;
	private ArrayList<String> list;

	public OptionsAdapter(Context context, Handler handler, ArrayList<String> list) {
		this.context = context;
		this.handler = handler;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.cm_option_item, parent, false);
		}
		TextView itemText = convertView.findViewById(R.id.item_text);
		itemText.setText(list.get(position));
		// Listeners are replaced on every call, so a recycled row reports its current position
		// rather than the one it was first built for.
		itemText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send(1, "selIndex", position);
			}
		});
		convertView.findViewById(R.id.delImage).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send(2, "delIndex", position);
			}
		});
		return convertView;
	}

	private void send(int what, String key, int position) {
		// Tapping the delete image on row 2, for example, sends what=2 with delIndex=2 in the
		// Bundle; sendMessage queues the message on the handler's looper, so the click returns
		// before the message is handled.
		Message msg = handler.obtainMessage(what);
		Bundle data = new Bundle();
		data.putInt(key, position);
		msg.setData(data);
		handler.sendMessage(msg);
	}
}
