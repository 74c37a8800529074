/*
 * Tests the SDK core's building blocks in isolation. It covers parsing of click URIs and track URL
 * lists, the task module's delays and periods under Robolectric's controlled loopers, and the
 * network module's result bundle for a found, a missing and an unreachable URL.
 */
package com.jallatix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.priteza.pic.news.AppTestBase;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules that the SDK core's jobs rest on. */
public class JallaTixRulesTest extends AppTestBase {
	@Test
	public void clickUrisAndTrackUrlsAreParsed() {
		// Values are URL-decoded, including UTF-8 (%E4%BD%A0). A key with = but no value maps to
		// "", while a part with no = such as bad is dropped, which leaves four entries.
		HashMap<String, String> data = JallaTixURIUtility.parserURIQuery("jallatix://click?action=2&lpg=http%3A%2F%2Fa.example%2Fb%3Fc%3D1&tip=%E4%BD%A0&empty=&bad");
		assertEquals("2", data.get("action"));
		assertEquals("http://a.example/b?c=1", data.get("lpg"));
		assertEquals("你", data.get("tip"));
		assertEquals("", data.get("empty"));
		assertEquals(4, data.size());
		// A bare query with no scheme and no ? parses too.
		assertEquals("1", JallaTixURIUtility.parserURIQuery("action=1").get("action"));
		// The list is split on |, the leading space is trimmed, and the empty piece after the
		// trailing | is skipped.
		assertEquals(List.of("http://a/1", "http://b/2"), JallaTixURIUtility.parserTrackURL("http://a/1| http://b/2|"));
	}

	/** Runs what the SDK's thread has due now. */
	private static void sdkIdle() {
		// The SDK does its work on its own looper, so that looper is idled here to run whatever is
		// due.
		shadowOf(JallaTixManager.getInstance().handler.getLooper()).idle();
	}

	/**
	 * Moving the main looper's clock also moves the SDK looper's, so its newly due messages run on
	 * the following idle.
	 */
	private static void pass(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		sdkIdle();
	}

	@Test
	public void tasksRunAfterTheirDelayAndRepeatByTheirPeriod() {
		AtomicInteger once = new AtomicInteger();
		AtomicInteger repeated = new AtomicInteger();
		JallaTixTask onceTask = new JallaTixTask() {
			public void run() { once.incrementAndGet(); }
		};
		onceTask.delayTime = 5;
		onceTask.periodTime = 1;
		JallaTixTask rateTask = new JallaTixTask() {
			public void run() { repeated.incrementAndGet(); }
		};
		rateTask.isRate = true;
		rateTask.periodTime = 10;
		JallaTixTaskModule.getInstance().registerJallaTixTask(onceTask);
		JallaTixTaskModule.getInstance().registerJallaTixTask(rateTask);
		// The rate task runs at once, while onceTask waits out its 5 s delay. The final count
		// shows onceTask runs only once despite its periodTime of 1.
		sdkIdle();
		assertEquals(1, repeated.get());
		assertEquals(0, once.get());
		pass(5);
		assertEquals(1, once.get());
		pass(5);
		// At 10 s the rate task runs a second time; two more 10 s steps bring it to four runs.
		assertEquals(2, repeated.get());
		pass(10);
		pass(10);
		assertEquals(4, repeated.get());
		assertEquals(1, once.get());
	}

	@Test
	public void aMessageCarriesItsStatusAndBodyToItsCallback() {
		JallaTixManager.getInstance().initJallaTixManager(RuntimeEnvironment.getApplication());
		JallaTixMessage found = new JallaTixMessage();
		found.params.putString("url", JallaTixConfigureModule.getInstance().getSVRUrl("adsvr") + "?pid=K");
		JallaTixMessage missing = new JallaTixMessage();
		missing.params.putString("url", JallaTixConfigureModule.getInstance().getSVRUrl("adsvr") + "?pid=");
		JallaTixMessage refused = new JallaTixMessage();
		refused.params.putString("url", "http://127.0.0.1:1/");
		AtomicInteger finished = new AtomicInteger();
		for (JallaTixMessage msg : new JallaTixMessage[] { found, missing, refused }) {
			// The callback runs for every message whatever its outcome, so the test waits for all
			// three to finish.
			msg.callback = m -> finished.incrementAndGet();
			JallaTixNetModule.getInstance().pushJallaTixMessage(msg);
		}
		waitFor(() -> finished.get() == 3);
		assertEquals(200, found.result.getInt("StatusCode"));
		assertTrue(new String(found.result.getByteArray("ResponseBody")).contains("showAdView"));
		assertEquals(404, missing.result.getInt("StatusCode"));
		// A refused connection still completes, with status 0 and an empty but non-null body.
		assertEquals(0, refused.result.getInt("StatusCode"));
		assertEquals(0, refused.result.getByteArray("ResponseBody").length);
	}
}
