/*
 * Converts charge attempts to and from the TTP service's request form, which carries one nullable
 * payload field per outcome. `toProto` picks the payload with an exhaustive `when` over the
 * attempt's subtypes and sets only that field. `toChargeAttempt` tests those fields in a fixed
 * order and rebuilds the matching subtype from the first one that is set. Amounts cross as a value
 * plus a currency name, and enum-like values cross as their `name` strings. Decoding therefore
 * needs the exact names written by `toProto`.
 */
package com.stripe.cots.common

import com.stripe.cots.aidlservice.TtpChargeAttempt
import com.stripe.cots.aidlservice.TtpChargeAttemptChangedRequest
import com.stripe.currency.Amount
import com.stripe.currency.CurrencyCode
import com.stripe.stripeterminal.external.models.PaymentMethodType
import com.stripe.transaction.ChargeAttempt
import com.stripe.transaction.NonCardPaymentMethodCompletionMethod
import com.stripe.transaction.PaymentMethodCollectionType

/**
 * Converts a complete ChargeAttempt into a TtpChargeAttemptChangedRequest.
 */
fun ChargeAttempt.toProto(): TtpChargeAttemptChangedRequest {
    // The inner `when` is an expression with no `else`, so a new `ChargeAttempt` subtype will not
    // compile until it gets a branch here. Each branch fills exactly one named argument of
    // `TtpChargeAttempt` and leaves every other payload null. The decoder relies on that to tell
    // the outcomes apart.
    return TtpChargeAttemptChangedRequest(
        chargeAttempt = when (this) {
            is ChargeAttempt.CompletedAttempt.SuccessfulCharge -> TtpChargeAttempt(
                successfulCharge = TtpChargeAttempt.SuccessfulCharge(
                    brand,
                    lastFour,
                    amountCharged.value,
                    amountCharged.currency.name,
                    amountSurcharge?.value,
                    amountSurcharge?.currency?.name,
                    amountRequested?.value,
                    amountRequested?.currency?.name,
                )
            )
            // The TTP service has no installment field: the plan is dropped and the charge crosses
            // as a plain successful charge.
            is ChargeAttempt.CompletedAttempt.SuccessfulInstallmentCharge -> TtpChargeAttempt(
                successfulCharge = TtpChargeAttempt.SuccessfulCharge(
                    brand,
                    lastFour,
                    amountCharged.value,
                    amountCharged.currency.name,
                    null,
                    null,
                    amountRequested?.value,
                    amountRequested?.currency?.name,
                )
            )
            is ChargeAttempt.CompletedAttempt.SuccessfulNonCardCharge -> TtpChargeAttempt(
                successfulNonCardCharge = TtpChargeAttempt.SuccessfulNonCardCharge(
                    paymentMethodType.name,
                    amountCharged.value,
                    amountCharged.currency.name,
                    amountSurcharge?.value,
                    amountSurcharge?.currency?.name,
                    alreadyCompleted,
                    completionMethod.name,
                )
            )
            is ChargeAttempt.CompletedAttempt.SuccessfulReusableCard -> TtpChargeAttempt(
                successfulReusableCard = TtpChargeAttempt.SuccessfulReusableCard()
            )
            is ChargeAttempt.CompletedAttempt.UnknownReusableCardResult -> TtpChargeAttempt(
                unknownReusableCardResult = TtpChargeAttempt.UnknownReusableCardResult()
            )
            is ChargeAttempt.CompletedAttempt.SuccessfulRefund -> TtpChargeAttempt(
                successfulRefund = TtpChargeAttempt.SuccessfulRefund(
                    brand,
                    lastFour,
                    amountRefunded.value,
                    amountRefunded.currency.name
                )
            )
            is ChargeAttempt.CompletedAttempt.UnknownChargeResult -> TtpChargeAttempt(
                unknownChargeResult = TtpChargeAttempt.UnknownChargeResult()
            )
            is ChargeAttempt.CompletedAttempt.UnknownRefundResult -> TtpChargeAttempt(
                unknownRefundResult = TtpChargeAttempt.UnknownRefundResult()
            )
            is ChargeAttempt.CompletedAttempt.DeclinedCharge -> TtpChargeAttempt(
                declinedCharge = TtpChargeAttempt.DeclinedCharge(
                    declineCode,
                    completionMethod.name,
                )
            )
            is ChargeAttempt.CompletedAttempt.DeclinedRefund -> TtpChargeAttempt(
                declinedRefund = TtpChargeAttempt.DeclinedRefund(declineCode)
            )
            is ChargeAttempt.CompletedAttempt.AlreadyRefunded -> TtpChargeAttempt(
                alreadyRefunded = TtpChargeAttempt.AlreadyRefunded()
            )
            is ChargeAttempt.CompletedAttempt.SuccessfulSetupIntent -> TtpChargeAttempt(
                successfulSetupIntent = TtpChargeAttempt.SuccessfulSetupIntent()
            )
            is ChargeAttempt.CompletedAttempt.SuccessfulCollectedData -> TtpChargeAttempt(
                successfulCollectedData = TtpChargeAttempt.SuccessfulCollectedData()
            )
            is ChargeAttempt.CompletedAttempt.InvalidCollectedData -> TtpChargeAttempt(
                invalidCollectedData = TtpChargeAttempt.InvalidCollectedData(
                    type.name,
                )
            )
            is ChargeAttempt.IncompleteAttempt -> TtpChargeAttempt(
                incompleteAttempt = TtpChargeAttempt.IncompleteAttempt(
                    reason
                )
            )
            is ChargeAttempt.PendingNextActionAttempt -> TtpChargeAttempt(
                pendingNextActionAttempt = TtpChargeAttempt.PendingNextActionAttempt()
            )
            is ChargeAttempt.ExtendedAttempt -> TtpChargeAttempt(
                extendedAttempt = TtpChargeAttempt.ExtendedAttempt(
                    id,
                    requirement.name,
                )
            )
            is ChargeAttempt.CompletedAttempt.SuccessfulGiftCardCharge -> {
                // `error` throws `IllegalStateException`, so callers must keep gift card results
                // away from this conversion. The decoder has no matching field, so such a result
                // could not be rebuilt from the request anyway.
                error("Gift card charges are not supported by the TTP service.")
            }
            is ChargeAttempt.CompletedAttempt.DeclinedGiftCardCharge -> {
                // Declined gift card charges throw in the same way as successful ones, since no
                // payload field exists for them.
                error("Declined gift card charges are not supported by the TTP service.")
            }
        },
    )
}

/**
 * Converts an TtpChargeAttemptChangedRequest into a complete ChargeAttempt.
 */
fun TtpChargeAttemptChangedRequest.toChargeAttempt(): ChargeAttempt {
    // A request whose payload is missing fails here with `IllegalArgumentException`, before any
    // field is inspected.
    val chargeAttempt = requireNotNull(chargeAttempt) { "ChargeAttempt is required" }
    // The checks run top to bottom and the first non-null payload wins. If a request somehow set
    // two fields, the earlier branch would decide the result. An installment charge decodes as a
    // plain `SuccessfulCharge`, because `toProto` sent it as one.
    return when {
        // The `!!` is needed because the compiler cannot smart-cast this property after the null
        // check. The check on the same line guarantees it does not throw.
        chargeAttempt.successfulCharge != null -> chargeAttempt.successfulCharge!!.let {
            // For an optional amount, a missing currency makes `return@let null` drop the whole
            // amount. For example, a surcharge value of 50 with a null currency decodes as no
            // surcharge, and a null value ignores any currency.
            ChargeAttempt.CompletedAttempt.SuccessfulCharge(
                brand = it.brand,
                lastFour = it.lastFour,
                amountCharged = Amount(
                    it.amountChargedValue,
                    CurrencyCode.valueOf(it.amountChargedCurrency)
                ),
                amountSurcharge = it.amountSurchargeValue?.let { value ->
                    Amount(
                        value,
                        CurrencyCode.valueOf(it.amountSurchargeCurrency ?: return@let null)
                    )
                },
                amountRequested = it.amountRequestedValue?.let { value ->
                    Amount(
                        value,
                        CurrencyCode.valueOf(it.amountRequestedCurrency ?: return@let null)
                    )
                },
            )
        }
        // `toProto` wrote the type with `.name`, and `fromTypeName` returns null when nothing
        // matches. The string is lowercased before the lookup, and a failed lookup throws through
        // `error`.
        chargeAttempt.successfulNonCardCharge != null -> chargeAttempt.successfulNonCardCharge!!.let {
            ChargeAttempt.CompletedAttempt.SuccessfulNonCardCharge(
                paymentMethodType = PaymentMethodType.fromTypeName(it.paymentMethodType.lowercase())
                    ?: error("paymentMethodType is invalid for SuccessfulNonCardCharge"),
                amountCharged = Amount(
                    it.amountChargedValue,
                    CurrencyCode.valueOf(it.amountChargedCurrency)
                ),
                amountSurcharge = it.amountSurchargeValue?.let { value ->
                    Amount(
                        value,
                        CurrencyCode.valueOf(it.amountSurchargeCurrency ?: return@let null)
                    )
                },
                alreadyCompleted = it.alreadyCompleted,
            ).apply {
                // The completion method is not a constructor parameter, so it is assigned in
                // `apply` after construction. It must be the exact name written by `toProto`.
                completionMethod = NonCardPaymentMethodCompletionMethod.valueOf(it.completionMethod)
            }
        }
        // Payloads without fields map back to the shared object, so no data is read from them.
        chargeAttempt.successfulReusableCard != null -> ChargeAttempt.CompletedAttempt.SuccessfulReusableCard
        chargeAttempt.unknownReusableCardResult != null -> ChargeAttempt.CompletedAttempt.UnknownReusableCardResult
        // A refund always carries its amount, so there is no null handling here. An unknown
        // currency name fails in `valueOf`.
        chargeAttempt.successfulRefund != null -> chargeAttempt.successfulRefund!!.let {
            ChargeAttempt.CompletedAttempt.SuccessfulRefund(
                brand = it.brand,
                lastFour = it.lastFour,
                amountRefunded = Amount(
                    it.amountRefundedValue,
                    CurrencyCode.valueOf(it.amountRefundedCurrency)
                ),
            )
        }
        // Unknown results decode to their objects. The caller cannot learn more than that the
        // outcome is unknown.
        chargeAttempt.unknownChargeResult != null -> ChargeAttempt.CompletedAttempt.UnknownChargeResult
        chargeAttempt.unknownRefundResult != null -> ChargeAttempt.CompletedAttempt.UnknownRefundResult
        // The decline code passes through unchanged, while the completion method goes through
        // `valueOf`.
        chargeAttempt.declinedCharge != null -> chargeAttempt.declinedCharge!!.let {
            ChargeAttempt.CompletedAttempt.DeclinedCharge(
                declineCode = it.declineCode,
            ).apply {
                // As with non-card charges, the completion method is set after construction and
                // must round-trip by its exact name.
                completionMethod = NonCardPaymentMethodCompletionMethod.valueOf(it.completionMethod)
            }
        }
        // A refund decline carries only its code, which is copied as is.
        chargeAttempt.declinedRefund != null -> chargeAttempt.declinedRefund!!.let {
            ChargeAttempt.CompletedAttempt.DeclinedRefund(
                declineCode = it.declineCode,
            )
        }
        // These three outcomes have empty payloads, so only the presence of the field matters.
        chargeAttempt.alreadyRefunded != null -> ChargeAttempt.CompletedAttempt.AlreadyRefunded
        chargeAttempt.successfulSetupIntent != null -> ChargeAttempt.CompletedAttempt.SuccessfulSetupIntent
        chargeAttempt.successfulCollectedData != null -> ChargeAttempt.CompletedAttempt.SuccessfulCollectedData
        // The passthrough type is rebuilt from the `type.name` that `toProto` sent.
        chargeAttempt.invalidCollectedData != null -> chargeAttempt.invalidCollectedData!!.let {
            ChargeAttempt.CompletedAttempt.InvalidCollectedData(
                type = PaymentMethodCollectionType.Passthrough.PassthroughType.valueOf(it.passthroughType),
            )
        }
        // The incomplete reason passes through as is, in both directions.
        chargeAttempt.incompleteAttempt != null -> chargeAttempt.incompleteAttempt!!.let {
            ChargeAttempt.IncompleteAttempt(reason = it.incompleteReason)
        }
        // A pending next action has no data, so the object is returned directly.
        chargeAttempt.pendingNextActionAttempt != null -> ChargeAttempt.PendingNextActionAttempt
        // The id is copied, and the requirement is rebuilt from its enum name by `valueOf`.
        chargeAttempt.extendedAttempt != null -> chargeAttempt.extendedAttempt!!.let {
            ChargeAttempt.ExtendedAttempt(
                id = it.extendedId,
                requirement = ChargeAttempt.ExtendedAttempt.Requirement.valueOf(it.extendedRequirement),
            )
        }
        else -> error("ChargeAttempt oneof is not set")
    }
}
