/*
 * Shows a full-screen image for 1.5 seconds, then opens HomeActivity with a slide animation and
 * closes itself. The delayed step runs on a Handler created in onCreate, so it runs on the main
 * thread.
 */
package com.qualatec.nciyuan.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.qualatec.nciyuan.app.activity.base.BaseActivity;
import com.qualatec.nciyuan.hd.R;
import com.qualatec.nciyuan.log.Logger;

public class AngryBirdsActivity extends BaseActivity {
    public static final String TAG = AngryBirdsActivity.class.getSimpleName();
    private final int STOPSPLASH = 0;
    /**
     * This is the splash duration in milliseconds.
     */
    private final int stopMillios = 1500;
    private ImageView imageView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(TAG, "AngryBirdsActivity start");
        setContentView(R.layout.ncy_angry_birds);
        imageView = (ImageView) this.findViewById(R.id.angry_birds_view);
        imageView.setImageResource(R.drawable.angry_birds);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AngryBirdsActivity.this.startActivity(new Intent(AngryBirdsActivity.this, HomeActivity.class));
                // Finishing here takes the splash off the back stack, so pressing back from the
                // home screen does not return to it.
                AngryBirdsActivity.this.finish();
                // overridePendingTransition must come right after startActivity and finish to
                // apply to this change of screen.
                overridePendingTransition(R.anim.angry_birds_slide_left_in, R.anim.angry_birds_slide_left_out);
            }
        }, stopMillios);
    }
}
