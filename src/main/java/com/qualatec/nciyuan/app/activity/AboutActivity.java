/*
 * Shows an about screen with the app's version name, read from the package manager, and opens a
 * web page when the link bar is tapped.
 */
package com.qualatec.nciyuan.app.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualatec.nciyuan.app.activity.base.BaseActivity;
import com.qualatec.nciyuan.hd.R;

public class AboutActivity extends BaseActivity {
    private TextView versionNameTextView;
    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.ncy_activity_about);
		versionNameTextView = (TextView)findViewById(R.id.versionName_textview);
		LinearLayout ll_linkBar = (LinearLayout)findViewById(R.id.ll_linkBar);
		// Tapping anywhere on the link bar layout calls gotoWeb.
		ll_linkBar.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                gotoWeb();
                
            }
        });
        PackageManager packageManager = getPackageManager();
        PackageInfo pinfo = null;
		try {
			// PackageManager.GET_CONFIGURATIONS is passed as the flags argument; a failed lookup
			// leaves pinfo null.
			pinfo = packageManager.getPackageInfo(getPackageName(),
					PackageManager.GET_CONFIGURATIONS);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        // The label is "V " followed by the package's versionName.
        versionNameTextView.setText("V "+pinfo.versionName);
	}
	
	private void gotoWeb() // 跳转到网页
	{
		// An ACTION_VIEW intent with an http Uri lets the system choose an app, such as a browser,
		// to open the page.
		Uri uri = Uri.parse("http://www.homepage.example");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}
}
