/*
 * A second name for ActionCallback; both names denote one type.
 */
package app.support

import app.lorlavo.support.ActionCallback

typealias OperationCallback = ActionCallback
