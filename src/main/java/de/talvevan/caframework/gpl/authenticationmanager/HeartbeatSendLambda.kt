/*
 * Bridges a WorkManager worker to the authentication manager held by CAManager, and uses the
 * worker only for its application context when saving the heartbeat time.
 */
package de.talvevan.caframework.gpl.authenticationmanager

import android.annotation.SuppressLint

import androidx.work.ListenableWorker

import de.talvevan.caframework.CAManager

import timber.log.Timber

/**
 * Runs one periodic heartbeat and records its time only when a request was sent and completed
 * without an exception.
 */
internal class HeartbeatSendLambda(private val worker: CAHeartbeatRequestWorker) {
	@SuppressLint("TimberArgCount")
	suspend operator fun invoke(): ListenableWorker.Result {
		Timber.v("Fired periodic heartbeat worker.")
		val authenticationManager = CAManager.instance?.authenticationManager
		if (authenticationManager == null) {
			Timber.e("Missing authentication manager instance.")
			// Failure is returned only when no manager exists; every other path, including a send
			// error, ends in success.
			return ListenableWorker.Result.failure()
		} else {
			// If the manager is not a CAAuthenticationManagerImpl, response is null and the run is
			// logged as not due.
			val response = (authenticationManager as? CAAuthenticationManagerImpl)?.sendHeartbeatRequest()
			val sendRequestException = response?.exception
			if (response == null) {
				Timber.v("No periodic heartbeat request was due.")
			} else if (sendRequestException == null) {
				Timber.v("Successfully sent periodic heartbeat request.")
				CAAuthenticationManagerPrefs(worker.applicationContext).setLastHeartbeatTime(System.currentTimeMillis())
			} else {
				Timber.e("Failed to send periodic heartbeat request.")
				Timber.e(sendRequestException)
			}
		}
		return ListenableWorker.Result.success()
	}
}
