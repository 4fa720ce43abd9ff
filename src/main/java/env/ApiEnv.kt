package env

/**
 * Server environment the library talks to.
 */
enum class ApiEnv {
    RELEASE,
    TEST,
    DEV
}

typealias Environment = ApiEnv
