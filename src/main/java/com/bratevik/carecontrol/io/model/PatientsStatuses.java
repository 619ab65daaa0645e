/*
 * Concrete list type whose elements are PatientStatus entries.
 */
package com.bratevik.carecontrol.io.model;

import java.util.ArrayList;

public class PatientsStatuses extends ArrayList<PatientStatus>{

}
