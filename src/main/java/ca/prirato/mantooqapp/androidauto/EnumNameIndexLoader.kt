/*
 * Acts as a zero-argument function whose work and argument types depend on mode. Mode 0 casts ref0
 * to a media id and ref1 to the browser service, and returns what the service resolves. Any other
 * mode casts ref0 to a descriptor and ref1 to a Json instance, and returns a map from names to
 * element indices.
 */
package ca.prirato.mantooqapp.androidauto

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNames
import kotlinx.serialization.json.internal.JsonException

/**
 * Mode 0 resolves a media id through MantooqMediaBrowserService; otherwise builds the map
 * from alternative names to element indices of a descriptor, rejecting duplicate names.
 */
@OptIn(ExperimentalSerializationApi::class)
class EnumNameIndexLoader(private val mode: Int, private val ref0: Any?, private val ref1: Any?) : () -> Any? {
    /**
     * Both refs are cast only here, so if a caller passes the wrong types for its mode, the
     * ClassCastException comes on invoke rather than at construction.
     */
    override fun invoke(): Any? =
        when (mode) {
            0 -> MantooqMediaBrowserService.resolveMediaId(ref0 as String, ref1 as MantooqMediaBrowserService)
            else -> {
                val values = mutableMapOf<String, Int>()
                val json = ref1 as Json
                val descriptor = ref0 as SerialDescriptor
                n6.f_2.f(descriptor, json)
                for (j in 0 until descriptor.elementsCount) {
                    // singleOrNull yields null when an element has no JsonNames annotation or more
                    // than one, and then that element adds no names.
                    val jsonNames = descriptor.getElementAnnotations(j).filterIsInstance<JsonNames>().singleOrNull()
                    val names = jsonNames?.names
                    if (names != null) {
                        for (value in names) {
                            val kind = if (descriptor.kind == SerialKind.ENUM) "enum value" else "property"
                            // Example: element 0 with names a and b and element 1 with name c
                            // gives {a=0, b=0, c=1}. If element 1 also listed a, this check would
                            // throw and name both elements.
                            if (values.containsKey(value)) {
                                throw JsonException(
                                    "The suggested name '$value' for $kind ${descriptor.getElementName(j)} is already one of the names for $kind ${descriptor.getElementName(values.getValue(value))} in $descriptor"
                                )
                            }
                            values[value] = j
                        }
                    }
                }
                // When no names are found, callers get emptyMap() rather than the empty mutable
                // map built above.
                values.ifEmpty { emptyMap() }
            }
        }
}
