package com.mimelor.eys;

import android.os.Bundle;

abstract public class MimelorHomeBaseActivity extends MimelorSlidingBaseActivity
{
    public MimelorHomeBaseActivity(int mTitleRes)
    {
        super(mTitleRes);

    }




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * MimelorHomeActivity calls loadingFinished itself from onCreate, once its layout is set.
     */
    protected abstract void loadingStarted();

    protected abstract void loadingFinished(Boolean finished);




}
