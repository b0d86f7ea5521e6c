/*
 * Shows a read-only profile of one member: avatar, full name, username, birthday, gender and
 * region. open stores the member on a new instance; onCreateView refreshes it, sets up the action
 * bar, inflates and scales the layout, then hands the member to bindMemberInfo, which turns the
 * raw values into display text.
 */
package com.alrivel.doweing.fragment;

import android.graphics.Path;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.model2.Picture;
import com.alrivel.doweing.model2.UserLocation;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.FNActionBar;
import com.alrivel.doweing.widget.FNCropImageView;
import com.alrivel.doweing.widget.ResponsiveScaler;

/**
 * Show user information
 */

public class MemberInfoFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Built in onCreate with fixed arguments and applied to the inflated tree in onCreateView.
     */
    private ResponsiveScaler scaler;

    /**
     * Set only by open(); it is null when the system recreates the fragment.
     */
    private UserLocation memberInfo;

    private FNCropImageView avatarView;
    private TextView fullNameText;
    private TextView usernameText;
    private TextView birthdayText;
    private TextView genderText;
    private TextView regionText;

    private ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();

    /**
     * Converts raw member fields to display text; a null member binds nothing and leaves the
     * layout's own text. Region maps en_US, zh_TW and zh_CN to localized names, shows any other
     * value as it is, and turns null into an empty string; gender does the same with "1" and "2".
     */
    private void bindMemberInfo(UserLocation m) {
        if (m != null) {
            String fullName;
            String username;
            String birthday;
            String region;
            String gender;

            Picture cp = m.getPicture();
            fullName = m.getName();
            username = m.getUsername();
            birthday = m.getBirthday();
            region = m.getLocale();
            gender = m.getGender();

            if (region == null) {
                region = "";
            } else if (region.equals("en_US")) {
                region = getString(R.string.title_region_us_type);
            } else if (region.equals("zh_TW")) {
                region = getString(R.string.title_region_tw_type);
            } else if (region.equals("zh_CN")) {
                region = getString(R.string.title_region_cn_type);
            }

            if (gender == null) {
                gender = "";
            } else if (gender.equals("1")) {
                gender = getString(R.string.person_gender_male);
            } else if (gender.equals("2")) {
                gender = getString(R.string.person_gender_female);
            }

            // Falls back to the username when there is no full name, then to an empty string; a
            // member with a null name and username "sam" shows "sam" in both fields.
            fullNameText.setText(fullName == null ? (username == null ? "" : username) : fullName);
            usernameText.setText(username == null ? "" : username);
            birthdayText.setText(birthday == null ? "" : birthday);
            regionText.setText(region);
            genderText.setText(gender);

            // Uses the guest placeholder when there is no picture or the loader cannot display it.
            if (cp != null) {
                if (!imageLoader.displayFile(cp, avatarView)) {
                    avatarView.setImageResource(R.drawable.group_avatar_guest);
                }
            } else {
                avatarView.setImageResource(R.drawable.group_avatar_guest);
            }
        }
    }

    /**
     * Hands the member straight to the instance without arguments, so it is not kept if the system
     * recreates the fragment.
     */
    public static void open(boolean animate, UserLocation memberInfo) {
        final MemberInfoFragment fragment = new MemberInfoFragment();
        fragment.memberInfo = memberInfo;
        FragmentNavigator.getInstance().show(fragment, animate);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scaler = new ResponsiveScaler(requireContext(), 1080, 1920, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Skips the refresh when memberInfo is null, as after recreation; bindMemberInfo then
        // leaves the views as inflated.
        if (memberInfo != null) {
            memberInfo.refresh();
        }

        FNActionBar bar = getActionBar();
        bar.reset();
        bar.setCoverMode(false);
        bar.setAllowIndicatorShown(false);
        bar.setTitleDefaultColor(getString(R.string.person_info_title), Gravity.CENTER, null);
        bar.setStartImage(R.drawable.btn_nav_x_close_black, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.start();
                finish();
            }
        });

        bar.show();

        View view = inflater.inflate(R.layout.fragment_member_info, container, false);
        scaler.scaleTree(view);
        avatarView = (FNCropImageView) view.findViewById(R.id.img_avater);
        fullNameText = (TextView) view.findViewById(R.id.txt_full_name);
        usernameText = (TextView) view.findViewById(R.id.txt_username);
        birthdayText = (TextView) view.findViewById(R.id.txt_birthday);
        genderText = (TextView) view.findViewById(R.id.txt_gender);
        regionText = (TextView) view.findViewById(R.id.txt_region);

        avatarView.setCircleCrop(0.5f, 0.5f, 0.5f, Path.Direction.CW);

        // Binds only after every view is found, since bindMemberInfo writes to all of them.
        bindMemberInfo(memberInfo);

        return view;
    }
}
