/*
 * Holds one chunk of raw bytes, as carried by the process stream channels.
 */
package fleet.rpc.core

class Blob(val bytes: ByteArray)
