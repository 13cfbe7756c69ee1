/*
 * Internal invoker-runtime contract that adds nothing beyond InvokerRuntimeProvider.
 */
package com.pb.spectrum.platform.server.runtime.core.invoker;

import com.pb.spectrum.platform.server.runtime.api.invoker.InvokerRuntimeProvider;

public interface InvokerRuntimeManager extends InvokerRuntimeProvider
{
}
