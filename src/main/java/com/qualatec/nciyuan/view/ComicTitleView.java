/*
 * Shows text in which bracketed tags such as "[hatch]" or "[norm]" are drawn as inline icons.
 * setSpannableText wraps the text in one SpannableString and passes it through setSpannable once
 * per tag, adding image spans over every match, then shows it with setText.
 */
package com.qualatec.nciyuan.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.qualatec.nciyuan.hd.R;

public class ComicTitleView extends TextView{
	private SpannableString ss;
	
	public ComicTitleView(Context context,AttributeSet attrs){
		super(context, attrs);
		init();
	}
	public ComicTitleView(Context context){
		this(context,null);
	}
	
	private void init()
    {
        // Only the first character of this placeholder is covered by the launcher icon; the rest
        // shows as text until setSpannableText replaces the whole content.
        ss = new SpannableString("hatch");
        Drawable d = getResources().getDrawable(
                R.drawable.ic_launcher);
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);// 用ImageSpan替换字符
        ss.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        append(ss);
    }
	
	 public void setSpannableText(String text)
	    {
		 ss = new SpannableString(text);
		 ss = setSpannable(text, ss, R.drawable.comic_type_sq, "[accredit]");
		 ss = setSpannable(text, ss, R.drawable.comic_type_fh, "[hatch]");
		 ss = setSpannable(text, ss, R.drawable.comic_type_ds, "[match]");
		 ss = setSpannable(text, ss, R.drawable.comic_type_qy, "[sign]");
		 ss = setSpannable(text, ss, R.drawable.comic_type_dj, "[single]");
		 ss = setSpannable(text, ss, R.drawable.comic_type_pt, "[norm]");
		 setText(ss);
	    }

	/**
	 * Scans from left to right and resumes just past each match, so "[sign][sign]" gets spans over
	 * 0–6 and 6–12. Each match gets its own Drawable sized to its intrinsic bounds, and the spans
	 * go onto the passed ss, which is returned.
	 */
	private SpannableString setSpannable(String text,SpannableString ss,int drawable,String key){
		int start = 0;
		while((start = text.indexOf(key,start)) >= 0){
			Drawable d = getResources().getDrawable(drawable);
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);// 用ImageSpan替换字符
			ss.setSpan(span, start, start+key.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			start = start+key.length();
		}
		
		return ss;
	}
	
	  
}
