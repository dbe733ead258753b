/*
 * Wraps the channel's routine parsing as a function value that maps a raw list to routines.
 */
package ca.prirato.mantooqapp.androidauto

import ca.prirato.mantooqapp.androidauto.models.Routine

internal class LoadRoutinesParser(
    private val channel: FlutterEngineMethodChannel
) : (List<*>) -> List<Routine> {
    override fun invoke(list: List<*>): List<Routine> {
        return channel.parseRoutines(list)
    }
}
