/*
 * Discovery screen with a keyword search and a tag grid. On resume, if the tag list is still empty
 * and no request is running, NetState.checkNetStateForHardWarn reports through mNetCallBack, which
 * either shows the no-network fragment or starts the tag-list request. A search or a tag tap shows
 * the shared progress dialog and runs a BaseAsyncTask whose callback supplies a typed result in
 * onCreate and handles it in onResult. Keyword results fill the list below; tag results open
 * TagSearchResultActivity.
 */
package com.qualatec.nciyuan.app.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualatec.nciyuan.app.activity.ComicDetailActivity;
import com.qualatec.nciyuan.app.activity.TagSearchResultActivity;
import com.qualatec.nciyuan.app.dialog.RollProgressDialog;
import com.qualatec.nciyuan.hd.R;
import com.qualatec.nciyuan.net.bean.BaseResponseMessage;
import com.qualatec.nciyuan.net.bean.DiscoverSearchRequest;
import com.qualatec.nciyuan.net.bean.DiscoverSearchResult;
import com.qualatec.nciyuan.net.bean.SearchResult;
import com.qualatec.nciyuan.net.bean.TagSearchRequest;
import com.qualatec.nciyuan.net.bean.TagSearchResult;
import com.qualatec.nciyuan.net.iml.BaseAsyncTask;
import com.qualatec.nciyuan.net.util.NetState;
import com.qualatec.nciyuan.view.ToastShow;
import com.qualatec.nciyuan.vo.Comic;
import com.qualatec.nciyuan.vo.DiscoverTag;

import java.util.ArrayList;
import java.util.List;

/**
 * 发现：按关键字搜索漫画，或从标签列表进入一个标签的漫画
 */
public class DiscoverFragment extends Fragment {
	public static final String TAG = DiscoverFragment.class.getSimpleName();

	private EditText actv_search_edit;
	private ArrayList<DiscoverTag> mDiscoverTags = new ArrayList<DiscoverTag>();
	private List<Comic> mSearchComics = new ArrayList<Comic>();
	/**
	 * Remembers the last tapped tag so the tag result callback can pass it to the next screen.
	 */
	private DiscoverTag mSearchTag;
	/**
	 * Non-null while the tag-list request runs; onResume checks it to avoid starting a second one.
	 */
	private BaseAsyncTask mTagTask;
	/**
	 * The dialog of the latest search or tag request; both result callbacks dismiss it.
	 */
	private AlertDialog dialog;
	/**
	 * The no-network fragment currently added, or null when none is.
	 */
	private NetConnectView mNetConnectView;

	// 每秒刷新一次搜索结果，以显示已加载的封面
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mSearchAdapter.notifyDataSetChanged();
			// Re-posts itself as code 0 until onPause removes it.
			mHandler.sendEmptyMessageDelayed(0, 1000);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.ncy_activity_discover, container, false);
		actv_search_edit = (EditText) view.findViewById(R.id.actv_search_edit);
		actv_search_edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's search action starts a search; returning false leaves other
				// actions to default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search();
					return true;
				}
				return false;
			}
		});
		view.findViewById(R.id.tv_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});

		GridView gv_discover_types = (GridView) view.findViewById(R.id.gv_discover_types);
		gv_discover_types.setAdapter(mTagAdapter);
		gv_discover_types.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// 取这个标签的漫画，结果在TagSearchResultActivity中显示
				mSearchTag = mDiscoverTags.get(position);
				// The request carries only the tag id, and its result goes to
				// mTagDetailSearchCallBack, not to the list on this screen.
				DiscoverSearchRequest message = new DiscoverSearchRequest();
				message.setTag_id(mSearchTag.getTagId());
				// The shared dialog from RollProgressDialog, so a new request replaces any dialog
				// still showing.
				dialog = RollProgressDialog.showNetDialog(getActivity());
				new BaseAsyncTask(mTagDetailSearchCallBack).execute(message);
			}
		});

		ListView lv_content = (ListView) view.findViewById(R.id.lv_content);
		lv_content.setAdapter(mSearchAdapter);
		lv_content.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent intent = new Intent(getActivity(), ComicDetailActivity.class);
				Bundle bundle = new Bundle();
				// Opens the detail screen with the same "bookId" extra the other comic lists use.
				bundle.putString("bookId", mSearchComics.get(position).getComic_id());
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// 标签列表只在还没有取到时请求
		if (mDiscoverTags.size() == 0 && mTagTask == null)
			NetState.checkNetStateForHardWarn(getActivity(), mNetCallBack);
		// Starts the redraw loop right away on every resume.
		mHandler.sendEmptyMessage(0);
	}

	@Override
	public void onPause() {
		super.onPause();
		mHandler.removeMessages(0);
	}

	/** 按输入的关键字搜索 */
	private void search() {
		String keyword = actv_search_edit.getText().toString().trim();
		// Input that is empty after trimming is rejected with an inline error, and no request is
		// sent.
		if (keyword.length() == 0) {
			actv_search_edit.setError("请输入关键字");
			return;
		}
		DiscoverSearchRequest message = new DiscoverSearchRequest();
		// Keyword searches use the same request class as tag searches, with a keyword set instead
		// of a tag id.
		message.setKeyword(keyword);
		dialog = RollProgressDialog.showNetDialog(getActivity());
		new BaseAsyncTask(mKeywordSearchCallBack).execute(message);
	}

	NetState.INetCallBack mNetCallBack = new NetState.INetCallBack() {
		@Override
		public void onNoneNet() {
			// Shows the retry fragment, which is given this same callback object, so a retry
			// follows the same path.
			showNetDisconnetFragment();
		}

		@Override
		public void onConfirm() {
			// Stored so that onResume will not start another request while this one runs; onResult
			// clears it.
			mTagTask = new BaseAsyncTask(mTagListCallBack);
			mTagTask.execute(new TagSearchRequest());
		}

		// Declining leaves the tag grid empty, and the next onResume asks again because mTagTask
		// is still null.
		@Override
		public void onCancel() {
		}
	};

	BaseAsyncTask.CallBack mTagListCallBack = new BaseAsyncTask.CallBack() {
		@Override
		public BaseResponseMessage onCreate() {
			// Returns a TagSearchResult, which onResult below casts back to read the tag list.
			return new TagSearchResult();
		}

		@Override
		public void onResult(BaseResponseMessage result, String messageId) {
			// Cleared first, so a failure also lets the next resume retry.
			mTagTask = null;
			// A null result, or any res_code other than "0", counts as failure and shows the
			// no-network fragment.
			if (result == null || !result.getRes_code().equals("0")) {
				showNetDisconnetFragment();
				return;
			}
			hideNetDisconnetFragment();
			// Replaces the list instead of appending, so a repeated load does not duplicate tags.
			mDiscoverTags.clear();
			mDiscoverTags.addAll(((TagSearchResult) result).getTag_List());
			mTagAdapter.notifyDataSetChanged();
		}
	};

	BaseAsyncTask.CallBack mKeywordSearchCallBack = new BaseAsyncTask.CallBack() {
		@Override
		public BaseResponseMessage onCreate() {
			return new SearchResult();
		}

		@Override
		public void onResult(BaseResponseMessage result, String messageId) {
			// Dismissed before the result is checked, so the dialog closes on failure too.
			dialog.dismiss();
			if (result == null) {
				ToastShow.showMessage("搜索失败，请检查网络");
				return;
			}
			// The previous results are replaced; an empty result clears the list and shows a
			// notice.
			mSearchComics.clear();
			mSearchComics.addAll(((SearchResult) result).getBooks());
			mSearchAdapter.notifyDataSetChanged();
			if (mSearchComics.size() == 0)
				ToastShow.showMessage("没有找到相关漫画");
		}
	};

	BaseAsyncTask.CallBack mTagDetailSearchCallBack = new BaseAsyncTask.CallBack() {
		@Override
		public BaseResponseMessage onCreate() {
			return new DiscoverSearchResult();
		}

		@Override
		public void onResult(BaseResponseMessage result, String messageId) {
			// Dismissed first, so the dialog closes on every outcome below.
			dialog.dismiss();
			if (result == null) {
				ToastShow.showMessage("获取漫画列表失败");
			} else if (((DiscoverSearchResult) result).getBooks().size() == 0) {
				ToastShow.showMessage("该标签暂无漫画");
			} else {
				Intent intent = new Intent(getActivity(), TagSearchResultActivity.class);
				Bundle bundle = new Bundle();
				// The extras match what TagSearchResultActivity reads, "comics", "tag" and "num",
				// and "tags" and "page" are passed along too.
				bundle.putParcelableArrayList("comics", ((DiscoverSearchResult) result).getBooks());
				bundle.putParcelableArrayList("tags", mDiscoverTags);
				bundle.putSerializable("tag", mSearchTag);
				bundle.putInt("page", 0);
				// num comes from getComic_num, not the list size, and the next screen prints it as
				// the total.
				bundle.putInt("num", ((DiscoverSearchResult) result).getComic_num());
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	};

	private BaseAdapter mTagAdapter = new BaseAdapter() {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = View.inflate(getActivity(), R.layout.ncy_discover_tag_item, null);
			((TextView) convertView.findViewById(R.id.tv_name)).setText(mDiscoverTags.get(position).getTagName());
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return mDiscoverTags.get(position);
		}

		@Override
		public int getCount() {
			return mDiscoverTags.size();
		}
	};

	private BaseAdapter mSearchAdapter = new BaseAdapter() {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Comic comic = mSearchComics.get(position);
			// Search rows reuse the shared comic row, with the latest chapter as the info line.
			return TagSearchResultActivity.getBookView(getActivity(), convertView, comic,
					"更新至：" + comic.getLast_update_chapter());
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return mSearchComics.get(position);
		}

		@Override
		public int getCount() {
			return mSearchComics.size();
		}
	};

	private void showNetDisconnetFragment() {
		// Removes any earlier no-network fragment first, so fg_net_disconnect holds at most one.
		hideNetDisconnetFragment();
		mNetConnectView = new NetConnectView(mNetCallBack);
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.add(R.id.fg_net_disconnect, mNetConnectView).commit();
	}

	private void hideNetDisconnetFragment() {
		// Does nothing when no fragment is shown; clearing the field makes a repeated call do
		// nothing as well.
		if (mNetConnectView != null) {
			getFragmentManager().beginTransaction().remove(mNetConnectView).commit();
			mNetConnectView = null;
		}
	}
}
