/*
 * Loads the stored family code and managed device id, then fetches family status through WpApi on
 * the IO dispatcher, exposing each value as a read-only StateFlow. Init starts the first load, so
 * loading begins true.
 */
package com.dorrabex.app.ui.parent

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dorrabex.app.data.SettingsRepository
import com.dorrabex.app.data.WpApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ParentHomeViewModel(app: Application) : AndroidViewModel(app) {

    private val settings = SettingsRepository(app)

    private val _familyCode = MutableStateFlow("")
    val familyCode: StateFlow<String> = _familyCode.asStateFlow()

    /**
     * Starts as FamilyStatus(false) until the first fetch in refresh completes.
     */
    private val _status = MutableStateFlow(WpApi.FamilyStatus(false))
    val status: StateFlow<WpApi.FamilyStatus> = _status.asStateFlow()

    private val _managedDeviceId = MutableStateFlow("")
    val managedDeviceId: StateFlow<String> = _managedDeviceId.asStateFlow()

    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    init { refresh() }

    /**
     * Each first() call takes the current stored value once rather than following later changes,
     * and the status request uses the code just read.
     */
    fun refresh() {
        viewModelScope.launch {
            _loading.value = true
            val code = settings.familyCode.first()
            _familyCode.value = code
            _managedDeviceId.value = settings.managedDeviceId.first()
            _status.value = withContext(Dispatchers.IO) { WpApi.familyStatus(code) }
            _loading.value = false
        }
    }

    fun selectManagedDevice(deviceId: String, label: String) {
        viewModelScope.launch {
            // The device is saved before the in-memory id changes, so observers see the new id
            // only after the save call returns.
            settings.setManagedDevice(deviceId, label)
            _managedDeviceId.value = deviceId
        }
    }
}
