/*
 * Records the phases of one request as millisecond stamps from SystemClock.uptimeMillis, which
 * stops during deep sleep, so only differences between stamps are meaningful. Each mark method
 * overwrites one field with the current time and returns this for chaining. A zero field means
 * that phase was never marked. copyFrom duplicates all sixteen stamps, which lets ResolveInfo
 * carry a snapshot.
 */
package dns

import android.os.SystemClock
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * 请求耗时
 */
class Timing
{

	var startTime: Long = 0
	var dnsStartTime: Long = 0
	var dnsEndTime: Long = 0
	var connectStartTime: Long = 0
	var connectEndTime: Long = 0
	var sslStartTime: Long = 0
	var sslEndTime: Long = 0
	var sendStartTime: Long = 0
	var sendEndTime: Long = 0
	var receiveStartTime: Long = 0
	var receiveEndTime: Long = 0
	var firstByteStart = 0L
	var firstByteEnd = 0L
	var lastByteStart = 0L
	var lastByteEnd = 0L
	var finishTime: Long = 0

	private val dateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.getDefault())

	fun markSendStart(): Timing
	{
		sendStartTime = uptimeMillis()
		return this
	}

	fun markSendEnd(): Timing
	{
		sendEndTime = uptimeMillis()
		return this
	}


	fun markReceiveStart(): Timing
	{
		receiveStartTime = uptimeMillis()
		return this
	}

	fun markReceiveEnd(): Timing
	{
		receiveEndTime = uptimeMillis()
		return this
	}

	fun markFirstByteStart(): Timing
	{
		firstByteStart = uptimeMillis()
		return this
	}

	fun markFirstByteEnd(): Timing
	{
		firstByteEnd = uptimeMillis()
		return this
	}

	fun markLastByteStart(): Timing
	{
		lastByteStart = uptimeMillis()
		return this
	}

	fun markLastByteEnd(): Timing
	{
		lastByteEnd = uptimeMillis()
		return this
	}

	// Closes phases that are still open when a first result arrives. connectEndTime is set only if
	// it is still unset, and sslEndTime only if an SSL phase started but never ended; for example,
	// sslStartTime 100 with sslEndTime 0 becomes now.
	fun markFirstEnd(): Timing
	{
		val now = uptimeMillis()
		if (connectEndTime == 0L)
		{
			connectEndTime = now
		}
		if (sslStartTime > 0 && sslEndTime == 0L)
		{
			sslEndTime = now
		}
		return this
	}


	fun markFinish(): Timing
	{
		finishTime = uptimeMillis()
		return this
	}

	// Every mark goes through here, so all stamps share one clock.
	fun uptimeMillis(): Long
	{
		return SystemClock.uptimeMillis()
	}


	// A null source leaves every field unchanged.
	fun copyFrom(other: Timing?)
	{
		if (other != null)
		{
			startTime = other.startTime
			dnsStartTime = other.dnsStartTime
			dnsEndTime = other.dnsEndTime
			connectStartTime = other.connectStartTime
			connectEndTime = other.connectEndTime
			sslStartTime = other.sslStartTime
			sslEndTime = other.sslEndTime
			sendStartTime = other.sendStartTime
			sendEndTime = other.sendEndTime
			receiveStartTime = other.receiveStartTime
			receiveEndTime = other.receiveEndTime
			firstByteStart = other.firstByteStart
			firstByteEnd = other.firstByteEnd
			lastByteStart = other.lastByteStart
			lastByteEnd = other.lastByteEnd
			finishTime = other.finishTime
		}
	}

	fun markStartTime(): Timing
	{
		return apply {
			startTime = uptimeMillis()
		}
	}


	fun markDnsStart(): Timing
	{
		return apply {
			dnsStartTime = uptimeMillis()
		}
	}

	fun markDnsEnd(): Timing
	{
		return apply {
			dnsEndTime = uptimeMillis()
		}
	}

	fun markConnectStart(): Timing
	{
		return apply {
			connectStartTime = uptimeMillis()
		}
	}

	fun markConnectEnd(): Timing
	{
		return apply {
			connectEndTime = uptimeMillis()
		}
	}

	// Valid only after both stamps are set; for example, start 1000 and end 1250 gives 250 ms.
	val connectDuration: Long
		get() = connectEndTime - connectStartTime

	// A failed attempt ends the connect phase too.
	fun markConnectFailed(): Timing
	{
		return apply {
			connectEndTime = uptimeMillis()
		}
	}

	// A request without a body is sent once its headers are; a body moves the end to markSendEnd.
	fun markRequestHeadersEnd(): Timing
	{
		return apply {
			sendEndTime = uptimeMillis()
		}
	}

	// Clearing sendEndTime undoes the end set at headers, so the send phase stays open until
	// markSendEnd.
	fun markRequestBodyStart(): Timing
	{
		return apply {
			sendEndTime = 0
		}
	}

	fun markSslStart(): Timing
	{
		return apply {
			sslStartTime = uptimeMillis()
		}
	}

	fun markSslEnd(): Timing
	{
		return apply {
			sslEndTime = uptimeMillis()
		}
	}

	// Zero when SSL was never marked, since both stamps then stay 0.
	val sslDuration: Long
		get() = sslEndTime - sslStartTime
}
