/*
 * Component identity; as a data class, equal ids make equal identities.
 */
package support

data class ComponentIdentity(val id: String)
