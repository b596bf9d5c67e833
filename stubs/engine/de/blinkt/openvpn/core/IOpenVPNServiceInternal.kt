/*
 * Stand-in for the OpenVPN engine (de.blinkt.openvpn.core), which is not part of this project:
 * the interface that the engine's service hands out when bound with its START_SERVICE action.
 */
package de.blinkt.openvpn.core

import android.os.Binder
import android.os.IBinder
import android.os.IInterface

interface IOpenVPNServiceInternal : IInterface {
    /** Ends the connection; true when it has been stopped. */
    fun stopVPN(replaceConnection: Boolean): Boolean

    abstract class Stub : Binder(), IOpenVPNServiceInternal {
        init { attachInterface(this, DESCRIPTOR) }

        override fun asBinder(): IBinder = this

        companion object {
            const val DESCRIPTOR = "de.blinkt.openvpn.core.IOpenVPNServiceInternal"

            fun asInterface(binder: IBinder?): IOpenVPNServiceInternal? =
                binder?.queryLocalInterface(DESCRIPTOR) as? IOpenVPNServiceInternal
        }
    }
}
