/*
 * Carries one DNS request's identity (id, dnsIndex, url, retry flag) plus an ordered parameter
 * map. Equality and hashing use only the four constructor values and never the map, so two
 * requests with different params compare equal.
 */
package dns

import java.util.LinkedHashMap
import resolver.DnsIndex

/**
 * @description 供本框架 dns 网络请求使用的实体. <p>
 */
class DnsRequest(private val id: String = "", val dnsIndex: DnsIndex, val url: String = "", var isHttpRetry: Boolean = false)
{
	private val params: MutableMap<String, Any?> = LinkedHashMap()

	fun putString(key: String, value: String)
	{
		params[key] = value
	}

	fun getBoolean(key: String, defaultValue: Boolean): Boolean
	{
		// A missing key or a non-Boolean value yields the default. For example, after
		// putString("k", "true"), getBoolean("k", false) returns false.
		val value = params[key]
		return if (value == null || value !is Boolean)
		{
			defaultValue
		}else
		{
			value
		}
	}

	fun putBoolean(key: String, value: Boolean)
	{
		params[key] = value
	}

	override fun equals(other: Any?): Boolean
	{
		if (this === other)
		{
			return true
		}
		if (other !is DnsRequest)
		{
			return false
		}

		return if (this.id != other.id || this.dnsIndex != other.dnsIndex || this.url != other.url || this.isHttpRetry != other.isHttpRetry)
		{
			false
		}else
		{
			true
		}
	}

	override fun hashCode(): Int
	{
		var result = id.hashCode()
		result = 31 * result + dnsIndex.hashCode()
		result = 31 * result + url.hashCode()
		result = 31 * result + (if (isHttpRetry) 1 else 0)
		return result
	}

	override fun toString(): String
	{
		return "DnsRequest(id=$id, dnsIndex=$dnsIndex, url=$url, isHttpRetry=$isHttpRetry)"
	}
}
