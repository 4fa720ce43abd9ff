package app.dns

/**
 * A request to the HTTP-DNS server: path, query parameters and headers, plus how to turn the
 * answer into a result and when that result is good enough to stop trying other server hosts.
 */
class ServerRequest<RESULT>(
    private val path: String,
    private val useHostAddress: Boolean = false,
    private val headers: Map<String, String> = emptyMap(),
    private val keepResponse: Boolean = false
) {
    /**
     * Keeps parameters in the order they were added; adding a key again replaces its value.
     */
    private val params = LinkedHashMap<String, String>()
    /**
     * Null until setValidator or setParser is called; callers must handle a missing checker or
     * mapper.
     */
    private var checker: ((RESULT?) -> Boolean)? = null
    private var mapper: ((ServerHostResult?) -> RESULT?)? = null

    fun path(): String = path

    fun useHostAddress(): Boolean = useHostAddress

    fun headers(): Map<String, String> = headers

    fun queryParams(): Map<String, String> = params

    /** Whether the result keeps the raw response. */
    fun keepResponse(): Boolean = keepResponse

    fun resultChecker(): ((RESULT?) -> Boolean)? = checker

    fun resultMapper(): ((ServerHostResult?) -> RESULT?)? = mapper

    fun setValidator(validator: (RESULT?) -> Boolean): ServerRequest<RESULT> = apply { checker = validator }

    fun setParser(parser: (ServerHostResult?) -> RESULT?): ServerRequest<RESULT> = apply { mapper = parser }

    /**
     * Another name for setParser.
     */
    fun parseWith(parser: (ServerHostResult?) -> RESULT?): ServerRequest<RESULT> = setParser(parser)

    /**
     * Returns this request, so calls can be chained.
     */
    fun addParam(key: String, value: String): ServerRequest<RESULT> = apply { params[key] = value }
}

typealias DnsRequest<RESULT> = ServerRequest<RESULT>
typealias HostRequest<RESULT> = ServerRequest<RESULT>
