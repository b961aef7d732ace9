/*
 * Base for operations started through the public API, which log a start entry and an end entry
 * under a shared identifier and report failure to the caller's callback.
 */
package com.stripe.stripeterminal.internal.common.terminalsession

import com.stripe.stripeterminal.external.callable.ErrorCallback
import com.stripe.stripeterminal.external.models.TerminalException
import com.stripe.stripeterminal.internal.common.log.SdkRequest
import com.stripe.stripeterminal.internal.common.log.SdkResponse

internal abstract class ExternalOperation<CallbackType : ErrorCallback>(
    val callback: CallbackType
) : Operation() {
    abstract val exceptionHandler: TerminalOperationExceptionHandler
    abstract fun sdkRequest(): SdkRequest
    abstract fun execute()

    open val identifier: String
        get() = "sdk_operation"

    override fun onFailure(e: TerminalException) {
        super.onFailure(e)

        exceptionHandler.handleException(e)
        logger.endOperation(SdkResponse.failure(e), identifier)
        callback.onFailure(e)
    }

    override fun run() {
        super.run()
        logger.startOperation(sdkRequest().withAdditionalTags(this.metaData), identifier)

        // A TerminalException thrown synchronously by execute goes through onFailure, so it is
        // handled, logged and passed to the callback like an asynchronous failure; other
        // exceptions propagate.
        try {
            execute()
        } catch (e: TerminalException) {
            onFailure(e)
        }
    }

    fun onSuccess(response: SdkResponse) {
        onSuccess()
        logger.endOperation(response, identifier)
    }
}
