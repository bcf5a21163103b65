/*
 * Manages a task list shared between parent and child, plus the list of installed apps, on top of
 * the repository and the remote API. The task list comes from the repository's stream, and a loop
 * also re-pulls remote tasks every ten seconds while the ViewModel lives. Each action first reads
 * the current family code. When the task has a remote id, it calls the remote API on the IO
 * dispatcher, then updates the local copy.
 */
package com.dorrabex.app.ui.tasks

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dorrabex.app.data.AppRepository
import com.dorrabex.app.data.SettingsRepository
import com.dorrabex.app.data.WpApi
import com.dorrabex.app.data.local.TaskEntity
import com.dorrabex.app.domain.InstalledApp
import com.dorrabex.app.service.TaskNotifier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TasksViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = AppRepository(app)
    private val settings = SettingsRepository(app)
    private val context: Context = app.applicationContext

    /**
     * Eagerly starts collecting at construction, so the list stays current with no subscriber; an
     * empty list is shown until the first emission.
     */
    val tasks: StateFlow<List<TaskEntity>> = repo.observeTasks()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val _apps = MutableStateFlow<List<InstalledApp>>(emptyList())
    val apps: StateFlow<List<InstalledApp>> = _apps

    init {
        viewModelScope.launch { _apps.value = repo.loadInstalledApps() }
        // Periodically pull tasks from the remote for the current family.
        viewModelScope.launch {
            // Runs until viewModelScope is cancelled. The family code is re-read each pass, so a
            // new code is used within one ten-second cycle; a blank code skips the sync but still
            // waits.
            while (true) {
                val fam = settings.familyCode.first()
                if (fam.isNotBlank()) repo.syncTasksFromRemote(fam)
                delay(10_000)
            }
        }
    }

    fun addTask(title: String, detail: String, rewardPackage: String) {
        if (title.isBlank()) return
        viewModelScope.launch {
            val fam = settings.familyCode.first()
            // The network call stays off the main thread. A null id is treated as failure, and the
            // task is then stored only locally with the entity's default fields.
            val id = withContext(Dispatchers.IO) {
                WpApi.createTask(fam, title.trim(), detail.trim(), rewardPackage)
            }
            if (id != null) repo.syncTasksFromRemote(fam) // mirror correct ids/status
            else repo.upsertTask(
                TaskEntity(title = title.trim(), detail = detail.trim(), rewardPackage = rewardPackage)
            ) // offline fallback
        }
    }

    fun submit(task: TaskEntity) {
        viewModelScope.launch {
            val fam = settings.familyCode.first()
            // A remoteId of zero or less means the task has no server copy, so only the local row
            // changes. The remote result is not checked before the local update.
            if (task.remoteId > 0) {
                withContext(Dispatchers.IO) { WpApi.updateTask(fam, task.remoteId, "submitted") }
            }
            repo.updateTask(task.copy(status = "submitted", updatedAt = System.currentTimeMillis()))
            TaskNotifier.notifyTaskSubmitted(context, task.title)
            repo.recordAlert(
                "task",
                "Task completed by child",
                "\"${task.title}\" was marked done. Tap Tasks to review.",
            )
        }
    }

    fun approve(task: TaskEntity) {
        viewModelScope.launch {
            val fam = settings.familyCode.first()
            if (task.remoteId > 0) {
                withContext(Dispatchers.IO) { WpApi.updateTask(fam, task.remoteId, "approved") }
            }
            repo.updateTask(task.copy(status = "approved", updatedAt = System.currentTimeMillis()))
            // The reward package is passed as both of the first two arguments, with the bypass set
            // to true.
            if (task.rewardPackage.isNotBlank()) {
                repo.setBypass(task.rewardPackage, task.rewardPackage, true)
            }
        }
    }

    fun delete(task: TaskEntity) {
        viewModelScope.launch {
            val fam = settings.familyCode.first()
            if (task.remoteId > 0) {
                withContext(Dispatchers.IO) { WpApi.deleteTask(fam, task.remoteId) }
            }
            repo.deleteTask(task)
        }
    }
}
