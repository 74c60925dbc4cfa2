/*
 * Runs a paged onboarding flow: a ViewPager holds the page fragments, a circle indicator mirrors
 * the current page, and a footer carries previous, next and done buttons. A page listener blends
 * the pager and footer colors during a swipe, logs a screen view per page, toggles the soft
 * keyboard and swaps which buttons show. The buttons and the back key move one page at a time, and
 * done opens MainActivity and closes this screen.
 */
package com.galvovel.izurvive.activity;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galvovel.ginfo.pubg.R;
import com.viewpagerindicator.CirclePageIndicator;

public class BoardingActivity extends AppCompatActivity {

	@Bind(android.R.id.content)
	protected View rootView;
	@Bind(R.id.view_pager)
	protected ViewPager viewPager;
	@Bind(R.id.page_indicator)
	protected CirclePageIndicator circlePageIndicator;
	@Bind(R.id.footer_view)
	protected View footerView;
	@Bind(R.id.previous_button)
	protected ImageButton previousBtn;
	@Bind(R.id.next_button)
	protected ImageButton nextBtn;
	@Bind(R.id.done_button)
	protected Button doneBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.boarding);
		// Must follow setContentView, because the @Bind fields are looked up in the inflated
		// layout.
		ButterKnife.bind(this);

		// The maps page reads MapManagement.getMaps() in its onCreate. App.onCreate has already
		// run MapManagement.init(), before any activity, so the list is filled.

		BoardingPagerAdapter boardingPagerAdapter =
				new BoardingPagerAdapter(getSupportFragmentManager());
		viewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.boarding_page_margin));
		viewPager.setAdapter(boardingPagerAdapter);
		circlePageIndicator.setViewPager(viewPager);
		// With snapping on, the indicator jumps when a page is selected instead of following the
		// finger.
		circlePageIndicator.setSnap(true);

		// handle view pager scroll effect
		final ArgbEvaluator evaluator = new ArgbEvaluator();
		final int[] backgroundColors = getResources().getIntArray(R.array.boarding_background);
		final int[] footerColors = getResources().getIntArray(R.array.boarding_footer);


		// Set on the indicator, which after setViewPager receives the pager's page events and
		// passes them on here.
		circlePageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset,
									   int positionOffsetPixels) {
				// Blends toward the next page's color by the swipe fraction; at position 0 with
				// offset 0.5 the result lies halfway between entries 0 and 1. Math.min caps the
				// second index at 1, the last page, so at position 1 both ends are entry 1.
				int colorUpdate = (Integer) evaluator.evaluate(positionOffset,
						backgroundColors[position],
						backgroundColors[Math.min(position + 1, 1)]);
				viewPager.setBackgroundColor(colorUpdate);

				int footerUpdate = (Integer) evaluator.evaluate(positionOffset,
						footerColors[position],
						footerColors[Math.min(position + 1, 1)]);
				footerView.setBackgroundColor(footerUpdate);
			}

			@Override
			public void onPageSelected(int position) {
				// track the page view
				Tracker tracker = App.getTracker();
				switch (position) {
					case 0:
						tracker.setScreenName("Onboarding Page 1");
						tracker.send(new HitBuilders.ScreenViewBuilder().build());
						break;
					case 1:
						tracker.setScreenName("Onboarding Page 2");
						tracker.send(new HitBuilders.ScreenViewBuilder().build());
						break;
					case 2:
						tracker.setScreenName("Onboarding Page 3");
						tracker.send(new HitBuilders.ScreenViewBuilder().build());
						break;
				}

				final InputMethodManager imm =
						(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// Only position 2 focuses the username field and asks for the keyboard; every
				// other page hides it using the pager's window token.
				if (position != 2) {
					// hide soft keyboard
					imm.hideSoftInputFromWindow(viewPager.getWindowToken(), 0);
				} else {
					// show soft keyboard
					final EditText usernameEditText =
							(EditText) findViewById(R.id.username_edit_text);
					usernameEditText.requestFocus();
					imm.showSoftInput(usernameEditText, InputMethodManager.SHOW_IMPLICIT);
				}

				// show or hide "previous" button
				previousBtn.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
				// show or hide "next" button
				nextBtn.setVisibility(position == 1 ? View.GONE : View.VISIBLE);
				// show or hide "done" button
				doneBtn.setVisibility(position == 1 ? View.VISIBLE : View.GONE);

				// Snaps all backgrounds to the selected page's colors, clearing any blend left by
				// onPageScrolled; the content frame takes the footer color.
				viewPager.setBackgroundColor(backgroundColors[position]);
				footerView.setBackgroundColor(footerColors[position]);
				rootView.setBackgroundColor(footerColors[position]);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		previousBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (viewPager.getCurrentItem() > 0) {
					viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
				}
			}
		});

		nextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stops at position 1, the last of the adapter's two pages.
				if (viewPager.getCurrentItem() < 1) {
					viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
				}
			}
		});

		doneBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// hide soft keyboard and navigate to MainActivity
				final InputMethodManager imm =
						(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				startActivity(new Intent(BoardingActivity.this, MainActivity.class));
				// Finishing drops this screen from the back stack, so back from MainActivity does
				// not return here.
				finish();
			}
		});

		// The listener does not fire for the first page shown, so the buttons start in the page-0
		// state here.
		previousBtn.setVisibility(View.GONE);
		nextBtn.setVisibility(View.VISIBLE);
		doneBtn.setVisibility(View.GONE);
	}

	@Override
	public void onBackPressed() {
		// leave only from the first page of the boarding, otherwise go to the previous page
		if (viewPager.getCurrentItem() == 0) {
			// On the first page the default back action runs, finishing the activity.
			super.onBackPressed();
		} else {
			viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
		}
	}

	/**
	 * FragmentPagerAdapter calls getItem only when the fragment manager holds no fragment for that
	 * position yet.
	 */
	private class BoardingPagerAdapter extends FragmentPagerAdapter {

		public BoardingPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			switch (position) {
				case 0:
					fragment = new BoardingWelcomeFragment();
					break;
				case 1:
					fragment = new BoardingMapsFragment();
					break;
				case 2:
					fragment = new BoardingProfileFragment();
					break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			// Two pages, positions 0 and 1; the next button and the color clamp rely on this.
			return 2;
		}
	}
}
