package query

/**
 * Where clause with "?" placeholders and their values; the empty default selects every row.
 */
class DbQuery(
    val selection: String = "",
    val selectionArgs: Array<String> = emptyArray()
)
