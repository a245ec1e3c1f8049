/*
 * Shows a full-screen, swipeable help walkthrough and then sends the user on. onCreate stores the
 * help-shown flag and calls setupPages. setupPages builds one FragmentHelpItem per entry of
 * HELP_DRAWABLES, adds one indicator dot for each, and keeps the dots in step with the selected
 * page. The start button and the back key both go through openNextScreen, which picks the next
 * screen from the stored setup flag and finishes this activity.
 */
package com.obtetec.music;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obtetec.music.fragment.FragmentHelpItem;
import com.obtetec.music.theme.abtractclass.fragment.TabFragmentAdapter;

import java.util.ArrayList;

import unnamed.AppSettings;
import unnamed.MenuConfig;

public class SmartHelpActivity extends SmartFragmentActivity implements MenuConfig {
	public final static String TAG = SmartHelpActivity.class.getSimpleName();

	private ViewPager viewPager;
	private TabFragmentAdapter pagerAdapter;
	private ArrayList<Fragment> pageFragments = new ArrayList<Fragment>();
	private Button startButton;
	private LinearLayout pageIndicatorLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is added, so these calls run ahead
		// of super.onCreate and setContentView.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		viewPager = (ViewPager) findViewById(R.id.view_pager);
		pageIndicatorLayout = (LinearLayout) findViewById(R.id.layout_page);
		startButton = (Button) findViewById(R.id.btn_start);
		startButton.setTypeface(regularTypeface);
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openNextScreen();
			}
		});
		// The help flag is stored as soon as the screen opens, not when the user leaves it.
		AppSettings.setHelpShown(this, true);
		setupPages();
	}

	public void setupPages() {
		for (int i = 0; i < HELP_DRAWABLES.length; i++) {
			Bundle bundle = new Bundle();
			// Each page receives only its index under "key_resouce"; with three drawables the
			// fragments get 0, 1 and 2.
			bundle.putInt("key_resouce", i);
			Fragment fragment = Fragment.instantiate(this, FragmentHelpItem.class.getName(), bundle);
			pageFragments.add(fragment);
			ImageView pageButton = new ImageView(this);
			int dotSize = getResources().getDimensionPixelOffset(R.dimen.small_margin);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dotSize, dotSize);
			// The first dot starts in the selected colour. Every later dot gets a left margin
			// equal to its own size, so the dots sit one dot-width apart.
			if (i != 0) {
				layoutParams.leftMargin = dotSize;
				pageButton.setBackgroundResource(R.drawable.circle_grey);
			} else {
				pageButton.setBackgroundResource(R.drawable.circle_main);
			}
			pageIndicatorLayout.addView(pageButton, layoutParams);
		}
		pagerAdapter = new TabFragmentAdapter(getSupportFragmentManager(), pageFragments);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Relies on the indicator layout holding only the dots added above, one per page
				// and in page order, because children are cast to ImageView and matched to the
				// page by index.
				int childCount = pageIndicatorLayout.getChildCount();
				if (childCount > 0) {
					for (int i = 0; i < childCount; i++) {
						ImageView imageView = (ImageView) pageIndicatorLayout.getChildAt(i);
						if (position == i) {
							imageView.setBackgroundResource(R.drawable.circle_main);
						} else
							imageView.setBackgroundResource(R.drawable.circle_grey);
					}
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back does not simply close the help; it continues to the next screen exactly as the
		// start button does, and the key is consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			openNextScreen();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (pageFragments != null) {
			pageFragments.clear();
			pageFragments = null;
		}
	}


	/**
	 * Both branches finish this activity, so the help screen does not stay on the back stack.
	 */
	public void openNextScreen() {
		if (AppSettings.isSetupDone(this)) {
			startActivity(new Intent(this, SmartMainActivity.class));
			finish();
		} else {
			startActivity(new Intent(this, SmartSettingActivity.class));
			finish();
		}
	}
}
