/*
 * Lets a signed-in user view and edit their profile and profile photo. loadView fills the form
 * from the client data manager, and the submit button runs attemptUpdateProfile, which checks the
 * fields and sends one update request with this fragment as the listener. When that request
 * succeeds, onCompleteRequest first sends a notification-preference update if the checkbox differs
 * from the stored setting, then shows the success dialog. A separate photo path offers gallery or
 * camera and keeps the chosen file in strCurrentPhotoPath across the activity round trip.
 * setPicture then decodes, crops, rotates and uploads that file and shows the returned image URL.
 */
package com.mimelor.eys.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.mimelor.SClientManager;
import com.mimelor.SRequest.AsyncTask;
import com.mimelor.SRequest.AsyncTaskListner;
import com.mimelor.SRequest.Response;
import com.mimelor.eys.Constants;
import com.mimelor.eys.Constants.MenuType;
import com.mimelor.eys.R;
import com.mimelor.eys.MimelorHomeActivity;
import com.mimelor.eys.models.AlbumStorageDirFactory;
import com.mimelor.eys.models.BaseAlbumDirFactory;
import com.mimelor.eys.models.FroyoAlbumDirFactory;
import com.mimelor.model.SUser;
import com.mimelor.model.SUser.AccountType;
import com.mimelor.model.SUser.Gender;
import com.mimelor.model.SUser.MembershipInfo;
import com.mimelor.model.SUser.Preference;
import com.mimelor.model.SUser.PreferenceStatus;
import com.mimelor.utils.EditTextPlus;
import com.mimelor.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditProfileFragment extends MimelorFragment implements OnClickListener, AsyncTaskListner, OnCheckedChangeListener {

    private Logger LOG = LoggerFactory.getLogger(getClass());

    private final float PROFILE_IMAGE_SCALE = 0.390625F;
    private final float BARCODE_IMAGE_WIDTH_SCALE = 0.90625F;
    private final float BARCODE_IMAGE_HEIGHT_SCALE = 0.29929578F;

    // Values at the time of the profile update attempt.
    private String mEmail;
    /**
     * Set to null during validation when the field is empty, which sends no new password and
     * leaves the current one unchanged.
     */
    private String mPassword;
    private String mConfirmPassword;
    private String mFirstName;
    private String mLastName;
    private String mGender;
    /**
     * Read from the DOB view as "dd MMM yyyy" text and rewritten to "yyyy-MM-dd" when it parses.
     * The request itself is sent the parsed Date, not this string.
     */
    private String mDOB ;
    private String mMobile;
    /**
     * Holds the stored membership id after initializeView. Each update attempt resets it to null
     * and refills it only when a new club membership is being entered.
     */
    private String mClubId;
    private String mClubPassword;

    /**
     * Non-null while a profile update request is in flight. attemptUpdateProfile returns early
     * while it is set, onCompleteRequest clears it, and onDestroy cancels it.
     */
    AsyncTask mAuthTask;

    // UI references.
    private EditText mEmailView;
    private EditText mPasswordView;
    private EditText mConfirmPasswordView;
    private EditText mFirstNameView;
    private EditText mLastNameView;
    private EditText mMobileView;
    private TextView mGenderView;
    private TextView mDOBTextView;
    private EditText mClubIdView;
    private EditTextPlus mClubPasswordTextView;
    private Button mSubmitBtn;

    private LinearLayout llContainers;
    private ScrollView scrollMain;

    private LinearLayout llClubId;
    private LinearLayout llClubPassword;
    private CheckBox mIsClubMember;
    private CheckBox mIsAcceptEmailNotification;

    /**
     * Last square bitmap handed to the image upload; only setPicture writes it.
     */
    private Bitmap bmpProfile;

    private ImageView mProfileImageView;

    /**
     * Hands the edit_profile layout resource to MimelorFragment.
     */
    public EditProfileFragment() {
        super(R.layout.edit_profile);
    }

    @Override
    protected boolean shouldLoadDatabaseIfRequired() {
        return true;
    }

    @Override
    protected void loadContentInBackground() {
    }

    @Override
    protected void loadView() {
        // Any failure while filling the form is only logged, so the fragment still shows whatever
        // fields were set before the failure.
        LOG.info("loadView");

        try {
            loadProfile();

        } catch (Exception e) {
            Utils.printException(e, LOG);

        }
    }

    @Override
    protected boolean shouldUpdateContent() {

        // Returning false reports no content to update; the matching background and refresh hooks
        // below do nothing.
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
    public void onClick(View v) {
        try {
            // Only the submit button is routed through this listener; the DOB, gender and photo
            // views have their own anonymous listeners.
            if (v == mSubmitBtn) {
                attemptUpdateProfile();
            }
        } catch (Exception e) {
            Utils.printException(e, LOG);

        }

    }


    @Override
    protected void initializeView() {
        LOG.info("initializeView");
        setTitle(getResources().getString(R.string.app_name));
        try {
            // A failure to set the background colour is logged on its own, so the form setup below
            // still runs.
            getView().getRootView().setBackgroundColor(getResources().getColor(R.color.tring313_listing_bg));
        } catch (Exception e){
            Utils.printException(e, LOG);
        }

        try {
            // Set up the profile form.
            llContainers = (LinearLayout) this.getView().findViewById(R.id.llEditProfileContainers);

            scrollMain = (ScrollView) this.getView().findViewById(R.id.scrollEditProfile);
            // A touch on the scroll area moves focus to the container, taking it from whichever
            // field had it. Returning false lets the ScrollView still handle the touch and scroll.
            scrollMain.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (!llContainers.isFocused()) {
                        llContainers.requestFocus();
                    }
                    return false;
                }
            });


            mProfileImageView = (ImageView) (this.getView().findViewById(R.id.profileImageView));

            mEmailView = (EditText) (this.getView().findViewById(R.id.edEditProfileEmail));
            mPasswordView = (EditText) (this.getView().findViewById(R.id.edEditProfilePassword));
            mConfirmPasswordView = (EditText) (this.getView().findViewById(R.id.edEditProfileConfrimPassword));
            mFirstNameView = (EditText) (this.getView().findViewById(R.id.firstNameEditText));
            mLastNameView = (EditText) (this.getView().findViewById(R.id.lastNameEditText));
            mMobileView = (EditText) (this.getView().findViewById(R.id.edEditProfileMobile));
            mGenderView = (TextView) (this.getView().findViewById(R.id.edEditProfileGender));
            mClubIdView = (EditText) (this.getView().findViewById(R.id.edEditProfileClubId));
            mDOBTextView = (TextView) (this.getView().findViewById(R.id.edEditProfileDOB));
            mSubmitBtn = (Button) (this.getView().findViewById(R.id.btnEditProfileSubmit));
            llClubPassword = (LinearLayout) (this.getView().findViewById(R.id.llEditProfileClubPassword));
            mClubPasswordTextView = (EditTextPlus) (this.getView().findViewById(R.id.edEditProfileClubPassword));
            mIsAcceptEmailNotification = (CheckBox) (this.getView().findViewById(R.id.chkSignUpAgreeReceiveInfo));
            llClubId = (LinearLayout) (this.getView().findViewById(R.id.llEditProfileClubId));
            mIsClubMember = (CheckBox) (this.getView().findViewById(R.id.chkEditProfileMember));

            // The stored membership id decides the starting club state. A non-empty id checks the
            // box and prefills the id field; otherwise both club rows are hidden.
            mClubId = getClientDataManager().getMembershipId(getActivity());
            if (mClubId != null && mClubId.length() > 0) {
                mIsClubMember.setChecked(true);
                mClubIdView.setText(mClubId);
            } else {
                mIsClubMember.setChecked(false);
                llClubId.setVisibility(View.GONE);
                llClubPassword.setVisibility(View.GONE);
            }
            // The listener is attached after setChecked above, so setting the starting state does
            // not fire onCheckedChanged.
            mIsClubMember.setOnCheckedChangeListener(this);

            mDOBTextView.setOnClickListener(new OnClickListener() {

                @SuppressLint("NewApi")
                @Override
                public void onClick(View v) {
                    // The picker opens on 1 February 1980, because the month argument 1 is
                    // zero-based.
                    DatePickerDialog dpd = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            // monthOfYear is zero-based, hence the +1. For example, 5 March 1990
                            // arrives as (1990, 2, 5), becomes "05-03-1990", and is then shown as
                            // "05 Mar 1990" in an English locale.
                            String str = String.format("%02d-%02d-%04d", dayOfMonth, monthOfYear + 1, year);
                            String strFormated = null;
                            try {
                                DateFormat formatter = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                                Date dob = formatter.parse(str);
                                formatter = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
                                strFormated = formatter.format(dob);
                            } catch (ParseException e) {
                                Utils.printException(e, LOG);
                            }
                            // If parsing fails, the numeric dd-MM-yyyy text is shown.
                            // attemptUpdateProfile cannot parse that as "dd MMM yyyy", so it then
                            // sends a null date.
                            if (strFormated == null) {
                                strFormated = str;
                            }
                            mDOBTextView.setText(strFormated);
                        }
                    }, 1980, 1, 1);
                    // Users must be at least 13 years old.
                    try {
                        // The latest selectable day is today's calendar date thirteen years back.
                        // If getDatePicker or setMaxDate throws, the error is logged and the
                        // dialog still opens, without the limit.
                        DatePicker dp = dpd.getDatePicker();
                        Calendar cal = Calendar.getInstance();
                        cal.add(Calendar.YEAR, -13);
                        dp.setMaxDate(cal.getTimeInMillis());
                    } catch (Exception e) {
                        Utils.printException(e, LOG);
                    }
                    dpd.show();
                }
            });

            mSubmitBtn.setOnClickListener(this);


            mGenderView.setClickable(true);
            // Gender can be chosen only through this two-button dialog: positive writes the male
            // label and negative the female label. attemptUpdateProfile later maps this text back
            // to a Gender by substring.
            mGenderView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.select_gender_text))
                            .setPositiveButton(getString(R.string.male_text), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mGenderView.setText(getString(R.string.male_text));
                                }
                            })
                            .setNegativeButton(getString(R.string.female_text), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mGenderView.setText(getString(R.string.female_text));
                                }
                            })
                            .show();
                }
            });

        } catch (Exception e) {
            Utils.printException(e, LOG);
        }

        // This is wired after the try block, so it still runs when part of the form setup above
        // failed and was only logged.
        Button editProfileBtn = (Button) getView().findViewById(R.id.editProfilePictureButton);
        editProfileBtn.setOnClickListener(new OnClickListener()        {

            @Override
            public void onClick(View v) {
                showImageUploadOptions();
            }
        });

    }

    /**
     * Labels for the photo-source dialog, rebuilt on each opening. The click listener compares the
     * chosen label's text to pick the action, so the list positions need not be fixed.
     */
    private ArrayList<String> arrItems;

    /**************** Start : Generating file path objects ***************************************************/
    /**
     * The path of the JPEG file currently in use.
     */
    private String strCurrentPhotoPath;
    /**
     * Provides the album directory for new photos.
     */
    private AlbumStorageDirFactory mAlbumStorageDirFactory = null;

    private String getAlbumName() {
        return getString(R.string.album_name);
    }


    /**************** End : Generating file path objects ***************************************************/

    private DisplayImageOptions imgDisplayOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.profile_icon)
            .showImageOnFail(R.drawable.profile_icon)
            .build();

    /**
     * Upload is always offered first; take-photo is added only when the device reports a camera
     * feature. The album factory is chosen here, and getAlbumDir relies on this having run first.
     */
    private void showImageUploadOptions() {

        arrItems = new ArrayList<String>();
        arrItems.add(0, getString(R.string.upload_photo_text));
        if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            arrItems.add(1, getString(R.string.take_new_photo_text));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            mAlbumStorageDirFactory = new FroyoAlbumDirFactory();
        } else {
            mAlbumStorageDirFactory = new BaseAlbumDirFactory();
        }

        AlertDialog dlg = createSelectingAPhotoDialog();
        dlg.show();
    }

    private DialogInterface.OnClickListener itemSelectedClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            // Matching by label text rather than by index stays correct whether or not the camera
            // entry was added.
            if (arrItems.get(which).compareTo(getString(R.string.take_new_photo_text)) == 0) {
                dispatchTakePictureIntent();
            } else if (arrItems.get(which).compareTo(getString(R.string.upload_photo_text)) == 0) {
                dispatchGalleryIntent();
            }

            // The dialog is dismissed after either action has started its activity.
            dialog.dismiss();
        }
    };

    /**
     * Returns null when external storage is not mounted or the directory cannot be made. mkdirs
     * also returns false when the folder already exists, so exists() tells that case apart from a
     * real failure.
     */
    private File getAlbumDir() {
        File storageDir = null;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            storageDir = mAlbumStorageDirFactory.getAlbumStorageDir(getAlbumName());

            if (storageDir != null) {
                if (!storageDir.mkdirs()) {
                    if (!storageDir.exists()) {
                        LOG.debug("CamearSample - Failed to create directory");
                        return null;
                    }
                }
            }

        } else {
            LOG.debug(getString(R.string.app_name) + " - External storage is not mounted READ/WRITE");
        }

        return storageDir;
    }

    private static final String JPEG_FILE_PREFIX = "IMG_";
    private static final String JPEG_FILE_SUFFIX = ".jpg";

    @SuppressLint("SimpleDateFormat")
    private File createImageFile() throws IOException {

        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = JPEG_FILE_PREFIX + timeStamp + "_";
        File albumF = getAlbumDir();
        // createTempFile puts a generated part between prefix and suffix, giving a name like
        // IMG_<yyyyMMdd_HHmmss>_<generated>.jpg. With a null album directory, it uses the system
        // temporary directory.
        File imageF = File.createTempFile(imageFileName, JPEG_FILE_SUFFIX, albumF);


        return imageF;
    }

    private File setUpPhotoFile() throws IOException {
        File f = createImageFile();
        // Recorded here so setPicture and galleryAddPic can find the file after the camera
        // activity returns.
        strCurrentPhotoPath = f.getAbsolutePath();

        return f;
    }


    /**
     * Works on the file named by strCurrentPhotoPath, so the camera or gallery path must have set
     * it first. The decoded image is cropped to a centred square, rotated per EXIF, and uploaded.
     */
    private void setPicture() throws Exception {

        int targetWidth = (int) (getResources().getDimension(R.dimen.big_profile_image_dimension));
        int targetHeight = (int) (getResources().getDimension(R.dimen.big_profile_image_dimension));

        /* Get the size of the image */
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // This first decode only fills outWidth and outHeight and allocates no pixels.
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(strCurrentPhotoPath, bmOptions);
        int photoWidth = bmOptions.outWidth;
        int photoHeight = bmOptions.outHeight;

        /* Figure out which way needs to be reduced less */
        int scaleFactor = 1;
        // Integer division picks the smaller ratio. For example, with a 300 px target, a 3000x4000
        // portrait photo gives min(10, 13) = 10, and a 4000x3000 landscape photo gives min(13, 10)
        // = 10. A photo smaller than the target gives 0, which the decoder treats as 1.
        if ((targetWidth > 0) || (targetHeight > 0)) {
            if (photoHeight > photoWidth) {
                scaleFactor = Math.min(photoWidth / targetWidth, photoHeight / targetHeight);
            } else {
                scaleFactor = Math.min(photoWidth / targetHeight, photoHeight / targetHeight);
            }
        }

        /* Set bitmap options to scale the image decode target */
        bmOptions.inJustDecodeBounds = false;
        // The decoder rounds inSampleSize down to a power of two, so 10 becomes 8, and 3000x4000
        // decodes to 375x500.
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        /* Decode the JPEG file into a Bitmap */
        Bitmap bitmap = BitmapFactory.decodeFile(strCurrentPhotoPath, bmOptions);

        // Crop to a centered square
        if (bitmap.getHeight() > bitmap.getWidth()) {
            // Portrait case, traced: 375x500 gives a y offset of (500 - 375) / 2 = 62 and a
            // 375x375 square.
            bitmap = Bitmap.createBitmap(bitmap, 0, (bitmap.getHeight() - bitmap.getWidth()) / 2, bitmap.getWidth(), bitmap.getWidth());

        } else {
            // Landscape and already-square images take this branch; a square image gets a zero
            // offset and keeps its full size.
            bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - bitmap.getHeight()) / 2, 0, bitmap.getHeight(), bitmap.getHeight());

        }

        try {

            // Rotation is applied after cropping, so the square image keeps its size at any of the
            // three angles.
            ExifInterface exif = new ExifInterface(strCurrentPhotoPath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: {
                    bitmap = rotateImage(bitmap, 90);
                    break;
                }

                case ExifInterface.ORIENTATION_ROTATE_180: {
                    bitmap = rotateImage(bitmap, 180);
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_270: {
                    bitmap = rotateImage(bitmap, 270);
                    break;
                }
            }

            // rotateImage returns null when memory runs out. Returning here still runs finally,
            // which then skips the upload because bitmap is null.
            if (bitmap == null) return;

        } catch (IOException e) {
            LOG.error(e.getMessage());

        } finally {
            // Because the upload runs in finally, it also happens when reading EXIF throws
            // IOException; in that case the unrotated crop is sent.
            if (bitmap != null) {
                bmpProfile = bitmap;
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 100 has no effect on the bytes.
                bitmap.compress(CompressFormat.PNG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                getClientDataManager().uploadProfileImage(getActivity(), byteArray, new AsyncTaskListner() {

                    @Override
                    public void onStartRequest() {
                        showLoadingView();
                    }

                    @Override
                    public void onCompleteRequest(Response response) {
                        hideLoadingView();
                        // On success, the image view shows the URL returned under "imageURL" when
                        // a result map is present, and a confirmation alert is shown either way. A
                        // failed or null response is passed to the alert helper as is.
                        if (response != null && response.success) {
                            if (response.result != null) {
                                String imageURL = response.result.get("imageURL");
                                getImageLoaderWithConfig().displayImage(imageURL, mProfileImageView, imgDisplayOptions);

                            }
                            Utils.showAlertDialog(getActivity(), Constants.Defaults.MSG_CLUB313_CARD_UPLOAD_IMAGE.getValue(getActivity()), null);
                        } else {
                            Utils.showAlertDialog(getActivity(), response);
                        }
                    }

                });
            }

        }
    }

    /**
     * Draws the bitmap through a rotation matrix, with filtering on to smooth the rotated pixels.
     * It returns null instead of throwing when memory runs out.
     */
    private Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        } catch (OutOfMemoryError err) {
            err.printStackTrace(); }
        return bitmap;
    }

    /**
     * Asks the media scanner to index the camera file so it shows up in the gallery. Only the
     * camera path calls this.
     */
    private void galleryAddPic() {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(strCurrentPhotoPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        getActivity().sendBroadcast(mediaScanIntent);
    }

    /**
     * Request codes that onActivityResult uses to tell the camera result from the gallery result.
     */
    private static final int REQUEST_TAKE_PHOTO = 1;
    private static final int REQUEST_CHOOSE_EXISTING_PHOTO = 2;

    /**
     * The cancel button has a null listener, so it only dismisses. Clearing FLAG_DIM_BEHIND leaves
     * the screen behind the dialog undimmed.
     */
    private AlertDialog createSelectingAPhotoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setInverseBackgroundForced(true);
        builder.setNegativeButton(R.string.cancel_text, null);
        builder.setItems(arrItems.toArray(new String[arrItems.size()]), itemSelectedClickListener);

        final AlertDialog dlg = builder.create();
        dlg.setTitle(Constants.Defaults.APP_NAME.getValue(getActivity()));
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(true);
        dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        return dlg;

    }

    /**
     * Nothing happens when no camera app resolves the intent. If the file cannot be created, the
     * path is set to null and the camera still starts without EXTRA_OUTPUT; handleBigCameraPhoto
     * then skips processing because the path is null.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File file = null;
            try {
                file = setUpPhotoFile();
                strCurrentPhotoPath = file.getAbsolutePath();
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            } catch (IOException ioe) {
                LOG.error(ioe.getMessage());
                strCurrentPhotoPath = null;
            }

            startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
        }
    }

    private void dispatchGalleryIntent() {
        // ACTION_PICK on the external images URI returns a content URI in the result Intent, which
        // getPath turns into a file path.
        Intent intentGallery = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intentGallery, REQUEST_CHOOSE_EXISTING_PHOTO);
    }

    /**
     * Processes and uploads the captured photo, then adds it to the gallery; any failure is
     * rethrown wrapped in a new Exception.
     */
    public void handleBigCameraPhoto() throws Exception {
        try {
            if (strCurrentPhotoPath != null) {
                setPicture();
                galleryAddPic();

            }
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    /**
     * Gallery counterpart of handleBigCameraPhoto. It skips galleryAddPic, since a picked image
     * already lives in the media store.
     */
    private void handleBigGalleryPhoto() throws Exception {

        try {
            if (strCurrentPhotoPath != null) {
                setPicture();
            }
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    @SuppressWarnings("deprecation")
    public String getPath(Uri uri) {
        String path = null;
        if (uri != null) {

            String[] projection = {MediaStore.Images.Media.DATA};
            ContentResolver contentResolver = getActivity().getContentResolver();
            Cursor cursor = contentResolver.query(uri, projection, null, null, null);
            if (cursor != null) {
                try {
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    if (cursor.moveToFirst()) {
                        path = cursor.getString(column_index);
                    }
                } finally {
                    cursor.close();
                }
            } else {
                path = uri.getPath();
            }
        }
        return path;
    }

    /**
     * Public entry that does the same as the gallery branch of onActivityResult for a given URI.
     */
    public void setFromExistingPhoto(Uri selectedImageUri) throws Exception {
        try {
            strCurrentPhotoPath = getPath(selectedImageUri);
            handleBigGalleryPhoto();

        } catch (Exception e) {
            throw new Exception(e);
        }


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results with other request codes, and cancelled results, are ignored and leave the
        // current photo unchanged.
        switch (requestCode) {

            case REQUEST_TAKE_PHOTO:
                if (resultCode == Activity.RESULT_OK) {

                    try {
                        handleBigCameraPhoto();

                    } catch (Exception e) {
                        Utils.printException(e, LOG);
                    }

                }
                break;
            case REQUEST_CHOOSE_EXISTING_PHOTO:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        Uri selectedImageUri = data.getData();
                        strCurrentPhotoPath = getPath(selectedImageUri);
                        handleBigGalleryPhoto();

                    } catch (Exception e) {
                        Utils.printException(e, LOG);
                    }

                }
                break;

        }
    }

    /**
     * Fills the form only when signed in; otherwise all fields stay empty. Errors are rethrown
     * wrapped for loadView to log.
     */
    private void loadProfile() throws Exception {
        LOG.info("loadProfile");
        try {
            if (getClientDataManager().isSignedIn(getActivity())) {

                mEmailView.setText(getClientDataManager().getUsername(getActivity()));
                mFirstNameView.setText(getClientDataManager().getGivenName(getActivity()));
                mLastNameView.setText(getClientDataManager().getFamilyName(getActivity()));
                mMobileView.setText(getClientDataManager().getPhoneNo(getActivity()));


                Gender g = getClientDataManager().getGender(getActivity());
                if (g != null) {
                    mGenderView.setText(g.getString());
                } else {
                    mGenderView.setText(null);
                }


                LOG.debug("Dob: " + getClientDataManager().getDob(getActivity()));
                String strFormated = null;
                try {

                    // A zero date is forced into the empty catch, so the raw stored string is
                    // shown. The same catch absorbs a null DOB and parse failures. For example,
                    // "1990-03-05" is shown as "05 Mar 1990".
                    if (getClientDataManager().getDob(getActivity()).contains("0000-00-00")) {
                        throw new Exception();
                    }
                    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    Date dob = formatter.parse(getClientDataManager().getDob(getActivity()));
                    formatter = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
                    strFormated = formatter.format(dob);

                } catch (Exception e) {
                }

                if (strFormated == null) {
                    strFormated = getClientDataManager().getDob(getActivity());
                }
                mDOBTextView.setText(strFormated);

                MembershipInfo memberShipInfo = getClientDataManager().getMembershipInfo(getActivity());
                if (memberShipInfo != null && memberShipInfo.getAccess() != null) {
                    mClubIdView.setText(memberShipInfo.getAccess());
                }

                // Existing members cannot edit club details: the id and a masked password
                // placeholder are locked, and the checkbox stays checked and disabled.
                if (SClientManager.getInstance().isMemeber(getActivity())) {
                    mClubIdView.setEnabled(false);
                    mClubPasswordTextView.setText("******");
                    mClubPasswordTextView.setEnabled(false);

                    mIsClubMember.setChecked(true);
                    mIsClubMember.setEnabled(false);

                }

                if (getClientDataManager().isPreferenceEnable(getActivity(), Preference.CLIENT_NOTIFICATION)) {
                    mIsAcceptEmailNotification.setChecked(true);
                } else {
                    mIsAcceptEmailNotification.setChecked(false);
                }

                String imageUrl = getClientDataManager().getProfileImage(getActivity());
                // Only URLs longer than five characters are loaded; shorter or null values keep
                // the layout's default image.
                if (imageUrl != null && imageUrl.length() > 5) {
                    getImageLoaderWithConfig().displayImage(imageUrl, mProfileImageView, imgDisplayOptions);
                }
            }
        } catch (Exception e) {
            throw new Exception(e);
        }

    }

    /**
     * Reads the form, checks it in a fixed order, and either shows the first message produced or
     * starts one update request. While a request is pending, it does nothing.
     */
    private void attemptUpdateProfile() throws Exception {
        if (mAuthTask != null) {
            return;
        }

        try {
            // Store values at the time of the update attempt.
            mEmail = getClientDataManager().getUsername(getActivity());
            mPassword = mPasswordView.getText().toString();
            mConfirmPassword = mConfirmPasswordView.getText().toString();
            mFirstName = mFirstNameView.getText().toString();
            mLastName = mLastNameView.getText().toString();
            mMobile = mMobileView.getText().toString();
            mGender = mGenderView.getText().toString();
            mDOB = mDOBTextView.getText().toString();
            // The club fields are cleared so they are sent as null unless a new membership is
            // entered below.
            mClubId = null;
            mClubPassword = null;

            String popupTitle = Constants.Defaults.APP_NAME.getValue(getActivity());
            String popupMessage = "";

            String strFormated = null;
            Date dob = null;
            // For example, "05 Mar 1990" parses to a Date and is reformatted as "1990-03-05".
            // Unparsable or empty text leaves dob null and mDOB unchanged.
            if (mDOB != null && mDOB.length() > 0) {
                try {
                    DateFormat formatter = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
                    dob = formatter.parse(mDOB);
                    formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    strFormated = formatter.format(dob);

                } catch (ParseException e) {
                    Utils.printException(e, LOG);

                }
            }
            if (strFormated != null) {
                mDOB = strFormated;
            }

            boolean cancel = false;

            String message;

            boolean isEmailAccount = (getClientDataManager().getAccountType(getActivity()) == AccountType.EMAIL) ? true : false;

            // On an email account, empty first name, last name and mobile together give one
            // combined message. Otherwise the first failing check in this chain sets the message.
            if ((TextUtils.isEmpty(mFirstName) && TextUtils.isEmpty(mLastName)) && isEmailAccount && TextUtils.isEmpty(mMobile)) {
                popupMessage = Constants.Defaults.MSG_COMPLETE_ALL_MANDATORY_FIELDS.getValue(getActivity());
                cancel = true;

            } else if (TextUtils.isEmpty(mFirstName)) {
                message = Constants.Defaults.MSG_FILL_FIELD_NAME.getValue(getActivity());
                popupMessage = message.replace("***fieldname***", getString(R.string.first_name_field_text));

                cancel = true;

            } else if (TextUtils.isEmpty(mLastName)) {
                message = Constants.Defaults.MSG_FILL_FIELD_NAME.getValue(getActivity());
                popupMessage = message.replace("***fieldname***", getString(R.string.last_name_field_text));

                cancel = true;

            } else if (isEmailAccount) {
                if (TextUtils.isEmpty(mMobile)) {
                    message = Constants.Defaults.MSG_PROVIDE_INFORMATION.getValue(getActivity());
                    popupMessage = message.replace("***fieldname***", getString(R.string.phone_number_text));

                    cancel = true;

                } else if (mMobile.length() >= 8) {
                    for (int index = 0; index < mMobile.length(); ++index) {
                        if (!Character.isDigit(mMobile.charAt(index))) {
                            message = Constants.Defaults.MSG_ENTER_VALID_INFORMATION.getValue(getActivity());
                            popupMessage = message.replace("***fieldname***", getString(R.string.invalid_phone_number_text));

                            cancel = true;
                            break;
                        }
                    }
                } else {
                    message = Constants.Defaults.MSG_ENTER_VALID_INFORMATION.getValue(getActivity());
                    popupMessage = message.replace("***fieldname***", getString(R.string.invalid_phone_number_text));

                    cancel = true;
                }

            }


            if (!cancel) {
                // Club id and password are required only when the box is checked for a user who is
                // not yet a member. Both this block and the password block run, so when each fails
                // the password message replaces the club one.
                if (mIsClubMember.isChecked() && !SClientManager.getInstance().isMemeber(getActivity())) {
                    mClubId = mClubIdView.getText().toString();
                    mClubPassword = mClubPasswordTextView.getText().toString();
                    if (TextUtils.isEmpty(mClubId)) {
                        String message1 = Constants.Defaults.MSG_ENTER_INFORMATION.getValue(getActivity());
                        popupMessage = message1.replace("***fieldname***", getString(R.string.club_account_id_text));

                        cancel = true;


                    } else if (TextUtils.isEmpty(mClubPassword)) {
                        message = Constants.Defaults.MSG_PROVIDE_INFORMATION.getValue(getActivity());
                        popupMessage = message.replace("***fieldname***", getString(R.string.club_account_password_text));

                        cancel = true;

                    }
                }

                if (isEmailAccount) {
                    // An empty password leaves the current one unchanged.
                    if (TextUtils.isEmpty(mPassword)) {
                        mPassword = null;

                    } else if (mPassword.length() > 0) {
                        // Check if the new password is valid and confirmed.
                        if (mPassword.length() < 4) {
                            message = Constants.Defaults.MSG_PROVIDE_VALID_INFORMATION.getValue(getActivity());

                            popupMessage = message.replace("***fieldname***", getString(R.string.password_text));

                            cancel = true;
                        } else if (!mPassword.equals(mConfirmPassword)) {
                            popupMessage = Constants.Defaults.MSG_PASSWORDS_DO_NOT_MATCH.getValue(getActivity());
                            cancel = true;
                        }
                    }
                } else if (!TextUtils.isEmpty(mPassword) || !TextUtils.isEmpty(mConfirmPassword)) {
                    // Password cannot be changed for non-email accounts
                    cancel = true;
                    hideKeyboard();
                    popupTitle = "Error";
                    popupMessage = Constants.Defaults.FBLOGIN_CANNOT_CHANGE_PASSWORD.getValue(getActivity());

                    mPasswordView.setText(null);
                    mConfirmPasswordView.setText(null);

                }
            }

            if (cancel) {
                // There was an error; show it and don't attempt the update.
                Utils.showAlertDialog(false, getActivity(), popupTitle, popupMessage, null);
            } else if (Utils.showAlertIfNoInternet(getActivity())) {
                hideKeyboard();

                Gender g;
                // "female" is tested first because it contains "male"; any other text maps to
                // UNDEFINED.
                if (mGender.toLowerCase(Locale.getDefault()).contains("female")) {
                    g = SUser.Gender.FEMALE;
                } else if (mGender.toLowerCase(Locale.getDefault()).contains("male")) {
                    g = SUser.Gender.MALE;
                } else {
                    g = SUser.Gender.UNDEFINED;
                }
                // The handle is kept so later submits are blocked until onCompleteRequest clears
                // it. dob may be null here.
                mAuthTask = getClientDataManager().requestUpdateUserProfile(getActivity(), mPassword, mFirstName, mLastName, g, dob, mMobile, mClubId, mClubPassword, this);

            }
        } catch (Exception e) {
            Utils.printException(e, LOG);

        }

    }

    /**
     * Tapping OK broadcasts the login state change and opens the home screen on the featured menu.
     */
    private void updateProfileSuccess() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LOG.debug("udpate message: " + Constants.Defaults.PROFILE_UPDATE_MSG.getValue(getActivity()));
        String title = Constants.Defaults.APP_NAME.getValue(getActivity());

        builder.setTitle(title);
        builder.setMessage(Constants.Defaults.PROFILE_UPDATE_MSG.getValue(getActivity()))
                .setTitle(Constants.Defaults.APP_NAME.getValue(getActivity()));
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Utils.broadcastLoginStateChanged(getActivity());
                        MimelorHomeActivity.fireHomeScreenIntent(getActivity(), MenuType.FEATURED, null);
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onStartRequest() {
        showLoadingView();

    }

    /**
     * mAuthTask is cleared first, so the user can submit again after either outcome.
     */
    @Override
    public void onCompleteRequest(Response response) {

        try {

            hideLoadingView();
            mAuthTask = null;

            if (response != null && response.success) {

                // The preference request is sent only when the checkbox differs from the stored
                // setting. Its failure shows an error even though the profile update itself
                // succeeded.
                if (getClientDataManager().isPreferenceEnable(getActivity(), Preference.CLIENT_NOTIFICATION) != mIsAcceptEmailNotification.isChecked()) {
                    HashMap<Preference, PreferenceStatus> pref = new HashMap<Preference, PreferenceStatus>();
                    // A checked box maps to EMAIL and an unchecked one to DISABLE.
                    pref.put(Preference.CLIENT_NOTIFICATION, mIsAcceptEmailNotification.isChecked() ? PreferenceStatus.EMAIL : PreferenceStatus.DISABLE);

                    ArrayList<HashMap<Preference, PreferenceStatus>> prefs = new ArrayList<HashMap<Preference, PreferenceStatus>>();
                    prefs.add(pref);
                    getClientDataManager().requestUpdateUserPreference(getActivity(), prefs, new AsyncTaskListner() {

                        @Override
                        public void onStartRequest() {
                            System.out.println("start");
                        }

                        @Override
                        public void onCompleteRequest(Response response) {
                            System.out.println("complete");
                            if (response != null && response.success) {
                                updateProfileSuccess();
                            } else {
                                Utils.showAlertDialog(getActivity(), response);
                            }
                        }
                    });
                } else {
                    updateProfileSuccess();
                }

            } else {
                Utils.showAlertDialog(getActivity(), response);
            }

        } catch (Exception e) {
            Utils.printException(e, LOG);

        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Shows or hides both club rows together to match the checkbox.
        if (buttonView == mIsClubMember) {
            if (mIsClubMember.isChecked()) {

                llClubId.setVisibility(View.VISIBLE);
                llClubPassword.setVisibility(View.VISIBLE);
            } else {
                llClubId.setVisibility(View.GONE);
                llClubPassword.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public void onDestroy() {
        if (mAuthTask != null) {
            // A pending update is cancelled with interruption allowed, so its callbacks should not
            // act on a destroyed fragment.
            mAuthTask.cancel(true);
        }
        super.onDestroy();
    }

}
