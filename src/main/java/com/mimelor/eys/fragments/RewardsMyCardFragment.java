/*
 * Shows a member's card: name, member number, barcode, points and expiry from cached membership
 * and wallet data, and a badge counting reward campaigns newer than the last visit to the rewards
 * list. It also lets the user replace the profile photo. The camera icon opens a dialog built from
 * arrItems, and the chosen item launches a camera or gallery activity. onActivityResult then sets
 * strCurrentPhotoPath and calls setPicture, which decodes, crops, rotates and uploads the image.
 * Taps are ignored while the wallet refresh started in initializeView is still pending, and that
 * request is cancelled in onDestroy.
 */
package com.mimelor.eys.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.mimelor.SClientManager;
import com.mimelor.SRequest;
import com.mimelor.eys.Constants;
import com.mimelor.eys.R;
import com.mimelor.eys.MimelorFragmentActivity;
import com.mimelor.eys.models.AlbumStorageDirFactory;
import com.mimelor.eys.models.BaseAlbumDirFactory;
import com.mimelor.eys.models.FroyoAlbumDirFactory;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SUser;
import com.mimelor.utils.ButtonPlus;
import com.mimelor.utils.TextViewPlus;
import com.mimelor.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RewardsMyCardFragment extends MimelorFragment implements View.OnClickListener {
	
	/**
	 * Fraction of screen width used for both sides of the square profile image; a 720 px wide
	 * screen gives 720 * 0.390625 = 281.25, truncated to 281 px.
	 */
	private static final float PROFILE_IMAGE_SCALE = 0.390625f;
	/**
	 * Fraction of screen width given to the barcode frame; 720 px wide gives 652 px (652.5
	 * truncated).
	 */
	private static final float BARCODE_IMAGE_WIDTH_SCALE = 0.90625f;
	/**
	 * Fraction of screen height given to the barcode frame; 1280 px tall gives about 383.1,
	 * truncated to 383 px.
	 */
	private static final float BARCODE_IMAGE_HEIGHT_SCALE = 0.29929578f;
	
	private ImageView imgMyCardProfile;
	private TextViewPlus tvpMyCardUserName;
	private ButtonPlus btnpMyCardRewards;
	private FrameLayout flMyCardBarCode;
	private ImageView imgMyCardBarCode;
	private TextViewPlus tvpMyCardMemberNumber;
	private ImageView imgCameraIcon;
	private TextViewPlus tvpLastUpdate;
	private LinearLayout llUserWalletsInfoLayout;
	private Button btnNewRewards;
	
	private TextView mMembershipExpiryTextView;
	private TextView mPointsCarriedForwardTextView;
	private TextView mPointsExpiringTextView;
	private TextView mTitleMembershipNoTextView;
	private TextView mPointsBalanceTextView;
	
	/**
	 * Labels for the photo-source dialog, built in loadView; the camera entry exists only when the
	 * device reports a camera.
	 */
	private ArrayList<String> arrItems;
	
	/**
	 * Request codes that onActivityResult switches on to tell the camera, gallery and
	 * rewards-listing results apart.
	 */
	private static final int REQUEST_TAKE_PHOTO = 1;
	private static final int REQUEST_CHOOSE_EXISTING_PHOTO = 2;
	private static final int REQUEST_REWARDS_LISTING = 123;
	
	private static final String JPEG_FILE_PREFIX = "IMG_";
    private static final String JPEG_FILE_SUFFIX = ".jpg";
    
    private AlbumStorageDirFactory mAlbumStorageDirFactory;
    
    /**
     * Path of the image to process, shared by camera file creation, gallery lookup and setPicture;
     * null means there is nothing to decode.
     */
    private String strCurrentPhotoPath;
    private Logger LOG = LoggerFactory.getLogger(getClass());
    /**
     * Non-null while the wallet refresh is running; onClick ignores every tap until the callback
     * clears it.
     */
    private SRequest.AsyncTask mGetWalletRequest;
    private List<SUser.Wallet> mListWallets;
    
    /**
     * Last processed photo, kept so the upload callback can show it in the profile view.
     */
    private Bitmap bmpProfile;
    /**
     * Options for the barcode image: cached in memory and on disc, with the default drawable while
     * loading and on failure.
     */
    private DisplayImageOptions imgDisplayOptions = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().
    	showImageOnLoading(R.drawable.n_image_default).showImageOnFail(R.drawable.n_image_default).build();
    
    /**
     * Matches the chosen label by text against the string resources rather than by position, so
     * the item order in arrItems does not matter; the dialog is dismissed even when nothing
     * matches.
     */
    private DialogInterface.OnClickListener itemSelectedClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if(arrItems.get(which).compareTo(RewardsMyCardFragment.this.getString(R.string.take_new_photo_text)) == 0){
				dispatchTakePictureIntent();
			}else if(arrItems.get(which).compareTo(RewardsMyCardFragment.this.getString(R.string.upload_photo_text)) == 0){
				dispatchGalleryIntent();
			}
			dialog.dismiss();
		}
	};
	
	private SUser.MembershipInfo mMemberShipInfo;
	public RewardsMyCardFragment() {
		super(R.layout.rewards_my_card);
	}
	
	private String getAlbumName() {
        return getString(R.string.album_name);
    }
	
	/**
	 * Returns null when external storage is not mounted or the directory can neither be created
	 * nor found. mkdirs also returns false for a directory that already exists, which is why
	 * exists() is checked before giving up.
	 */
	private File getAlbumDir() {
        File storageDir = null;
       
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
           storageDir = mAlbumStorageDirFactory.getAlbumStorageDir(getAlbumName());
           
           if (storageDir != null) {
               if (! storageDir.mkdirs()) {
                   if (! storageDir.exists()){
                       LOG.debug("CamearSample - Failed to create directory");
                       return null;
                   }
             }
           }
       } else {
    	   LOG.debug(getString(R.string.app_name) +" - External storage is not mounted READ/WRITE");
       }
       
       return storageDir;
   }
	
	/**
	 * Recounts new rewards each time the fragment comes back to the foreground.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		showNewRewards();
	}
	
	@SuppressLint("SimpleDateFormat")
	private File createImageFile() throws IOException {
       
        // Timestamped prefix; createTempFile then adds its own unique characters and the .jpg
        // suffix, so two photos in the same second still get distinct files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = JPEG_FILE_PREFIX + timeStamp + "_";
        File albumDir = getAlbumDir();
        // When getAlbumDir returns null, createTempFile falls back to the system's default
        // temporary directory.
        File imageFile = File.createTempFile(imageFileName, JPEG_FILE_SUFFIX, albumDir);
       
        return imageFile;
    }
	
	private File setUpPhotoFile() throws IOException {
       
        File f = createImageFile();
        strCurrentPhotoPath = f.getAbsolutePath();
        
        return f;
    }
	
	/**
	 * Decodes the file at strCurrentPhotoPath at reduced size, crops it to a centered square,
	 * applies the EXIF rotation and uploads it as a PNG. The upload result refreshes the profile
	 * image and shows a message.
	 */
	private void setPicture() throws Exception{
        
		Bitmap bitmap = null;
		/* There isn't enough memory to open up more than a few camera photos so pre-scale the target bitmap into which the file is decoded */
		/* Get the size of the ImageView */
        int targetW = (int)getResources().getDimension(R.dimen.big_profile_image_dimension);
        int targetH = (int)getResources().getDimension(R.dimen.big_profile_image_dimension);
       
        /* Get the size of the image */
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels, so the
        // sample size can be chosen before the real decode.
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(strCurrentPhotoPath, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;
        // Example: target 200, portrait photo 3000x4000 gives min(15, 20) = 15. Both target values
        // come from the same dimension, so the two branches give the same result for the same
        // photo.
        int scaleFactor = 1;
       
        /* Determine how much to scale down the image */
        if ((targetW > 0) || (targetH > 0)) {
        	if(photoH > photoW){
        		scaleFactor = Math.min(photoW/targetW, photoH/targetH);
        	}else{
        		scaleFactor = Math.min(photoW/targetH, photoH/targetH);
        	}
        }
       
        /* Decode the image file into a Bitmap sized to fill the view */
        bmOptions.inJustDecodeBounds = false;
        // The decoder applies the factor as a power of two, rounding down, so 15 decodes at 1/8
        // size: 3000x4000 becomes 375x500.
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;
        bitmap = BitmapFactory.decodeFile(strCurrentPhotoPath, bmOptions);
        
        /* Custom image to center and square */
        if(bitmap.getHeight() > bitmap.getWidth()){
        	// Centered square crop: 375x500 gives offsetY (500 - 375) / 2 = 62 and a 375x375
        	// result.
        	int offsetY = (bitmap.getHeight() - bitmap.getWidth())/2;
        	bitmap = Bitmap.createBitmap(bitmap, 0, offsetY, bitmap.getWidth(), bitmap.getWidth());
        }else{
        	int offsetX = (bitmap.getWidth() - bitmap.getHeight())/2;
        	bitmap = Bitmap.createBitmap(bitmap, offsetX, 0, bitmap.getHeight(), bitmap.getHeight());
        }
        
		// The finally block uploads whatever bitmap exists even if reading the orientation throws;
		// an IOException from EXIF is only logged.
		try{
	        int orientation = 0;
	        /* Rotate-able image view */
			try {
				ExifInterface ei = new ExifInterface(strCurrentPhotoPath);
				orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
				
				// Normal, flipped and unknown orientations leave the bitmap unrotated.
				switch(orientation) {
			        case ExifInterface.ORIENTATION_ROTATE_90:
			        	bitmap = rotateImage(bitmap, 90);
			            break;
			        case ExifInterface.ORIENTATION_ROTATE_180:
			        	bitmap = rotateImage(bitmap, 180);
			            break;
			        case ExifInterface.ORIENTATION_ROTATE_270:
			        	bitmap = rotateImage(bitmap, 270);
			            break;
			    }
			} catch (IOException e) {
				LOG.error(e.getMessage());
			}
		}finally{
			// rotateImage returns null after an OutOfMemoryError, and this check then skips both
			// the upload and the stored bitmap.
			if(bitmap != null){
				bmpProfile = bitmap;
				
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// PNG is lossless, so the quality value has no effect on the bytes.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
				byte[] byteImage = baos.toByteArray();
				getClientDataManager().uploadUserProfileImage(getActivity(), byteImage, new SRequest.AsyncTaskListner() {
					
					@Override
					public void onStartRequest() {
						showLoadingView();						
					}
					
					@Override
					public void onCompleteRequest(SRequest.Response response) {
						hideLoadingView();
						
						// A null or failed response goes to the error dialog. On success the
						// returned URL is handed to the image loader, and the locally processed
						// bitmap is also set straight away.
						if(response != null && response.success){
							if(response.result != null){
								String imageURL = response.result.get("imageURL");
								DisplayImageOptions profileDisplayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.profile_icon)
										.showImageOnFail(R.drawable.profile_icon).build();
								getImageLoaderWithConfig().displayImage(imageURL, imgMyCardProfile, profileDisplayOptions);
							}
							if(bmpProfile != null){
								imgMyCardProfile.setImageBitmap(bmpProfile);
							}
							Utils.showAlertDialog(getActivity(), Constants.Defaults.MSG_CLUB313_CARD_UPLOAD_IMAGE.getValue(getActivity()), null);
						}else{
							Utils.showAlertDialog(getActivity(), response);
						}
					}
				});
			}
		}
    }
	
	/**
	 * Returns a new rotated bitmap with filtering, or null when memory runs out; the source bitmap
	 * is left as it was.
	 */
	private Bitmap rotateImage(Bitmap source, float angle) {
       
		Bitmap bitmap = null;
		Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        
        try{
        	bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        }catch(OutOfMemoryError err){
        	err.printStackTrace();
        }
        
        return bitmap;
    }
	
	/**
	 * Asks the media scanner to index the new camera file so it shows up in the gallery. It is
	 * called only for camera photos, since gallery picks are already indexed.
	 */
	private void galleryAddPic() {
       
	    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	    
	    File f = new File(strCurrentPhotoPath);
	    Uri contentUri = Uri.fromFile(f);
	    mediaScanIntent.setData(contentUri);
	    getActivity().sendBroadcast(mediaScanIntent);
	}
	
	/**
	 * Builds a new dialog from arrItems on every call. The Cancel button has no listener and
	 * simply closes it, and the window flag is cleared so the screen behind is not dimmed.
	 */
	private AlertDialog createSelectingAPhotoDialog(){
		
		AlertDialog createSelectingAPhotoDialog = null;
		
		AlertDialog.Builder builder =  new AlertDialog.Builder(getActivity());
		builder.setInverseBackgroundForced(true);
		builder.setNegativeButton(R.string.cancel_text, null);
		builder.setItems(arrItems.toArray(new String[arrItems.size()]), itemSelectedClickListener);
		
		createSelectingAPhotoDialog = builder.create();
		createSelectingAPhotoDialog.setTitle(Constants.Defaults.APP_NAME.getValue(getActivity()));
		createSelectingAPhotoDialog.setCancelable(true);
		createSelectingAPhotoDialog.setCanceledOnTouchOutside(true);
		createSelectingAPhotoDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				
		return createSelectingAPhotoDialog;
	}
	
	/* Take photo */
	private void dispatchTakePictureIntent() {
		
		// When no activity can handle image capture, the method does nothing.
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		
		/* Ensure that there's a camera activity to handle the intent */
	    if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
	       
	        /* Create the File where the photo should go */
	        File f = null;
	        // If the file cannot be created, the path is reset to null and the camera starts
	        // without EXTRA_OUTPUT; handleBigCameraPhoto then skips processing because the path is
	        // null.
	        try {
	        	f = setUpPhotoFile();
	        	strCurrentPhotoPath = f.getAbsolutePath();
	        	takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
			} catch (IOException ioe) {
				LOG.error(ioe.getMessage());
				strCurrentPhotoPath = null;
			}
	        startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
	    }
	}
	
	/* Choose existing photo */
	private void dispatchGalleryIntent() {
		
		// Lets the user pick from images in the media store on external storage; the result
		// arrives as a content URI in onActivityResult.
		Intent intentGallery = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intentGallery, REQUEST_CHOOSE_EXISTING_PHOTO);
	}
	
	/**
	 * Processes a camera result and registers the file with the media scanner; any failure is
	 * rethrown wrapped in a plain Exception.
	 */
	public void handleBigCameraPhoto() throws Exception{
		try{
			if (strCurrentPhotoPath != null) {
		        setPicture();
		        galleryAddPic();
		    }
		}catch(Exception ex){
			throw new Exception(ex);
		}
	}
	
	/**
	 * Same as the camera path but without the media scan, because the picked file already belongs
	 * to the gallery.
	 */
	private void handleBigGalleryPhoto() throws Exception{
		try{
			if (strCurrentPhotoPath != null) {
		        setPicture();
		    }
		}catch(Exception ex){
			throw new Exception(ex);
		}
	}
	
	/**
	 * Resolves a content URI to a file path through the DATA column of the first row. The result
	 * is null for a null URI, for an empty cursor, or when that column's value is null.
	 */
	public String getPath(Uri uri) {
		String path = null;
		
		if(uri != null){
			String[] projection = { MediaStore.MediaColumns.DATA };
			ContentResolver contentResolver = getActivity().getContentResolver();
			Cursor cursor = contentResolver.query(uri, projection, null, null, null);
			// With no cursor, the path is taken from the URI itself, as for file URIs. The cursor
			// is always closed once reading ends.
			if (cursor != null){
				try{
					int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
					if (cursor.moveToFirst())
						path = cursor.getString(column_index);
				}finally{
					cursor.close();
				}
			}else{
				path = uri.getPath();
			}
		}
	    
		return path;
	}
	
	/**
	 * Performs the same steps as the gallery branch of onActivityResult for a given URI, wrapping
	 * any failure.
	 */
	public void setFromExistingPhoto(Uri selectedImageUri) throws Exception {
		try{
			strCurrentPhotoPath = getPath(selectedImageUri);
		    handleBigGalleryPhoto();
		}catch(Exception ex){
			throw new Exception(ex);
		}
	}
	
	/**
	 * Shows only the first wallet's balance and its last sync time as day, abbreviated month name
	 * and four-digit year. A null or empty list leaves the views and mListWallets unchanged.
	 */
	private void loadUserWallets(List<SUser.Wallet> lstWallets){
		if(lstWallets != null && lstWallets.size() != 0){
    		mListWallets = lstWallets;
    		SUser.Wallet wallet = mListWallets.get(0);
    		mPointsBalanceTextView.setText(Utils.getDecimalFormatedString(wallet.getBalance()));
    		// load wallet
    		DateFormat df = new SimpleDateFormat("dd MMM yyyy");  
			String lastSyncDay = df.format(wallet.getLastSyncTime());
    		tvpLastUpdate.setText(getString(R.string.member_last_update_text) + " " + lastSyncDay);  
    	}
	}

	/**
	 * Binds views, shows cached wallets at once, then starts a network refresh. The screen size
	 * read here sizes both the barcode frame and the square profile image.
	 */
	@Override
	protected void initializeView() {
		setTitle(getResources().getString(R.string.club_my_card_title));
		imgMyCardProfile = (ImageView)getView().findViewById(R.id.imgMemberProfile);
		tvpMyCardUserName = (TextViewPlus)getView().findViewById(R.id.tvMyCardUserName);
		tvpMyCardUserName.setText("");
		btnpMyCardRewards = (ButtonPlus)getView().findViewById(R.id.btnMyCardRewards);
		flMyCardBarCode = (FrameLayout)getView().findViewById(R.id.flMyCardBarCode);
		imgMyCardBarCode = (ImageView)getView().findViewById(R.id.imgMyCardBarCode);
		
		tvpMyCardMemberNumber = (TextViewPlus)getView().findViewById(R.id.tvMyCardMemberNumber);
		tvpMyCardMemberNumber.setText("");
		
		imgCameraIcon = (ImageView)getView().findViewById(R.id.imgMemberCamera);
		tvpLastUpdate = (TextViewPlus)getView().findViewById(R.id.tvMyCardLastUpdate);
		tvpLastUpdate.setText("");
		llUserWalletsInfoLayout = (LinearLayout)getView().findViewById(R.id.llMyCardBalanceLayout);
		btnNewRewards = (Button)getView().findViewById(R.id.btnMyCardNewRewards);
		btnNewRewards.setVisibility(View.GONE);
		
		/* Membership infomation */
		mTitleMembershipNoTextView = (TextView)getView().findViewById(R.id.tvMyCardTitleMembershipNo);
		mPointsBalanceTextView = (TextView)getView().findViewById(R.id.tvMyCardPointsBlanceTextView);
        mPointsExpiringTextView = (TextView)getView().findViewById(R.id.tvMyCardPointsExpiringTextView);
        mPointsCarriedForwardTextView = (TextView)getView().findViewById(R.id.tvMyCardPointsCarriedForward);
        mMembershipExpiryTextView = (TextView)getView().findViewById(R.id.tvMyCardMembershipExpiry);
        
        imgMyCardProfile.setOnClickListener(this);
        imgCameraIcon.setOnClickListener(this);
        btnpMyCardRewards.setOnClickListener(this);
        
        /* load wallet */
    	loadUserWallets(getClientDataManager().getUserWallets(getActivity()));
    	// Stays hidden until loadView finds a barcode image URL in the membership info.
    	flMyCardBarCode.setVisibility(View.GONE);
		/* Change image custom layout */
		android.widget.LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams)flMyCardBarCode.getLayoutParams();
		Point point = Utils.getScreenSize(getActivity());
		params.width = (int)(point.x * BARCODE_IMAGE_WIDTH_SCALE);
		params.height = (int)(point.y * BARCODE_IMAGE_HEIGHT_SCALE);
		flMyCardBarCode.setLayoutParams(params);
    	
    	// Keeps the request handle so onClick and onDestroy can see it's running. The callback
    	// clears it to re-enable taps. A non-empty result sends a local broadcast, which other
    	// screens may use to refresh, before updating the balance; an empty or null result shows
    	// an alert instead.
    	mGetWalletRequest = getClientDataManager().requestUserWallets(getActivity(), new SClientManager.GetWalletListner() {
			
			@Override
			public void onStartRequest() {
				
			}
			
			@Override
			public void onCompleteRequest(ArrayList<SUser.Wallet> lstWallets) {
				if(mGetWalletRequest != null){
    				mGetWalletRequest = null;
    			}
				
    			if(lstWallets != null && lstWallets.size() != 0){
    				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("RewardsMyAccountFragment:WalletsUpdateBroadcast"));
    				LOG.debug("send broadcast update wallets");
    	    		// load wallet
    	    		loadUserWallets(lstWallets);
    			}else{
    				Utils.showAlertDialog(getActivity(), Constants.Defaults.MSG_CANNOT_GET_WALLETS_INFORMATION.getValue(getActivity()), null);
    			}
			}
		});
    	
    	/* Change image custom layout */
		int imgWidth = (int)(point.x * PROFILE_IMAGE_SCALE);
		int imgHeight = imgWidth;
		android.widget.FrameLayout.LayoutParams imgLayoutParams = (android.widget.FrameLayout.LayoutParams)imgMyCardProfile.getLayoutParams();
		imgLayoutParams.width = imgWidth;
		imgLayoutParams.height = imgHeight;
		imgMyCardProfile.setLayoutParams(imgLayoutParams);
	}

	/**
	 * Builds the photo dialog items and chooses the album directory factory by API level, 8 being
	 * Froyo. It then fills name, member number, barcode, points and expiry from the cached
	 * membership info.
	 */
	@Override
	protected void loadView() {
		arrItems = new ArrayList<String>();
    	arrItems.add(0, getString(R.string.upload_photo_text));
    	
    	// Add option to take a new photo if camera exists
        if(getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
        	arrItems.add(1, getString(R.string.take_new_photo_text));
        }
     
        if(Build.VERSION.SDK_INT >= 8){
        	mAlbumStorageDirFactory = new FroyoAlbumDirFactory();
        }else{
        	mAlbumStorageDirFactory = new BaseAlbumDirFactory();
        }
        
        /* Membership info */
        mMemberShipInfo = getClientDataManager().getMembershipInfo(getActivity());
        
		tvpMyCardUserName.setText(getClientDataManager().getFullName(getActivity()));
		
		if(mMemberShipInfo != null){
			if(mMemberShipInfo.getAccess() != null){
				tvpMyCardMemberNumber.setText(mMemberShipInfo.getAccess());
			}
			if(mMemberShipInfo.getBarcodeImage() != null){
				flMyCardBarCode.setVisibility(View.VISIBLE);
				getImageLoaderWithConfig().displayImage(mMemberShipInfo.getBarcodeImage(), imgMyCardBarCode, imgDisplayOptions);
			}
			mTitleMembershipNoTextView.setText(mMemberShipInfo.getAccess());
			
			mPointsExpiringTextView.setText(Utils.getDecimalFormatedString(mMemberShipInfo.getPointsExpiring()));
			mPointsCarriedForwardTextView.setText(Utils.getDecimalFormatedString(mMemberShipInfo.getPointsToCarriedForward()));
			if(mMemberShipInfo.getExpiryDate() != null){
				try{
					// The stored expiry is expected as year-month-day and is shown as day,
					// abbreviated month and year; a parse failure is logged and the text is left
					// unchanged.
					SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
					java.util.Date dateExpiry = dateFormatter.parse(mMemberShipInfo.getExpiryDate());
					SimpleDateFormat month_date = new SimpleDateFormat("dd MMM yyyy");
					String dateExpiryStr = month_date.format(dateExpiry);
					
					mMembershipExpiryTextView.setText(dateExpiryStr);
				}catch(Exception ex){
					Utils.printException(ex, LOG);
				}
			}
		}
		// When no membership info is cached, getImage throws here and the exception is caught and
		// logged. The default profile drawable stays, and blank URLs are also skipped.
		try{
			/* Set profile image */
			DisplayImageOptions profileDisplayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.profile_icon)
					.showImageOnFail(R.drawable.profile_icon).build();
			String profileImageUrl = mMemberShipInfo.getImage();
			LOG.debug("profileImageUrl: " + profileImageUrl);
			if(profileImageUrl != null && profileImageUrl.trim().length() > 0){
				getImageLoaderWithConfig().displayImage(profileImageUrl, imgMyCardProfile, profileDisplayOptions);
			}
        }catch(Exception ex){
        	Utils.printException(ex, LOG);
        }
	}

	/**
	 * Returning false for these base-class hooks turns off background content updates and database
	 * loading for this screen.
	 */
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
	protected boolean shouldLoadDatabaseIfRequired() {
		return false;
	}

	@Override
	protected void loadContentInBackground() {
	}
	
	/**
	 * Counts reward-type campaigns whose start time is after the stored last visit to the rewards
	 * list, then shows the count on the badge or hides it when the count is zero.
	 */
	private void showNewRewards(){
		List<SCampaign> lstRewards = getClientDataManager().getAllActiveCampaigns(getActivity());
		int numberOfRewards = 0;
		
		for(int index = 0; index < lstRewards.size(); index++){
			SCampaign campaign = lstRewards.get(index);
			if(campaign.getType() != SCampaign.Type.REWARD){
				// The campaign is removed by object and the index is stepped back, so the item
				// that shifts into this slot is not skipped.
				lstRewards.remove(campaign);
				index--;
			}
		}
				
		// Defaults to 0 when nothing is stored, so every active reward counts as new until a visit
		// time is saved.
		long lastVisitTimeRewardsListing = getActivity().getSharedPreferences("Home_MyPrefsFile", Context.MODE_PRIVATE).
				getLong("LAST_VISIT_REWARDS_LISTING_TIME_IN_MILISECONDS_TIME",0l);
        for(SCampaign campaign : lstRewards){
        	LOG.debug("rewards name: " + campaign.getName() + ", starttime: " + campaign.getStartTime().getTime() + ", lastvisit: " + lastVisitTimeRewardsListing);
        	if(campaign.getStartTime().getTime() > lastVisitTimeRewardsListing){
        		numberOfRewards++;
        	}
        	LOG.debug("total new rewards: " + numberOfRewards);
        }
        if(numberOfRewards > 0){
        	btnNewRewards.setVisibility(View.VISIBLE);
			btnNewRewards.setText(String.valueOf(numberOfRewards));
        }else{
        	btnNewRewards.setText("");
        	btnNewRewards.setVisibility(View.GONE);
        }
	}
	
	/**
	 * Cancelled results are ignored for both photo requests. The rewards-listing case recounts the
	 * badge whatever the result code is.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
         
		switch (requestCode) {
		case REQUEST_TAKE_PHOTO:
			if (resultCode == Activity.RESULT_OK){
				try{
					handleBigCameraPhoto();
				}catch(Exception ex){
					Utils.printException(ex, LOG);
				}
			}
			break;
			
		case REQUEST_CHOOSE_EXISTING_PHOTO:
			if(resultCode == Activity.RESULT_OK){
				try{
					// The picked item's URI is turned into a file path before decoding; exceptions
					// from a missing intent or path are logged.
					Uri selectedImageUri = data.getData();
                    strCurrentPhotoPath = getPath(selectedImageUri);
		            handleBigGalleryPhoto();
				}catch(Exception ex){
					Utils.printException(ex, LOG);
				}
			}
			break;
			
		case REQUEST_REWARDS_LISTING:
			try{
				LOG.debug("My card - on activity result - new rewards");
				showNewRewards();
			}catch(Exception ex){
				Utils.printException(ex, LOG);
			}
		default:
			break;
		}
	}

	/**
	 * All taps are ignored while the wallet request is pending. The rewards button opens the
	 * listing for a result, so the badge is recounted on return.
	 */
	@Override
	public void onClick(View v) {
		if(mGetWalletRequest == null){
			switch (v.getId()) {
				case R.id.imgMemberCamera:
					AlertDialog createSelectingAPhotoDialog = createSelectingAPhotoDialog();
					createSelectingAPhotoDialog.show();
					break;
					
				case R.id.btnMyCardRewards:
					MimelorFragmentActivity.fireFragmentIntentForResult(this, RewardsListingFragment.class, null, REQUEST_REWARDS_LISTING);
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Cancels a pending wallet request so its callback doesn't run after the fragment is
	 * destroyed.
	 */
	@Override
	public void onDestroy() {
		if(mGetWalletRequest != null){
			mGetWalletRequest.cancel(true);
			mGetWalletRequest = null;
		}
		super.onDestroy();
	}
}
