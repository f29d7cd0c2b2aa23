/*
 * Shows two pages, a card page and an account page, in a pager that cannot be swiped, so only the
 * two header buttons change the page. initializeView wires both buttons to onClick and attaches an
 * adapter that builds the page fragments. onClick marks the pressed button as selected, makes the
 * other transparent and moves the pager to index 0 or 1. Of the base-class hooks, only
 * updateContentInBackground does work: it asks the client data manager to refresh user details.
 */
package com.mimelor.eys.fragments;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;
import android.widget.Button;

import com.mimelor.eys.R;
import com.mimelor.utils.ButtonPlus;
import com.mimelor.utils.Utils;
import com.mimelor.utils.ViewPagerCustom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RewardsMemberFragment extends MimelorFragment implements View.OnClickListener {

    private Logger LOG = LoggerFactory.getLogger(getClass());

    private ButtonPlus btnMyCard;
    private ButtonPlus btnMyAccount;

    private ViewPagerCustom mViewPager;

    private RewardsMemberPageAdapter mPageAdapter;


    public RewardsMemberFragment() {
        super(R.layout.rewards_member);
    }

    @Override
    protected void initializeView() {
        // Any failure while setting the root background is only logged, so the buttons and pager
        // are still set up.
        try{
            getView().getRootView().setBackgroundColor(getResources().getColor(R.color.general_bg));
        }catch (Exception e) {
            Utils.printException(e, LOG);
        }
        btnMyCard = (ButtonPlus) getView().findViewById(R.id.btnRewardsMyCard);
        btnMyAccount = (ButtonPlus) getView().findViewById(R.id.btnRewardsMyAccount);
        btnMyCard.setOnClickListener(this);
        btnMyAccount.setOnClickListener(this);
        
        mViewPager = (ViewPagerCustom) getView().findViewById(R.id.vipRewardsMember);
        // With swiping off, the pager never changes page on its own, so the button highlight and
        // the visible page stay in step.
        mViewPager.setPagingEnabled(false);

        // The pages are kept in the fragment manager that holds this fragment, not in a child
        // manager.
        mPageAdapter = new RewardsMemberPageAdapter(getFragmentManager());

        mViewPager.setAdapter(mPageAdapter);
    }

    @Override
    protected boolean shouldLoadDatabaseIfRequired() {
        return false;
    }

    @Override
    protected void loadContentInBackground() {

    }

    @Override
    protected void loadView() {

    }

    @Override
    protected boolean shouldUpdateContent() {
        return true;
    }

    @Override
    protected boolean updateContentInBackground() {
        // The null listener means no callback comes back. The method returns false whether or not
        // the request succeeds.
        getClientDataManager().requestUpdateUserDetails(getActivity(), null);
        return false;
    }

    @Override
    protected void refreshView() {

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results reach the base class handling. Cancelled or other result codes
        // stop here.
        if(resultCode == Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        if(v == btnMyCard) {
            v.setEnabled(false);
            btnMyCard.setEnabled(true);
            v.setBackgroundColor(getResources().getColor(R.color.selected_my_coupons_btn_color));
            ((Button) v).setTextColor(getResources().getColor(R.color.white));
            btnMyAccount.setBackgroundColor(getResources().getColor(R.color.transparent));
            btnMyAccount.setTextColor(getResources().getColor(R.color.white));
            // Index 0 is the card page in the adapter's getItem, and index 1, used below, is the
            // account page.
            mViewPager.setCurrentItem(0, true);
        }else if(v == btnMyAccount) {
            v.setEnabled(false);
            btnMyAccount.setEnabled(true);
            v.setBackgroundColor(getResources().getColor(R.color.selected_my_coupons_btn_color));
            ((Button) v).setTextColor(getResources().getColor(R.color.white));
            btnMyCard.setBackgroundColor(getResources().getColor(R.color.transparent));
            btnMyCard.setTextColor(getResources().getColor(R.color.white));
            mViewPager.setCurrentItem(1, true);
        }
    }

    /**
     * Creates a new page fragment each time getItem is called, which the state adapter may do
     * again after it destroys a page. getCount returns 2, which matches the two switch cases, so
     * the null default is never returned for a valid position.
     */
    private class RewardsMemberPageAdapter extends FragmentStatePagerAdapter {
        public RewardsMemberPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new RewardsMyCardFragment();
                    break;
                case 1:
                    fragment = new RewardsMyAccountFragment();
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }


}
