/*
 * Stand-in for the OpenVPN engine (de.blinkt.openvpn.core), which is not part of this project:
 * the engine's log buffer, connection state and byte counts, each with its listeners.
 */
package de.blinkt.openvpn.core

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keeps a log capped at 1000 entries, the last connection state and the byte totals, and passes
 * each change to its listeners.
 */
object VpnStatus {
    /**
     * This stub has only three levels, while the real engine's enum has more, such as auth-failed
     * and waiting for user input.
     */
    enum class ConnectionStatus { LEVEL_CONNECTED, LEVEL_CONNECTING, LEVEL_NOTCONNECTED }

    interface LogListener { fun newLog(logItem: LogItem) }
    interface StateListener { fun updateState(state: String, level: ConnectionStatus) }
    interface ByteCountListener { fun updateByteCount(inBytes: Long, outBytes: Long, diffIn: Long, diffOut: Long) }

    private const val MAX_LOG = 1000
    private val logbuffer = ArrayDeque<LogItem>()
    private val logListeners = CopyOnWriteArrayList<LogListener>()
    private val stateListeners = CopyOnWriteArrayList<StateListener>()
    private val byteListeners = CopyOnWriteArrayList<ByteCountListener>()

    @Volatile var lastState = "NOPROCESS"; private set
    @Volatile var lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED; private set
    private var lastIn = 0L
    private var lastOut = 0L

    @Synchronized fun getlogbuffer(): Array<LogItem> = logbuffer.toTypedArray()

    fun addLogListener(l: LogListener) { logListeners.add(l) }
    fun removeLogListener(l: LogListener) { logListeners.remove(l) }

    fun logInfo(message: String) = newLogItem(LogItem(message))

    fun logException(e: Exception) = newLogItem(LogItem("${e.javaClass.simpleName}: ${e.message}"))

    private fun newLogItem(item: LogItem) {
        synchronized(this) {
            logbuffer.addLast(item)
            while (logbuffer.size > MAX_LOG) logbuffer.removeFirst()
        }
        logListeners.forEach { it.newLog(item) }
    }

    fun isVPNActive() = lastLevel == ConnectionStatus.LEVEL_CONNECTED

    /** Tells the new listener the current state at once. */
    fun addStateListener(l: StateListener) { stateListeners.add(l); l.updateState(lastState, lastLevel) }
    fun removeStateListener(l: StateListener) { stateListeners.remove(l) }

    fun updateStateString(state: String, level: ConnectionStatus) {
        lastState = state; lastLevel = level
        logInfo("State: $state")
        stateListeners.forEach { it.updateState(state, level) }
    }

    fun addByteCountListener(l: ByteCountListener) { byteListeners.add(l) }
    fun removeByteCountListener(l: ByteCountListener) { byteListeners.remove(l) }

    /** Totals since the connection started; listeners also get the change since the last report. */
    fun updateByteCount(inBytes: Long, outBytes: Long) {
        val diffIn = (inBytes - lastIn).coerceAtLeast(0)
        val diffOut = (outBytes - lastOut).coerceAtLeast(0)
        lastIn = inBytes; lastOut = outBytes
        byteListeners.forEach { it.updateByteCount(inBytes, outBytes, diffIn, diffOut) }
    }
}
