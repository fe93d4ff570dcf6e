/*
 * Runs a profile-photo flow for an Activity. A click shows an options dialog, and the choice goes
 * to the PhotoActionListener from getListener. Its default actions launch a camera or gallery
 * activity through the subclass's startPhotoActivity, targeting mTempPhotoUri. The host must pass
 * its activity results to handlePhotoActivityResult and its permission results to
 * onRequestPermissionsResult. A picked image is copied to mTempPhotoUri and cropped into
 * mCroppedPhotoUri, and the final URI reaches onPhotoSelected. mContext is cast to Activity for
 * permission requests and the settings screen, so it must be one.
 */
package com.melrolia.C2DMProxy.c2dm.Photo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.melrolia.C2DMProxy.R;
import com.melrolia.C2DMProxy.Util.LogTool;

import java.io.FileNotFoundException;
import java.util.List;

public abstract class PhotoSelectionHandler implements View.OnClickListener
{
  private static final String TAG = "PhotoSelectionHandler";
  /**
   * These are the request codes of the launched activities. handlePhotoActivityResult acts only on
   * the camera, pick and crop codes and returns false for any other.
   */
  public static final int REQUEST_CODE_CAMERA_WITH_DATA = 1001;
  public static final int REQUEST_CODE_PHOTO_PICKED_WITH_DATA = 1002;
  public static final int REQUEST_CROP_PHOTO = 1003;
  public static final int REQUEST_REMOVE_PHOTO = 1004;
  /**
   * Passed to addCropExtras as the size for the crop intent.
   */
  public static final int CROP_IMAGE_SIZE = 500;
  public static final int REQUEST_CODE_ANIMATION_DEFAULT = 99;
  public static final int PERMISSION_REQUEST_CAMERA = 2001;
  public static final int PERMISSION_REQUEST_CAMERA_AGAIN = 2002;

  /**
   * Both URIs are generated once in the constructor. The temp URI receives camera output and
   * copies of picked images, and the cropped URI receives the crop activity's output.
   */
  private final Uri mTempPhotoUri;
  private final Uri mCroppedPhotoUri;
  protected final Context mContext;
  /**
   * Indexes follow the order of the string array shown by onClick: 0 takes a photo, 1 picks from
   * the gallery and 2 removes the photo. Any other index does nothing.
   */
  private DialogInterface.OnClickListener photoEditListDialogOnClickListener = new DialogInterface.OnClickListener() {
    public void onClick(DialogInterface dialog, int which) {
      switch (which) {
      case 0:
        // Above API 22 the camera permission is checked at runtime first. On older levels the
        // listener starts the camera directly.
        if (Build.VERSION.SDK_INT > 22) {
          PhotoSelectionHandler.this.permissionCheck();
        }
        else
          PhotoSelectionHandler.this.getListener().onTakePhotoChosen();
        break;
      case 1:
        PhotoSelectionHandler.this.getListener().onPickFromGalleryChosen();
        break;
      case 2:
        PhotoSelectionHandler.this.getListener().onPickRemovePhoto();
        break;
      }
    }
  };

  public PhotoSelectionHandler(Context context)
  {
    this.mContext = context;
    LogTool.d(TAG, "mContext = " + this.mContext);
    this.mTempPhotoUri = ContactPhotoUtils.generateTempImageUri(context);
    this.mCroppedPhotoUri = ContactPhotoUtils.generateTempCroppedImageUri(this.mContext);
  }

  public void onClick(View view) {
    Resources res = this.mContext.getResources();
    String[] option = null;

    // getStatus picks which of two option arrays is listed. Both are read with the same index
    // mapping in photoEditListDialogOnClickListener.
    if (getStatus()){
   option = res.getStringArray(R.array.image_edit_options_pic_2);
    }
    else {
    option = res.getStringArray(R.array.image_edit_options_pic);
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext);

    builder.setTitle(R.string.settings_option_modify_profile_picture_select_title);
    builder.setItems(option, this.photoEditListDialogOnClickListener);

    AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * When the camera permission is missing, this either shows an explanatory dialog whose OK button
   * makes the request or requests it at once. The answer arrives later in
   * onRequestPermissionsResult. When the permission is already held, the camera starts
   * immediately.
   */
  private void permissionCheck()
  {
    if (ContextCompat.checkSelfPermission(this.mContext, "android.permission.CAMERA") != 0) {
      boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale((Activity)this.mContext, "android.permission.CAMERA");
      if (shouldProvideRationale) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext);
        builder.setTitle(this.mContext.getResources().getString(R.string.brand_account)).setMessage(this.mContext.getResources().getString(R.string.permission_dialog_allow_permission)).setPositiveButton(this.mContext.getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            ActivityCompat.requestPermissions((Activity)PhotoSelectionHandler.this.mContext, new String[] { "android.permission.CAMERA" }, PERMISSION_REQUEST_CAMERA);
          }
        }).show().setCanceledOnTouchOutside(false);
      }
      else
      {
        ActivityCompat.requestPermissions((Activity)this.mContext, new String[] { "android.permission.CAMERA" }, PERMISSION_REQUEST_CAMERA);
      }
    }
    else {
      getListener().onTakePhotoChosen();
    }
  }

  /**
   * Only PERMISSION_REQUEST_CAMERA is handled, and a grant starts the camera. On denial, a short
   * toast is shown if the platform still asks for a rationale. Otherwise a dialog offers a button
   * that opens this app's details page in system settings.
   */
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grandResult)
  {
    String toastMsg = String.format(this.mContext.getResources().getString(R.string.permission_dialog_manage_permission), new Object[] { this.mContext.getResources().getString(R.string.permission_group_camera) });
    if (requestCode == PERMISSION_REQUEST_CAMERA)
      if ((grandResult.length > 0) && (grandResult[0] == 0)) {
        getListener().onTakePhotoChosen();
      } else {
        boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale((Activity)this.mContext, "android.permission.CAMERA");
        if (shouldProvideRationale) {
          Toast.makeText(this.mContext, toastMsg, Toast.LENGTH_SHORT).show();
        }
        else {
          String notification = String.format(this.mContext.getResources().getString(R.string.permission_dialog_manage_permission), new Object[] { this.mContext.getResources().getString(R.string.permission_group_camera) });
          new AlertDialog.Builder(this.mContext).setMessage(notification).setTitle(this.mContext.getResources().getString(R.string.brand_account)).setPositiveButton(this.mContext.getResources().getString(R.string.action_settings), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
              Intent intent = new Intent();
              intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
              intent.setData(Uri.fromParts("package", PhotoSelectionHandler.this.mContext.getPackageName(), null));

              ((Activity)PhotoSelectionHandler.this.mContext).startActivityForResult(intent, REQUEST_CODE_ANIMATION_DEFAULT);
            }
          }).setNegativeButton(this.mContext.getResources().getString(R.string.close), null).show().setCanceledOnTouchOutside(false);
        }
      }
  }

  /**
   * Any non-OK result returns false. For the camera and pick codes, a result Intent carrying a URI
   * counts as a gallery pick; otherwise the image is taken to be a camera capture at
   * getCurrentPhotoUri. Picks are copied to mTempPhotoUri and the copy is cropped, while captures
   * are cropped from their own URI.
   */
  public boolean handlePhotoActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (resultCode != Activity.RESULT_OK) {
      return false;
    }
    Uri photoUri = null;
    boolean isCamera = false;

    switch (requestCode) {
    case REQUEST_CODE_CAMERA_WITH_DATA:
    case REQUEST_CODE_PHOTO_PICKED_WITH_DATA:
      if ((data != null) && (data.getData() != null)) {
        photoUri = data.getData();

        isCamera = false;
      } else {
        photoUri = getListener().getCurrentPhotoUri();
        isCamera = true;
      }

      Uri saveUri = null;
      if (!isCamera) {
        saveUri = this.mTempPhotoUri;
        try {
          // A false return from the copy, or a SecurityException while reading the picked URI,
          // ends the flow with false and no crop.
          if (!ContactPhotoUtils.savePhotoFromUriToUri(this.mContext, photoUri, saveUri, false)) {
            return false;
          }
        } catch (SecurityException ex) {
          Log.d(TAG, "Did not have read-access to uri : " + photoUri);
          return false;
        }
      }
      else {
        saveUri = photoUri;
      }
      // Returns true even if the crop cannot start, because doCropPhoto reports that itself or
      // hands over the uncropped image.
      doCropPhoto(saveUri, this.mCroppedPhotoUri);

      return true;
    // A URI returned by the crop activity wins, and without one the output is expected at
    // mCroppedPhotoUri. The temp copy is deleted before the listener is told, and a
    // FileNotFoundException from onPhotoSelected becomes false.
    case REQUEST_CROP_PHOTO:
      if ((data != null) && (data.getData() != null))
        photoUri = data.getData();
      else {
        photoUri = this.mCroppedPhotoUri;
      }
      try
      {
        this.mContext.getContentResolver().delete(this.mTempPhotoUri, null, null);
        getListener().onPhotoSelected(photoUri);
        return true;
      } catch (FileNotFoundException fe) {
        return false;
      }

    }
    return false;
  }

  /**
   * When no activity resolves the crop intent, the uncropped input goes straight to
   * onPhotoSelected. If starting the crop throws, a toast is shown and the listener is not called.
   */
  private void doCropPhoto(Uri inputUri, Uri outputUri)
  {
    Intent intent = getCropImageIntent(inputUri, outputUri);
    if (hasIntentHandler(intent))
      try
      {
        startPhotoActivity(intent, REQUEST_CROP_PHOTO, inputUri);
      } catch (Exception e) {
        Log.e(TAG, "Cannot crop image", e);
        Toast.makeText(this.mContext, R.string.photoPickerNotFoundText, Toast.LENGTH_LONG).show();
      }
    else
      try
      {
        getListener().onPhotoSelected(inputUri);
      } catch (FileNotFoundException fe) {
        Log.e(TAG, "Cannot save uncropped photo", fe);
        Toast.makeText(this.mContext, R.string.contactPhotoSavedErrorToast, Toast.LENGTH_LONG).show();
      }
  }

  private void startTakePhotoActivity(Uri saveUri)
  {
    Intent intent = getTakePhotoIntent(saveUri);
    startPhotoActivity(intent, REQUEST_CODE_CAMERA_WITH_DATA, saveUri);
  }

  private void startPickFromGalleryActivity(Uri saveUri)
  {
    Intent intent = getPhotoPickIntent(saveUri);
    startPhotoActivity(intent, REQUEST_CODE_PHOTO_PICKED_WITH_DATA, saveUri);
  }

  private void startRemovePhoto(Uri saveUri)
  {
    Intent intent = getPhotoPickIntent(saveUri);
    startPhotoActivity(intent, REQUEST_REMOVE_PHOTO, saveUri);
  }

  private Intent getTakePhotoIntent(Uri saveUri)
  {
    Intent intent = new Intent("android.media.action.IMAGE_CAPTURE", null);
    ContactPhotoUtils.addPhotoPickerExtras(intent, saveUri);
    return intent;
  }

  private Intent getPhotoPickIntent(Uri saveUri) {
    Intent intent = new Intent("android.intent.action.PICK", null);
    intent.setType("image/*");
    ContactPhotoUtils.addPhotoPickerExtras(intent, saveUri);
    return intent;
  }

  /**
   * A null or empty query result counts as no handler, which sends doCropPhoto down its uncropped
   * path.
   */
  private boolean hasIntentHandler(Intent intent) {
    List<ResolveInfo> appList = this.mContext.getPackageManager().queryIntentActivities(intent, 65536);

    return (appList != null) && (appList.size() > 0);
  }

  private Intent getCropImageIntent(Uri inputUri, Uri outputUri) {
    Intent intent = new Intent("com.android.camera.action.CROP");
    intent.setDataAndType(inputUri, "image/*");
    ContactPhotoUtils.addPhotoPickerExtras(intent, outputUri);
    ContactPhotoUtils.addCropExtras(intent, CROP_IMAGE_SIZE);
    return intent;
  }

  public abstract PhotoActionListener getListener();

  public abstract boolean getStatus();

  /**
   * Subclasses must launch the intent so that its result, under this request code, reaches
   * handlePhotoActivityResult. outputUri is where the launched activity was told to write.
   */
  protected abstract void startPhotoActivity(Intent intent, int requestCode, Uri outputUri);

  /**
   * This is an inner class, so each listener belongs to one handler and launches activities
   * through it. Its default actions all target mTempPhotoUri and show a toast when no activity
   * handles the intent.
   */
  public abstract class PhotoActionListener
    implements PhotoSelectionHandler.PhotoActionDialogListener
  {
    public abstract void onPhotoSelected(Uri photoUri)
      throws FileNotFoundException;

    public abstract Uri getCurrentPhotoUri();

    public void onTakePhotoChosen() {
      try {
        PhotoSelectionHandler.this.startTakePhotoActivity(PhotoSelectionHandler.this.mTempPhotoUri);
      } catch (ActivityNotFoundException e) {
        Toast.makeText(PhotoSelectionHandler.this.mContext, R.string.photoPickerNotFoundText, Toast.LENGTH_LONG).show();
      }
    }

    public void onPickFromGalleryChosen()
    {
      try {
        PhotoSelectionHandler.this.startPickFromGalleryActivity(PhotoSelectionHandler.this.mTempPhotoUri);
      } catch (ActivityNotFoundException e) {
        Toast.makeText(PhotoSelectionHandler.this.mContext, R.string.photoPickerNotFoundText, Toast.LENGTH_LONG).show();
      }
    }

    public void onPickRemovePhoto() {
      try {
        PhotoSelectionHandler.this.startRemovePhoto(PhotoSelectionHandler.this.mTempPhotoUri);
      } catch (ActivityNotFoundException e) {
        Toast.makeText(PhotoSelectionHandler.this.mContext, R.string.photoPickerNotFoundText, Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Only the camera and gallery choices belong to this interface; onPickRemovePhoto exists only on
   * PhotoActionListener.
   */
  public static abstract interface PhotoActionDialogListener
  {
    public abstract void onTakePhotoChosen();

    public abstract void onPickFromGalleryChosen();
  }
}
