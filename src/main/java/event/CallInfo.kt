/*
 * CallInfo names ITagProvider, the call passed to EventCallback.onEvent.
 */
package event

import iinterface.ITagProvider

typealias CallInfo = ITagProvider
