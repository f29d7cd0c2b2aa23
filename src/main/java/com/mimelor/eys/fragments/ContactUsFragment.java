/*
 * Builds a contact form screen. initializeView finds the views and fills name, email and phone
 * from the client data manager. It also sets up the enquiry category spinner and shows a
 * description parsed from a server default JSON. Pressing submit runs attempToSubmit, which checks
 * the fields in a fixed order and either shows an alert naming the first problem or, when online,
 * starts a contact request. The pending task in mAuthTask blocks further submits until
 * onCompleteRequest clears it; on success a thank-you dialog leads to the home screen, otherwise
 * the response is shown in an alert.
 */
package com.mimelor.eys.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mimelor.SRequest;
import com.mimelor.eys.Constants;
import com.mimelor.eys.R;
import com.mimelor.eys.MimelorHomeActivity;
import com.mimelor.model.SLocation;
import com.mimelor.utils.TrackingUtils;
import com.mimelor.utils.Utils;

import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Screen shows contact us form
 * 
 */
public class ContactUsFragment extends MimelorFragment implements View.OnClickListener, SRequest.AsyncTaskListner {

    private Logger LOG = LoggerFactory.getLogger(getClass());

    /**
     * Argument key for an int index into the enquiry category list to preselect; read in
     * initializeView and ignored when outside the list's bounds.
     */
    public static final String ENQUIRY_SELECTED_INDEX = "ContactUsFragment:EnquirySelectedIndex";

    private EditText mNameTextView;
    private EditText mEmailTextView;
    private EditText mMobileTextView;
    private EditText mEnquiryTextView;
    private EditText mDetailTextView;
    private TextView mMandatory;
    private Button mSubmitBtn;
    private TextView mContactUsDescription;
    
    /**
     * Pending contact request; while non-null, attempToSubmit does nothing. It is cleared in
     * onCompleteRequest and in onDestroy.
     */
    private SRequest.AsyncTask mAuthTask;

    /**
     * Field values are captured at submit time, so the request carries the text as it was when the
     * button was pressed.
     */
    private String mName;
    private String mEmail;
    private String mEnquiry;
    private String mDetail;
    private String mMobile;
    /**
     * Help line number taken from the contact info JSON; it is dialed when the description is
     * tapped and is null if the JSON has no contactNo.
     */
    private String mHelpLinePhoneNo;
    
    private Spinner mEnquirySpinner;

    /**
     * Preselected enquiry index from the arguments, or -1. The spinner's selection listener reads
     * it. While it is -1, a selection moves focus to the details field. Otherwise focus goes to
     * the name field and the value is reset to -1, so only the first selection after a
     * preselection is treated differently.
     */
    private int mEnquiryIndex = -1;

    /**
     * this contructor will pass the layout resource to parent
     */
    public ContactUsFragment(){
        super(R.layout.contact_us);
    }
    
    /**
     * Runs only when no request is pending. Checks stop at the first failing field in this order:
     * name, email present, email containing both '@' and '.', mobile present, mobile of at least 8
     * characters, a category other than position 0, then details. For example, a 7-character
     * mobile number gives the valid-information message with the invalid phone label substituted.
     */
    private void attempToSubmit(){
        
        if (mAuthTask == null) {
            mName = mNameTextView.getText().toString();
            mEmail = mEmailTextView.getText().toString();
            mEnquiry = mEnquirySpinner.getSelectedItem().toString();
            mDetail = mDetailTextView.getText().toString();
            mMobile = mMobileTextView.getText().toString();

            // Starts true so that every failing check falls through to the alert; only the final
            // else clears it.
            boolean cancel = true;
            String strRequiredText = Constants.Defaults.MSG_COMPLETE_ALL_MANDATORY_FIELDS.getValue(getActivity());
            String popupTitle = Constants.Defaults.APP_NAME.getValue(getActivity());

            String popupMessage = "";

            // When name, details and email are all empty, one generic mandatory-fields message is
            // shown instead of naming a single field.
            if (TextUtils.isEmpty(mName) && TextUtils.isEmpty(mDetail) && TextUtils.isEmpty(mEmail)) {
                popupMessage = strRequiredText;
                cancel = true;
            } else {
                
                String message = "";
                
                if (TextUtils.isEmpty(mName)) {
                    message = Constants.Defaults.MSG_PROVIDE_INFORMATION.getValue(getActivity());
                    // Message templates hold a ***fieldname*** placeholder that is replaced with a
                    // localized field label.
                    popupMessage = message.replace("***fieldname***", getString(R.string.name_text));
                } else if(TextUtils.isEmpty(mEmail)){
                    message = Constants.Defaults.MSG_ENTER_INFORMATION.getValue(getActivity());
                    popupMessage = message.replace("***fieldname***", getString(R.string.your_password_text));
                } else if(!mEmail.contains("@")|| !mEmail.contains(".")) {
                    message  = Constants.Defaults.MSG_PROVIDE_VALID_INFORMATION.getValue(getActivity());
                    popupMessage = message.replace("***fieldname***", getString(R.string.email_format_text));
                } else if(TextUtils.isEmpty(mMobile)) {
                    message = Constants.Defaults.MSG_PROVIDE_INFORMATION.getValue(getActivity());
                    popupMessage = message.replace("***fieldname***", getString(R.string.phone_number_text));
                } else if(mMobile.length()<8){
                    message = Constants.Defaults.MSG_ENTER_VALID_INFORMATION.getValue(getActivity());
                    popupMessage = message.replace("***fieldname***", getString(R.string.invalid_phone_number_text));
                } else if (TextUtils.isEmpty(mEnquiry)||mEnquirySpinner.getSelectedItemPosition() == 0) {
                    message = Constants.Defaults.MSG_FILL_FIELD_NAME.getValue(getActivity());
                    popupMessage = message.replace("***fieldname***", getString(R.string.enquiry_field_text));
                } else if (TextUtils.isEmpty(mDetail)) {
                    message = Constants.Defaults.MSG_FILL_FIELD_NAME.getValue(getActivity());
                    popupMessage = message.replace("***fieldname***", getString(R.string.details_field_text));
                }  else {
                    cancel = false;
                }
                
            }

            if (cancel) {
                Utils.showAlertDialog(false, getActivity(), popupTitle, popupMessage, null);
            } else {

                // The network check shows its own alert when offline; the request is built only
                // when it returns true.
                if (Utils.showAlertIfNoInternet(getActivity())) {
                        hideKeyboard();
                        Integer locationId = -1;
                        
                        // Scans the locations for the first non-null entry with a non-negative id.
                        List<SLocation> lstLocations = getClientDataManager().getAllLocations(getActivity());
                        for(int i=0;i<lstLocations.size();i++){
                            if(lstLocations.get(i) != null && lstLocations.get(i).getId()>-1){
                                locationId = lstLocations.get(i).getId();
                                break;
                            }
                        }
                        
                        // The returned task is stored so that further taps are ignored until the
                        // response arrives; this fragment receives onStartRequest and
                        // onCompleteRequest as the listener.
                        mAuthTask = getClientDataManager().requestContactUs(getActivity(), mName, mName, mEmail, mEnquiry, mDetail,
                                mMobile,0, this);
                }
            }
            
        }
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
        
        // Background and title setup is wrapped so that a failure here is logged and the rest of
        // the view is still set up.
        try {
            getView().getRootView().setBackgroundColor(getResources().getColor(R.color.tring313_listing_bg));
            setTitle("Contact Us");
        } catch (Exception e) {
            Utils.printException(e, LOG);
        }

        
        mContactUsDescription = (TextView) getView().findViewById(R.id.contactUsDescription);
        
        
        String contactDescription;
        
        // The server default is read as a flat JSON object with string values under the keys desc
        // and contactNo.
        String contactUsInfoJson = getClientDataManager().getServerDefault(getActivity(), "CONTACT_US_INFO");
        
        // A null value or one shorter than 5 characters is treated as absent and replaced by a
        // built-in JSON with the same two keys.
        if (contactUsInfoJson==null || contactUsInfoJson.length() < 5) {
            contactUsInfoJson = "{\"desc\": \"If you have any questions or need help with your account, please call us at 1800 555 0199 or fill out the form below.\",\"contactNo\":\"1800 555 0199\"}";
        } 
        
        try{
            Gson gson = new Gson();

            HashMap<String, String> contactUsInfo = gson.fromJson(contactUsInfoJson, new TypeToken<HashMap<String, String>>() {
            }.getType());

            contactDescription = contactUsInfo.get("desc");
            mHelpLinePhoneNo = contactUsInfo.get("contactNo");

            if (contactDescription!=null) {
                if (mHelpLinePhoneNo != null) {
                    // Every occurrence of the phone number in the description is wrapped in an
                    // HTML font tag with a fixed color, and the text is then rendered with
                    // Html.fromHtml.
                    String phoneNoString = String.format("<font color='#D91F2C'>%s</font>", mHelpLinePhoneNo);

                    contactDescription = Utils.replaceAllPatren(contactDescription, mHelpLinePhoneNo, phoneNoString);
                    
                }

                mContactUsDescription.setText(Html.fromHtml(contactDescription));
            }
            
            // The tap-to-dial listener is set only if the JSON parsing above did not throw.
            mContactUsDescription.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Utils.dialPhone(getActivity(), mHelpLinePhoneNo);
                }
            });

        }catch(Exception ex){
                    
        }
        

        mNameTextView = (EditText) getView().findViewById(R.id.nameEditText);
        mEmailTextView = (EditText) getView().findViewById(R.id.edContactUsEmail);
        mMobileTextView = (EditText) getView().findViewById(R.id.edContactUsMobile);
         
        mEnquiryTextView = (EditText) getView().findViewById(R.id.enquiryEditText);
        mDetailTextView = (EditText) getView().findViewById(R.id.detailEditText);
        mMandatory = (TextView) getView().findViewById(R.id.tvContactUsMandatoryFields);

        mSubmitBtn = (Button) getView().findViewById(R.id.btnContactUsSubmit);
        mSubmitBtn.setOnClickListener(this);

        mEnquirySpinner = (Spinner) getView().findViewById(R.id.spinnerEnquiry);
        // Touching the spinner moves focus to the enquiry text field; returning false lets the
        // spinner still handle the touch and open.
        mEnquirySpinner.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(!mEnquiryTextView.isFocused()){
                    mEnquiryTextView.requestFocus();
                }
                return false;
            }
        });
        
        mEnquirySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(mEnquiryIndex==-1){
                    mDetailTextView.requestFocus();
                } else {
                    mNameTextView.requestFocus();
                    mEnquiryIndex = -1;
                }
                
                
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                
            }
        });
        
        // Category labels; index 0 is the prompt entry that attempToSubmit rejects.
        final String[] arrOutlets = new String[] { "Select Category", "Order related", "Product recommendation", "Gift recommendation",
                "I'm a supplier", "Sponsorship", "Others" };

        // The anonymous subclass makes the closed spinner's view transparent, overriding the white
        // background that SpinnerAdapter.getCustomView sets.
        SpinnerAdapter outletSpinnerAdapter = new SpinnerAdapter(getActivity(), R.layout.spinner_item, arrOutlets) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                view.setBackgroundColor(getResources().getColor(R.color.transparent));
                return view;
            }
        };

        mEnquirySpinner.setAdapter(outletSpinnerAdapter);

        // Resets to the prompt before any preselected index from the arguments is applied.
        mEnquirySpinner.setSelection(0);

        // getArguments() is used without a null check, so this fragment expects to be given an
        // arguments bundle.
        if (getArguments().containsKey(ContactUsFragment.ENQUIRY_SELECTED_INDEX)) {

            mEnquiryIndex = getArguments().getInt(ContactUsFragment.ENQUIRY_SELECTED_INDEX);
            if (mEnquiryIndex > -1 && mEnquiryIndex < arrOutlets.length) {
                mEnquirySpinner.setSelection(mEnquiryIndex);
            }
        }

        // Prefills the contact fields from stored profile data, then places focus in the details
        // field.
        mNameTextView.setText(getClientDataManager().getFullName(getActivity()));
        mEmailTextView.setText(getClientDataManager().getEmail(getActivity()));
        mMobileTextView.setText(getClientDataManager().getPhoneNo(getActivity()));
        
        mDetailTextView.requestFocus();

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
        if (v == mSubmitBtn) {
            attempToSubmit();
        }

    }

    @Override
    public void onDestroy() {
        // Cancels any in-flight contact request and drops the reference before the base teardown.
        if (mAuthTask != null) {
            mAuthTask.cancel(true);
        }
        mAuthTask = null;
        super.onDestroy();
    }

    /**
     * report screen view to tracking
     */
    @Override
    public void onStart() {
        super.onStart();
        
        try{
            // Tracking failures are swallowed so they cannot stop the screen from starting.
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
        // The loading view stays up while the contact request runs and is hidden in
        // onCompleteRequest.
        showLoadingView();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.mimelor.SRequest.AsyncTaskListner#onCompleteRequest(com.mimelor.SRequest.Response)
     */
    @Override
    public void onCompleteRequest(SRequest.Response result) {

        hideLoadingView();
        // The pending task is cleared before the outcome is checked, so a new submit is allowed
        // after either success or failure.
        mAuthTask = null;
        // A null result, or one without success, goes to the generic alert together with the
        // response.
        if (result != null && result.success) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.thank_you_text));
            // A centered custom TextView is used as the dialog body for the thank-you message.
            TextView tvMessage = new TextView(getActivity());
            tvMessage.setText(Constants.Defaults.CONTACT_US_MSG.getValue(getActivity()));
            tvMessage.setGravity(Gravity.CENTER_HORIZONTAL);
            tvMessage.setTextSize(18);
            
            builder.setView(tvMessage);
            builder.setPositiveButton(getString(R.string.ok_text), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    // OK leaves the form by opening the home screen on the featured menu.
                    MimelorHomeActivity.fireHomeScreenIntent(getActivity(), Constants.MenuType.FEATURED, null);
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();

        } else {

            Utils.showAlertDialog(getActivity(), result);

        }
    }

    /**
     * Custom adapter for the enquiry spinner
     * 
     */
    private class SpinnerAdapter extends ArrayAdapter<String> {
        /**
         * Keeps the context for inflating rows and the label array used to fill them by position.
         */
        private Context mContext;
        private String[] arrOutlets;

        public SpinnerAdapter(Context context, int textViewResourceId, String[] arrOutlets) {
            super(context, textViewResourceId, arrOutlets);
            this.mContext = context;
            this.arrOutlets = arrOutlets;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            return getCustomView(position, convertView, parent, true);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {

            return getCustomView(position, convertView, parent, false);
        }

        /**
         * Inflates a fresh spinner_item row on every call without reusing convertView. For the
         * closed spinner view (isGetView true), the row gets a white background and its divider is
         * hidden; drop-down rows keep the layout's divider.
         */
        public View getCustomView(int position, View convertView, ViewGroup parent, boolean isGetView) {

            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout llContainers = (LinearLayout) inflater.inflate(R.layout.spinner_item, parent, false);
            TextView tvOutletName = (TextView) llContainers.findViewById(R.id.tvSpinnerItem);
            tvOutletName.setText(arrOutlets[position]);
            if(isGetView){
                llContainers.setBackgroundResource(R.color.white);
                FrameLayout flSpinnerDivider = (FrameLayout) llContainers.findViewById(R.id.flSpinnerDivider);
                flSpinnerDivider.setVisibility(View.GONE);
            }

            return llContainers;
        }

    }
    
}
