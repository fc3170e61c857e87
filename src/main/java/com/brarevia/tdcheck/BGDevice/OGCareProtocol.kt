/*
 * Builds the two-byte commands for a meter's stored records: each public function picks an op code
 * and an operator, and the private builder packs them in that order. No state is shared, so calls
 * may come in any order.
 */
package com.brarevia.tdcheck.BGDevice

import kotlin.jvm.JvmStatic

object OGCareProtocol {
    /**
     * Equals the size of every array createMessage returns: op code byte first, operator byte
     * second.
     */
    const val COMMAND_LENGTH: Int = 2

    // Op Codes
    const val REPORT_STORED_RECORDS: Byte = 1
    const val DELETE_STORED_RECORDS: Byte = 2
    const val REPORT_NUMBER_OF_STORED_RECORDS: Byte = 4
    const val NUMBER_OF_STORED_RECORDS_RESPONSE: Byte = 5
    const val GET_NUMBER_OF_RECORDS: Byte = 6

    // Operators
    const val NULL_OPERATOR: Byte = 0
    const val ALL_RECORDS_OPERATOR: Byte = 1
    const val LESS_THAN_OR_EQUAL_TO_OPERATOR: Byte = 2
    const val GREATER_THAN_OR_EQUAL_TO_OPERATOR: Byte = 3
    const val WITHIN_RANGE_OF_OPERATOR: Byte = 4
    const val FIRST_RECORD_OPERATOR: Byte = 5
    const val LAST_RECORD_OPERATOR: Byte = 6
    const val ABORT_OPERATION: Byte = 3

    /**
     * Example: yields [1, 6], asking to report only the last stored record.
     */
    @JvmStatic
    fun getLastMeasurement(): ByteArray {
        return createMessage(
            REPORT_STORED_RECORDS,
            LAST_RECORD_OPERATOR
        )
    }

    @JvmStatic
    fun getDataStorageCount(): ByteArray {
        return createMessage(
            REPORT_NUMBER_OF_STORED_RECORDS,
            ALL_RECORDS_OPERATOR
        )
    }

    @JvmStatic
    fun getAllMeasures(): ByteArray {
        return createMessage(
            REPORT_STORED_RECORDS,
            ALL_RECORDS_OPERATOR
        )
    }
    /**
     * Yields [2, 1], asking to delete all stored records rather than a filtered subset.
     */
    @JvmStatic
    fun deleteAllMeasures(): ByteArray {
        return createMessage(
            DELETE_STORED_RECORDS,
            ALL_RECORDS_OPERATOR
        )
    }

    /**
     * byteArrayOf makes a fresh array on each call, so a caller may change its result without
     * affecting later commands.
     */
    private fun createMessage(opCode: Byte, operator: Byte): ByteArray {
        return byteArrayOf(opCode, operator)
    }
}
