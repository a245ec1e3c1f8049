package com.obtetec.music.media.activity;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import com.obtetec.music.R;
import com.obtetec.music.SmartFragmentActivity;
import com.obtetec.music.SmartFragmentActivity.ConnectivityListener;
import com.obtetec.music.media.activity.DBCameraPreview.CameraCaptureListener;
import com.obtetec.music.theme.view.CircularProgressBar;
import com.obtetec.music.theme.view.MaterialDesignIconView;

import java.io.File;

import unnamed.AppLogger;
import unnamed.PermissionUtil;
import unnamed.StringUtils;

/**
 * Shows a live camera preview, takes one picture and returns its file path as the "data" extra
 * with RESULT_OK.
 */
public class CameraActivity extends SmartFragmentActivity implements OnClickListener, ConnectivityListener
{
	// LOG TAG
	public static final String logTag = CameraActivity.class.getSimpleName();

	// camera preview view
	private DBCameraPreview cameraPreview;

	// field for holding camera
	private Camera camera;

	private Handler handler;

	// field for saving camera id
	private int cameraId;

	// FLAG for detecting the camera is sutter pressed
	private boolean capturing;

	// field for view elements
	private FrameLayout previewContainer;
	private MaterialDesignIconView switchCameraButton, flashButton, doneButton;
	private Button takePicButton;
	private CircularProgressBar progressBar;

	// path of the captured photo
	private String capturedPath;
	private boolean wasPaused;
	private boolean flashOn;

	// requested aspect ratio (w/h)
	private int ratioW = 1, ratioH = 1;

	public CameraActivity()
	{
		// Created with the activity, so posted tasks run on the main thread's looper.
		this.handler = new Handler();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Window flags and features must be requested before setContentView; requesting a feature
		// after content is added throws.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);

		Intent intent = getIntent();
		if (intent != null)
		{
			// Missing extras default to 1:1, which takes the square branch in startPreview.
			ratioW = intent.getIntExtra("ratio_w", 1);
			ratioH = intent.getIntExtra("ratio_h", 1);
		}

		progressBar = (CircularProgressBar) findViewById(R.id.progressBar1);

		switchCameraButton = (MaterialDesignIconView) findViewById(R.id.btn_switch_camera);
		switchCameraButton.setOnClickListener(this);

		flashButton = (MaterialDesignIconView) findViewById(R.id.btn_flash);
		flashButton.setOnClickListener(this);

		doneButton = (MaterialDesignIconView) findViewById(R.id.btn_done);
		doneButton.setOnClickListener(this);

		currentScreen = "CameraScreen";

		// back event
		View btn = findViewById(R.id.btn_close);
		btn.setOnClickListener(this);

		takePicButton = (Button) findViewById(R.id.btn_take_pic);

		loadFacebookBanner();

		previewContainer = (FrameLayout) findViewById(R.id.camera_preview);
		// Hidden until the camera opens; showPreview shows it only when startPreview reports
		// success.
		previewContainer.setVisibility(View.GONE);

		// Runs after onCreate returns. detectCameras must run before showPreview
		// because it picks cameraId.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				previewContainer.setVisibility(View.VISIBLE);
				detectCameras();
				showPreview();
			}
		});

	}

	/**
	 * Opens the camera without releasing first and shows the preview container only when
	 * startPreview returns true.
	 */
	private void showPreview()
	{
		boolean started = startPreview(false);
		previewContainer.setVisibility(started ? View.VISIBLE : View.GONE);
	}

	/**
	 * Returns true when the opened camera is handed to the preview; the first call builds the
	 * preview and needs a storage directory for that. With isSwitch the held camera is released
	 * first, since Camera.open fails while the device is still held. Any exception is swallowed
	 * and reported as false.
	 */
	private boolean startPreview(boolean isSwitch)
	{
		boolean started = false;

		try
		{
			if (isSwitch)
				releaseCamera();

			// Null when the camera could not be opened, which leaves the result false.
			camera = openCamera(cameraId);

			// The preview view is built once; later calls hand the newly opened camera to it.
			if (camera != null && cameraPreview != null)
			{
				cameraPreview.setCamera(camera);
				cameraPreview.startPreview();
				started = true;

			} else if (camera != null)
			{
				cameraPreview = new DBCameraPreview(CameraActivity.this, camera, previewContainer);

				previewContainer.addView(cameraPreview);

				int width = getScreenWidth(), height = getScreenHeight();
				cameraPreview.setScreenSize(width, height);

				int margin = getResources().getDimensionPixelOffset(R.dimen.dialog_margin);
				cameraPreview.setRatio(ratioW, ratioH);

				// A square ratio uses the screen width less the dialog margin for both sides; for
				// example, a width of 1080 and a margin of 40 give 1040x1040. Portrait uses the
				// full screen, and landscape a fixed 1280x720.
				if (ratioW == ratioH)
				{
					cameraPreview.setPictureSize(width - margin, width - margin);

				} else if (ratioH > ratioW)
				{
					cameraPreview.setPictureSize(width, height);

				} else
				{
					cameraPreview.setPictureSize(1280, 720);
				}

				// directory for storing captured photos
				File dir = musicManager.getStorageDir(CameraActivity.this, false);
				// Without a storage directory no listener or preview is started and the result
				// stays false.
				if (dir != null)
				{
					AppLogger.debug(logTag, "=======>path store=" + dir.getAbsolutePath());
					cameraPreview.setDirStoreImg(dir.getAbsolutePath());
					cameraPreview.setOnCameraListener(new CameraCaptureListener()
					{
						@Override
						public void onCaptureStart()
						{
							// Hides flash and switch while saving; the shutter stays visible.
							progressBar.setVisibility(View.VISIBLE);
							updateControls(false, false);
						}

						@Override
						public void onCaptureFailed()
						{
							progressBar.setVisibility(View.GONE);
							// Back to live preview, so the shutter can be tapped again.
							capturing = false;
							updateControls(true, false);
						}

						@Override
						public void onCaptureFinish(String path)
						{
							progressBar.setVisibility(View.GONE);

							File file = new File(path);
							AppLogger.debug(logTag, "=======>onCaptureFinish=" + file.exists() + "==>path=" + path);
							// Kept for the done button; deleteCapturedFile deletes this file on
							// retake.
							capturedPath = path;

							// show done icon
							updateControls(false, true);
						}
					});

					// prepare camera for taking picture
					cameraPreview.setCamera(camera);
					cameraPreview.startPreview();
					started = true;
				}

			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return started;
	}

	/**
	 * Retake: discards the captured file, clears capturing, restores the controls and reopens the
	 * camera with a release first.
	 */
	private void retake()
	{
		deleteCapturedFile();
		capturing = false;

		updateControls(true, false);

		takePicButton.setVisibility(View.VISIBLE);

		startPreview(true);
	}

	private void deleteCapturedFile()
	{
		// delete if have file exists
		try
		{
			if (!StringUtils.isEmpty(capturedPath))
			{
				File file = new File(capturedPath);
				file.delete();
			}

		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * True only when both a front and a back camera report a non-negative id.
	 */
	private boolean hasBothCameras()
	{
		int idFrontCamera = PermissionUtil.getFrontCameraId(), idBackCamera = PermissionUtil.getBackCameraId();
		return idFrontCamera >= 0 && idBackCamera >= 0;
	}

	/**
	 * detects the available cameras and flash support
	 */
	private void detectCameras()
	{
		try
		{
			int idFrontCamera = PermissionUtil.getFrontCameraId(), idBackCamera = PermissionUtil.getBackCameraId();

			// hide switch button unless both cameras exist
			if (idFrontCamera < 0 || idBackCamera < 0)
				switchCameraButton.setVisibility(View.GONE);

			// Prefers the back camera as id 0, else the front one as id 1; with neither, cameraId
			// keeps its value.
			if (idBackCamera != -1)
			{
				cameraId = 0;

			} else if (idFrontCamera != -1)
			{
				cameraId = 1;
			}

			//check flash mode for back camera
			if (PermissionUtil.hasFlash(this))
				flashButton.setVisibility(View.VISIBLE);

			else
				flashButton.setVisibility(View.GONE);

		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void updateControls(boolean isReady, boolean isDone)
	{
		// INVISIBLE keeps the buttons' space in the layout while hidden; isDone swaps the shutter
		// for the done button.
		flashButton.setVisibility(isReady && PermissionUtil.hasFlash(this) ? View.VISIBLE : View.INVISIBLE);
		switchCameraButton.setVisibility(isReady && hasBothCameras() ? View.VISIBLE : View.INVISIBLE);
		takePicButton.setVisibility(isDone ? View.GONE : View.VISIBLE);
		doneButton.setVisibility(isDone ? View.VISIBLE : View.GONE);
	}

	/**
	 * change camera when button is clicked
	 */
	private void switchCamera()
	{
		try
		{
			// The held camera is released before the other one is opened.
			releaseCamera();

			// Toggles between 0 and 1 only.
			cameraId = cameraId == 0 ? 1 : 0;
			startPreview(false);

			// flash mode is disable when camera is front type
			if (cameraId == 1)
			{
				// Flash is hidden for id 1; on id 0 the stored flashOn state is applied again.
				flashButton.setVisibility(View.GONE);

			} else
			{
				if (PermissionUtil.hasFlash(this))
				{
					flashButton.setVisibility(View.VISIBLE);
					cameraPreview.setFlash(flashOn);
				} else
					flashButton.setVisibility(View.GONE);
			}

			switchCameraButton.setVisibility(View.VISIBLE);

		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * opens the camera with the given id, or returns null on failure
	 */
	public static Camera openCamera(int cameraId)
	{
		Camera camera = null;
		try
		{
			camera = Camera.open(cameraId);

		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return camera;
	}

	/**
	 * releases the camera and detaches it from the preview
	 */
	private void releaseCamera()
	{
		try
		{
			if (camera != null)
			{
				camera.stopPreview();
				camera.release();
				camera = null;
			}

			if (cameraPreview != null)
			{
				cameraPreview.destroyDrawingCache();
				cameraPreview.camera = null;
			}

		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		releaseCamera();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// The first resume is covered by the task posted in onCreate; only a return from onPause
		// reopens the camera. If a picture was being taken, the captured file is dropped and live
		// preview resumes.
		if (wasPaused)
		{
			wasPaused = false;

			if (capturing)
				retake();
			else
				showPreview();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		wasPaused = true;
		// Released on every pause so the device is free while the activity is in the background.
		releaseCamera();
	}

	/**
	 * set action for back button
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if ((keyCode == KeyEvent.KEYCODE_BACK))
		{
			onBackRequested();
			return true;

		} else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	private void onBackRequested()
	{
		// Back during capture returns to live preview instead of closing.
		if (capturing)
		{
			retake();

		} else
		{
			finish();
		}
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			// back event
			case R.id.btn_close:
				onBackRequested();
				break;

			// switch between cameras
			case R.id.btn_switch_camera:
				switchCamera();
				break;

			// flash mode
			case R.id.btn_flash:
				flashOn = !flashOn;

				// flashOn flips on every tap, but the icon changes only when setFlash returns
				// true.
				boolean flashSet = this.cameraPreview.setFlash(flashOn);
				if (flashSet)
					flashButton.setText(Html.fromHtml(getString(flashOn ? R.string.icon_flash_on : R.string.icon_flash_off)));
				break;


			case R.id.btn_take_pic:
				AppLogger.debug(logTag, "================>isCapturing=" + capturing);
				// The capturing flag ignores repeated taps until retake clears it.
				if (!capturing)
				{
					capturing = true;
					updateControls(false, false);

					View header = findViewById(R.id.layout_header);
					// The header's current height is handed to the preview as its top margin.
					int margin = header.getHeight();
					cameraPreview.setTopMargin(margin);

					cameraPreview.takePicture();
				}
				break;

			case R.id.btn_done:
				// Returns the path under "data" with RESULT_OK; if no file has been reported yet,
				// falls back to retake.
				if (capturing)
				{
					if (!StringUtils.isEmpty(capturedPath))
					{
						Intent data = new Intent();
						data.putExtra("data", capturedPath);
						setResult(RESULT_OK, data);
						finish();

					} else
						retake();
				}
				break;
		}
	}

	@Override
	public void onConnectivityChanged(boolean isConnect)
	{
		// The banner is reloaded only when connectivity comes back.
		if (isConnect)
			loadFacebookBanner();
	}
}
