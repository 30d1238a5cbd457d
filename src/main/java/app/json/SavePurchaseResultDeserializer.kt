/*
 * Maps a save-purchase JSON reply to Success or Failure from its isValid flag. Any other shape is
 * sent to the crash reporter before falling back to Failure.
 */
package app.json

import app.lorlavo.support.CrashReporter
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import movies.PurchaseResult

class SavePurchaseResultDeserializer(private val crashReporter: CrashReporter) : JsonDeserializer<PurchaseResult>() {

    override fun deserialize(parser: JsonParser, context: DeserializationContext): PurchaseResult {
        val json = context.readTree(parser)
        // The safe call leaves isValid null when the field is absent, which leads to the reporting
        // branch instead of throwing.
        val isValid  = json["isValid"]?.asBoolean()
        if (isValid == true) return PurchaseResult.Success
        if (isValid == false) return PurchaseResult.Failure
        crashReporter.report(IllegalStateException("Unexpected state when deserializing save purchase result. json = $json. Returning Invalid."))
        return PurchaseResult.Failure
    }
}
