package ca.prirato.mantooqapp.androidauto

import kotlinx.serialization.json.internal.JsonException

/**
 * Mode 0 resolves a media id through MantooqMediaBrowserService; otherwise builds the map
 * from alternative names to element indices of a descriptor, rejecting duplicate names.
 */
class EnumNameIndexLoader(private val mode: Int, private val ref0: Any?, private val ref1: Any?) : () -> Any? {
    override fun invoke(): Any? =
        when (mode) {
            0 -> MantooqMediaBrowserService.resolveMediaId(ref0 as String, ref1 as MantooqMediaBrowserService)
            else -> {
                val values = mutableMapOf<String, Int>()
                val json = ref1 as m6.b_2
                val def = ref0 as j6.d_2
                n6.f_2.f(def, json)
                for (j in 0 until def.f()) {
                    // If the annotation appears more than once, singleOrNull yields null and that
                    // element's names are skipped.
                    val annotation0 = def.h(j).filterIsInstance<m6.d_2>().singleOrNull()
                    val values0 = annotation0?.names
                    if (values0 != null) {
                        for (value in values0) {
                            val kind = if (def.e() == j6.e_2.c) "enum value" else "property"
                            // A name may map to only one element. A repeat throws, even one on the
                            // same element.
                            if (values.containsKey(value)) {
                                throw JsonException(
                                    "The suggested name '$value' for $kind ${def.g(j)} is already one of the names for $kind ${def.g(values.getValue(value))} in $def"
                                )
                            }
                            // For example, names ["a","b"] on element 0 and ["c"] on element 2
                            // give {a=0, b=0, c=2}.
                            values[value] = j
                        }
                    }
                }
                values.ifEmpty { emptyMap() }
            }
        }
}
