/*
 * Derives a component's identity from its request's id alone.
 */
package resolvers

import components.ComponentRequest
import support.ComponentIdentity

object ComponentIdResolver {
    fun identityOf(spec: ComponentRequest): ComponentIdentity = ComponentIdentity(spec.id)
}
