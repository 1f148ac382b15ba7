/*
 * Error codes 2021 to 2028, each naming a stage of the sync process.
 */
package app.sync4

enum class SyncErrorCode(val code:Int) {
    WHILE_FETCHING_META_DATA_TABLES(2021),
    WHILE_FETCHING_INCREMENTAL_DATA_TABLES(2022),
    DATA_STRUCTURING(2023),
    DB_INSERTION(2024),
    FORMING_QUERY(2025),
    FORMING_VALUES_QUERY(2026),
    DATA_BINDING(2027),
    WHILE_CHECKING_TABLE_NAME(2028)
}
