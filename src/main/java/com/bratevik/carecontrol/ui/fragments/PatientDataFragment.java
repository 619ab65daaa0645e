/*
 * Concrete patient page that takes all of its behavior from PatientDataReadingsFragment.
 */
package com.bratevik.carecontrol.ui.fragments;

import com.bratevik.carecontrol.ui.fragment.PatientDataReadingsFragment;

public class PatientDataFragment extends PatientDataReadingsFragment {
}
