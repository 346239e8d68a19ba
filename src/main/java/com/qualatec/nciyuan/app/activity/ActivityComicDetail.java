/*
 * Shows the details of one app that the launching intent passes as the Serializable extra "app".
 * The basic fields are filled at once, and then a GetApkDetail request runs through BaseAsyncTask.
 * Its callback copies the download URL, description, image URLs and size into that same AppInfo
 * object and updates the views. onResume sets the install button from whether the app's package is
 * on the device. Tapping install logs an analytics event and hands the download to UpdateUtil.
 */
package com.qualatec.nciyuan.app.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualatec.nciyuan.WorkInfo;
import com.qualatec.nciyuan.app.activity.base.BaseActivity;
import com.qualatec.nciyuan.hd.R;
import com.qualatec.nciyuan.net.bean.BaseResponseMessage;
import com.qualatec.nciyuan.net.bean.GetApkDetail;
import com.qualatec.nciyuan.net.bean.GetApkDetailResult;
import com.qualatec.nciyuan.net.iml.BaseAsyncTask;
import com.qualatec.nciyuan.util.BitmapLoaderUtil;
import com.qualatec.nciyuan.util.FileUtil;
import com.qualatec.nciyuan.util.UpdateUtil;
import com.qualatec.nciyuan.view.AppRecommendImageView;
import com.qualatec.nciyuan.vo.AppInfo;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class ActivityComicDetail extends BaseActivity {
    ImageView iv_icon;

    TextView tv_title;

    TextView tv_author;

    TextView tv_install_count;

    Button bt_install;

    LinearLayout ll_images;

    /**
     * The five slots match the five image views looked up in init, and the detail callback fills
     * them in index order.
     */
    AppRecommendImageView[] ivs = new AppRecommendImageView[5];

    TextView tv_desc;

    private AppInfo app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		FileUtil.INIT(this);
        setContentView(R.layout.ncy_activity_appdetail);
        this.setTitle("应用详情");
        init();
    }

    /**
     * This check runs on every resume, so the button changes to its installed state after the user
     * comes back from installing.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (isInstalled()) {
            bt_install.setText("已安装");
            bt_install.setOnClickListener(null);
            bt_install.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.installed));
        } else {
            bt_install.setText("安装");
            // The installed branch clears the listener, so it is attached again here.
            bt_install.setOnClickListener(installOnClick);
        }
    }

    private void init() {
        // Precondition: the intent must carry an AppInfo under "app", because every later step
        // reads from this object.
        app = (AppInfo) this.getIntent().getExtras().getSerializable("app");
        ll_images = (LinearLayout) findViewById(R.id.ll_images);
        iv_icon = (ImageView) findViewById(R.id.iv_icon);
        Bitmap bm = BitmapLoaderUtil.getCover(app.getApk_id(), WorkInfo.getURL(app.getApk_cover_url()));
        iv_icon.setImageBitmap(bm);

        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_author = (TextView) findViewById(R.id.tv_author);
        tv_install_count = (TextView) findViewById(R.id.tv_install_count);
        bt_install = (Button) findViewById(R.id.bt_install);
        // onResume runs after onCreate and sets the listener again based on whether the app is
        // installed.
        bt_install.setOnClickListener(installOnClick);

        tv_desc = (TextView) findViewById(R.id.tv_desc);

        tv_title.setText(app.getApk_name());
        tv_author.setText("作者：" + app.getComic_author());

        ivs[0] = (AppRecommendImageView) this.findViewById(R.id.iv_image0);
        ivs[1] = (AppRecommendImageView) this.findViewById(R.id.iv_image1);
        ivs[2] = (AppRecommendImageView) this.findViewById(R.id.iv_image2);
        ivs[3] = (AppRecommendImageView) this.findViewById(R.id.iv_image3);
        ivs[4] = (AppRecommendImageView) this.findViewById(R.id.iv_image4);

        GetApkDetail message = new GetApkDetail();
        message.setApk_id(app.getApk_id());
        // The request runs asynchronously, and its callback writes to tv_desc, tv_install_count
        // and ivs, so those views must be looked up before this call.
        new BaseAsyncTask(getAppDetailCallBack).execute(message);
    }

    BaseAsyncTask.CallBack getAppDetailCallBack = new BaseAsyncTask.CallBack() {
        @Override
        public void onResult(BaseResponseMessage result, String messageId) {
            // Only res_code "0" counts as success. A null result or any other code leaves the
            // screen showing only the data from the intent.
            if (result != null && result.getRes_code().equals("0")) {
                GetApkDetailResult r = (GetApkDetailResult) result;
                AppInfo info = r.getAppInfo();
                // Writing into app, not only into the views, is what lets installOnClick use the
                // fetched download URL and size.
                app.setApk_download_url(info.getApk_download_url());
                app.setApk_desc(info.getApk_desc());
                app.setApk_image_urls(info.getApk_image_urls());
				app.setApp_size(info.getApp_size());

                tv_desc.setText(app.getApk_desc());
				tv_install_count.setText("文件大小：" +FileUtil.showFileSize(app.getApp_size()) );

                String[] urls = info.getApk_image_urls();

                // With 3 URLs, slots 0 to 2 become visible and get a URL, while slots 3 and 4 are
                // hidden. Any URLs after the fifth are ignored.
                for (int i = 0; i < 5; i++) {
                    if (urls.length > i) {
                        ivs[i].setVisibility(View.VISIBLE);
                        ivs[i].setUrl(app, urls[i]);
                    } else {
                        ivs[i].setVisibility(View.GONE);
                    }
                }

            }
        }

        @Override
        public BaseResponseMessage onCreate() {
            // This supplies the empty result object that the task fills in, which is why the cast
            // to GetApkDetailResult in onResult holds.
            return new GetApkDetailResult();
        }

    };

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, and that exception
     * is turned into a false result.
     */
    public boolean isInstalled() {
        PackageInfo packageInfo;
        try {
            packageInfo = getPackageManager().getPackageInfo(app.getApp_package(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = null;
            e.printStackTrace();
        }
        return packageInfo != null;
    }

    View.OnClickListener installOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The analytics event "recommend_detail_install" carries the app name as its
            // "app_name" attribute.
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("app_name", app.getApk_name());
            MobclickAgent.onEvent(ActivityComicDetail.this, "recommend_detail_install", map);

            UpdateUtil util = new UpdateUtil(ActivityComicDetail.this);
            String downloadUrl = app.getApk_download_url();
            // The download URL goes through WorkInfo.getURL, and the app size is passed along.
            util.downLoadAPK(WorkInfo.getURL(downloadUrl), "", false,app.getApp_size());
        }
    };
}
