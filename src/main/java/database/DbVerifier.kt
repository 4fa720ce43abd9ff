package database

/**
 * 检查当前版本的数据库
 */
interface DbVerifier {
    /**
     * 对当前数据库的各个表进行验证通过后，返回true
     */
    fun verify(db: Database): Boolean
}
