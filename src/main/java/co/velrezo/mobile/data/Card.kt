/*
 * Mutable holder for card number, expiry, CVC and postal code, all kept as strings.
 */
package co.velrezo.mobile.data

data class Card(
	var number: String = "",
	var expMonth: String = "",
	var expYear: String = "",
	var cvc: String = "",
	var postalCode: String = ""
)
