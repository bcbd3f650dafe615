/*
 * Reads the comma-separated ids under "functions" in "dss_config" into mChecked, and loads the
 * function maps from FunctionGridActivity.parseDemosXml into mItems sorted by numeric id. The list
 * clicks, the adapter and the confirm button all share these two lists. A tap toggles that row's
 * id in mChecked and redraws, the adapter draws each check mark from mChecked, and confirm keeps
 * only the checked ids that match an item. Back returns RESULT_CANCELED with no data.
 */
package com.mm.android.direct.boshilite;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Lists every function of res/raw/listitems with the ones on the home grid checked, and returns
 * the checked ids as "funclist": those already on the grid keep their order, new ones follow.
 */
public class FunctionListActivity extends ListActivity {

	/**
	 * These are the rows in display order. The casts in this class need "id" and "title" as String
	 * and "background" as an Integer drawable id.
	 */
	private List<Map<String, Object>> mItems = new ArrayList<Map<String, Object>>();
	/**
	 * Holds the checked ids in selection order: the ids from the preference come first, then the
	 * ones tapped. Confirm keeps this order.
	 */
	private ArrayList<String> mChecked = new ArrayList<String>();
	private FunctionAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.function_list);

		String strFun = getSharedPreferences("dss_config", 0).getString("functions", "");
		// An empty preference splits into one empty string, which matches no item id and so is
		// dropped on confirm.
		mChecked.addAll(Arrays.asList(strFun.split(",")));
		mItems.addAll(FunctionGridActivity.parseDemosXml(this).values());
		Collections.sort(mItems, new Comparator<Map<String, Object>>() {
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				// Sorts by number, not by text, so "10" comes after "9". An id that is not a
				// number throws NumberFormatException here.
				return Integer.parseInt((String) a.get("id")) - Integer.parseInt((String) b.get("id"));
			}
		});

		Button left = (Button) findViewById(R.id.title_left);
		left.setText(R.string.back);
		left.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		((TextView) findViewById(R.id.title_center)).setText(R.string.main_add);
		Button right = (Button) findViewById(R.id.title_right);
		right.setText(R.string.confirm);
		right.setVisibility(View.VISIBLE);
		right.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ArrayList<String> funcList = new ArrayList<String>();
				// Ids not in the item list (such as the add tile "0") are left out.
				for (String id : mChecked) {
					// The outer loop runs over mChecked, so the result follows the checked order.
					// With mChecked [3, 1, 0, 5] and items 1, 3 and 5, the result is [3, 1, 5].
					for (Map<String, Object> item : mItems) {
						if (id.equals(item.get("id"))) {
							funcList.add(id);
						}
					}
				}
				Intent data = new Intent();
				data.putStringArrayListExtra("funclist", funcList);
				setResult(RESULT_OK, data);
				finish();
			}
		});

		mAdapter = new FunctionAdapter(this);
		setListAdapter(mAdapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		String funcId = (String) mItems.get(position).get("id");
		// remove returns false when the id was not checked, so one call both unchecks and detects
		// a new check. A re-checked id moves to the end: [1, 3] tapped on 1 gives [3], and tapped
		// again gives [3, 1].
		if (!mChecked.remove(funcId)) {
			mChecked.add(funcId);
		}
		mAdapter.notifyDataSetChanged();
	}

	private class FunctionAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public FunctionAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.function_list_item, null);
			}
			// Each view is filled again, including a recycled convertView, so a reused row never
			// keeps another item's icon or check.
			Map<String, Object> item = mItems.get(position);
			((ImageView) convertView.findViewById(R.id.function_item_icon))
					.setImageResource((Integer) item.get("background"));
			((TextView) convertView.findViewById(R.id.function_item_name))
					.setText((String) item.get("title"));
			((ImageView) convertView.findViewById(R.id.function_item_check))
					.setImageResource(mChecked.contains(item.get("id")) ? R.drawable.grid_check_on
							: R.drawable.grid_check_off);
			return convertView;
		}
	}
}
