/*
 * Shows one announcement on its own page. show() creates the fragment, puts the announcement on it
 * and hands it to FragmentNavigator. onCreate then builds the scaler. onCreateView forces
 * portrait, locks the drawer closed, sets up the action bar with a back arrow, and fills the date,
 * type, title and body into the inflated layout. The body scrolls inside its own TextView. On API
 * 23 and later, scrolling down hides the top button and scrolling up shows it again; tapping the
 * button returns the body to its start.
 */
package com.alrivel.doweing.bulletin;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.fragment.FragmentNavigator;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.FNActionBar;
import com.alrivel.doweing.widget.ResponsiveScaler;

/**
 * 佈告欄宣告內容檢視
 * <p>
 * 顯示宣告的內容
 */
public class BulletinDetailFragment extends BaseFragment {
    private ResponsiveScaler styler;
    private Button topButton;
    private TextView dateView;
    private TextView typeView;
    private TextView titleView;
    private TextView contentView;

    /**
     * Set only by show() before the fragment is shown. A null value leaves every text view empty
     * instead of failing.
     */
    private Announcement bulletin;

    private View.OnClickListener topClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.btn_top: {
                    // Resets the body's own scroll offset, which the ScrollingMovementMethod set
                    // in onCreateView makes possible, so the text returns to its first line.
                    contentView.scrollTo(0, 0);
                }
                break;
            }
        }
    };

    /**
     * 開啟宣告內容檢視
     *
     * @param animated 切換至本頁載入動畫
     * @param bulletin 欲呈現的宣告格式資料
     */
    public static void show(boolean animated, Announcement bulletin) {
        BulletinDetailFragment fragment = new BulletinDetailFragment();
        // The announcement travels on the instance itself, and onCreateView reads it back from
        // this field.
        fragment.bulletin = bulletin;
        FragmentNavigator.getInstance().show(fragment, animated);
    }

    /**
     * 建立 UI 自適應設計物件
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here because onCreate runs before onCreateView, which scales the inflated layout
        // with this object.
        styler = new ResponsiveScaler(requireContext(), 1080, 1920, 0);
    }

    /**
     * 宣告內容創建方法
     *
     * <p>
     * 繼承自 Fragment 類別，會在 Fragment 創建元件的 UI 時會被呼叫
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Portrait is requested only when the activity is not already set to it.
        if (requireActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Locked closed so the side drawer cannot be opened over this page.
        getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        FNActionBar actionBar = getActionBar();
        actionBar.reset();
        actionBar.setCoverMode(false);
        actionBar.setAllowIndicatorShown(false);
        actionBar.setStartImage(R.drawable.btn_nav_arrow_left_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.start();
                BulletinDetailFragment.this.finish();
            }
        });
        actionBar.setTitleDefaultColor(getString(R.string.title_bulletin), Gravity.CENTER, null);
        actionBar.show();

        View view = inflater.inflate(R.layout.fragment_read_bulletin_board, container, false);
        // The whole inflated tree is scaled before the views are looked up, so every child already
        // has its adapted size.
        styler.scaleTree(view);

        // 取得各部件的物件實例
        dateView = view.findViewById(R.id.tv_date);
        typeView = view.findViewById(R.id.tv_type);
        titleView = view.findViewById(R.id.tv_title);
        contentView = view.findViewById(R.id.tv_content);
        topButton = view.findViewById(R.id.btn_top);

        // 設定部件的初始資料
        dateView.setText(bulletin != null ? bulletin.getDateText() : "");
        typeView.setText(bulletin != null ? Announcement.typeLabel(bulletin.getType()) : "");
        String title = bulletin != null ? bulletin.getTitle() : "";
        String content = bulletin != null ? bulletin.getBody() : "";
        titleView.setText(title);
        // A plain TextView does not scroll its own text without a movement method. Without this
        // line, the top button's scrollTo and the scroll listener would have nothing to act on.
        contentView.setMovementMethod(new ScrollingMovementMethod());
        contentView.setText(content);

        // 設定捲動監聽方法
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // setOnScrollChangeListener exists only from API 23. On older versions the top button
            // keeps whatever visibility the layout gives it.
            contentView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    // A positive delta means the body scrolled down. For example, scrollY 120
                    // after 80 gives 40, which hides the button. A zero or negative delta shows
                    // it.
                    topButton.setVisibility(scrollY - oldScrollY > 0 ? View.GONE : View.VISIBLE);
                }
            });
        }

        // 設定各元件的點擊監聽方法
        topButton.setOnClickListener(topClickListener);

        return view;
    }
}
