package com.rennovo.client

import android.content.Context

import androidx.compose.material3.SnackbarHostState

import java.io.File

// Launches the installer for the downloaded update; any failure is reported in a snackbar.
internal suspend fun installUpdate(
    context: Context,
    path: String,
    snackbarHostState: SnackbarHostState,
) {
    // runCatching also catches errors from File and launchInstaller, so no failure reaches the
    // caller.
    runCatching {
        AndroidAppUpdater.launchInstaller(context, File(path))
    }.getOrElse { error ->
        snackbarHostState.showSnackbar(error.message ?: "The NOID update installer could not be opened")
    }
}
