/*
 * Shows a static contact screen from the connect_with_us_vietrf layout. It sets only the title and
 * reports the screen view to tracking on start. Its click and request-complete callbacks are
 * empty. onStartRequest shows the loading view, but nothing in this class starts a request.
 */
package com.mimelor.eys.fragments;

import android.view.View;

import com.mimelor.SRequest;
import com.mimelor.eys.R;
import com.mimelor.utils.TrackingUtils;

public class ContactUsFragmentVietRF extends MimelorFragment implements View.OnClickListener, SRequest.AsyncTaskListner {

    /**
     * this contructor will pass the layout resource to parent
     */
    public ContactUsFragmentVietRF(){
        // The base fragment receives the layout resource to use for this screen.
        super(R.layout.connect_with_us_vietrf);
    }
    
    
    @Override
    protected void onChangeLocation() {
        super.onChangeLocation();    
    }

    @Override
    protected void loadView() {
        
    }

    @Override
    protected boolean shouldLoadDatabaseIfRequired() {
        return true;
    }

    @Override
    protected void initializeView() {
        setTitle("Contact us");
    }

    @Override
    protected boolean shouldUpdateContent() {
        return false;
    }

    @Override
    protected boolean updateContentInBackground() {
        return false;
    }

    @Override
    protected void refreshView() {
        
    }

    @Override
    protected void loadContentInBackground() {
        
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * report screen view to tracking
     */
    @Override
    public void onStart() {
        super.onStart();
        
        try{
            // Tracking errors are swallowed so that starting the screen continues even if
            // reporting fails.
            TrackingUtils.trackViewName(getActivity(), "Contact Us");
        } catch(Exception ex){
            
        }
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.mimelor.SRequest.AsyncTaskListner#onStartRequest()
     */
    @Override
    public void onStartRequest() {
        showLoadingView();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.mimelor.SRequest.AsyncTaskListner#onCompleteRequest(com.mimelor.SRequest.Response)
     */
    @Override
    public void onCompleteRequest(SRequest.Response result) {

    }

    
}
