/*
 * Another name for DbQuery, the where clause with its arguments.
 */
package query

typealias QueryParams = DbQuery
