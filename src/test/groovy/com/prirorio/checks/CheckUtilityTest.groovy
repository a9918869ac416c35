/*
 * Pins how checkResults compares values. When both sides read as numbers, they compare by value
 * whatever their type or string form, so 1.0 equals 1 and '4' <= '4.0'. Other values such as 'ok'
 * compare as text. A null value and an unknown operator such as 'like' both give false.
 * checkFailMessage puts value, operator and expected value into a fixed sentence.
 */
package com.prirorio.checks

import org.junit.Test

class CheckUtilityTest {

	@Test
	void operatorsCompareNumbersAcrossTypesAndTextOtherwise() {
		assert CheckUtility.checkResults(1, '==', '1')
		assert CheckUtility.checkResults(new BigDecimal('1.0'), '==', 1)
		assert !CheckUtility.checkResults(2L, '==', '1')
		assert CheckUtility.checkResults(2, '!=', '1')
		assert CheckUtility.checkResults(10, '>', '9')
		assert !CheckUtility.checkResults(9, '>', '10')
		assert CheckUtility.checkResults(5.0d, '>=', '5')
		assert CheckUtility.checkResults(35, '<', 100)
		assert !CheckUtility.checkResults(100, '<', 100)
		assert CheckUtility.checkResults('4', '<=', '4.0')
		assert CheckUtility.checkResults('ok', '==', 'ok')
		assert !CheckUtility.checkResults(null, '>', '1')
		assert !CheckUtility.checkResults(1, 'like', '1')
	}

	@Test
	void failMessageNamesValueOperatorAndExpected() {
		assert CheckUtility.checkFailMessage(7, '<', '5') == 'check failed: 7 < 5 is not true'
	}
}
