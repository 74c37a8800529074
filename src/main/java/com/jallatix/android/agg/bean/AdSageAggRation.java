/*
 * Holds the settings for one ad-network entry: its identifiers, keys, weight, priority, test mode,
 * request time and click type. Entries can be copied field by field into another entry and sorted
 * by priority.
 */
package com.jallatix.android.agg.bean;

import com.jallatix.android.agg.utils.AdSageAggADUtils;

public class AdSageAggRation implements Comparable<AdSageAggRation>{
	
	/**
	 * Every string starts empty, not null. injectTo needs this, because new String(null) throws
	 * NullPointerException.
	 */
	public AdSageAggRation()
	{
		nid = "";
		type = 0;
		name = "";
		weight = 0.0;
		key = "";
		key1 = "";
		priority = 0;
		testMode = 1;
		key2 = "";
		requestTime = 0;
		clickAdType = AdSageAggADUtils.ClickAdType.ClickAdTypeDownUp;
	}
	
	public String nid;
	public int type;
	public String name;
	public double weight;
	public String key;
	public String key1;
	public int priority;
	public int testMode;
	public String key2;
	public int requestTime;
	public AdSageAggADUtils.ClickAdType clickAdType;
	
	/**
	 * Copies all eleven fields into inAgg, with each string as a new instance; clickAdType is
	 * shared by reference.
	 */
	public void injectTo(AdSageAggRation inAgg)
	{
		inAgg.nid = new String(nid);
		inAgg.type = type;
		inAgg.name = new String(name);
		inAgg.weight = weight;
		inAgg.key = new String(key);
		inAgg.key1 = new String(key1);
		inAgg.key2 = new String(key2);
		inAgg.requestTime = requestTime;
		inAgg.priority = priority;
		inAgg.testMode = testMode;
		inAgg.clickAdType = clickAdType;
	}
	
	@Override
	public int compareTo(AdSageAggRation another) {
		int thisPriority = this.priority;
		int anotherPriority = another.priority;
		if(thisPriority < anotherPriority)
		{
			return -1;
		}
		else if(thisPriority > anotherPriority)
		{
			return 1;
		}
		else
		{
			return 0;
		}
	}
}
