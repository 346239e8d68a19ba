/*
 * Lists recommended apps that are fetched once by a GetApkList request while a progress dialog is
 * shown. On success the returned list replaces apps, the ListView gets the adapter, and mHandler
 * starts a loop that refreshes the list every second. Each refresh calls getView again, which asks
 * BitmapLoaderUtil for each cover again. Tapping a row opens ActivityComicDetail with that row's
 * AppInfo. onDestroy stops the refresh loop.
 */
package com.qualatec.nciyuan.app.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualatec.nciyuan.WorkInfo;
import com.qualatec.nciyuan.app.activity.base.BaseActivity;
import com.qualatec.nciyuan.app.dialog.RollProgressDialog;
import com.qualatec.nciyuan.hd.R;
import com.qualatec.nciyuan.net.bean.BaseResponseMessage;
import com.qualatec.nciyuan.net.bean.GetApkList;
import com.qualatec.nciyuan.net.bean.GetApkListResult;
import com.qualatec.nciyuan.net.iml.BaseAsyncTask;
import com.qualatec.nciyuan.util.BitmapLoaderUtil;
import com.qualatec.nciyuan.vo.AppInfo;

import java.util.ArrayList;

public class AppRecommendActivity extends BaseActivity {
    public static final String TAG = AppRecommendActivity.class.getSimpleName();
    /**
     * The list starts empty and is replaced as a whole on success. The adapter reads this field on
     * each call, so it sees the new list.
     */
    private ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
    private ListView lv_apps;

    // 每秒刷新一次列表，以显示已加载的封面
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // mHandler gets its first message only in init's success callback, after mAdapter is
            // set on the list.
            mAdapter.notifyDataSetChanged();
            // Each tick schedules the next one with what = 0, so the loop keeps running until
            // onDestroy removes that message.
            mHandler.sendEmptyMessageDelayed(0, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ncy_activity_applist);
        this.setTitle("应用推荐");
        init();
    }

    @Override
    protected void onDestroy() {
        // 离开界面后停止每秒的刷新
        mHandler.removeMessages(0);
        super.onDestroy();
    }

    BaseAdapter mAdapter = new BaseAdapter() {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            // A row layout is inflated only when no recycled view is given. The recycled view
            // keeps its ViewHolder in its tag, so no findViewById calls are needed again.
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = View.inflate(AppRecommendActivity.this, R.layout.ncy_applist_item, null);
                vh.iv_icon = (ImageView) convertView.findViewById(R.id.iv_cover);
                vh.tv_author = (TextView) convertView.findViewById(R.id.tv_author);
                vh.tv_recommend = (TextView) convertView.findViewById(R.id.tv_recommemed);
                vh.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            AppInfo app = apps.get(position);
            // The cover is requested on every bind, so a cover that finishes loading later appears
            // on the next refresh tick.
            Bitmap bm = BitmapLoaderUtil.getCover(app.getApk_id(), WorkInfo.getURL(app.getApk_cover_url()));
            vh.iv_icon.setImageBitmap(bm);
            vh.tv_author.setText("作者：" + app.getComic_author());
            vh.tv_recommend.setText(app.getRecommend());
            vh.tv_title.setText(app.getApk_name());
            return convertView;
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the item id.
            return position;
        }

        @Override
        public Object getItem(int position) {
            return apps.get(position);
        }

        @Override
        public int getCount() {
            return apps.size();
        }
    };

    private class ViewHolder {
        private ImageView iv_icon;

        private TextView tv_title;

        private TextView tv_recommend;

        private TextView tv_author;
    }

    private void init() {
        // The dialog is dismissed first in onResult, whatever the result is.
        RollProgressDialog.showNetDialog(this);
        BaseAsyncTask task = new BaseAsyncTask(new BaseAsyncTask.CallBack() {
            @Override
            public void onResult(BaseResponseMessage result, String messageId) {
                RollProgressDialog.dismissNetDialog(AppRecommendActivity.this);
                // On failure the ListView gets no adapter and the refresh loop never starts, so
                // the screen stays empty.
                if (result != null && result.getRes_code().equals("0")) {
                    GetApkListResult r = (GetApkListResult) result;
                    apps = r.getAppinfos();
                    lv_apps = (ListView) findViewById(R.id.lv_apps);
                    lv_apps.setAdapter(mAdapter);
                    lv_apps.setOnItemClickListener(mOnItemClickListener);
                    mHandler.sendEmptyMessageDelayed(0, 1000);
                }
            }

            @Override
            public BaseResponseMessage onCreate() {
                return new GetApkListResult();
            }
        });
        task.execute(new GetApkList());
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position indexes apps directly because the list has no header rows.
            AppInfo app = apps.get(position);
            Bundle bundle = new Bundle();
            // The key "app" is the key ActivityComicDetail reads in its init.
            bundle.putSerializable("app", app);
            Intent intent = new Intent(AppRecommendActivity.this, ActivityComicDetail.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    };
}
