/*
 * Asks once, when the activity is created, for consent to photo uploads: a positive answer is
 * stored in preferences, and a negative answer closes the activity. The activity also holds a
 * chain of steps for preparing an image file. resizeBitmapImage reads the EXIF orientation and
 * works out target dimensions with the short side capped at 1080 px. It then decodes the image
 * with a power-of-two sample size from calculateInSampleSize, scales it, rotates it with
 * RotateBitmap and writes the result as a JPEG to the cache directory through saveBitmapToJpeg.
 */
package com.quaririo.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.exifinterface.media.ExifInterface;

import com.quaririo.dao.DaoTrip;
import com.quaririo.utils.AppPrefs;
import com.quaririo.utils.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class CategorySelectPhotoActivity extends Activity {
	private final static String TAG = "CategorySelectPhotoActivity";

	private Context mContext;
	private AppPrefs mPrefs;

	ArrayList<Uri> path;
	ArrayList<Uri> uriArraylist;
	private String uid;
	private ArrayList<DaoTrip> tripArrayList;
	private ArrayList<DaoTrip> selectedTripArrayList;
	private ArrayList<Integer> selectedPositions;
	final int REQUEST_CODE_PERMISSIONS = 1;
	final int REQUEST_CODE_PERMISSIONS_MORE = 2;

	private Activity activity;

	private ProgressDialog pDialog;
	private static int completeAsyncTaskCount;
	private boolean isReturn=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity=this;
		mContext = this;
		mPrefs = new AppPrefs(mContext);
		pDialog = new ProgressDialog(mContext);
		pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pDialog.setMessage("Photo Uploading...");

		path = new ArrayList<>();
		uriArraylist = new ArrayList<>();

		uid = mPrefs.getPreferenceStringValue("user_id");

		String _agree = mPrefs.getPreferenceStringValue("PHOTO_UPLOAD_AGREE");
		// The dialog appears only when no consent value is stored. The positive button stores the
		// current time in milliseconds, so this check passes on later launches, and the negative
		// button finishes the activity.
		if(_agree==null || _agree.length()<=0){
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle("알림");
			alertDialog.setMessage("다음화면에서 사진을 선택뒤 업로드가 시작됩니다.사진 업로드에 동의하시겠습니까?"
					+ "동의하시면 이후에 해당 대화창은 보이지 않습니다.");
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "예",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							mPrefs.setPreferenceStringValue("PHOTO_UPLOAD_AGREE",""+ System.currentTimeMillis());
						}
					});
			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "아니오",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							CategorySelectPhotoActivity.this.finish();
						}
					});
			alertDialog.show();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "onResume");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "onActivityResult requestCode:"+requestCode);
		Log.i(TAG, "onActivityResult resultCode:"+resultCode);
	}


	/**
	 * Returns the absolute path of the cached JPEG. For example, a 4000x3000 image with no
	 * rotation takes the width >= height branch: the ratio is 1080/3000 = 0.36, giving 1440x1080.
	 */
	private String resizeBitmapImage(String path) {

		int nExifOrientation = -1;
		ExifInterface oExif = null;
		try {
			// If the file cannot be read oExif stays null and no EXIF rotation is applied.
			oExif = new ExifInterface(path);
		} catch (IOException e) {
			Log.e(TAG, "error:"+e.getMessage());
		}
		if (oExif != null) {
			oExif.getAttribute(ExifInterface.TAG_ORIENTATION);

			nExifOrientation = oExif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
		}
		Log.i(TAG, "nExifOrientation:"+nExifOrientation);

		int nOrientation = 0;
		boolean bNeedRotate = false;
		// 180 degrees sets an angle but leaves bNeedRotate false, because a half turn keeps width
		// and height where they are. Normal, flipped and unknown (-1) orientations keep the angle
		// at 0.
		if (nExifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
			nOrientation = 90;
			bNeedRotate = true;
		} else if (nExifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
			nOrientation = 180;
			bNeedRotate = false;
		} else if (nExifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
			nOrientation = 270;
			bNeedRotate = true;
		}

		BitmapFactory.Options bfOptions = new BitmapFactory.Options();
		// A bounds-only decode fills outWidth and outHeight without allocating pixels; the same
		// options object is reused for the real decode below.
		bfOptions.inJustDecodeBounds = true;
		int imageWidth = 1080;
		int imageHeight = 1080;
		BitmapFactory.decodeFile(path, bfOptions);
		int originalWidth = bfOptions.outWidth;
		int originalHeight = bfOptions.outHeight;
		int newWidth = 0;
		int newHeight = 0;

		float widthResizeRatio = 0.0f;
		float heightResizeRatio = 0.0f;
		if (bNeedRotate == false) {
			if (originalWidth < originalHeight) // width < height
			{
				if (imageWidth < originalWidth) // resize only when the width exceeds the target
				{
					widthResizeRatio = (float) imageWidth / originalWidth;

					newWidth = imageWidth;
					newHeight = (int) (originalHeight * widthResizeRatio);
				} else {
					newWidth = originalWidth;
					newHeight = originalHeight;
				}
			} else // width >= height
			{
				if (imageHeight < originalHeight) // resize only when the height exceeds the target
				{
					heightResizeRatio = (float) imageHeight / originalHeight;

					newWidth = (int) (originalWidth * heightResizeRatio);
					newHeight = imageHeight;
				} else {
					newWidth = originalWidth;
					newHeight = originalHeight;
				}
			}
		} else {
			// Because imageWidth and imageHeight are both 1080, this branch produces the same size
			// as the unrotated branch for the same input.
			if (originalWidth < originalHeight) // width < height
			{
				if (imageHeight < originalWidth) // resize only when the width exceeds the target
				{
					widthResizeRatio = (float) imageHeight / originalWidth;

					newWidth = imageHeight;
					newHeight = (int) (originalHeight * widthResizeRatio);
				} else {
					newWidth = originalWidth;
					newHeight = originalHeight;
				}
			} else // width >= height
			{
				if (imageWidth < originalHeight) // resize only when the height exceeds the target
				{
					heightResizeRatio = (float) imageWidth / originalHeight;

					newWidth = (int) (originalWidth * heightResizeRatio);
					newHeight = imageWidth;
				} else {
					newWidth = originalWidth;
					newHeight = originalHeight;
				}
			}
		}
		// The sample size is chosen against the target size, and createScaledBitmap then sets the
		// exact size. For 4000x3000 to 1440x1080, the halves are 2000x1500, so the loop gives 2;
		// the decode is 2000x1500 and is then scaled to 1440x1080.
		int ratio = calculateInSampleSize(bfOptions, newWidth, newHeight);

		bfOptions.inSampleSize = ratio;
		bfOptions.inJustDecodeBounds = false;

		Bitmap bitmap = BitmapFactory.decodeFile(path, bfOptions);

		Bitmap bt = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);

		// Rotation comes after scaling, so for 90 or 270 degrees the saved image has newWidth and
		// newHeight swapped.
		Bitmap rotateBitmap = RotateBitmap(bt, nOrientation);

		return saveBitmapToJpeg(mContext, rotateBitmap, "" + System.currentTimeMillis());

	}

	/**
	 * Writes at JPEG quality 100 under the cache directory as name + ".jpg". On an IOException the
	 * error is logged and the path is still returned.
	 */
	private static String saveBitmapToJpeg(Context context, Bitmap bitmap, String name) {

		File storage = context.getCacheDir(); // 내부저장소 캐시 경로를 받아옵니다.

		String fileName = name + ".jpg"; // 저장할 파일 이름

		File tempFile = new File(storage, fileName); // 저장할 임시 파일 생성

		try {

			tempFile.createNewFile();// 파일을 생성해주고

			FileOutputStream out = new FileOutputStream(tempFile); // 출력 스트림을 생성합니다.

			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);// 파일로 만듭니다.

			out.close();// 출력 스트림을 닫아줍니다.

		} catch (FileNotFoundException e) {
			Log.e(TAG, "error:"+e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, "error:"+e.getMessage());
		}

		return tempFile.getAbsolutePath();// 임시파일 저장경로를 리턴해주고 끝!

	}

	public static Bitmap RotateBitmap(Bitmap source, float angle) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		// The matrix rotates about the origin; createBitmap with filter true produces the rotated
		// copy, resizing the output to fit.
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}

	/**
	 * Returns 1 when the image already fits. Otherwise it keeps doubling while both halved
	 * dimensions, divided by the current size, still meet the request, giving the largest such
	 * power of two.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and
			// keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) >= reqHeight
					&& (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

}
