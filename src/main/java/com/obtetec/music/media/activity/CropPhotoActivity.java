/*
 * Crops an image file named by the launching intent and returns the cropped JPEG's absolute path
 * as the "data" result extra. onCreate reads the path, file-name prefix and aspect ratio, finishes
 * at once when the path is empty or not a regular file, then binds views and calls loadPhoto,
 * which configures the crop view and loads the image asynchronously. The done icon runs saveCrop,
 * which writes into the music storage directory and finishes with RESULT_OK or RESULT_CANCELED.
 * onDestroy hands the source path to deleteFileAtPath.
 */
package com.obtetec.music.media.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtetec.music.R;
import com.obtetec.music.SmartFragmentActivity;
import com.obtetec.music.SmartFragmentActivity.ConnectivityListener;
import com.obtetec.music.theme.view.CircularProgressBar;
import com.obtetec.music.theme.view.crop.CropImageView;
import com.obtetec.music.theme.view.crop.CropImageView.CropMode;
import com.obtetec.music.theme.view.crop.CropImageView.RotateDegrees;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import unnamed.LoadCallback;
import unnamed.SaveCallback;
import unnamed.StringUtils;

/**
 * This is class is used for cropping photo take from camera or get photo from
 * gallery
 */
public class CropPhotoActivity extends SmartFragmentActivity implements OnClickListener, ConnectivityListener
{
	// LOG TAG
	public static final String logTag = CropPhotoActivity.class.getSimpleName();

	// fields for view elements
	private CircularProgressBar progressBar;
	private CropImageView cropView;
	private TextView headerText, infoText, errorText;


	private Bitmap bitmap;

	// fields for saving photo path (take from camera || get from gallery)
	private String imagePath, filePrefix;

	/**
	 * Defaults of 1:1 select the square crop mode when the intent carries no ratio extras.
	 */
	private int ratioW = 1, ratioH = 1;

	/**
	 * Two placements for the info text: the one from the layout, used while the ad container
	 * shows, and a bottom-aligned one, used while it is hidden.
	 */
	private RelativeLayout.LayoutParams infoOriginalParams, infoBottomParams;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop_photo);

		Intent intent = getIntent();
		if (intent != null)
		{
			imagePath = intent.getStringExtra("path");
			filePrefix = intent.getStringExtra("prefix");

			ratioW = intent.getIntExtra("ratio_w", 1);
			ratioH = intent.getIntExtra("ratio_h", 1);
		}

		// finish if no image path was given
		if (StringUtils.isEmpty(imagePath))
		{
			// closeScreen only finishes; returning here leaves every view field null.
			closeScreen();
			return;
		}

		currentScreen = "CropScreen";

		File file = new File(imagePath);
		// A path that names a directory or a missing file also ends the screen before any view is
		// bound.
		if (!file.exists() || !file.isFile())
		{
			closeScreen();
			return;
		}

		// With the default prefix, saved crops are named like IMG_<millis>.jpg.
		if (StringUtils.isEmpty(filePrefix))
			filePrefix = "IMG";

		headerText = (TextView) findViewById(R.id.tv_header);
		headerText.setTypeface(regularTypeface);

		infoText = (TextView) findViewById(R.id.tv_img_info);
		infoText.setTypeface(regularTypeface);

		cropView = (CropImageView) findViewById(R.id.img_photo);

		progressBar = (CircularProgressBar) findViewById(R.id.progressBar1);

		errorText = (TextView) findViewById(R.id.tv_img_error);
		errorText.setTypeface(regularTypeface);

		// handle event
		findViewById(R.id.icon_done).setOnClickListener(this);
		findViewById(R.id.icon_rotate).setOnClickListener(this);

		// The layout's own params are kept before any swap so showAdContainer can restore them.
		infoOriginalParams = (RelativeLayout.LayoutParams) infoText.getLayoutParams();
		infoBottomParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelOffset(R.dimen.height_child_listen_music));
		infoBottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		infoBottomParams.bottomMargin = getResources().getDimensionPixelOffset(R.dimen.activity_vertical_margin);
		infoBottomParams.leftMargin = infoBottomParams.rightMargin = getResources().getDimensionPixelOffset(R.dimen.size_img_medium);

		loadFacebookBanner();

		// load photo at above path
		loadPhoto();
	}

	@Override
	public void showAdContainer()
	{
		super.showAdContainer();
		infoText.setLayoutParams(infoOriginalParams);
	}

	@Override
	public void hideAdContainer()
	{
		super.hideAdContainer();
		infoText.setLayoutParams(infoBottomParams);
	}

	/**
	 * load the photo at the given path into the crop view
	 */
	private void loadPhoto()
	{
		// display loading status
		progressBar.setVisibility(View.VISIBLE);
		errorText.setVisibility(View.GONE);

		cropView.setCompressFormat(Bitmap.CompressFormat.JPEG);

		// Output is capped at 1000 by 1000 pixels.
		int size = 1000;
		cropView.setOutputMaxSize(size, size);

		// Only exact pairs match: 16:9, 9:16, 4:3 and 3:4, plus any equal pair such as 2:2, which
		// gives SQUARE. A ratio like 8:6 matches none of them, so the crop view keeps whatever
		// mode it already has.
		if (ratioW == 16 && ratioH == 9)
			cropView.setCropMode(CropMode.RATIO_16_9);

		else if (ratioW == 9 && ratioH == 16)
			cropView.setCropMode(CropMode.RATIO_9_16);

		else if (ratioW == 4 && ratioH == 3)
			cropView.setCropMode(CropMode.RATIO_4_3);

		else if (ratioW == 3 && ratioH == 4)
			cropView.setCropMode(CropMode.RATIO_3_4);

		else if (ratioW == ratioH)
			cropView.setCropMode(CropMode.SQUARE);

		// Loading runs asynchronously; both callbacks hide the progress bar, and only success
		// reveals the info text.
		cropView.startLoad(Uri.fromFile(new File(imagePath)), new LoadCallback()
		{
			@Override
			public void onSuccess()
			{
				infoText.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
			}

			@Override
			public void onError()
			{
				progressBar.setVisibility(View.GONE);
				errorText.setVisibility(View.VISIBLE);
			}
		});

	}

	public void closeScreen()
	{
		finish();
	}

	/**
	 * replace action for back button
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if ((keyCode == KeyEvent.KEYCODE_BACK))
		{
			closeScreen();
			return true;

		} else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onDestroy()
	{
		// Runs however the screen ends, so the source path is passed to deleteFileAtPath after a
		// successful crop, a failed crop or a back press alike.
		super.onDestroy();

		// delete old photo if have
		deleteFileAtPath(imagePath);

		try
		{
			// recycle bitmap
			if (bitmap != null)
			{
				bitmap.recycle();
				bitmap = null;
			}

		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View view)
	{

		switch (view.getId())
		{
			// back event
			case R.id.btn_back:
				closeScreen();
				break;

			case R.id.icon_rotate:
				// Each tap turns the image a further 90 degrees.
				cropView.rotateImage(RotateDegrees.ROTATE_90D, 300);
				break;

			case R.id.icon_done:
				saveCrop();
				break;
		}
	}

	private void saveCrop()
	{
		try
		{
			// get music storage dir for saving photo
			File musicDir = musicManager.getStorageDir(this, false);
			// When the storage directory is missing, the method returns without a spinner or
			// result, and the screen stays open.
			if (!musicDir.exists() || !musicDir.isDirectory())
				return;

			showLoading();

			// output file for the cropped photo
			File dest = new File(musicDir, filePrefix + "_" + System.currentTimeMillis() + ".jpg");

			cropView.startCrop(Uri.fromFile(dest), null, new SaveCallback()
			{
				@Override
				public void onSuccess(Uri imageUri)
				{
					try
					{
						// The callback URI is parsed as a java.net.URI to rebuild a File; a string
						// that fails to parse ends the screen with RESULT_CANCELED instead.
						File file = new File(new URI(imageUri.toString()));
						hideLoading();

						Intent intent = new Intent();
						intent.putExtra("data", file.getAbsolutePath());
						setResult(RESULT_OK, intent);
						finish();

					} catch (URISyntaxException e)
					{
						e.printStackTrace();

						Intent intent = new Intent();
						setResult(RESULT_CANCELED, intent);
						finish();
					}
				}

				@Override
				public void onError()
				{
					// On failure the caller gets RESULT_CANCELED with no path extra.
					hideLoading();

					Intent intent = new Intent();
					setResult(RESULT_CANCELED, intent);
					finish();
				}
			});

		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onConnectivityChanged(boolean isConnect)
	{
		// The banner is only requested again when connectivity comes back, not when it drops.
		if (isConnect)
			loadFacebookBanner();
	}

}
