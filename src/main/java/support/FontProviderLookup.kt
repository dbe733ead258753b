package support

import androidx.core.provider.FontRequest
import app.plugins.FontRequestProcessor
import java.util.concurrent.ConcurrentHashMap

// The font providers known to the app, by authority.
object FontProviderLookup {
    class Provider(val authority: String, val processor: FontRequestProcessor)

    private val providers = ConcurrentHashMap<String, Provider>()

    fun register(provider: Provider) {
        providers[provider.authority] = provider
    }

    // The provider that serves the request's authority, or null if none does.
    fun find(request: FontRequest): Provider? = providers[request.providerAuthority]
}
