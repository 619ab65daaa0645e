/*
 * Uses the shared care-plan provider base class as is, with nothing overridden.
 */
package com.bratevik.carecontrol.providers;

import com.bratevik.cpmapiservice.providers.CarePlanProviderAbs;

public class CarePlanProvider extends CarePlanProviderAbs {
}
