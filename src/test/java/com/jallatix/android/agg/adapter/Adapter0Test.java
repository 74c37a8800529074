/*
 * Subclasses Adapter0 with a network that never answers. Its handle only starts a 20 s request
 * timer, and it records cancelHandle and the failure callback, so the tests can check when the
 * timer fires and what it does.
 */
package com.jallatix.android.agg.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.jallatix.android.agg.bean.AdSageAggRation;
import com.jallatix.android.agg.view.AdSageLayout;
import com.jallatix.android.agg.view.AdSageSize;
import com.priteza.pic.news.AppTestBase;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/** Adapter0's request timer: a network that has not answered in time is cancelled and fails. */
public class Adapter0Test extends AppTestBase {
	private final List<String> seen = new ArrayList<String>();

	private Adapter0 silentNetwork() {
		AdSageLayout layout = new AdSageLayout(Robolectric.buildActivity(Activity.class).setup().get(), "P");
		return new Adapter0(layout, new AdSageAggRation(), "t") {
			@Override
			protected void handle() {
				// The timer is set in seconds, as the 19 s and 20 s steps below show.
				addRequestTimer(20);
			}

			@Override
			protected void willDestroy() {
			}

			@Override
			public boolean hasViewSize(AdSageSize size) {
				return true;
			}

			@Override
			public void showFullAd() {
			}

			@Override
			public void cancelHandle() {
				seen.add("cancel");
			}

			@Override
			protected void onAdapterFailedToReceiveAd() {
				seen.add("fail");
			}
		};
	}

	private void pass(int seconds) {
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		waitFor(() -> true);
	}

	@Test
	public void aNetworkThatDoesNotAnswerInTimeIsCancelledAndFails() throws Exception {
		Adapter0 network = silentNetwork();
		network.handle();
		// Nothing has fired at 19 s. The 20th second makes the timer call cancelHandle first and
		// then report the failure.
		pass(19);
		assertEquals(List.of(), seen);
		pass(1);
		waitFor(() -> seen.size() == 2);
		assertEquals(List.of("cancel", "fail"), seen);
	}

	@Test
	public void anAnswerBeforeTheTimerStopsIt() throws Exception {
		Adapter0 network = silentNetwork();
		network.handle();
		// Clearing isFirstReceiveOrFail counts as an answer having arrived, so the timer does
		// nothing when its time comes.
		network.isFirstReceiveOrFail = false;
		pass(25);
		assertEquals(List.of(), seen);
	}
}
