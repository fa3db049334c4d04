/*
 * Shows the order from the launching intent's extras together with the saved user name, lets the
 * user pick a pay way from a grid and, on confirm, charges through BillingService. The selected
 * index payWay is shared by three parts: the grid adapter draws the selected background from it,
 * the item click handler changes it, and report() picks the listener callback by it. Confirm and
 * both back views each end in one report() call followed by finish().
 */
package cn.caldelor.sdk;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import billing.BillingService;

import cn.caldelor.tool.CmSharedPrefManager;

/**
 * 支付界面：显示游戏、区服、账号和金额，选择支付方式后充值
 */
public class CmPayThirdActivity extends Activity {

	private static final String TAG = "CmPayThirdActivity";

	// 支付方式，第一个为支付宝
	private static final String[] PAY_WAYS = { "支付宝", "银联", "中国移动", "中国电信", "中国联通" };
	/**
	 * These arrays run parallel to PAY_WAYS by index, because getView reads a drawable from them
	 * at the same position; all three arrays need the same length and order.
	 */
	private static final int[] PAY_WAY_SELECTED = { R.drawable.cm_thirdpay_alipay_selected,
			R.drawable.cm_thirdpay_unionpay_selected, R.drawable.cm_thirdpay_mobile_selected,
			R.drawable.cm_thirdpay_telecom_selected, R.drawable.cm_thirdpay_wcdma_selected };
	private static final int[] PAY_WAY_UNSELECTED = { R.drawable.cm_thirdpay_alipay_unselected,
			R.drawable.cm_thirdpay_unionpay_unselected, R.drawable.cm_thirdpay_mobile_unselected,
			R.drawable.cm_thirdpay_telecom_unselected, R.drawable.cm_thirdpay_wcdma_unselected };

	/**
	 * Starts at 0, so the first pay way is preselected; it is not restored from
	 * savedInstanceState.
	 */
	private int payWay = 0;
	private Bundle order;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cm_pay_third);
		// The extras must carry gameName, serverId, price and gameOrder; if there are no extras at
		// all, the getString calls below throw NullPointerException.
		order = getIntent().getExtras();

		((TextView) findViewById(R.id.third_pay_gamename)).setText(order.getString("gameName"));
		((TextView) findViewById(R.id.third_pay_gameserver)).setText(order.getString("serverId"));
		((TextView) findViewById(R.id.third_pay_gameaccount)).setText(CmSharedPrefManager.GetUserName(this));
		((TextView) findViewById(R.id.third_pay_payamount)).setText(order.getString("price"));

		final BaseAdapter payWays = new BaseAdapter() {
			@Override
			public int getCount() {
				return PAY_WAYS.length;
			}

			@Override
			public Object getItem(int position) {
				return PAY_WAYS[position];
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Text, padding, colour and background are all set again on each call, so a
				// recycled cell never keeps another position's look.
				TextView item = convertView == null ? new TextView(CmPayThirdActivity.this) : (TextView) convertView;
				item.setText(PAY_WAYS[position]);
				item.setPadding(8, 16, 8, 16);
				item.setTextColor(Color.BLACK);
				item.setBackgroundResource(position == payWay ? PAY_WAY_SELECTED[position] : PAY_WAY_UNSELECTED[position]);
				return item;
			}
		};
		GridView grid = findViewById(R.id.third_pay_gridview);
		grid.setAdapter(payWays);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				payWay = position;
				// Makes the grid call getView again, which moves the selected background to the
				// clicked cell.
				payWays.notifyDataSetChanged();
			}
		});

		findViewById(R.id.third_pay_confirm_charge_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				charge();
			}
		});
		View.OnClickListener cancel = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 取消支付
				report(402, "取消支付");
			}
		};
		findViewById(R.id.third_pay_back).setOnClickListener(cancel);
		findViewById(R.id.third_pay_backCauseClose).setOnClickListener(cancel);
	}

	private void charge() {
		CaldeLorPlatform.getInstance().CmDebug(TAG, "充值：" + PAY_WAYS[payWay]);
		// The pay way's label, not its index, goes to BillingService together with the order's
		// gameOrder and price.
		boolean paid = BillingService.charge(PAY_WAYS[payWay], order.getString("gameOrder"), order.getString("price"));
		report(paid ? 400 : 401, paid ? "支付成功" : "支付失败");
	}

	// 支付宝的结果走onAlipayCallback，其它方式和取消走onOtherPayCallback
	private void report(int what, String msg) {
		Message message = new Message();
		message.what = what;
		message.obj = msg;
		// For example, success with index 0 sends what=400 to onAlipayCallback, while failure with
		// index 2 sends what=401 to onOtherPayCallback.
		if (payWay == 0 && what != 402) {
			CaldeLorPlatform.getInstance().listener.onAlipayCallback(message);
		} else {
			CaldeLorPlatform.getInstance().listener.onOtherPayCallback(message);
		}
		finish();
	}
}
