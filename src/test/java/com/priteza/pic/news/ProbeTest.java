package com.priteza.pic.news;

import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ProbeTest extends AppTestBase {
	@Test
	public void probe() {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		Intent intent = new Intent().putExtra("click_position", 0).putExtra("topic_id_list", new int[] { 103, 102, 101 });
		AllPicNewsActivity a = Robolectric.buildActivity(AllPicNewsActivity.class, intent).setup().windowFocusChanged(true).get();
		ViewGroup ad = a.findViewById(R.id.ad_ll);
		waitFor(() -> ad.getChildCount() > 0 && ((ViewGroup) ad.getChildAt(0)).getChildCount() > 0);
		System.out.println("SCREEN " + a.getWindow().getDecorView().getVisibility() + " " + a.findViewById(R.id.title).isShown() + "\n" + Start.screenText(a.getWindow().getDecorView()));
		System.out.println("TOASTS " + toasts());
		System.out.println("TRACKS " + server.tracks + " DE " + server.deRequests.size());
		System.out.println("AD " + ((ViewGroup) ad.getChildAt(0)).getChildAt(0));
	}
}
