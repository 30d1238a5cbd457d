package app.rpc

import android.content.Context
import app.rpc.h_2
import h3.f_2

/**
 * Builds a client from an Android Context, and JvmStatic lets Java call create without INSTANCE.
 */
object ClientFactory
{
    @JvmStatic
    fun create(context: Context): h_2
        = f_2(context)
}
