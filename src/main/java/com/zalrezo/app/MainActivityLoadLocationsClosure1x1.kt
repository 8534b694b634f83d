/*
 * Suspend function object that ignores its scope and returns LocationsApi.fetchLocations().
 */
package com.zalrezo.app

import kotlinx.coroutines.CoroutineScope

internal class MainActivityLoadLocationsClosure1x1 : suspend (CoroutineScope) -> List<VpnLocationInfo> {
    override suspend fun invoke(scope: CoroutineScope): List<VpnLocationInfo> = LocationsApi.fetchLocations()
}
