/*
 * Shows a screen of 22 recommendation slots filled from one recommendation request, and opens a
 * comic or a tag search from the large top slot. onResume starts the load through a network check,
 * which shows a cancelable progress dialog and runs the request. The result callback puts element
 * i+1 into slot i and records what the element with index 1 points to. If that is a tag, a handler
 * message loads the tag list so the matching tag can be found for the click. The loaded result and
 * scroll offset survive pause and recreation, and failures swap in a reconnect view.
 */
package com.qualatec.nciyuan.app.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.qualatec.nciyuan.WorkInfo;
import com.qualatec.nciyuan.app.activity.ComicDetailActivity;
import com.qualatec.nciyuan.app.activity.TagSearchResultActivity;
import com.qualatec.nciyuan.app.dialog.RollProgressDialog;
import com.qualatec.nciyuan.hd.R;
import com.qualatec.nciyuan.log.Logger;
import com.qualatec.nciyuan.net.bean.BaseResponseMessage;
import com.qualatec.nciyuan.net.bean.ComicsRecommend;
import com.qualatec.nciyuan.net.bean.ComicsRecommendResult;
import com.qualatec.nciyuan.net.bean.DiscoverSearchRequest;
import com.qualatec.nciyuan.net.bean.DiscoverSearchResult;
import com.qualatec.nciyuan.net.bean.TagSearchRequest;
import com.qualatec.nciyuan.net.bean.TagSearchResult;
import com.qualatec.nciyuan.net.iml.BaseAsyncTask;
import com.qualatec.nciyuan.net.util.NetState;
import com.qualatec.nciyuan.view.RecommendItem;
import com.qualatec.nciyuan.view.RecommendScrollView;
import com.qualatec.nciyuan.view.ToastShow;
import com.qualatec.nciyuan.vo.Comic;
import com.qualatec.nciyuan.vo.DiscoverTag;
import com.qualatec.nciyuan.vo.Element;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * The view, the slot list and the loaded result are kept in fields, so a recreated view is
 * refilled from memory without a new request.
 */
public class RecommendFragment extends Fragment {
    public static final String TAG = RecommendFragment.class.getSimpleName();
    LinearLayout ll_root_contain;
    LinearLayout ll_list_contain;
    private RecommendScrollView mScrollContent;
    private ComicsRecommendResult mComicsRecommendResult;
    private AlertDialog dialog;
    private BaseAsyncTask updateRecommendTask;
    NetConnectView mNetConnectView;
    BaseAsyncTask mDiscoverTagSearchTask;

    /**
     * Full tag list from the last tag request; it is replaced as a whole and passed on to the tag
     * search result screen.
     */
    ArrayList<DiscoverTag> mDiscoverTags = new ArrayList<DiscoverTag>();
    /**
     * objType, objId and comicName describe the element with index 1 and decide what a click on
     * the large cover does.
     */
    private int objType = 0;
    private int objId = 0;
    private String comicName;

    /**
     * Runs when the tag list arrives, either from onResume when no tags are loaded yet or from
     * handler message 4.
     */
    BaseAsyncTask.CallBack mDiscoverTagRespnse = new BaseAsyncTask.CallBack() {
        @Override
        public BaseResponseMessage onCreate() {
            return new TagSearchResult();
        }

        @Override
        public void onResult(BaseResponseMessage result, String  messageId) {
            // Clearing the reference first marks the request as finished even when the result is
            // dropped below.
            mDiscoverTagSearchTask = null;
            // objId stays 0 until a recommendation is loaded, so tags arriving earlier are not
            // stored and cannot be matched.
            if (result != null && objId > 0) {
                TagSearchResult tagResult = (TagSearchResult) result;
                mDiscoverTags.clear();
                mDiscoverTags.addAll(tagResult.getTag_List());
                Logger.d(TAG, "mDiscoverTags size=" + mDiscoverTags.size());
                for (DiscoverTag tag : mDiscoverTags) {
                    // Matches by decimal text: objId 42 matches tag id "42" but not "042". If
                    // several tags match, the last one wins; if none match, mSearchTag keeps its
                    // old value.
                    if (tag.getTagId().equals("" + objId))
                        mSearchTag = tag;
                }
            }
        }
    };

    DiscoverTag mSearchTag;

    /**
     * Handles the books for the resolved tag after a click on the large cover.
     */
    BaseAsyncTask.CallBack mTagDetailSearchCallBack = new BaseAsyncTask.CallBack() {
        @Override
        public BaseResponseMessage onCreate() {
            return new DiscoverSearchResult();
        }

        @Override
        public void onResult(BaseResponseMessage result, String  messageId) {
            if(result != null){
                // An empty book list only shows a message and opens no screen.
                if(((DiscoverSearchResult)result).getBooks().size() == 0){
                    ToastShow.showMessage("\u8be5\u6807\u7b7e\u6682\u65e0\u6f2b\u753b");
                }else{
                    Intent intent = new Intent(getActivity(),TagSearchResultActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelableArrayList("comics", ((DiscoverSearchResult)result).getBooks());
                    bundle.putParcelableArrayList("tags", mDiscoverTags);
                    bundle.putSerializable("tag", mSearchTag);
                    // The result screen starts on page 0 and gets the total count from comic_num
                    // along with the first books.
                    bundle.putInt("page", 0);
                    bundle.putInt("num", ((DiscoverSearchResult)result).getComic_num());
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }else{
                if(result == null){
                    ToastShow.showMessage("\u83b7\u53d6\u6f2b\u753b\u5217\u8868\u5931\u8d25");
                }
            }
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are read back in onCreateView when the fragment is recreated.
        outState.putParcelable("recommends", mComicsRecommendResult);
        outState.putInt("scrollY", scrollY);
    }

    @Override
    public void onResume() {
        super.onResume();

        // lastUpdateTime is still 0 until a load succeeds, and updateRecommendTask is non-null
        // while one runs. Together they start a load only if none has succeeded and none is
        // pending.
        if (lastUpdateTime == 0 && updateRecommendTask == null)
             NetState.checkNetStateForHardWarn(getActivity(), mLoadTagNetCallBack);
        else
            if (mComicsRecommendResult != null) {
                // onPause set every slot's comic to null, so the comics are put back from the
                // cached result. Slots whose element is null or has an empty cover URL stay empty.
                for (int i = 0; i < items.size(); i++) {
                    RecommendItem item = items.get(i);
                    Element e = mComicsRecommendResult.getElements().get(i+1);
                    if (e == null || e.getComic().getCover_url().equals(""))
                        continue;

                    item.setComic(e.getComic());
                }
            }
        // The tag list is requested on each resume until one arrives, so a failed tag request is
        // retried on the next resume.
        if(mDiscoverTags.size() == 0){
            mDiscoverTagSearchTask = new BaseAsyncTask(mDiscoverTagRespnse);
            mDiscoverTagSearchTask.execute(new TagSearchRequest());

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The offset is read here because onSaveInstanceState may run after the view is gone.
        // initView scrolls back to it.
        scrollY=mScrollContent.getScrollH();
        for (int i = 0; i < items.size(); i++)
            items.get(i).setComic(null);

    }

    /**
     * Inflated once and reused: on a later onCreateView it is detached from its old parent,
     * because a view can have only one parent.
     */
    View view;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (view != null) {

            ((ViewGroup) view.getParent()).removeView(view);
        } else {
            view = View.inflate(getActivity(), R.layout.ncy_activity_recommend, null);
        }

        if (savedInstanceState != null) {
            mComicsRecommendResult = savedInstanceState.getParcelable("recommends");
            scrollY=savedInstanceState.getInt("scrollY");
        }
        initView(view);
        return view;
    }

    /**
     * 24 hours in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000.
     */
    private final long intervalTime = 1000 * 60 * 60 * 24;

    /**
     * Slots in the order the init methods add them (3 + 6 + 5 + 5 + 3 = 22). Slot i shows element
     * i+1 of the result, so this order must match the server's element order.
     */
    private List<RecommendItem> items = new ArrayList<RecommendItem>();

    /**
     * Gives each row a height from the screen width and that row's aspect ratio, plus spacing for
     * the title. With density 2 and width 1080: title 50, horizontal space 48, vertical space 16 +
     * 50 = 66, w = 1032. The large row is then (int)(1032 / 1.9) + 66 = 543 + 66 = 609 px.
     */
    private void initView(View v){
        float density=WorkInfo.getDisplayMetrics().density;
        int title_size =(int)(25*density);
        int h_space =(int)(24*density);
        int v_space =(int)(8*density);

        // The row height includes room for the section title as well as the vertical gap.
        v_space=v_space+title_size;
        int w = WorkInfo.getDisplayMetrics().widthPixels - h_space;

        View ll=v.findViewById(R.id.v_big_recommend);

        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int)(w/scale_big)+v_space));

        ll=v.findViewById(R.id.ll_top);
        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int)(w/scale_top)+v_space));


        ll=v.findViewById(R.id.ll_lastupdate_0);
        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int)(w/scale_last)+v_space));

        ll=v.findViewById(R.id.ll_lastupdate_1);
        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int)(w/scale_last)+v_space));

        ll=v.findViewById(R.id.ll_lastupdate_2);
        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int)(w/scale_last)+v_space));

        ll=v.findViewById(R.id.ll_youngm_0);
        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int)(w/scale_youngm)+v_space));

        ll=v.findViewById(R.id.ll_youngm_1);
        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int)(w/scale_youngm)+v_space));

        ll=v.findViewById(R.id.ll_youngw_0);
        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int)(w/scale_youngw)+v_space));

        ll=v.findViewById(R.id.ll_youngw_1);
        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int)(w/scale_youngw)+v_space));

        ll=v.findViewById(R.id.ll_light_0);
        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int)(w/scale_light)+v_space));


        // The list is cleared before refilling because initView runs again on every onCreateView
        // with the same reused view.
        items.clear();

        initBigAndTop(v);
        initLastUpdate(v);
        initYoungM(v);
        initYoungW(v);
        initLight(v);

         // The scroll view is looked up only after the rows are sized, and then restored to the
         // saved offset.
         mScrollContent = (RecommendScrollView) view.findViewById(R.id.sv_content);
        mScrollContent.scrollTo(0, scrollY);
    }

    /**
     * Width-to-height ratios per section. The last-update rows at 4.5 are flat: with w = 1032 they
     * get 229 + 66 = 295 px.
     */
    private final float scale_big = 1.9f;
    private final float scale_top = 1.8f;
    private final float scale_last = 4.5f;
    private final float scale_youngm = 1.8f;
    private final float scale_youngw = 1.8f;
    private final float scale_light = 1.8f;

    /**
     * Only the large slot gets a click listener here; the two top slots are only set up and
     * tagged.
     */
    private void initBigAndTop(View v){

        RecommendItem item = (RecommendItem)v.findViewById(R.id.v_big_recommend);
        item.init();
        item.iv_cover.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Type 1 opens the comic detail with objId as bookId. Type 3 runs a tag search
                // only once the tag list has resolved mSearchTag. Other types do nothing but log
                // the event.
                if(RecommendFragment.this.objType == 1){
                    Intent intent = new Intent(getActivity(),ComicDetailActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("bookId",objId+"");
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else if (objType == 3 && mSearchTag != null) {
                    BaseAsyncTask searchTask = new BaseAsyncTask(mTagDetailSearchCallBack);
                    DiscoverSearchRequest message  = new DiscoverSearchRequest();
                    message.setTag_id(  mSearchTag.getTagId());
                    searchTask.execute(message);

                }
                // Logs an analytics event whose id is the clicked cover view's tag as text, with
                // the comic name as its label.
                MobclickAgent.onEvent(v.getContext(), "" + v.getTag(), comicName);
            }
        });
        // Each slot's tag names its position, from Recommendation_01 to Recommendation_22 in list
        // order.
        item.setTag("Recommendation_01");
        items.add(item);

        item = (RecommendItem)v.findViewById(R.id.v_top_left);
        item.setTag("Recommendation_02");
        item.init();
        items.add(item);

        item = (RecommendItem)v.findViewById(R.id.v_top_right);
        item.setTag("Recommendation_03");
        item.init();
        items.add(item);
    }

    private void initLastUpdate(View v){
        RecommendItem item = (RecommendItem)v.findViewById(R.id.v_lastupdate_0_left);
        item.init();
        item.setTag("Recommendation_04");
        items.add(item);

        item = (RecommendItem)v.findViewById(R.id.v_lastupdate_0_right);
        item.init();
        item.setTag("Recommendation_05");
        items.add(item);

        item = (RecommendItem)v.findViewById(R.id.v_lastupdate_1_left);
        item.init();
        item.setTag("Recommendation_06");
        items.add(item);

        item = (RecommendItem)v.findViewById(R.id.v_lastupdate_1_right);
        item.init();
        item.setTag("Recommendation_07");
        items.add(item);

        item = (RecommendItem)v.findViewById(R.id.v_lastupdate_2_left);
        item.init();
        item.setTag("Recommendation_08");
        items.add(item);

        item = (RecommendItem)v.findViewById(R.id.v_lastupdate_2_right);
        item.init();
        item.setTag("Recommendation_09");
        items.add(item);

    }

    private void initYoungM(View v){
        RecommendItem item = (RecommendItem)v.findViewById(R.id.v_youngm_0_left);
        item.init();
        item.setTag("Recommendation_10");
        items.add(item);

        item = (RecommendItem)v.findViewById(R.id.v_youngm_0_right_top);
        item.init();
        item.setTag("Recommendation_11");
        items.add(item);

        item = (RecommendItem)v.findViewById(R.id.v_youngm_0_right_bottom);
        item.init();
        item.setTag("Recommendation_12");
        items.add(item);

        item = (RecommendItem)v.findViewById(R.id.v_youngm_1_left);
        item.init();
        item.setTag("Recommendation_13");
        items.add(item);

        item = (RecommendItem)v.findViewById(R.id.v_youngm_1_right);
        item.init();
        item.setTag("Recommendation_14");
        items.add(item);

    }

    private void initYoungW(View v){
        RecommendItem item = (RecommendItem)v.findViewById(R.id.v_youngw_0_left);
        item.init();
        item.setTag("Recommendation_15");
        items.add(item);

        item = (RecommendItem)v.findViewById(R.id.v_youngw_0_right_top);
        item.init();
        item.setTag("Recommendation_16");
        items.add(item);

        item = (RecommendItem)v.findViewById(R.id.v_youngw_0_right_bottom);
        item.init();
        item.setTag("Recommendation_17");
        items.add(item);

        item = (RecommendItem)v.findViewById(R.id.v_youngw_1_left);
        item.init();
        item.setTag("Recommendation_18");
        items.add(item);

        item = (RecommendItem)v.findViewById(R.id.v_youngw_1_right);
        item.init();
        item.setTag("Recommendation_19");
        items.add(item);

    }

    private void initLight(View v){
        RecommendItem item = (RecommendItem)v.findViewById(R.id.v_light_0_left);
        item.init();
        item.setTag("Recommendation_20");
        items.add(item);

        item = (RecommendItem)v.findViewById(R.id.v_light_0_right_top);
        item.init();
        item.setTag("Recommendation_21");
        items.add(item);

        item = (RecommendItem)v.findViewById(R.id.v_light_0_right_bottom);
        item.init();
        item.setTag("Recommendation_22");
        items.add(item);
    }

    /**
     * Also given to the reconnect view, so a retry from there goes through the same network check
     * and load.
     */
    NetState.INetCallBack mLoadTagNetCallBack  =new NetState.INetCallBack() {
        @Override
        public void onNoneNet() {
              showNetDisconnetFragment();
        }

        @Override
        public void onConfirm() {
            // The dialog is cancelable. It is dismissed in the result callback, which must run
            // after this assignment.
            dialog = RollProgressDialog.showNetDialog(
                    getActivity(), true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    // cancelling the dialog leaves the running request alone
                }
            });
            // Storing the task makes onResume skip a second load while this one is pending.
            updateRecommendTask = new BaseAsyncTask(mGetRecommendCallBack);
            updateRecommendTask.execute(new ComicsRecommend());

        }

        @Override
        public void onCancel() {

        }
    };

    BaseAsyncTask.CallBack mGetRecommendCallBack = new BaseAsyncTask.CallBack() {

        @Override
        public void onResult(BaseResponseMessage result, String  messageId) {
            if (dialog.isShowing())
                dialog.dismiss();
            if (result == null)
                showNetDisconnetFragment();
            else {
                // A result code of "0" counts as success; any other code is handled like no
                // network.
                if (result.getRes_code().equals("0")) {

                    hideNetDisconnetFragment();

                    mComicsRecommendResult = (ComicsRecommendResult) result;
                    for (int i = 0; i < items.size(); i++) {
                        RecommendItem item = items.get(i);
                        // Element 0 of the list is never shown; slot i takes element i+1.
                        Element e = mComicsRecommendResult.getElements().get(i+1);
                        if (e == null || e.getComic().getCover_url().equals(""))
                            continue;

                        item.setComic(e.getComic());
                        item.setComic(e.getComic());

                        // The element with index 1 defines the large cover's click target.
                        // comic_id must be a decimal integer for parseInt.
                        Comic comic = e.getComic();
                        if(e.getIndex() == 1){
                            objType = comic.getObjType();
                            objId = Integer.parseInt(comic.getComic_id());
                            comicName = comic.getComic_name();
                            if(objType == 3){
                                // Tag resolution runs through the handler, so the tag request
                                // starts from the handler's message queue and not inside this
                                // callback.
                                handler.sendEmptyMessage(4);
                            }
                        }
                    }
                    // Set only on success, so onResume keeps retrying the full load after
                    // failures.
                    lastUpdateTime = System.currentTimeMillis();
                } else
                    showNetDisconnetFragment();
            }
            // Cleared on every outcome, so onResume may start a new load after a failure.
            updateRecommendTask = null;
        }

        @Override
        public BaseResponseMessage onCreate() {
            return new ComicsRecommendResult();
        }
    };

    /**
     * Created on the thread that makes the fragment and handles only message 4.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 4:
                    // the big recommendation is a tag: load the tag list to resolve it
                    mDiscoverTagSearchTask = new BaseAsyncTask(mDiscoverTagRespnse);
                    mDiscoverTagSearchTask.execute(new TagSearchRequest());
                    break;
            }
        }

    };

    /**
     * Time of the last successful load; 0 means none yet.
     */
    long lastUpdateTime = 0;
    private int scrollY = 0;

    private void showNetDisconnetFragment(){
        // Left out while the tab is not shown (its fg_net_disconnect is gone); onResume loads again.
        if (!isAdded())
            return;
        // Removing the previous reconnect view first keeps at most one in the container.
        hideNetDisconnetFragment();
        mNetConnectView = new NetConnectView(mLoadTagNetCallBack);
       FragmentManager fragmentManager =  getFragmentManager();
      FragmentTransaction  transaction =   fragmentManager.beginTransaction();
        // Committing while allowing state loss avoids an exception if this runs after the activity
        // saved its state.
        transaction.add(R.id.fg_net_disconnect, mNetConnectView).commitAllowingStateLoss();
    }

    /**
     * Does nothing if no reconnect view was ever created or the fragment has no manager.
     */
    private void hideNetDisconnetFragment(){
        if(mNetConnectView != null && getFragmentManager() != null){
            FragmentManager fragmentManager =  getFragmentManager();
            FragmentTransaction  transaction =   fragmentManager.beginTransaction();
            transaction.remove(mNetConnectView).commitAllowingStateLoss();
        }
    }

}
