/*
 * Base for the sliding-menu screens: it sets up the action bar with a custom view holding left and
 * right menu buttons, and a SlidingMenu with a LeftMenuView behind the content and a RightMenuView
 * as the secondary menu. onCreate either creates these two fragments or, after recreation, finds
 * the ones the fragment manager restored, so subclasses can use mLeftMenuView and mRightMenuView
 * once super.onCreate returns. The buttons, the home item and toggleRightMenu open and close the
 * two menus, and setActionBarLogoVisibility switches the custom bar between its logo and a text
 * title.
 */
package com.mimelor.eys;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;
import com.mimelor.utils.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MimelorSlidingBaseActivity extends SlidingFragmentActivity implements View.OnClickListener
{

    private Logger LOG = LoggerFactory.getLogger("Sliding Base Activity");
    private int mTitleRes;
    protected LeftMenuView mLeftMenuView;
    protected RightMenuView mRightMenuView;
    protected RelativeLayout bar;

    public MimelorSlidingBaseActivity(int mTitleRes)
    {
        super();
        this.mTitleRes = mTitleRes;
    }

    @Override
    @SuppressLint("InflateParams")
    public void onCreate(Bundle savedInstanceState)
    {
        LOG.info("On Create");
        super.onCreate(savedInstanceState);
        // The window features are requested here, before any content view is set; Android requires
        // that order, and the subclass sets its layout only after this returns.
        if (Build.VERSION.SDK_INT >= 11)
        {

            getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
            requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
            // On API 11 and later the bar is hidden here and shown again after setTitle; on older
            // versions it only gets a solid background colour instead.
            requestWindowFeature((long) Window.FEATURE_ACTION_BAR_OVERLAY);
            this.getSupportActionBar().hide();
        }
        else
        {
            requestWindowFeature((long) Window.FEATURE_ACTION_BAR);
            getSupportActionBar().setBackgroundDrawable(
                    new ColorDrawable(getResources().getColor(R.color.action_bar_end_color)));

        }

        setTitle(mTitleRes);
        getSupportActionBar().show();

        //Action bar change
        this.getSupportActionBar().setDisplayShowTitleEnabled(false);
        this.getSupportActionBar().setDisplayShowHomeEnabled(false);
        this.getSupportActionBar().setDisplayShowCustomEnabled(true);


        SlidingMenu sm = getSlidingMenu();

        sm.setShadowWidthRes(R.dimen.shadow_width);
        sm.setShadowDrawable(R.drawable.shadow);

        sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        sm.setFadeDegree(0.35f);
        // The base mode; MimelorHomeActivity switches it per screen.
        sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        // LEFT_RIGHT enables both sides: the behind view set below is the left menu and the
        // secondary menu is the right one.
        sm.setMode(SlidingMenu.LEFT_RIGHT);


        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);


        LayoutInflater inflater = (LayoutInflater) getSystemService (Context.LAYOUT_INFLATER_SERVICE);

        bar = null;
        // Inflated with no parent, then handed to setCustomView, which attaches it to the action
        // bar.
        bar = (RelativeLayout)inflater.inflate(R.layout.actionbar_custom_view, null);


        //Add Buttons
        ImageButton btn  = (ImageButton)bar.findViewById(R.id.actionbar_left_menu_btn);
        btn.setOnClickListener(this);
        btn  = (ImageButton)bar.findViewById(R.id.actionbar_right_menu_btn);
        btn.setOnClickListener(this);


        getSupportActionBar().setCustomView(bar);
        setBehindContentView(R.layout.menu_frame_left);
        sm.setSecondaryMenu(R.layout.menu_frame_right);


        // On a fresh start both menu fragments are added in one transaction. After recreation the
        // fragment manager has already restored them, so they are looked up by container id
        // instead of adding duplicates.
        if (savedInstanceState == null)
        {
            FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
            mLeftMenuView = new LeftMenuView();
            t.replace(R.id.menu_frame_left, mLeftMenuView);

            mRightMenuView = new RightMenuView();

            t.replace(R.id.menu_frame_right, mRightMenuView);


            t.commit();

        } else {

            mLeftMenuView = (LeftMenuView) this
                    .getSupportFragmentManager().findFragmentById(R.id.menu_frame_left);
            mRightMenuView = (RightMenuView) this
                    .getSupportFragmentManager().findFragmentById(R.id.menu_frame_right);
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        LOG.info("On item selected");
        boolean result;
        switch (item.getItemId())
        {

            // The home item opens or closes the left menu.
            case android.R.id.home:
                toggle();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;

    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden before either menu slides in, so it does not cover the menu.
        Utils.hideKeyboard(this);
        if (v.getId() == R.id.actionbar_left_menu_btn){
            LOG.debug("on left menu click");
            toggle();
        }else if(v.getId() == R.id.actionbar_right_menu_btn){
            LOG.debug("on right menu click");
            toggleRightMenu();
        }

    }

    public void toggleRightMenu()
    {
        LOG.info("Toggle Right Menu");
        // If the right menu is open it is closed back to the content; otherwise it is opened.
        if (getSlidingMenu().isSecondaryMenuShowing())getSlidingMenu().showContent();
        else
            getSlidingMenu().showSecondaryMenu();
    }

    public void setActionBarLogoVisibility(boolean visible){
        LOG.debug("setActionBarLogo isVisible: " + visible);
        // With the logo hidden, this shows an empty title.
        this.setActionBarLogoVisibility(visible, "");
    }

    public void setActionBarLogoVisibility(boolean visible, String title){
        LOG.debug("isVisibile: " + visible + ", title: " +title);


        if (bar != null){
            ImageView iv = (ImageView)bar.findViewById(R.id.actionBarTitleImageView);
            TextView tvTitle = ((TextView)bar.findViewById(R.id.actionBarTitleTextView));

            // INVISIBLE keeps the hidden view's space, so the bar layout does not shift. The title
            // text is only set when the logo is hidden. Nothing happens if the custom bar is not
            // yet inflated.
            if(visible){
                iv.setVisibility(View.VISIBLE);
                tvTitle.setVisibility(View.INVISIBLE);
            }else{
                iv.setVisibility(View.INVISIBLE);
                tvTitle.setVisibility(View.VISIBLE);
                tvTitle.setText(title);

            }

        }
    }

}
