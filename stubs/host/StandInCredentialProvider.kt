// Stand-in for the phone's password manager (the system credential service), which Robolectric (the
// host here) does not have. It is a Credential Manager provider that keeps saved passwords in memory
// and hands back the most recently saved one when the app asks for a saved password. install()
// declares it to the app's package the way a provider library's manifest entry would.
package ro.rensavex.stub

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CreatePasswordRequest
import androidx.credentials.CreatePasswordResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPasswordOption
import androidx.credentials.PasswordCredential
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import java.util.concurrent.Executor
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

class StandInCredentialProvider(@Suppress("unused") context: Context) : CredentialProvider {

    companion object {
        /** Saved passwords by id (the email), in the order they were saved. */
        val saved = LinkedHashMap<String, String>()

        fun install(context: Context) {
            val service = ServiceInfo().apply {
                packageName = context.packageName
                name = "ro.rensavex.stub.CredentialProviderHolder"
                metaData = Bundle().apply {
                    putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", StandInCredentialProvider::class.java.name)
                }
            }
            shadowOf(context.packageManager).addOrUpdateService(service)
            // The framework's credential service is an empty shell under Robolectric: turn it off,
            // so Credential Manager falls back to the provider declared above.
            ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        }
    }

    override fun isAvailableOnDevice() = true

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        if (request !is CreatePasswordRequest) {
            executor.execute { callback.onError(CreateCredentialUnsupportedException()) }
            return
        }
        synchronized(saved) { saved.remove(request.id); saved[request.id] = request.password }
        executor.execute { callback.onResult(CreatePasswordResponse()) }
    }

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val last = synchronized(saved) { saved.entries.lastOrNull() }
        executor.execute {
            if (last == null || request.credentialOptions.none { it is GetPasswordOption }) {
                callback.onError(NoCredentialException())
            } else {
                callback.onResult(GetCredentialResponse(PasswordCredential(last.key, last.value)))
            }
        }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) {
        executor.execute { callback.onResult(null) }
    }
}
