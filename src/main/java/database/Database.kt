/*
 * Database is another name for DbHandle, the transaction's entity writer.
 */
package database

typealias Database = DbHandle
