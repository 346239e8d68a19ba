/*
 * Inflates the reader's loading layout into this frame and starts its frame animation as soon as
 * the view is built. initView runs initGif first, so animation is set before any caller can reach
 * stopAnimation. setTitle writes to the message text. Both the refresh and back icons call
 * onBackPressed on the context, so the view must be hosted by an Activity.
 */
package com.qualatec.nciyuan.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qualatec.nciyuan.hd.R;

public class ReadLoadingView extends FrameLayout{
	public static final String TAG = ReadLoadingView.class.getSimpleName();
	View child;
	AnimationDrawable animation;
	ProgressBar pg_load;
	TextView tv_message;
	ImageView iv_refresh;
	ImageView iv_back;
	ImageView iv_gif;
	public ReadLoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Passing this as the root attaches the inflated layout directly under this frame, which
		// is why the findViewById calls that follow can reach its children.
		child = View.inflate(context, R.layout.ncy_read_loading, this);
		initView();
	}
	private void initView(){
		initGif();
		initBack();
		initRefresh();
		pg_load = (ProgressBar) findViewById(R.id.pg_load);
		tv_message = (TextView) findViewById(R.id.tv_message);
	}
	
	private void initRefresh(){
		ImageView iv_refresh = (ImageView) findViewById(R.id.iv_refresh);
		iv_refresh.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((Activity)getContext()).onBackPressed();
			}
		});
	}
	public void setTitle(String title){
		tv_message.setText(title);
	}
	private void initBack(){
		ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((Activity)getContext()).onBackPressed();
			}
		});
		
	}
	public void stopAnimation(){
		animation.stop();
	}
	
	private void initGif(){
		ImageView iv_gif = (ImageView) findViewById(R.id.iv_gif);
		// The cast requires the image view's drawable to be an AnimationDrawable; started here, it
		// runs until stopAnimation is called.
		animation = (AnimationDrawable) iv_gif.getDrawable();
		animation.start();
		
	}
}
