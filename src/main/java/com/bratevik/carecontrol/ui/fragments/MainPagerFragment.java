/*
 * Patient pager whose chat buttons open the in-app chat activity instead of the inherited chat
 * handling.
 */
package com.bratevik.carecontrol.ui.fragments;

public class MainPagerFragment extends MainPagerReadingsFragment {
	@Override
	protected boolean useInternalChat() {
		return true;
	}
}
