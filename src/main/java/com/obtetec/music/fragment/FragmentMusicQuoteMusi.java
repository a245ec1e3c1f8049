/*
 * Shows one quote with its author, fetched on the first show. loadQuote swaps the text for a
 * progress indicator and asks the activity's music manager for a quote on the background executor.
 * Back on the UI thread, it hides the indicator and passes the result to showQuote.
 */
package com.obtetec.music.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obtetec.music.R;
import com.obtetec.music.SmartListenActivity;
import com.obtetec.music.theme.abtractclass.fragment.DBFragment;
import com.obtetec.music.theme.view.CircularProgressBar;

import unnamed.MenuConfig;
import unnamed.Quote;
import unnamed.QuoteTask;
import unnamed.TaskExecutor;

public class FragmentMusicQuoteMusi extends DBFragment implements MenuConfig {
	public static final String TAG = FragmentMusicQuoteMusi.class
			.getSimpleName();
	private ScrollView scrollView;
	private TextView infoText, authorText, headerText;
	private QuoteTask quoteTask;
	private Quote quote;
	private CircularProgressBar progressBar;
	private SmartListenActivity activity;

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_player_quote, container,
				false);
	}

	@Override
	public void initViews() {
		activity = (SmartListenActivity) getActivity();
		scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
		infoText = (TextView) rootView.findViewById(R.id.tv_info_quote);
		headerText = (TextView) rootView.findViewById(R.id.tv_header);
		authorText = (TextView) rootView.findViewById(R.id.tv_author);
		progressBar = (CircularProgressBar) rootView.findViewById(R.id.progressBar1);
		progressBar.setColor(activity.textHeadlineColor);
		// setup color and font for this view
		infoText.setTextColor(activity.textHeadlineColor);
		infoText.setTypeface(activity.regularTypeface);
		headerText.setTextColor(activity.textHeadlineColor);
		headerText.setTypeface(activity.boldTypeface);
		headerText.setSelected(true);

		// author
		authorText.setTextColor(activity.textHeadlineColor);
		authorText.setTypeface(activity.italicTypeface);
	}

	@Override
	public void onShow() {
		super.onShow();
		// The data-loaded flag keeps the quote from being fetched again on later shows.
		if (!(activity == null) && !isDataLoaded()) {
			setDataLoaded(true);
			loadQuote();
		}
	}

	public void showLoading(boolean isShow) {
		if (!(progressBar == null)) {
			// The progress indicator and the quote text are shown in turn; the null check also
			// covers calls made before initViews.
			progressBar.setVisibility(isShow ? View.VISIBLE : View.GONE);
			scrollView.setVisibility(isShow ? View.GONE : View.VISIBLE);
		}
	}

	public void loadQuote() {
		if (!(activity == null)) {
			showLoading(true);
			TaskExecutor.getInstance().getExecutor().execute(new Runnable() {
				public Quote result;

				@Override
				public void run() {
					// getQuote runs off the UI thread; only the view updates are posted back.
					result = activity.musicManager.getQuote(activity);
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// Loading is hidden even when the result is null, in which case
							// showQuote keeps whatever text was already there.
							showLoading(false);
							showQuote(result);
						}
					});
				}
			});
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// If a quoteTask was set, it is cancelled with interruption allowed.
		if (quoteTask != null) {
			quoteTask.cancel(true);
			quoteTask = null;
		}
		quote = null;
	}

	public void showQuote(Quote quote) {
		// A null quote, or a call before the views exist, changes nothing.
		if ((quote != null) && !(authorText == null)) {
			this.quote = null;
			this.quote = quote;
			authorText.setText(this.quote.getAuthor());
			infoText.setText(this.quote.getContent());
		}
	}
}
